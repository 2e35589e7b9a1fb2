/*
 * Extends the Git repository node with query-container behaviour and decides pull-request support
 * from the repository's RepoCategory parameter.
 */
package com.galroto.ee;

import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryParameterDO;

/**
 * A Git repository site for a Gerrit repository; it can be used
 * as a container for Gerrit review queries.
 */
public class GerritRepositorySite extends GitRepositorySite implements
		IGerritQueryContainer {

	public GerritRepositorySite(String url, RepositoryDO repositoryDO,
			String sshCloneUrl, String httpCloneUrl, String email, String name) {
		super(url, repositoryDO, sshCloneUrl, httpCloneUrl, email, name);
	}

	/**
	 * No separate server URL is kept; getRepoUrl supplies the inherited site URL instead.
	 */
	public String getServerUrl() {
		return null;
	}

	public String getRepoUrl() {
		return getSiteUrl();
	}
	
	/**
	 * True only when the category is exactly pull_request; the default fallback counts as
	 * unsupported.
	 */
	public boolean supportsPullRequests() {
		return "pull_request".equals(getRepoCategory());
	}
	
	/**
	 * Scans the parameters in order and takes the first whose key is RepoCategory; a missing
	 * repository object, parameter array or matching key gives default.
	 */
	public String getRepoCategory() {
		String repoCategory = null;
		RepositoryDO repositoryDO = getRepositoryDO();
		if(repositoryDO != null) {
			RepositoryParameterDO[] parameters = repositoryDO.getParameters();
			if(parameters != null) {
				RepositoryParameterDO[] parameterArray = parameters;
				int length = parameters.length;
				
				for (int i = 0; i < length; ++i) {
					RepositoryParameterDO parameter = parameterArray[i];
					if (parameter.getParamKey().equals("RepoCategory")) {
						repoCategory = parameter.getParamValue();
						break;
					}
				}
			}
		}
		if (repoCategory == null) {
			repoCategory = "default";
		}
		return repoCategory;
	}
		
}
