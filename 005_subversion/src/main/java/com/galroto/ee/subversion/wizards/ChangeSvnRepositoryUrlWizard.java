/*
 * Collects one choice: the site's default Subversion root URL, or a custom comma-joined list of
 * root URLs. The single page reads the site back through getSite while it builds its controls.
 * performFinish copies the page's values into fields before the page's widgets go away.
 */
package com.galroto.ee.subversion.wizards;

import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.subversion.SourceForgeSubversionRepositorySite;

import org.eclipse.jface.wizard.Wizard;

public class ChangeSvnRepositoryUrlWizard extends Wizard {

  private SourceForgeSubversionRepositorySite site;

  private String defaultUrl;

  private String svnRepositoryUrl;

  private ChangeSvnRepositoryUrlWizardPage urlPage;

  public ChangeSvnRepositoryUrlWizard(SourceForgeSubversionRepositorySite site) {
    this.site = site;
  }

  public void addPages() {
    super.addPages();
    urlPage = new ChangeSvnRepositoryUrlWizardPage(site.getText());
    addPage(urlPage);
    setWindowTitle(Messages.ChangeSvnRepositoryUrlWizard_0);
  }

  public boolean performFinish() {
    defaultUrl = urlPage.getDefaultUrl();
    svnRepositoryUrl = urlPage.getSvnRepositoryUrl();
    return true;
  }

  public String getSvnRepositoryUrl() {
    return svnRepositoryUrl;
  }

  /**
   * The page's value always ends in a slash, and it is passed through ProjectSite.stripSlashes
   * here.
   */
  public String getDefaultUrl() {
    return ProjectSite.stripSlashes(defaultUrl);
  }

  public SourceForgeSubversionRepositorySite getSite() {
    return site;
  }

}
