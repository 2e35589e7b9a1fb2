// Stand-in for Subclipse: the page of a repository provider, contributed as svnRepositoryProvider
package org.tigris.subversion.subclipse.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;

/**
 * Lets the user pick a repository of a provider. Contributed through the
 * <code>svnRepositoryProvider</code> element of
 * <code>org.tigris.subversion.subclipse.ui.svnRepositoryProviders</code>; the
 * {@link NewRepositoryLocationWizard} creates it with the element's
 * <code>id</code> as page name and its <code>name</code> as title.
 */
public abstract class SVNRepositoryProviderWizardPage extends WizardPage {

	public SVNRepositoryProviderWizardPage(String pageName, String title) {
		super(pageName, title, null);
	}

	/**
	 * @return the URL of the repository the user picked
	 */
	public abstract String getSelectedUrl();

}
