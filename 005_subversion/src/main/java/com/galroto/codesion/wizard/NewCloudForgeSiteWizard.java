package com.galroto.codesion.wizard;

import com.galroto.codesion.CodesionSiteProvider;
import com.galroto.codesion.Messages;
import com.galroto.desktop.Activator;
import com.galroto.desktop.DelegatingGalroToSiteProvider;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider2;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;
import com.galroto.desktop.wizards.NewGalroToSiteWizardMainPage;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Adds a CloudForge site: its URL and description, then the organization
 * and account. The new site is shown in the Sites view ({@link #getNewSite()}).
 */
public class NewCloudForgeSiteWizard extends NewGalroToSiteWizard {

	private NewGalroToSiteWizardMainPage mainPage;

	private NewCloudForgeSiteWizardPage accountPage;

	private IGalroToSite newSite;

	@Override
	public void addPages() {
		setWindowTitle(Messages.NewCloudForgeSiteWizard_title);
		IGalroToSiteProvider siteProvider = Activator.getSiteProvider(CodesionSiteProvider.ID);
		mainPage = new NewGalroToSiteWizardMainPage("main", Messages.NewCloudForgeSiteWizard_main, null, //$NON-NLS-1$
				new IGalroToSiteProvider[] { siteProvider });
		addPage(mainPage);
		accountPage = new NewCloudForgeSiteWizardPage("account", Messages.NewCloudForgeSiteWizard_account); //$NON-NLS-1$
		addPage(accountPage);
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		return page == mainPage ? accountPage : null;
	}

	/**
	 * Let the CloudForge site provider add (and remember) the site.
	 */
	@Override
	public boolean performFinish() {
		Properties properties = new Properties();
		properties.putAll(mainPage.getProperties());
		properties.putAll(accountPage.getProperties());
		IGalroToSiteProvider siteProvider = mainPage.getSiteProvider();
		if (siteProvider instanceof DelegatingGalroToSiteProvider) {
			siteProvider = ((DelegatingGalroToSiteProvider) siteProvider).getDelegate();
		}
		newSite = ((IGalroToSiteProvider2) siteProvider).addSite2(properties);
		// opened from File > New, there is no caller to show the site
		if (newSite != null && GalroToSiteView.getView() != null) {
			GalroToSiteView.getView().addRootSite(newSite);
			// a site of the same URL, user and organization was replaced: read the root sites again
			GalroToSiteView.getView().refresh();
		}
		return newSite != null;
	}

	@Override
	public String getUrl() {
		return mainPage.getUrl();
	}

	@Override
	public IGalroToSite getNewSite() {
		return newSite;
	}

}
