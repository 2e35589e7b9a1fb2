package com.galroto.ee.tracker.core;

/**
 * The client certificate a user logs in with: a PKCS#12 file and its
 * passphrase, or a certificate of a PKCS#11 device (file "NONE").
 */
public class Keystore {

	private final String keystoreFile;
	private final String keystorePassphrase;
	private final String keystoreType;
	private final String keystoreCertificate;

	public Keystore(String keystoreFile, String keystorePassphrase,
			String keystoreType, String keystoreCertificate) {
		this.keystoreFile = keystoreFile;
		this.keystorePassphrase = keystorePassphrase;
		this.keystoreType = keystoreType;
		this.keystoreCertificate = keystoreCertificate;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystorePassphrase() {
		return keystorePassphrase;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * @return the serial number of the PKCS#11 certificate, or null
	 */
	public String getKeystoreCertificate() {
		return keystoreCertificate;
	}
}
