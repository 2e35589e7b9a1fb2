/*
 * Collects login credentials and connection settings for a new site: user name, either a password
 * or a client certificate, time zone, request timeout and default project list. createControl
 * builds the widgets and attaches listeners that recompute page completion through canFinish
 * whenever the user name, password or authentication type changes. getProperties later turns the
 * widget state into a Properties object. Each time the page is shown, setVisible re-reads the
 * wizard URL, allowing the certificate option only for https and hiding the project-list group for
 * cloudforge.com. The getters and setters read widgets directly, so they only work after
 * createControl has run.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;
import com.galroto.ee.Messages;

import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;

import org.eclipse.jface.resource.ImageDescriptor;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Page handling site credentials.
 */
public class NewGalroToSiteWizardSfeePage extends NewGalroToSiteWizardPage {
	private Text userText;

	private Text passwordText;

	private Button savePasswordButton;

	private Button basicButton;

	private Button certificateButton;

	private Combo timeZonesCombo;

	private Combo timeoutCombo;

	private Group projectsGroup;

	private Button allProjectsButton;

	private Button myProjectsButton;

	private Button favoriteProjectsButton;

	/**
	 * Holds one of the PROJECTS_* constants. Its initial 0 equals PROJECTS_MY, which matches the
	 * radio selected by default, and only the project radio listener changes it.
	 */
	private int defaultProjectList;

	private Button accountButton;

	/**
	 * Opened in the external browser when the account button is pressed; assigned through
	 * setAccountUrl.
	 */
	private String accountUrl;

	/**
	 * Must be set through setProjectsPage before any project-list radio is clicked, because the
	 * radio listener calls into it.
	 */
	private NewGalroToSiteWizardProjectsPage projectsPage;

	/**
	 * These numeric codes feed getDefaultProjectList, while getProperties writes the words mine,
	 * all or favorite instead.
	 */
	public static final int PROJECTS_MY = 0;

	public static final int PROJECTS_ALL = 1;

	public static final int PROJECTS_FAVORITE = 2;

	/**
	 * Create a new wizard page instance.
	 * 
	 * @param pageName
	 *            the name of the page
	 * @param title
	 *            the title for this wizard page
	 * @param titleImage
	 *            the image descriptor for the title of this wizard page
	 */
	public NewGalroToSiteWizardSfeePage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		// The page starts incomplete because the user name and password fields are empty until
		// typed or set.
		setPageComplete(false);
	}

	/**
	 * Create a new wizard page instance.
	 * 
	 * @param pageName
	 *            the name of the page
	 */
	public NewGalroToSiteWizardSfeePage(String pageName) {
		super(pageName);
		setPageComplete(false);
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		// User name and password are trimmed, so surrounding blanks are never stored.
		properties.setProperty("user", userText.getText().trim());
		properties.setProperty("password", passwordText.getText().trim());
		properties.setProperty("savePassword", Boolean.toString(savePasswordButton.getSelection()));
		// Certificate use comes from the radio state, while the keystore type is always pkcs12.
		properties.setProperty("keystoreUseClientCertificate", Boolean.toString(certificateButton.getSelection()));
		properties.setProperty("keystoreType", "pkcs12");
		properties.setProperty("timezone", timeZonesCombo.getText());
		properties.setProperty("timeout", timeoutCombo.getText());
		properties.setProperty("hidden", Boolean.toString(false));
		// SWT radios sharing a parent are mutually exclusive, so at most one branch applies. With
		// none selected, showProjects is simply absent.
		if (myProjectsButton.getSelection()) {
			properties.setProperty("showProjects", "mine");
		} else if (allProjectsButton.getSelection()) {
			properties.setProperty("showProjects", "all");
		} else if (favoriteProjectsButton.getSelection()) {
			properties.setProperty("showProjects", "favorite");
		}
		return properties;
	}

	@Override
	public void createControl(final Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);

		GridLayout outerLayout = new GridLayout();
		outerContainer.setLayout(outerLayout);
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create the first group for the user credentials
		Group userGroup = new Group(outerContainer, SWT.NONE);
		userGroup.setText("GalroTo TeamForge credentials:");
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userGroup.setLayout(userLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		userGroup.setLayoutData(gd);

		Label userLabel = new Label(userGroup, SWT.NONE);
		userLabel.setText(Messages.NewGalroToSiteWizardSfeePage_UserName_label);

		userText = new Text(userGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		userText.setLayoutData(gd);

		// Nested inside the two-column user group and spanning both columns, so the radios and the
		// password box sit beneath the user name row.
		Group authorizationTypeGroup = new Group(userGroup, SWT.NONE);
		authorizationTypeGroup.setText(Messages.NewGalroToSiteWizardSfeePage_1);
		GridLayout authorizationTypeLayout = new GridLayout();
		authorizationTypeLayout.numColumns = 1;
		authorizationTypeGroup.setLayout(authorizationTypeLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		authorizationTypeGroup.setLayoutData(gd);

		basicButton = new Button(authorizationTypeGroup, SWT.RADIO);
		basicButton.setSelection(true);
		basicButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		basicButton.setText(Messages.NewGalroToSiteWizardSfeePage_3);

		Group passwordGroup = new Group(authorizationTypeGroup, SWT.NONE);
		passwordGroup.setText(Messages.NewGalroToSiteWizardSfeePage_Password_label);
		GridLayout basicLayout = new GridLayout();
		basicLayout.numColumns = 1;
		passwordGroup.setLayout(basicLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// The indent sets the password box visually under the basic radio it belongs to.
		gd.horizontalIndent = 10;
		passwordGroup.setLayoutData(gd);

		passwordText = new Text(passwordGroup, SWT.PASSWORD | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		passwordText.setLayoutData(gd);

		savePasswordButton = new Button(passwordGroup, SWT.CHECK);
		savePasswordButton.setText(Messages.NewGalroToSiteWizardSfeePage_0);
		savePasswordButton.setSelection(true);

		certificateButton = new Button(authorizationTypeGroup, SWT.RADIO);
		certificateButton.setText(Messages.NewGalroToSiteWizardSfeePage_4);

		// Create the second group to select the default timezone
		Group timezoneGroup = new Group(outerContainer, SWT.NONE);
		timezoneGroup.setText("&Time zone:");
		GridLayout timezoneLayout = new GridLayout();
		timezoneLayout.numColumns = 1;
		timezoneGroup.setLayout(timezoneLayout);
		timezoneGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create the timezones combo
		timeZonesCombo = new Combo(timezoneGroup, SWT.READ_ONLY);
		// IDs are sorted so the read-only list is alphabetical.
		String[] timeZoneIds = TimeZone.getAvailableIDs();
		Arrays.sort(timeZoneIds);
		for (String timeZone : timeZoneIds) {
			timeZonesCombo.add(timeZone);
		}
		// If the JVM default ID is not in the list, indexOf yields -1 and SWT ignores that select,
		// leaving no zone chosen.
		timeZonesCombo.select(timeZonesCombo.indexOf(TimeZone.getDefault().getID()));

		// Create the third group to define the request timeout
		Group timeoutGroup = new Group(outerContainer, SWT.NONE);
		timeoutGroup.setText(Messages.ChangeSiteDialog_5);
		GridLayout timeoutLayout = new GridLayout();
		timeoutLayout.numColumns = 1;
		timeoutGroup.setLayout(timeoutLayout);
		timeoutGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create the request timeout combo
		timeoutCombo = new Combo(timeoutGroup, SWT.BORDER | SWT.READ_ONLY);
		// Offers the values 1 through 300. Because the combo is read-only, only these strings can
		// ever appear.
		for (int i = 1; i < 301; i++) {
			timeoutCombo.add(Integer.toString(i));
		}
		// On a read-only combo this selects the existing item "100" as the default.
		timeoutCombo.setText("100");

		projectsGroup = new Group(outerContainer, SWT.NONE);
		projectsGroup.setText("Default project list:");
		GridLayout projectsLayout = new GridLayout();
		projectsLayout.numColumns = 1;
		projectsGroup.setLayout(projectsLayout);
		projectsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		allProjectsButton = new Button(projectsGroup, SWT.RADIO);
		allProjectsButton.setText(Messages.NewGalroToSiteWizardSfeePage_7);
		myProjectsButton = new Button(projectsGroup, SWT.RADIO);
		myProjectsButton.setText(Messages.NewGalroToSiteWizardSfeePage_8);
		myProjectsButton.setSelection(true);
		favoriteProjectsButton = new Button(projectsGroup, SWT.RADIO);
		favoriteProjectsButton.setText(Messages.NewGalroToSiteWizardSfeePage_9);
		// Maps the radio state to a constant. Favorites completes the projects page only if that
		// page's own canFinish agrees, while the other choices always mark it complete. SWT fires
		// this for both the deselected and the newly selected radio, so it may run twice per click
		// with the same result.
		SelectionListener projectsListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (favoriteProjectsButton.getSelection()) {
					defaultProjectList = PROJECTS_FAVORITE;
				} else if (allProjectsButton.getSelection()) {
					defaultProjectList = PROJECTS_ALL;
				} else {
					defaultProjectList = PROJECTS_MY;
				}
				if (defaultProjectList == PROJECTS_FAVORITE) {
					projectsPage.setPageComplete(projectsPage.canFinish());
				} else {
					projectsPage.setPageComplete(true);
				}
				// Refreshes the wizard's Next and Finish buttons to reflect the projects page's
				// new completion state.
				getWizard().getContainer().updateButtons();
			}
		};
		myProjectsButton.addSelectionListener(projectsListener);
		allProjectsButton.addSelectionListener(projectsListener);
		favoriteProjectsButton.addSelectionListener(projectsListener);

		accountButton = new Button(outerContainer, SWT.PUSH);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		accountButton.setLayoutData(gd);
		accountButton.setText(Messages.NewGalroToSiteWizardSfeePage_newAccount);
		// Stays hidden until setAccountUrl supplies a usable URL and a browser exists.
		accountButton.setVisible(false);
		accountButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// A malformed URL or a browser failure is passed to Activator.handleError
					// instead of propagating.
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(accountUrl));
				} catch (Exception e1) {
					Activator.handleError(e1);
				}
			}
		});

		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		};

		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);
		// Switching to basic moves focus to the password box, and either switch re-checks
		// completion, since certificate mode needs no password.
		SelectionListener typeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (basicButton.getSelection()) {
					passwordText.setFocus();
				}
				setPageComplete(canFinish());
			}
		};
		basicButton.addSelectionListener(typeListener);
		certificateButton.addSelectionListener(typeListener);

		userText.setFocus();
		setMessage("Specify the user name and password to use to access the GalroTo TeamForge Server");
		setControl(outerContainer);
	}

	@Override
	public void setVisible(boolean visible) {
		// The URL check runs every time the page is shown, so going back and editing the URL is
		// picked up.
		super.setVisible(visible);
		if (visible) {
			NewGalroToSiteWizard w = (NewGalroToSiteWizard) getWizard();
			String url = w.getUrl();
			boolean https = url.startsWith("https:");
			certificateButton.setEnabled(https);
			if (!https && certificateButton.getSelection()) {
				basicButton.setSelection(true);
				certificateButton.setSelection(false);
				passwordText.setFocus();
				setPageComplete(canFinish());
			}
			projectsGroup.setVisible(!url.contains("cloudforge.com"));
		}
	}

	public int getDefaultProjectList() {
		return defaultProjectList;
	}

	private boolean canFinish() {
		// The null and disposed checks let this run before createControl or after disposal,
		// treating missing fields as empty.
		String userName = userText != null && !userText.isDisposed() ? userText.getText().trim() : null;
		String password = passwordText != null && !passwordText.isDisposed() ? passwordText.getText().trim() : null;
		boolean passwordOK;
		// Certificate authentication needs no password. For example, user "bob" with an empty
		// password returns true, while basic mode with the password "  " trims to empty and
		// returns false.
		if (certificateButton != null && certificateButton.getSelection()) {
			passwordOK = true;
		} else {
			passwordOK = password != null && password.length() > 0;
		}
		if (userName != null && userName.length() > 0 && passwordOK) {
			return true;
		} else {
			return false;
		}
	}

	public void setProjectsPage(final NewGalroToSiteWizardProjectsPage projectsPage) {
		this.projectsPage = projectsPage;
	}

	/**
	 * Set the URL the new account button links to. The button is hidden if
	 * the URL is empty or no external browser is available.
	 *
	 * @param accountUrl
	 *            The URL to the account creation page
	 */
	public void setAccountUrl(String accountUrl) {
		this.accountUrl = accountUrl;
		try {
			// The button appears only for a non-blank URL with an available external browser. For
			// a PartInitException, the handler below hides it and reports the error.
			accountButton.setVisible(accountUrl != null && accountUrl.trim().length() > 0
					&& PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser() != null);
		} catch (PartInitException e) {
			accountButton.setVisible(false);
			Activator.handleError(e);
		}
	}

	public String getUser() {
		return userText.getText().trim();
	}

	public String getPassword() {
		return passwordText.getText().trim();
	}

	public int getTimeout() {
		// Parsing cannot fail here because the read-only combo only holds the numbers 1 to 300.
		return Integer.valueOf(timeoutCombo.getText());
	}

	public boolean isSavePassword() {
		return savePasswordButton.getSelection();
	}

	/**
	 * Sets the password to display in the password entry field.
	 *
	 * @param password
	 *            password or <code>null</code>
	 */
	public void setPassword(String password) {
		// A null argument leaves the current field contents unchanged, and setText fires the
		// modify listener, so completion is recomputed.
		if (password != null) {
			passwordText.setText(password);
		}
	}

	/**
	 * Sets the username to display in the username entry field.
	 *
	 * @param user
	 *            username or <code>null</code>
	 */
	public void setUser(String user) {
		// Same null rule as setPassword; setting a name also re-triggers the completion check.
		if (user != null) {
			userText.setText(user);
		}
	}

	public boolean isUseClientCertificate() {
		return certificateButton.getSelection();
	}

	public boolean isFavoriteProjects() {
		return favoriteProjectsButton.getSelection();
	}

	/**
	 * Accepts comma-separated name=value pairs, and only timezone is applied. For example,
	 * "timezone=UTC,timeout=50" selects UTC and ignores timeout. A pair without exactly one '=' is
	 * skipped, and an unknown zone gives index -1, which SWT ignores.
	 */
	public void setProperties(String properties) {
		if (properties != null) {
			for (String propertyPair : properties.split(",")) {
				String[] nameAndValue = propertyPair.split("=");
				if (nameAndValue.length == 2) {
					String name = nameAndValue[0];
					String value = nameAndValue[1];
					if (name.equals("timezone")) {
						timeZonesCombo.select(timeZonesCombo.indexOf(value));
					}
				}
			}
		}
	}
}
