package com.galroto.desktop;

import com.galroto.desktop.extensions.GalrotoSiteProviderManager;

import java.lang.reflect.Field;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.BundleContext;

/**
 * The activator of the desktop core: the site providers, the remembered sites,
 * error reporting, images and fonts.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.desktop"; //$NON-NLS-1$

	public static final String CEE_SITE_FACTORY_EXTENSION_POINT_ID = PLUGIN_ID + ".ceeSiteFactory"; //$NON-NLS-1$

	public static final String TREE_LISTENERS_EXTENSION_POINT_ID = PLUGIN_ID + ".treeListeners"; //$NON-NLS-1$

	private static final String SITES_FILE = "sites.xml"; //$NON-NLS-1$

	private static final String STRIKETHROUGH_FONT = PLUGIN_ID + ".strikethroughFont"; //$NON-NLS-1$

	private static Activator plugin;

	private SiteStore siteStore;

	private GalrotoSiteProviderManager siteProviderManager;

	private ICeeSiteFactory ceeSiteFactory;

	private boolean ceeSiteFactoryRead;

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

	/**
	 * Where the sites the user added are remembered.
	 */
	public synchronized SiteStore getSiteStore() {
		if (siteStore == null) {
			ISecurePreferences secureStorage = null;
			try {
				secureStorage = SecurePreferencesFactory.getDefault().node(PLUGIN_ID).node("sites"); //$NON-NLS-1$
			} catch (RuntimeException e) {
				log(e);
			}
			siteStore = new SiteStore(getStateLocation().append(SITES_FILE).toFile(), secureStorage);
		}
		return siteStore;
	}

	/**
	 * The site providers contributed to the extension point.
	 */
	public synchronized GalrotoSiteProviderManager getSiteProviderManager() {
		if (siteProviderManager == null) {
			siteProviderManager = new GalrotoSiteProviderManager(Platform.getExtensionRegistry()
					.getConfigurationElementsFor(GalrotoSiteProviderManager.EXTENSION_POINT_ID), getSiteStore());
		}
		return siteProviderManager;
	}

	/**
	 * The contributed site provider with the id (a
	 * {@link GalrotoSiteProviderManager.GalroToSiteProviderDescriptor}), or
	 * <code>null</code>.
	 */
	public static IGalroToSiteProvider getSiteProvider(String id) {
		return plugin == null ? null : plugin.getSiteProviderManager().getProvider(id);
	}

	/**
	 * The factory contributed to the <code>ceeSiteFactory</code> extension
	 * point, or <code>null</code> if there is none.
	 */
	public static ICeeSiteFactory getCeeSiteFactory() {
		return plugin == null ? null : plugin.readCeeSiteFactory();
	}

	private synchronized ICeeSiteFactory readCeeSiteFactory() {
		if (!ceeSiteFactoryRead) {
			ceeSiteFactoryRead = true;
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor(CEE_SITE_FACTORY_EXTENSION_POINT_ID)) {
				try {
					ceeSiteFactory = (ICeeSiteFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
					break;
				} catch (CoreException | ClassCastException e) {
					log(e);
				}
			}
		}
		return ceeSiteFactory;
	}

	/**
	 * Log the error and show it to the user.
	 */
	public static void handleError(Throwable exception) {
		handleError(null, exception);
	}

	/**
	 * Log the error and show it to the user with the message.
	 */
	public static void handleError(String message, Throwable exception) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, message == null ? getMessage(exception) : message,
				exception);
		if (plugin == null || !PlatformUI.isWorkbenchRunning()) {
			log(status);
		} else {
			StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
		}
	}

	/**
	 * Log the error only.
	 */
	public static void log(Throwable exception) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, getMessage(exception), exception));
	}

	public static void log(IStatus status) {
		if (plugin == null) {
			// outside a running platform (tests)
			System.err.println(status.getMessage()
					+ (status.getException() == null ? "" : " (" + status.getException() + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			plugin.getLog().log(status);
		}
	}

	private static String getMessage(Throwable exception) {
		if (exception == null) {
			return Messages.Activator_unexpectedError;
		}
		String message = exception.getLocalizedMessage();
		return message == null || message.trim().length() == 0 ? exception.getClass().getName() : message;
	}

	/**
	 * The image of this bundle's <code>icons</code> folder with the name, or
	 * <code>null</code> if there is none.
	 */
	public static Image getImage(String name) {
		if (plugin == null) {
			return null;
		}
		ImageRegistry registry = plugin.getImageRegistry();
		Image image = registry.get(name);
		if (image == null) {
			ImageDescriptor descriptor = plugin.getImageDescriptor(name);
			if (descriptor != null) {
				registry.put(name, descriptor);
				image = registry.get(name);
			}
		}
		return image;
	}

	/**
	 * The descriptor of the image of this bundle's <code>icons</code> folder
	 * with the name, or <code>null</code> if there is none.
	 */
	public ImageDescriptor getImageDescriptor(String name) {
		return imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + name); //$NON-NLS-1$
	}

	/**
	 * The bold dialog font.
	 */
	public Font getBoldFont() {
		return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
	}

	/**
	 * The font of values changed but not saved yet: italic.
	 */
	public Font getDirtyFont() {
		return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
	}

	/**
	 * The font of closed items: struck out where the platform's fonts can be
	 * (Windows); elsewhere the default font, and a tree listener draws the line.
	 */
	public Font getStrikethroughFont() {
		FontRegistry registry = JFaceResources.getFontRegistry();
		if (!registry.hasValueFor(STRIKETHROUGH_FONT)) {
			FontData[] fontData = registry.getFontData(JFaceResources.DEFAULT_FONT);
			FontData[] strikethrough = new FontData[fontData.length];
			for (int i = 0; i < fontData.length; i++) {
				strikethrough[i] = new FontData(fontData[i].toString());
				if ("win32".equals(SWT.getPlatform())) { //$NON-NLS-1$
					setStrikeOut(strikethrough[i]);
				}
			}
			registry.put(STRIKETHROUGH_FONT, strikethrough);
		}
		return registry.get(STRIKETHROUGH_FONT);
	}

	/**
	 * On Windows the font data has a public LOGFONT <code>data</code> field.
	 */
	private static void setStrikeOut(FontData fontData) {
		try {
			Field dataField = FontData.class.getField("data"); //$NON-NLS-1$
			Object logFont = dataField.get(fontData);
			logFont.getClass().getField("lfStrikeOut").setByte(logFont, (byte) 1); //$NON-NLS-1$
		} catch (ReflectiveOperationException | RuntimeException e) {
			log(e);
		}
	}
}
