package com.galroto.desktop.wizards;

import com.galroto.desktop.Activator;
import com.galroto.desktop.DelegatingGalroToSiteProvider;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider2;
import com.galroto.desktop.Messages;
import com.galroto.desktop.extensions.GalrotoSiteProviderManager.GalroToSiteProviderDescriptor;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The New Site wizard: the user picks a site provider and enters the URL and
 * account of the site; the provider adds the site and the Sites view shows
 * it. Providers with more to ask have their own subclass (with their own
 * pages).
 */
public class NewGalroToSiteWizard extends Wizard implements INewWizard {

	private NewGalroToSiteWizardMainPage mainPage;

	private IGalroToSite newSite;

	public NewGalroToSiteWizard() {
		setNeedsProgressMonitor(true);
		setWindowTitle(Messages.NewGalroToSiteWizard_title);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// nothing to take from the selection
	}

	public void addPages() {
		List<IGalroToSiteProvider> providers = new ArrayList<IGalroToSiteProvider>();
		if (Activator.getDefault() != null) {
			for (GalroToSiteProviderDescriptor provider : Activator.getDefault().getSiteProviderManager().getProviders()) {
				// a provider with its own wizard needs more than this wizard asks
				if (provider.getWizardId() == null) {
					providers.add(provider);
				}
			}
		}
		mainPage = new NewGalroToSiteWizardMainPage("main", Messages.NewGalroToSiteWizardMainPage_title, null, //$NON-NLS-1$
				providers.toArray(new IGalroToSiteProvider[providers.size()]));
		addPage(mainPage);
	}

	/**
	 * The properties of all the site pages, later pages overriding earlier
	 * ones.
	 */
	protected Properties getProperties() {
		Properties result = new Properties();
		for (IWizardPage page : getPages()) {
			if (page instanceof NewGalroToSiteWizardPage) {
				Properties pageProperties = ((NewGalroToSiteWizardPage) page).getProperties();
				if (pageProperties != null) {
					result.putAll(pageProperties);
				}
			}
		}
		return result;
	}

	/**
	 * Let the chosen provider add the site (a contributed provider also
	 * remembers it), then show it in the Sites view.
	 */
	public boolean performFinish() {
		IGalroToSiteProvider provider = mainPage.getSiteProvider();
		Properties properties = getProperties();
		IGalroToSiteProvider target = provider;
		if (provider instanceof DelegatingGalroToSiteProvider) {
			target = ((DelegatingGalroToSiteProvider) provider).getDelegate();
		}
		boolean added;
		try {
			if (target instanceof IGalroToSiteProvider2) {
				newSite = ((IGalroToSiteProvider2) target).addSite2(properties);
				added = newSite != null;
				if (added && provider instanceof GalroToSiteProviderDescriptor) {
					Activator.getDefault().getSiteStore().addSite(((GalroToSiteProviderDescriptor) provider).getId(),
							properties);
				}
			} else {
				// the descriptor of a contributed provider remembers the site
				added = target != null && provider.addSite(properties);
			}
		} catch (RuntimeException e) {
			Activator.handleError(e);
			return false;
		}
		if (!added) {
			mainPage.setErrorMessage(Messages.NewGalroToSiteWizard_notAdded);
			return false;
		}
		GalroToSiteView view = GalroToSiteView.getView();
		if (view != null) {
			if (newSite != null) {
				view.addRootSite(newSite);
			} else {
				view.refresh();
			}
		}
		return true;
	}

	/**
	 * The URL of the new site.
	 */
	public String getUrl() {
		return mainPage.getUrl();
	}

	/**
	 * The site added, if the provider told which (else <code>null</code>).
	 */
	public IGalroToSite getNewSite() {
		return newSite;
	}
}
