/*
 * A SourceForge repository site whose children are built from a comma-separated list of branch
 * URLs. getChildSites creates one SourceForgeSubversionRepositorySite per branch, labels it with
 * the URL suffix after the default URL, attaches it to this site and registers its repository
 * location. It then asks the Subversion site provider on the display thread to create a repository
 * entry for that branch.
 */
package com.galroto.ee.subversion;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.extensions.GalrotoSiteProviderManager;
import com.galroto.subversion.SubversionSiteProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.tigris.subversion.subclipse.ui.SVNUIPlugin;

public class DummySourceForgeSubversionRepositorySite extends SourceForgeSubversionRepositorySite {

	/**
	 * Copies of the constructor arguments, passed on to every branch child.
	 */
	private String repositoryPath;
	private String id;
	private String defaultUrl;
	private String repositoryUrl;
	
	/**
	 * Creates a site whose children are the repository branches listed in
	 * repositoryUrl.
	 * 
	 * @param repositoryPath the repository path
	 * @param id the id
	 * @param defaultUrl the URL of the repository
	 * @param repositoryUrl comma-separated branch URLs
	 */
	public DummySourceForgeSubversionRepositorySite(String repositoryPath, String id, String defaultUrl, String repositoryUrl) {
		super(repositoryPath, id, defaultUrl);
		this.repositoryPath = repositoryPath;
		this.id = id;
		this.defaultUrl = defaultUrl;
		this.repositoryUrl = repositoryUrl;
	}

	/**
	 * Always reports children, so the tree offers to expand the node before any branches are
	 * built.
	 */
	public boolean hasChildren() {
		return true;
	}
	
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> branchSites = new ArrayList<IGalroToSite>();
		String[] branchUrls = repositoryUrl.split(",");
		for (String branchUrl : branchUrls) {
			SourceForgeSubversionRepositorySite branchSite = new SourceForgeSubversionRepositorySite(repositoryPath, id, defaultUrl);
			branchSite.setSiteUrl(branchUrl);
			branchSite.setImage(SVNUIPlugin.getPlugin().getImageDescriptor("pending16/folder_pending.gif").createImage());
			branchSite.setText(getTitle(branchUrl));
			branchSite.setParent(this);
			branchSites.add(branchSite);
			SubversionSiteProvider.setRepositoryLocation(branchSite);
			
			final Properties repositoryProperties = new Properties();
			repositoryProperties.setProperty("url", branchUrl);
			repositoryProperties.setProperty("description", getTitle(branchUrl));

            // syncExec blocks until the runnable has finished on the display thread, so each
            // branch's repository entry exists before the loop moves on.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    IGalroToSiteProvider siteProvider = com.galroto.desktop.Activator.getSiteProvider("com.galroto.subversion.SubversionSiteProvider");
                    // The provider may be wrapped in an extension descriptor; it is unwrapped to
                    // its delegate before the cast to SubversionSiteProvider.
                    if (siteProvider instanceof GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) {
                    	siteProvider = ((GalrotoSiteProviderManager.GalroToSiteProviderDescriptor)siteProvider).getDelegate();
                    }
                    ((SubversionSiteProvider)siteProvider).createRepositoryIfNecessary(repositoryProperties);
                }
            });
		}
		
		IGalroToSite[] siteArray = new IGalroToSite[branchSites.size()];
		branchSites.toArray(siteArray);
		return siteArray;
	}
	
    private String getTitle(String branchUrl) {
    	// A URL equal to defaultUrl, or one that does not start with it, keeps its full text as
    	// the label.
    	if (branchUrl.startsWith(defaultUrl) && branchUrl.length() > defaultUrl.length()){
    		return branchUrl.substring(defaultUrl.length());
    	}
    	
    	return branchUrl;
    }
}
