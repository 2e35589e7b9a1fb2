package com.galroto.ee.tracker.ui;

import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.httpClient.TrackerConnectionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the tracker UI: its images, the icons of the trackers of a
 * site, the client certificates of PKCS#11 devices and error reporting.
 */
public class TrackerUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.ee.tracker.ui"; //$NON-NLS-1$

	/** Where a site serves the 16x16 icon of a tracker, after the site URL. */
	private static final String TRACKER_ICON_PATH = "/sf-images/tracker/icons/"; //$NON-NLS-1$

	private static final String TRACKER_ICON_SUFFIX = "_16.png"; //$NON-NLS-1$

	private static final String PKCS11_PROVIDER = "SunPKCS11"; //$NON-NLS-1$

	private static final int ICON_TIMEOUT = 5000;

	private static TrackerUIPlugin plugin;

	/** The icons that could not be read, so that they are asked for once. */
	private final Set<String> missingTrackerIcons = new HashSet<String>();

	private Provider pkcs11Provider;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static TrackerUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Logs the error and shows it to the user with the message.
	 */
	public static void handleError(String message, Throwable exception) {
		com.galroto.desktop.Activator.handleError(message, exception);
	}

	/**
	 * The icon of a tracker, read once from the site (with the user's client
	 * certificate, if any) and kept in the image registry.
	 * 
	 * @param siteUrl
	 *            the URL of the site the tracker belongs to
	 * @param keystore
	 *            the client certificate of the user, or <code>null</code>
	 * @param icon
	 *            the tracker's icon name, as the server tells it
	 * @return the icon, or <code>null</code> if the site has none
	 */
	public synchronized Image getTrackerIcon(String siteUrl, Keystore keystore, String icon) {
		if (siteUrl == null || icon == null || icon.length() == 0) {
			return null;
		}
		String key = siteUrl + TRACKER_ICON_PATH + icon + TRACKER_ICON_SUFFIX;
		Image image = getImageRegistry().get(key);
		if (image == null && !missingTrackerIcons.contains(key)) {
			ImageData imageData = readImage(key, keystore);
			if (imageData == null) {
				missingTrackerIcons.add(key);
			} else {
				getImageRegistry().put(key, ImageDescriptor.createFromImageDataProvider(zoom -> imageData));
				image = getImageRegistry().get(key);
			}
		}
		return image;
	}

	private static ImageData readImage(String url, Keystore keystore) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(ICON_TIMEOUT);
			connection.setReadTimeout(ICON_TIMEOUT);
			if (keystore != null) {
				new TrackerConnectionHelper(url, keystore.getKeystoreFile(), keystore.getKeystorePassphrase(),
						keystore.getKeystoreType(), keystore.getKeystoreCertificate()).configureConnection(connection);
			}
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					return new ImageData(in);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | SWTException e) {
			return null;
		}
	}

	/**
	 * @return whether the Java runtime can read client certificates from
	 *         PKCS#11 devices
	 */
	public boolean supportsPKCS11() {
		return Security.getProvider(PKCS11_PROVIDER) != null;
	}

	/**
	 * The key store of the PKCS#11 device the driver serves; the driver's
	 * provider is registered with the Java runtime once.
	 * 
	 * @param pkcs11Driver
	 *            the path of the device's PKCS#11 library
	 */
	public synchronized KeyStore getPKCS11Keystore(String pkcs11Driver) throws KeyStoreException {
		if (pkcs11Provider == null) {
			Provider provider = Security.getProvider(PKCS11_PROVIDER);
			if (provider == null) {
				throw new KeyStoreException("PKCS11 not found"); //$NON-NLS-1$
			}
			pkcs11Provider = provider.configure("--name=GalroTo\\nlibrary=" + pkcs11Driver); //$NON-NLS-1$
			Security.addProvider(pkcs11Provider);
		}
		return KeyStore.getInstance("PKCS11", pkcs11Provider); //$NON-NLS-1$
	}

}
