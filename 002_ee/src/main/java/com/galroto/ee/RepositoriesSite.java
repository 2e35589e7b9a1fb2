/*
 * Lists the repositories of the parent project as child sites and can narrow them to a stored
 * favorites selection. getChildSites delegates to getRepositorySites, which fetches repositories
 * through the SOAP client and then applies the favorites filter. Any failure collapses the
 * children into a single ExceptionSite.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class RepositoriesSite extends AbstractSourceForgeSite {

    /**
     * This is null or empty for no filter. Otherwise its first entry is one of the two marker
     * constants, or the list holds explicit repository ids. The whole array is also passed to the
     * SOAP query.
     */
    private String[] favoriteRepositories;
    
	public static final String PREF_SVN_REPOSITORIES_NODE = "svnRepositories";
	/**
	 * The two marker values below are checked only against the first array element.
	 */
	public static final String FAVORITE_REPOSITORIES = "_favoriteRepositories";
	public static final String MASTER_REPOSITORIES_ONLY = "_masterRepositoriesOnly_";
	public static final String ALL_REPOSITORIES = "_allRepositories_";

    public String[] getFavoriteRepositories() {
		return favoriteRepositories;
	}

	public void setFavoriteRepositories(String[] favoriteRepositories) {
		this.favoriteRepositories = favoriteRepositories;
	}

	protected IGalroToSite[] getChildSites() {
        return getRepositorySites();
    }
    
    public boolean hasChildren() {
        return true;
    }
    
    public String getText() {
        return Messages.RepositoriesSite_text; 
    }
    
    public Image getImage() {
        return com.galroto.ee.Activator
        			.getDefault().getImageRegistry()
        				.get("project-scm.gif"); //$NON-NLS-1$
    }
    
    public IGalroToSite[] getRepositorySites() {
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        Collection<IGalroToSite> repositories = null;
        try {
            // The cast assumes the parent is a ProjectSite. A ClassCastException is caught below
            // like any other failure.
            ProjectSite projectSite = (ProjectSite)getParent();
            repositories = connector.getProjectRepositories(projectSite, favoriteRepositories);

		// Filtering happens only for a non-empty list whose first entry is not a marker. Example:
		// {"rep1", "rep2-rep1"} keeps repository rep1 and the replica rep2 whose master is rep1.
		boolean selectedRepositories = favoriteRepositories != null && favoriteRepositories.length > 0 && !favoriteRepositories[0].equals(ALL_REPOSITORIES) && !favoriteRepositories[0].equals(MASTER_REPOSITORIES_ONLY);
		if (selectedRepositories){
	        	List<String> favoriteRepositoryIds = Arrays.asList(favoriteRepositories);
			List<IGalroToSite> favoriteRepositoryList = new ArrayList<IGalroToSite>();
			for (IGalroToSite site : repositories){
				// During filtering, sites that are not ISourceForgeObjectSite are always dropped.
				if (site instanceof ISourceForgeObjectSite) {
					ISourceForgeObjectSite sourceForgeObjectSite = (ISourceForgeObjectSite)site;
					String favoriteSiteCheck;
					if (site instanceof ReplicatedGitRepositorySite){
						ReplicatedGitRepositorySite replicaSite = (ReplicatedGitRepositorySite)site;
						// replicas are matched as Id+'-'+'master repository id'
						favoriteSiteCheck = sourceForgeObjectSite.getObjectId()+"-"+replicaSite.getMasterRepository().getId();
					} else {
						favoriteSiteCheck = sourceForgeObjectSite.getObjectId();
					}
					if (favoriteRepositoryIds.contains(favoriteSiteCheck)) {
						favoriteRepositoryList.add(site);
					}
				}
			}
			repositories = favoriteRepositoryList;
		}
            
        } catch (Exception e) {
            // Any error is reported and shown as the only child, with the exception message as its
            // label.
            com.galroto.desktop.Activator.handleError(e);
            ExceptionSite exceptionSite = new ExceptionSite(e);
            exceptionSite.setText(e.getMessage());
            exceptionSite.setParent(this);
            return new IGalroToSite[] { exceptionSite };
        }
        // If the connector returns null, the result is an empty array rather than null.
        if (repositories != null) {
            return new ArrayList<IGalroToSite>(repositories).toArray(new IGalroToSite[0]);
        } else {
            return new IGalroToSite[0];
        }
    }

}
