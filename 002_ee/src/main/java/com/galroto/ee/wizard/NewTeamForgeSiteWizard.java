/*
 * Creates a site through one fixed provider, looked up by id and unwrapped from a
 * DelegatingGalroToSiteProvider. The wizard has a main page, a credentials page and a projects
 * page that is shown only on request. addPages must run before canFinish, getNextPage, getUrl or
 * performFinish, because they all use the page fields it sets. performFinish merges the properties
 * of all three pages into one Properties object and hands it to the provider chosen on the main
 * page. It prefers addSite2 so that the created site can be read back through getNewSite.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.DelegatingGalroToSiteProvider;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider2;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;
import com.galroto.desktop.wizards.NewGalroToSiteWizardMainPage;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;
import com.galroto.ee.Messages;

import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

/**
 * Essentially the original wizard but without the "Select Provider" page.
 *
 */
public class NewTeamForgeSiteWizard extends NewGalroToSiteWizard {


    /**
     * Resolved once when the wizard is constructed; the constructor replaces a delegating wrapper
     * with its delegate.
     */
    private IGalroToSiteProvider siteProvider = Activator
        .getSiteProvider("com.galroto.ee.SfeeSiteProvider"); //$NON-NLS-1$

    private NewGalroToSiteWizardMainPage mainPage;

    private NewGalroToSiteWizardSfeePage credentialsPage;
    
    private NewGalroToSiteWizardProjectsPage projectsPage;

    /**
     * Set only when the provider implements IGalroToSiteProvider2; on the plain addSite path it
     * stays null even after a successful finish.
     */
    private IGalroToSite newSite;

    public NewTeamForgeSiteWizard() {
        super();
        if (siteProvider instanceof DelegatingGalroToSiteProvider) {
            DelegatingGalroToSiteProvider delegator = (DelegatingGalroToSiteProvider) siteProvider;
            siteProvider = delegator.getDelegate();
        }
    }

    public boolean performFinish() {
        // get all the records pulled out of all the pages
        // need to "merge them" into one object
        Properties result = new Properties();
        // Main page properties go in first and later pages overwrite any key they share, so a key
        // set on both the main and projects pages ends up with the projects value.
        Properties pageProps = mainPage.getProperties();
        if (pageProps != null) {
            Enumeration keys = pageProps.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) pageProps.getProperty(key);
                result.put(key, value);
            }
        }
        // Credentials come before projects, so projects properties win on a shared key. Both pages
        // are read even when the projects page was never shown.
        NewGalroToSiteWizardPage[] pages = new NewGalroToSiteWizardPage[] {
                credentialsPage, projectsPage };
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                NewGalroToSiteWizardPage page = pages[i];
                pageProps = page.getProperties();
                if (pageProps != null) {
                    Enumeration keys = pageProps.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = (String) pageProps.getProperty(key);
                        result.put(key, value);
                    }
                }
            }
        }
        // Uses the provider selected on the main page, which was offered only the field's
        // provider, unwrapped the same way as in the constructor.
        IGalroToSiteProvider siteProvider = mainPage.getSiteProvider();
        if (siteProvider instanceof DelegatingGalroToSiteProvider) {
            DelegatingGalroToSiteProvider delegator = (DelegatingGalroToSiteProvider) siteProvider;
            siteProvider = delegator.getDelegate();
        }
        // addSite2 reports success by returning a non-null site, which is kept for getNewSite;
        // addSite only returns a boolean.
        if (siteProvider instanceof IGalroToSiteProvider2) {
            newSite = ((IGalroToSiteProvider2) siteProvider).addSite2(result);
            if (newSite != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return siteProvider.addSite(result);
        }
    }

    /**
     * The workbench and selection are ignored.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // no-op
    }

    public void addPages() {
        setWindowTitle(Messages.NewTeamForgeSiteWizard_0);
        // The main page is offered only this one provider, so the user is never asked to pick one.
        IGalroToSiteProvider[] providers = new IGalroToSiteProvider[] { siteProvider };
        mainPage = new NewGalroToSiteWizardMainPage("main", Messages.NewTeamForgeSiteWizard_1, //$NON-NLS-1$
                null, providers);
        addPage(mainPage);
        credentialsPage = new NewGalroToSiteWizardSfeePage("sfee", Messages.NewTeamForgeSiteWizard_2, null); //$NON-NLS-1$
        addPage(credentialsPage);
        projectsPage = new NewGalroToSiteWizardProjectsPage("projects", Messages.NewTeamForgeSiteWizard_3, //$NON-NLS-1$
                null);
        addPage(projectsPage);
        // Called after both pages exist, because the credentials page is handed the projects page
        // instance.
        credentialsPage.setProjectsPage(projectsPage);
    }

    /**
     * All three pages must be complete, including the projects page even when getNextPage skips
     * it.
     */
    public boolean canFinish() {
        if (mainPage.isPageComplete() && credentialsPage.isPageComplete()
                && projectsPage.isPageComplete()) {
            return true;
        }
        return false;
    }

    /**
     * The page order is main, then credentials, then projects only when isFavoriteProjects is
     * true; null ends the sequence.
     */
    public IWizardPage getNextPage(IWizardPage page) {
        if (page == mainPage) {
            return credentialsPage;
        }
        else if (page == credentialsPage && credentialsPage.isFavoriteProjects()) {
            return projectsPage;
        }
        return null;
    }

    @Override
    public String getUrl() {
        // Delegates to the main page, so addPages must have run first.
        return mainPage.getUrl();
    }

    public IGalroToSite getNewSite() {
        return newSite;
    }
    
}
