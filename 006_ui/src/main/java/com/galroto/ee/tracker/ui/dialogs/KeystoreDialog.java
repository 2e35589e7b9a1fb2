/*
 * Lets the user pick the client certificate for SSL authentication, either a PKCS12 file with a
 * passphrase or a certificate held in a PKCS11 keystore. The constructor reads the earlier choice
 * from the dialog settings, keyed by url plus user, and calls loadKeystore. That call opens the
 * PKCS11 keystore, asks for a PIN when login fails, and fills the certificates array through
 * getCompatibleCertificates. createDialogArea builds the two radio-selected groups from that
 * array. Its listeners keep the groups enabled through setEnablement and the OK button through
 * canFinish. okPressed builds a Keystore, registers it in TrackerClientManager.keystores under url
 * plus user, and saves the choice back to the settings.
 */
package com.galroto.ee.tracker.ui.dialogs;

import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.security.auth.login.LoginException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Used to select the local certificate to use for SSL authentication
 */
public class KeystoreDialog extends Dialog {

	private String url;

	private String user;

	/**
	 * Path last saved for this url and user; the constructor loads it and okPressed writes it,
	 * where it is "NONE" after a PKCS11 choice.
	 */
	private String keystoreFile;

	/**
	 * Saved combo display text, not a serial number, so it is matched back with Combo.indexOf
	 * against names built by getCertificateName.
	 */
	private String pkcs11Certificate;

	private Button pkcs12Button;

	private Group pkcs12Group;

	private Label pkcs12CertificateLabel;

	private Text pkcs12CertificateText;

	private Button pkcs12BrowseButton;

	private Text passphraseText;

	private Button pkcs11Button;

	private Group pkcs11Group;

	private Label pkcs11CertificateLabel;

	private Combo pkcs11CertificateCombo;

	/**
	 * Starts as the keystore handed to the constructor and is replaced by a new one in okPressed,
	 * which getKeystore then returns.
	 */
	private Keystore keystore;

	/**
	 * Set in createButton, which JFace runs after createDialogArea, so only the listeners, which
	 * fire later, may touch it.
	 */
	private Button okButton;

	private IDialogSettings settings = TrackerUIPlugin.getDefault()
			.getDialogSettings();

	/**
	 * Filled by getCompatibleCertificates; the combo entries are added in the same order, so a
	 * combo index is also an index into this array.
	 */
	private X509Certificate[] certificates;

	/**
	 * Shared between two paths: loadKeystore stores the PIN typed at the prompt, and okPressed
	 * overwrites it with the PKCS12 passphrase; for a PKCS11 choice the PIN is what reaches the
	 * new Keystore.
	 */
	private String passphrase;

	private static boolean providerAdded = false;

	public KeystoreDialog(Shell shell, String url, String user,
			Keystore keystore) {
		super(shell);
		this.url = url;
		this.user = user;
		this.keystore = keystore;

		// allow resizing
		int shellStyle = getShellStyle();
		this.setShellStyle(shellStyle | SWT.RESIZE);

		// get previous settings
		this.keystoreFile = settings.get("KeystoreDialog."
				+ this.url
				+ this.user);
		this.pkcs11Certificate = settings
				.get("KeystoreDialog.certificate."
						+ this.url + this.user);

		// Runs before the widgets exist so createDialogArea can decide from certificates which
		// radio button starts selected.
		loadKeystore();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.KeystoreDialog_6 + url);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// pkcs12 group
		pkcs12Button = new Button(composite, SWT.RADIO);
		pkcs12Button.setText(Messages.KeystoreDialog_13);
		data = new GridData();
		data.horizontalSpan = 2;
		pkcs12Group = new Group(composite, SWT.NONE);
		GridLayout pkcs12Layout = new GridLayout();
		pkcs12Layout.numColumns = 3;
		pkcs12Group.setLayout(pkcs12Layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		pkcs12Group.setLayoutData(data);
		pkcs12CertificateLabel = new Label(pkcs12Group, SWT.NONE);
		pkcs12CertificateLabel.setText(Messages.KeystoreDialog_14);

		pkcs12CertificateText = new Text(pkcs12Group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		pkcs12CertificateText.setLayoutData(data);

		// A file in the passed keystore wins over the saved one, except the "NONE" marker that
		// okPressed stores for PKCS11.
		if (keystore != null && keystore.getKeystoreFile() != null
				&& !keystore.getKeystoreFile().equals("NONE")) {
			pkcs12CertificateText.setText(keystore.getKeystoreFile());
		} else {
			if (keystoreFile != null) {
				pkcs12CertificateText.setText(keystoreFile);
			}
		}

		pkcs12BrowseButton = new Button(pkcs12Group, SWT.PUSH);
		pkcs12BrowseButton.setText(Messages.KeystoreDialog_15);
		pkcs12BrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
				fileDialog.setText(Messages.KeystoreDialog_4);
				String returnFile = fileDialog.open();
				if (returnFile != null) {
					pkcs12CertificateText.setText(returnFile);
				}
				// Picking a file changes the text, but this call keeps the state right also when
				// the file dialog is cancelled.
				okButton.setEnabled(canFinish());
			}
		});

		Label passphraseLabel = new Label(pkcs12Group, SWT.NONE);
		passphraseLabel.setText(Messages.KeystoreDialog_5);

		passphraseText = new Text(pkcs12Group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		passphraseText.setLayoutData(data);
		passphraseText.setEchoChar('*');
		if (keystore != null && keystore.getKeystorePassphrase() != null) {
			passphraseText.setText(keystore.getKeystorePassphrase());
		}

		// pkcs11 group
		pkcs11Button = new Button(composite, SWT.RADIO);
		pkcs11Button.setText(Messages.KeystoreDialog_16);

		// pkcs11 configure button
		final Button configurePKCS11Button = new Button(composite, SWT.PUSH);
		configurePKCS11Button.setText(Messages.KeystoreDialog_7);
		configurePKCS11Button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String[] displayedIds = new String[] { "com.galroto.ee.tracker.ui.preferences.AuthenticationPreferencePage" };
				PreferenceDialog dialog = PreferencesUtil
						.createPreferenceDialogOn(
								getShell(),
								"com.galroto.ee.tracker.ui.preferences.AuthenticationPreferencePage",
								displayedIds, null);
				if (dialog != null) {
					if (dialog.open() == Window.OK) {
						// New driver settings may have been saved, so the keystore is reloaded and
						// the combo rebuilt from the fresh certificates.
						loadKeystore();
						pkcs11CertificateCombo.removeAll();
						if (certificates != null && certificates.length > 0) {
							for (X509Certificate certificate : certificates) {
								pkcs11CertificateCombo
										.add(getCertificateName(certificate));
							}
							if (pkcs11Certificate != null
									&& pkcs11Certificate.length() > 0) {
								// If the saved name is no longer listed, indexOf gives -1, SWT
								// ignores that index, the combo text stays empty and canFinish
								// refuses a PKCS11 finish.
								pkcs11CertificateCombo
										.select(pkcs11CertificateCombo
												.indexOf(pkcs11Certificate));
							} else {
								pkcs11CertificateCombo.select(0);
							}
							pkcs11Button.setEnabled(true);
						} else {
							pkcs11Button.setEnabled(false);
						}
					}
				}
			}
		});
		// make sure we support PKCS11 before showing the button
		if (!TrackerUIPlugin.getDefault().supportsPKCS11()) {
			configurePKCS11Button.setVisible(false);
		}

		pkcs11Group = new Group(composite, SWT.NONE);
		GridLayout pkcs11Layout = new GridLayout();
		pkcs11Layout.numColumns = 2;
		pkcs11Group.setLayout(pkcs11Layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		pkcs11Group.setLayoutData(data);
		pkcs11CertificateLabel = new Label(pkcs11Group, SWT.NONE);
		pkcs11CertificateLabel.setText(Messages.KeystoreDialog_17);
		pkcs11CertificateCombo = new Combo(pkcs11Group, SWT.BORDER
				| SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 550;
		pkcs11CertificateCombo.setLayoutData(data);
		// With at least one usable certificate the dialog opens in PKCS11 mode; with none it falls
		// back to PKCS12 and the PKCS11 radio cannot be chosen.
		if (certificates != null && certificates.length > 0) {
			for (X509Certificate certificate : certificates) {
				pkcs11CertificateCombo.add(getCertificateName(certificate));
			}
			pkcs11Button.setSelection(true);
			if (pkcs11Certificate != null && pkcs11Certificate.length() > 0) {
				pkcs11CertificateCombo.select(pkcs11CertificateCombo
						.indexOf(pkcs11Certificate));
			} else {
				pkcs11CertificateCombo.select(0);
			}
		} else {
			pkcs12Button.setSelection(true);
			pkcs11Button.setEnabled(false);
		}

		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnablement();
			}
		};
		// Sets the starting enabled state once, because the listeners added next only react to
		// later clicks.
		setEnablement();
		pkcs12Button.addSelectionListener(selectionListener);
		pkcs11Button.addSelectionListener(selectionListener);

		// Added after the text fields were filled, so the initial setText calls do not reach
		// okButton while it is still null.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};
		pkcs12CertificateText.addModifyListener(modifyListener);
		passphraseText.addModifyListener(modifyListener);

		// The passphrase is never saved, so when a saved file path is shown the user is sent
		// straight to the passphrase field.
		if (keystoreFile != null && keystoreFile.trim().length() > 0) {
			passphraseText.setFocus();
		}

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		String keystoreFile;
		String keystoreType;
		String keystoreCertificate = null;
		if (pkcs11Button.getSelection()) {
			keystoreFile = "NONE";
			keystoreType = "pkcs11";
			int selectionIndex = pkcs11CertificateCombo.getSelectionIndex();
			// With no certificate selected the dialog stays open instead of closing.
			if (selectionIndex < 0) {
				return;
			}
			// The index is valid here because the combo and certificates were built by the same
			// loop.
			X509Certificate certificate = certificates[selectionIndex];
			// The serial number is what the new Keystore gets to identify the PKCS11 certificate.
			keystoreCertificate = certificate.getSerialNumber().toString();
		} else {
			keystoreFile = pkcs12CertificateText.getText().trim();
			keystoreType = "pkcs12";
			passphrase = passphraseText.getText().trim();
		}
		keystore = new Keystore(keystoreFile, passphrase, keystoreType,
				keystoreCertificate);

		// Registered under url plus user, the same key used for the dialog settings.
		TrackerClientManager.keystores.put(url + user, keystore);

		settings.put("KeystoreDialog." + url + user, keystoreFile);
		// The combo text is written even in PKCS12 mode, replacing the saved PKCS11 name.
		settings.put("KeystoreDialog.certificate."
				+ url + user, pkcs11CertificateCombo
				.getText());

		super.okPressed();
	}

	/**
	 * For example, PKCS12 mode with a path to a file that does not exist returns false, while an
	 * empty passphrase is still accepted.
	 */
	private boolean canFinish() {
		if (pkcs12Button.getSelection()) {
			if (pkcs12CertificateText.getText().trim().length() == 0) {
				return false;
			}
			File keystoreFile = new File(pkcs12CertificateText.getText().trim());
			if (!keystoreFile.exists()) {
				return false;
			}
		}

		if (pkcs11Button.getSelection()
				&& pkcs11CertificateCombo.getText().length() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * @return the keystore
	 */
	public Keystore getKeystore() {
		return keystore;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.
	 * Composite, int, java.lang.String, boolean)
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		// Captures the OK button as JFace creates it so canFinish can later switch it on and off.
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
		}
		return button;
	}

	private void loadKeystore() {
		try {
			KeyStore keyStore = null;
			try {
				// A first attempt to get a PKCS11 keystore from an installed provider.
				keyStore = KeyStore.getInstance("pkcs11".toUpperCase());
			} catch (KeyStoreException e) {
				if (e.getMessage() != null
						&& e.getMessage().equals("PKCS11 not found")) {
					// Only in the "PKCS11 not found" case, and only when the driver preference is
					// set, does the plugin build the keystore from that driver.
					if (!providerAdded) {
						IPreferenceStore store = TrackerUIPlugin.getDefault()
								.getPreferenceStore();
						String pkcs11Driver = store
								.getString("pref_pkcs11_driver");
						if (pkcs11Driver != null && pkcs11Driver.length() > 0) {
							keyStore = TrackerUIPlugin.getDefault()
									.getPKCS11Keystore(pkcs11Driver);
						}
					}
				}
			}
			if (keyStore != null) {
				try {
					// The first load tries an empty PIN; a token that needs a real PIN fails with
					// an IOException.
					keyStore.load(null, new char[]{});
				} catch (IOException ex) {
					// check for failed login (PIN prompt)
					Throwable cause = ex.getCause();
					// A login failure whose root cause reports a bad PIN length or a wrong PIN
					// leads to a masked prompt and a second load with the typed PIN.
					if (cause != null
							&& LoginException.class.isAssignableFrom(cause
									.getClass())) {
						Throwable rootCause = cause.getCause();
						if (rootCause != null
								&& ("CKR_PIN_LEN_RANGE".equals(rootCause
										.getMessage()) || "CKR_PIN_INCORRECT"
										.equals(rootCause.getMessage()))) {
							InputDialog dialog = new PasswordDialog(getShell(),
									Messages.KeystoreDialog_8,
									Messages.KeystoreDialog_9, "", null);
							dialog.open();
							passphrase = dialog.getValue();
							// A cancelled prompt gives null, so no second load is tried.
							if (passphrase != null) {
								keyStore.load(null, passphrase.toCharArray());
							}
						}
					}
				}
				getCompatibleCertificates(keyStore);
			}
		} catch (Exception e) {
			// The missing-PKCS11 case is expected and stays silent; every other failure is
			// reported, leaving certificates as it was.
			if (e.getMessage() == null
					|| !e.getMessage().equals("PKCS11 not found")) {
				TrackerUIPlugin.handleError(Messages.KeystoreDialog_12, e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void getCompatibleCertificates(KeyStore keyStore)
			throws KeyStoreException {
		// Keeps only X.509 certificates suited to client authentication and stores them in
		// certificates in alias order.
		ArrayList compatibleCertificatesList = new ArrayList();

		for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if (X509Certificate.class.isAssignableFrom(cert.getClass())) {
				X509Certificate x509Cert = (X509Certificate) cert;
				// look for certificates that can be used for client
				// authentication
				if (x509Cert.getBasicConstraints() == -1) {
					boolean keyUsage[] = x509Cert.getKeyUsage();
					// Because && binds before ||, this accepts certificates with no key usage
					// extension, or with digitalSignature (bit 0) set and keyCertSign (bit 5)
					// clear; for example {true,false,true,false,false,false} passes, and the same
					// with bit 5 set is dropped.
					if (keyUsage == null || keyUsage.length >= 6
							&& keyUsage[0] && !keyUsage[5]) {
						compatibleCertificatesList.add(x509Cert);
					}
				}
			}
		}

		this.certificates = new X509Certificate[compatibleCertificatesList
				.size()];
		for (int i = 0; i < compatibleCertificatesList.size(); i++) {
			this.certificates[i] = (X509Certificate) compatibleCertificatesList
					.get(i);
		}
	}

	/**
	 * Enables only the widgets of the selected mode, then moves focus in PKCS12 mode to the first
	 * empty field, path before passphrase.
	 */
	private void setEnablement() {
		pkcs12Group.setEnabled(pkcs12Button.getSelection());
		pkcs11Group.setEnabled(pkcs11Button.getSelection());
		pkcs12CertificateLabel.setEnabled(pkcs12Button.getSelection());
		pkcs12CertificateText.setEnabled(pkcs12Button.getSelection());
		pkcs12BrowseButton.setEnabled(pkcs12Button.getSelection());
		passphraseText.setEnabled(pkcs12Button.getSelection());
		pkcs11CertificateLabel.setEnabled(pkcs11Button.getSelection());
		pkcs11CertificateCombo.setEnabled(pkcs11Button.getSelection());

		if (pkcs12Button.getSelection()) {
			if (pkcs12CertificateText.getText().length() == 0) {
				pkcs12CertificateText.setFocus();
			} else {
				if (passphraseText.getText().length() == 0) {
					passphraseText.setFocus();
				}
			}
		}
	}

	/**
	 * Builds the combo label from the text between the first "=" and the first ","; for example
	 * "CN=Test User, O=Example" gives "Test User", then the key usages and the expiry date are
	 * appended.
	 */
	private String getCertificateName(X509Certificate certificate) {
		String name = null;
		String subjectDN = certificate.getSubjectDN().toString();
		int index = subjectDN.indexOf("=");
		if (index != -1) {
			int commaIndex = subjectDN.indexOf(",");
			if (commaIndex == -1) {
				name = subjectDN.substring(index + 1);
			} else {
				name = subjectDN.substring(index + 1, commaIndex);
			}
		}
		// With no "=" in the subject the whole subject string is used.
		if (name == null) {
			name = subjectDN;
		}
		String keyUsage = getKeyUsage(certificate);
		if (keyUsage.length() > 0) {
			name = name + " " + keyUsage;
		}
		if (certificate.getNotAfter() != null) {
			name = name + Messages.KeystoreDialog_11
					+ certificate.getNotAfter() + ")";
		}
		return name;
	}

	/**
	 * Joins the names of the set key usage bits with commas in bit order; for example
	 * {true,false,true} gives "digitalSignature,keyEncipherment", and bits after index 8 add
	 * nothing.
	 */
	private String getKeyUsage(X509Certificate certificate) {
		StringBuffer keyUsage = new StringBuffer();
		boolean[] usageBooleans = certificate.getKeyUsage();
		// certificates without a key usage extension have no usages to list
		if (usageBooleans == null) {
			return keyUsage.toString();
		}
		for (int i = 0; i < usageBooleans.length; i++) {
			String usage = null;
			if (usageBooleans[i]) {
				switch (i) {
				case 0:
					usage = "digitalSignature";
					break;
				case 1:
					usage = "nonRepudiation";
					break;
				case 2:
					usage = "keyEncipherment";
					break;
				case 3:
					usage = "dataEncipherment";
					break;
				case 4:
					usage = "keyAgreement";
					break;
				case 5:
					usage = "keyCertSign";
					break;
				case 6:
					usage = "cRLSign";
					break;
				case 7:
					usage = "encipherOnly";
					break;
				case 8:
					usage = "decipherOnly";
					break;
				}
			}
			if (usage != null) {
				if (keyUsage.length() > 0) {
					keyUsage.append(",");
				}
				keyUsage.append(usage);
			}
		}
		return keyUsage.toString();
	}

	/**
	 * Prompts for a password
	 */
	private class PasswordDialog extends InputDialog {

		public PasswordDialog(Shell parentShell, String dialogTitle,
				String dialogMessage, String initialValue,
				IInputValidator validator) {
			super(parentShell, dialogTitle, dialogMessage, initialValue,
					validator);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.dialogs.InputDialog#createDialogArea(org.eclipse
		 * .swt.widgets.Composite)
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			Control value = super.createDialogArea(parent);
			// Must follow the super call, since the text field only exists once the parent has
			// built the dialog area.
			getText().setEchoChar('*');
			return value;
		}

	}
}
