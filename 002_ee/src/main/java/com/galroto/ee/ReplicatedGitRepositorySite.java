/*
 * Models one replica of a Git repository as a leaf node in the site tree. The constructor passes
 * the master repository to the superclass. It then replaces the inherited site URL with a
 * source-view URL that carries the replica's path and id, and uses the replica title as the label.
 * The master's SSH and HTTP URLs are kept next to the replica's own clone URLs, and the category
 * is read from the master's parameters.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.scm.ReplicatedRepositoryRow;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryParameterDO;

/**
 * A site that represents a Replicated Git repository.
 * 
 */
public class ReplicatedGitRepositorySite extends GitRepositorySite {

	private RepositoryDO masterRepository;
	private ReplicatedRepositoryRow replicatedRepository;
	private String masterSshUrl;
	private String masterHttpUrl;

	public ReplicatedGitRepositorySite(String siteUrl,
			RepositoryDO masterRepository,
			ReplicatedRepositoryRow replicatedRepository, String sshCloneUrl,
			String httpsCloneUrl, String masterSshUrl, String masterHttpUrl,
			String email, String name) {

		super(siteUrl, masterRepository, sshCloneUrl, httpsCloneUrl, email,
				name);

		this.masterRepository = masterRepository;
		this.replicatedRepository = replicatedRepository;
		this.masterSshUrl = masterSshUrl;
		this.masterHttpUrl = masterHttpUrl;

		StringBuffer urlBuffer = new StringBuffer(siteUrl);
		if (!siteUrl.endsWith("/")) {
			urlBuffer.append("/");
		}

		urlBuffer.append("sf/scm/do/viewRepositorySource/").append(
				replicatedRepository.getPath()).append("?").append(
				"replicaId=").append(replicatedRepository.getId());

		// This must run after the super constructor, because it overwrites whatever site URL the
		// superclass derived from the master repository.
		super.setSiteUrl(urlBuffer.toString());
		super.setText(replicatedRepository.getTitle());
	}

	@Override
	public boolean hasChildren() {
		// A replica is always a leaf, so the tree never tries to expand it.
		return false;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		IGalroToSite[] noChildSites = {};
		return noChildSites;
	}

	@Override
	public String getGerritUrl() {
		return null;
	}

	@Override
	public String getObjectId() {
		// This returns the replica id, not the master id. Favorite matching in RepositoriesSite
		// joins it with the master id.
		return (replicatedRepository == null) ? null : replicatedRepository
				.getId();
	}

	@Override
	public String getMonitoringUrl() {
		return null;
	}

	public RepositoryDO getMasterRepository() {
		return masterRepository;
	}

	public ReplicatedRepositoryRow getReplicatedRepository() {
		return replicatedRepository;
	}

	public String getMasterSshUrl() {
		return masterSshUrl;
	}

	public String getMasterHttpUrl() {
		return masterHttpUrl;
	}

	/**
	 * Returns the value of the first master parameter whose key is "RepoCategory". It falls back
	 * to "default" when the parameters are null, when no key matches, or when the matched value is
	 * null.
	 */
	public String getRepoCategory() {

		String repoCategory = null;
		RepositoryParameterDO[] parameters = masterRepository.getParameters();
		if (parameters != null) {
			for (RepositoryParameterDO parameter : parameters) {
				if (parameter.getParamKey().equals("RepoCategory")) {
					repoCategory = parameter.getParamValue();
					break;
				}
			}
		}

		if (repoCategory == null) {
			repoCategory = "default";
		}

		return repoCategory;

	}

}
