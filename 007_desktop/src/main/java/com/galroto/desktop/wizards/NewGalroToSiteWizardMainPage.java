/*
 * Builds the first page of the new-site wizard and turns its input into the properties a site
 * provider adds the site from. The provider combo indexes straight into the providers array.
 * Choosing a provider refills the URL combo with that provider's preconfigured sites, which are
 * kept in preconfiguredSites at the same indices, so picking one can fill in an empty description.
 * Each URL edit and each provider change reruns the validation that sets the error message and
 * page completion. The account fields exist only when the wizard has no other page, and
 * getProperties adds their values only then.
 */
package com.galroto.desktop.wizards;

import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.Messages;
import com.galroto.desktop.PreconfiguredSite;
import com.galroto.desktop.extensions.GalrotoSiteProviderManager.GalroToSiteProviderDescriptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the New Site wizard: the kind of site (the provider), its
 * URL (the provider's preconfigured sites are offered) and description, and,
 * when no later page of the wizard asks for them, the user name and password.
 * <p>
 * Its properties: <code>url</code>, <code>description</code> and, if shown,
 * <code>user</code>, <code>password</code> and <code>savePassword</code>.
 */
public class NewGalroToSiteWizardMainPage extends NewGalroToSiteWizardPage {

	/**
	 * Never null after the constructor; entry i is the provider shown as item i of providerCombo.
	 */
	private IGalroToSiteProvider[] providers;

	private Combo providerCombo;

	private Combo urlCombo;

	private Text descriptionText;

	private Text userText;

	private Text passwordText;

	private Button savePasswordButton;

	/**
	 * Parallel to the items of urlCombo: item i is the URL of site i. It starts empty, so the URL
	 * selection listener finds nothing to match until a provider's sites are listed.
	 */
	private PreconfiguredSite[] preconfiguredSites = new PreconfiguredSite[0];

	/**
	 * @param providers
	 *            the providers to choose from
	 */
	public NewGalroToSiteWizardMainPage(String pageName, String title, ImageDescriptor titleImage,
			IGalroToSiteProvider[] providers) {
		super(pageName, title, titleImage);
		this.providers = providers == null ? new IGalroToSiteProvider[0] : providers;
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_provider);
		providerCombo = new Combo(composite, SWT.READ_ONLY);
		providerCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (IGalroToSiteProvider provider : providers) {
			providerCombo.add(getProviderName(provider));
		}
		// With one provider or none there is nothing to choose, so the combo is disabled.
		providerCombo.setEnabled(providers.length > 1);
		providerCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showPreconfiguredSites();
				updatePageComplete();
			}
		});

		new Label(composite, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_url);
		urlCombo = new Combo(composite, SWT.DROP_DOWN);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		urlCombo.setLayoutData(data);
		urlCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A typed URL gives index -1 and a site without a name gives nothing, so only a
				// listed site with a name can set the description. A description the user already
				// entered is never overwritten.
				int index = urlCombo.getSelectionIndex();
				if (index >= 0 && index < preconfiguredSites.length && preconfiguredSites[index].getName() != null
						&& descriptionText.getText().trim().length() == 0) {
					descriptionText.setText(preconfiguredSites[index].getName());
				}
			}
		});

		new Label(composite, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_description);
		descriptionText = new Text(composite, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Only the URL affects completeness, so the description and account fields need no
		// listener.
		ModifyListener modifyListener = e -> updatePageComplete();
		urlCombo.addModifyListener(modifyListener);

		// Decided from the pages the wizard holds when the control is built.
		if (asksForAccount()) {
			Group accountGroup = new Group(composite, SWT.NONE);
			accountGroup.setText(Messages.NewGalroToSiteWizardMainPage_account);
			accountGroup.setLayout(new GridLayout(2, false));
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			accountGroup.setLayoutData(data);
			new Label(accountGroup, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_user);
			userText = new Text(accountGroup, SWT.BORDER);
			userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			new Label(accountGroup, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_password);
			passwordText = new Text(accountGroup, SWT.BORDER | SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			savePasswordButton = new Button(accountGroup, SWT.CHECK);
			savePasswordButton.setText(Messages.NewGalroToSiteWizardMainPage_savePassword);
			savePasswordButton.setSelection(true);
			data = new GridData();
			data.horizontalSpan = 2;
			savePasswordButton.setLayoutData(data);
		}

		// Selecting the first provider makes getSiteProvider non-null and lists its sites. With no
		// providers the combo stays unselected, and validation reports the missing provider.
		if (providers.length > 0) {
			providerCombo.select(0);
			showPreconfiguredSites();
		}
		setMessage(Messages.NewGalroToSiteWizardMainPage_message);
		updatePageComplete();
		setControl(composite);
	}

	/**
	 * The account is asked here unless the wizard has other pages (they ask
	 * for it the way their provider needs).
	 */
	private boolean asksForAccount() {
		// A page used without a wizard shows the account fields itself.
		if (getWizard() == null) {
			return true;
		}
		for (IWizardPage page : getWizard().getPages()) {
			// Any page besides this one is taken to ask for the account, so this page hides its
			// fields.
			if (page != this) {
				return false;
			}
		}
		return true;
	}

	private static String getProviderName(IGalroToSiteProvider provider) {
		if (provider instanceof GalroToSiteProviderDescriptor) {
			return ((GalroToSiteProviderDescriptor) provider).getName();
		}
		// A provider not known through a descriptor is shown by its class's simple name.
		return provider.getClass().getSimpleName();
	}

	private void showPreconfiguredSites() {
		// The typed URL is saved first and restored after the refill, so changing the provider
		// keeps what the user entered.
		String url = urlCombo.getText();
		IGalroToSiteProvider provider = getSiteProvider();
		preconfiguredSites = provider == null ? new PreconfiguredSite[0] : provider.getPreconfiguredSites();
		urlCombo.removeAll();
		for (PreconfiguredSite site : preconfiguredSites) {
			// A site without a URL still gets an item, which keeps the combo indices aligned with
			// preconfiguredSites.
			urlCombo.add(site.getUrl() == null ? "" : site.getUrl()); //$NON-NLS-1$
		}
		urlCombo.setText(url);
	}

	private void updatePageComplete() {
		String error = null;
		if (getSiteProvider() == null) {
			error = Messages.NewGalroToSiteWizardMainPage_noProvider;
		} else if (getUrl().length() > 0 && !isValidUrl(getUrl())) {
			error = Messages.NewGalroToSiteWizardMainPage_invalidUrl;
		}
		setErrorMessage(error);
		setPageComplete(error == null && getUrl().length() > 0);
	}

	private static boolean isValidUrl(String url) {
		try {
			String protocol = new URL(url).getProtocol();
			return "http".equals(protocol) || "https".equals(protocol); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * The provider chosen, or <code>null</code>.
	 */
	public IGalroToSiteProvider getSiteProvider() {
		// Before the controls exist or after they are disposed, the first provider is assumed, or
		// null when there are none.
		if (providerCombo == null || providerCombo.isDisposed()) {
			return providers.length > 0 ? providers[0] : null;
		}
		int index = providerCombo.getSelectionIndex();
		return index < 0 ? null : providers[index];
	}

	/**
	 * The URL entered, trimmed.
	 */
	public String getUrl() {
		// Gives "" rather than null when there is no combo, so callers can test the length
		// directly.
		return urlCombo == null || urlCombo.isDisposed() ? "" : urlCombo.getText().trim(); //$NON-NLS-1$
	}

	public Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("url", getUrl()); //$NON-NLS-1$
		// Reads descriptionText directly, so this expects the page's controls to have been
		// created.
		String description = descriptionText.getText().trim();
		if (description.length() == 0) {
			try {
				description = new URL(getUrl()).getHost();
			} catch (MalformedURLException e) {
				description = getUrl();
			}
		}
		properties.setProperty("description", description); //$NON-NLS-1$
		if (userText != null) {
			properties.setProperty("user", userText.getText().trim()); //$NON-NLS-1$
			// Unlike the user name, the password is not trimmed, so any spaces in it are kept.
			properties.setProperty("password", passwordText.getText()); //$NON-NLS-1$
			// Stored as the text "true" or "false".
			properties.setProperty("savePassword", Boolean.toString(savePasswordButton.getSelection())); //$NON-NLS-1$
		}
		return properties;
	}
}
