/*
 * Gives HTTPS connections to the configured server a TLS socket factory whose key managers come
 * from the user's keystore, so the server sees the user's client certificate. configureConnection
 * picks the connections by URL prefix and calls the synchronized getSocketFactory. That method
 * builds the factory on its first successful call and keeps it in socketFactory for all later
 * connections.
 */
package com.galroto.ee.tracker.core.httpClient;

import com.galroto.teamforge.api.IConnectionHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Logs in to the server with the user's client certificate: the HTTPS
 * connections to the server present the key of the user's keystore.
 */
public class TrackerConnectionHelper implements IConnectionHelper {

	private final String serverUrl;
	private final String keystoreFile;
	private final String keystorePassphrase;
	private final String keystoreType;
	private SSLSocketFactory socketFactory;

	/**
	 * @param keystoreCertificate the serial number of the chosen PKCS#11
	 *            certificate; the device's key store holds it
	 */
	public TrackerConnectionHelper(String serverUrl, String keystoreFile, String keystorePassphrase,
			String keystoreType, String keystoreCertificate) {
		this.serverUrl = serverUrl;
		this.keystoreFile = keystoreFile;
		this.keystorePassphrase = keystorePassphrase;
		this.keystoreType = keystoreType;
	}

	public void configureConnection(HttpURLConnection connection) throws IOException {
		// Only HTTPS connections whose URL text begins with serverUrl get the keystore's factory;
		// other hosts and plain HTTP connections keep their default setup.
		if (connection instanceof HttpsURLConnection && connection.getURL().toString().startsWith(serverUrl)) {
			((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
		}
	}

	private synchronized SSLSocketFactory getSocketFactory() throws IOException {
		if (socketFactory == null) {
			char[] passphrase = keystorePassphrase == null ? null : keystorePassphrase.toCharArray();
			// The file name NONE loads the key store from a null stream, which is how a device key
			// store such as PKCS#11 is loaded; a file stream is closed once loading ends.
			try (InputStream in = "NONE".equals(keystoreFile) ? null : new FileInputStream(keystoreFile)) { //$NON-NLS-1$
				KeyStore keyStore = KeyStore.getInstance(keystoreType);
				keyStore.load(in, passphrase);
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keyStore, passphrase);
				SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
				// Null trust managers and a null random source leave trust checking and randomness
				// at the platform defaults, so only the client key side changes.
				context.init(keyManagers.getKeyManagers(), null, null);
				socketFactory = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				// Security failures become IOException, the only checked error configureConnection
				// declares; socketFactory stays null, so the next connection tries the build
				// again.
				throw new IOException(e.getMessage(), e);
			}
		}
		return socketFactory;
	}
}
