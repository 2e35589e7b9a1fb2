package com.galroto.events;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the reports bundle: the artifact metrics charts and the
 * events reports.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.ee.reports"; //$NON-NLS-1$

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

}
