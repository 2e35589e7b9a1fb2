package com.galroto.desktop;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opening web pages.
 */
public class Utils {

	/**
	 * The preference of the workbench's Web Browser page (bundle
	 * <code>org.eclipse.ui.browser</code>): 0 for the internal browser, 1 for
	 * an external one.
	 */
	private static final String BROWSER_PREFERENCES = "org.eclipse.ui.browser"; //$NON-NLS-1$

	private static final String BROWSER_CHOICE = "browser-choice"; //$NON-NLS-1$

	private static final int INTERNAL_BROWSER = 0;

	private Utils() {
	}

	/**
	 * A browser as the user prefers (internal in an editor, or external).
	 */
	public static IWebBrowser createBrowser() throws PartInitException {
		return createBrowser(IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.LOCATION_BAR
				| IWorkbenchBrowserSupport.NAVIGATION_BAR, null, null, null);
	}

	/**
	 * A browser with the style (<code>IWorkbenchBrowserSupport</code>
	 * constants), id, name and tooltip; an external one if the user prefers it
	 * or there is no internal one.
	 */
	public static IWebBrowser createBrowser(int style, String browserId, String name, String tooltip)
			throws PartInitException {
		IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
		if (!useInternalWebBrowser()) {
			return browserSupport.getExternalBrowser();
		}
		return browserSupport.createBrowser(style, browserId, name, tooltip);
	}

	/**
	 * Whether pages open in the workbench's internal browser.
	 */
	public static boolean useInternalWebBrowser() {
		if (!PlatformUI.getWorkbench().getBrowserSupport().isInternalWebBrowserAvailable()) {
			return false;
		}
		return Platform.getPreferencesService().getInt(BROWSER_PREFERENCES, BROWSER_CHOICE, INTERNAL_BROWSER,
				null) == INTERNAL_BROWSER;
	}
}
