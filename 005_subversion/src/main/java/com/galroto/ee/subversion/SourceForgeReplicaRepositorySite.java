/*
 * A SourceForge Subversion repository site that marks itself as a replica when it is built. It
 * derives a replica id from its object id and builds the replica status page URL on its
 * SourceForge site.
 */
package com.galroto.ee.subversion;

import com.galroto.ee.IReplicaRepository;

public class SourceForgeReplicaRepositorySite extends SourceForgeSubversionRepositorySite implements IReplicaRepository {
		
	public SourceForgeReplicaRepositorySite(String repositoryPath,
			String id, String defaultUrl) {
		super(repositoryPath, id, defaultUrl);
		setReplica(true);
	}

	public String getReplicaId() {
		String objectId = getObjectId();
		// For an object id such as "x.y" the replica id is "y"; an id with no dot is returned
		// whole.
		int index = objectId.indexOf(".");
		if (index == -1) {
			return objectId;
		}
		return objectId.substring(index + 1);
	}
	
	public String getReplicaStatusUrl() {
		StringBuffer url = new StringBuffer(getSourceForgeSite().getSiteUrl());
		// Adds a slash only when the site URL lacks one, so the path is joined with exactly one
		// separator.
		if (!getSourceForgeSite().getSiteUrl().endsWith("/")) {
			url.append("/");
		}
		url.append("sf/scm/do/viewRepositoryReplica/" + getRepositoryPath() + "?replicaId=" + getReplicaId());
		return url.toString();
	}

}
