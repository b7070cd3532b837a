/*
 * Holds the localized texts for the library page; the static block fills each public field from
 * the messages bundle entry with the same key.
 */
package com.weldevex.jsdt.support.libraries;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.weldevex.jsdt.support.libraries.messages"; //$NON-NLS-1$
	public static String LibraryPage_0;
	public static String LibraryPage_1;
	public static String LibraryPage_2;
	public static String LibraryPage_3;
	public static String LibraryPage_4;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
