/*
 * Holds translated UI strings; when the class loads, NLS fills each public static field from the
 * messages bundle entry with the same name.
 */
package com.weldevex.jsdt.support.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.weldevex.jsdt.support.actions.messages"; //$NON-NLS-1$

	public static String ConfigureJSLibrary_0;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
