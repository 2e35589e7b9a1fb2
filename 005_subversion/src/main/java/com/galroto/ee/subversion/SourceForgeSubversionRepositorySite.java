/*
 * A Subversion repository node under a SourceForge site. It holds the repository path, object id,
 * default URL, expandable and replica flags, and an optional repository browser URL. It finds its
 * SourceForgeSite by walking up its parents, and uses that site for the host fallback, the
 * monitoring URL and the single sign-on browser opening.
 */
package com.galroto.ee.subversion;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IAssociatable;
import com.galroto.ee.IMonitorable;
import com.galroto.ee.ISourceForgeSiteChild;
import com.galroto.ee.ISourceForgeSubversionRepositorySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.subversion.SubversionRepositorySite;

import java.net.URL;

import org.eclipse.jface.viewers.StructuredViewer;

public class SourceForgeSubversionRepositorySite extends
        SubversionRepositorySite implements ISourceForgeSiteChild,
        ISourceForgeSubversionRepositorySite, IAssociatable, IMonitorable {

    private String repositoryPath;

    private String id;

    private String defaultUrl;

    /**
     * Defaults to true; the replica flag defaults to false until setReplica is called.
     */
    private boolean expandable = true;

    private boolean replica;

    private String monitoringUrl;

	private String repoBrowserUrl;

    /**
     * This constructor is for creating a normal site
     * 
     * @param repositoryPath
     * @param id
     */
    public SourceForgeSubversionRepositorySite(String repositoryPath, String id,
            String defaultUrl) {
        this.repositoryPath = repositoryPath;
        this.id = id;
        this.defaultUrl = defaultUrl;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public String getObjectId() {
        return id;
    }
    
    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public boolean isReplica() {
        return replica;
    }

    public void setReplica(boolean replica) {
        this.replica = replica;
    }
    
    public String getHost() {
        try {
            // Returns the host part of this node's URL. If that URL cannot be parsed, it returns
            // the enclosing SourceForge site's full URL instead.
            URL url = new URL(this.getSiteUrl());
            return url.getHost();
        } catch (Exception e) {
            return getSourceForgeSite().getSiteUrl();
        }
    }

	public SourceForgeSite getSourceForgeSite() {
		IGalroToSite parent = this.getParent();
		while (parent != null) {
			if (parent instanceof SourceForgeSite) {
				return (SourceForgeSite) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public String getMonitoringUrl() {
		if (monitoringUrl == null && id != null) {
			StringBuffer url = new StringBuffer(getSourceForgeSite()
					.getSiteUrl());
			if (!getSourceForgeSite().getSiteUrl().endsWith("/")) {
				url.append("/");
			}
			url.append("sf/sfmain/do/listMonitoringUsers/?id=" + id);
			monitoringUrl = url.toString();
		}
		return monitoringUrl;
	}
	
	public String getRepoBrowserUrl() {
		return repoBrowserUrl;
	}

	public void setRepoBrowserUrl(String repoBrowserUrl) {
		this.repoBrowserUrl = repoBrowserUrl;
	}


	@Override
	public void doubleClick(StructuredViewer viewer) {
		// Without a browser URL the inherited double-click behaviour applies; otherwise the URL is
		// opened through the SourceForge site's single sign-on.
		if (this.getRepoBrowserUrl() == null) {
			super.doubleClick(viewer);
		} else {
			OpenWithWebBrowserAction.OpenSsoUrl(
					getSourceForgeSite(), getRepoBrowserUrl());
		}
		
	}

}
