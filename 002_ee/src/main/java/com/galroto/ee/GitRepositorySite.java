/*
 * Shows a Git repository as a tree node whose site URL points at the repository source view, built
 * from the connection URL and the repository path. Its children come only from the child providers
 * registered with the Activator, each asked in turn. It also holds the clone URLs, user name and
 * email, a Gerrit base URL and a cached monitoring link.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGitRepository;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class GitRepositorySite extends AbstractSourceForgeSite implements IGitRepository, ISourceForgeObjectSite, IAssociatable, IMonitorable {

	private RepositoryDO repositoryDO;
	private String sshCloneUrl;
	private String httpCloneUrl;
	private String name;
	private String email;
	private String monitoringUrl;
	private String gerritUrl;
	
	public GitRepositorySite(String connectionUrl, RepositoryDO repositoryDO, String sshCloneUrl, String httpCloneUrl,
			String email, String name) {
		this.repositoryDO = repositoryDO;
		this.sshCloneUrl = sshCloneUrl;
		this.httpCloneUrl = httpCloneUrl;
		this.name = name;
		this.email = email;
		
		// A connection URL without a trailing slash gets one before the path segment, so base and
		// base/ both give base/sf/scm/do/viewRepositorySource/ followed by the repository path.
		// repositoryDO must not be null here.
		StringBuffer urlBuffer = new StringBuffer(connectionUrl);
		if (!connectionUrl.endsWith("/")) { //$NON-NLS-1$
			urlBuffer.append("/"); //$NON-NLS-1$
		}
		urlBuffer.append("sf/scm/do/viewRepositorySource/"); //$NON-NLS-1$
		urlBuffer.append(repositoryDO.getPath());
		
		setSiteUrl(urlBuffer.toString());
		
		setText(repositoryDO.getTitle());
	}
	
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("git16.png"); //$NON-NLS-1$
	}

	/**
	 * True as soon as any provider reports children; a CoreException while loading providers is
	 * swallowed and counts as no children.
	 */
	public boolean hasChildren() {
		try {
			IGitRepositoryChildProvider[] gitRepositoryChildProviders = Activator.getDefault().getGitRepositoryChildProviders();
			for (IGitRepositoryChildProvider gitRepositoryChildProvider : gitRepositoryChildProviders) {
				if(gitRepositoryChildProvider.hasChildren(this)) {
					return true;
				}
			}
		} catch (CoreException e) {
		}
		return false;
	}
	
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
		try {
			IGitRepositoryChildProvider[] gitRepositoryChildProviders = Activator.getDefault().getGitRepositoryChildProviders();
			// Provider results are joined in provider order; if loading the providers fails, the
			// node shows no children at all.
			for (IGitRepositoryChildProvider gitRepositoryChildProvider : gitRepositoryChildProviders) {
				IGalroToSite[] childProviderSites = gitRepositoryChildProvider.getChildSites(this);
				for (IGalroToSite childProviderSite : childProviderSites) {
					childSiteList.add(childProviderSite);
				}
			}
		} catch (CoreException e) {
			return new IGalroToSite[0];
		}
		IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList.size()];
		childSiteList.toArray(childSiteArray);
		return childSiteArray;
	}
	
	/**
	 * A value set here takes precedence over the one derived from the viewer URL.
	 */
	public void setGerritUrl(String gerritUrl) {
		this.gerritUrl = gerritUrl;
	}
	
	public String getGerritUrl() {
		if(gerritUrl != null) {
			return gerritUrl;
		} else {
			// Keeps the viewer URL up to and including the last /gerrit segment: index plus seven
			// covers the seven characters of /gerrit, so base/gerrit/x becomes base/gerrit.
			// Without that segment there is no Gerrit URL.
			int index = repositoryDO.getScmViewerUrl().lastIndexOf("/gerrit");
			if(index != -1) {
				return repositoryDO.getScmViewerUrl().substring(0, index + 7);
			} else {
				return null;
			}
		}
	}

	public RepositoryDO getRepositoryDO() {
		return repositoryDO;
	}

	public String getSshCloneUrl() {
		return sshCloneUrl;
	}

	public String getHttpCloneUrl() {
		return httpCloneUrl;
	}
	
	public String getName() {
		return name;
	}
	
	public String getEmail() {
		return email;
	}
	
	public boolean supportsPullRequests() {
		// Pull request support is reported by the Gerrit-specific subclass.
		return false;
	}
	
	public String getObjectId() {
		return repositoryDO == null ? null : repositoryDO.getId();
	}
	
	/**
	 * Cached after the first build; when the repository has no path it returns null and tries
	 * again on later calls. Uses the same listMonitoringUsers form as the release node.
	 */
	public String getMonitoringUrl() {
		if (monitoringUrl == null && repositoryDO.getPath() != null) {
			StringBuffer url = new StringBuffer(getConnectionUrl());
			if (!getConnectionUrl().endsWith("/")) {
				url.append("/");
			}
			url.append("sf/sfmain/do/listMonitoringUsers/");
			url.append(repositoryDO.getPath());
			monitoringUrl = url.toString();
		}
		return monitoringUrl;
	}

}
