/*
 * Keeps the started plug-in instance in a static field from start to stop, so the static log
 * helpers can reach its bundle and write errors and warnings to the platform log.
 */
package com.weldevex.jsdt.support.libraries;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.weldevex.jsdt.support"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(Throwable e) {
		// Logs at error level, with the throwable's localized message as the text and the
		// throwable attached.
		log(new Status(IStatus.ERROR, PLUGIN_ID, e.getLocalizedMessage(), e));
	}

	public static void log(String message) {
		log(new Status(IStatus.WARNING, PLUGIN_ID, message));
	}

	private static void log(IStatus status) {
		// Needs a started plug-in: getDefault is null before start and after stop.
		Platform.getLog(getDefault().getBundle()).log(status);
	}
}
