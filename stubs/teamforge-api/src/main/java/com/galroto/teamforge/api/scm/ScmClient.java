// Stand-in for the TeamForge SDK: the client of source code repositories and commits
package com.galroto.teamforge.api.scm;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class ScmClient extends AbstractClient {
	public ScmClient(Channel channel) {
		super(channel);
	}

	public RepositoryDO getRepositoryData(String repositoryId) throws RemoteException {
		return call(RepositoryDO.class, "getRepositoryData", repositoryId); //$NON-NLS-1$
	}

	public CommitDO getCommitData(String commitId) throws RemoteException {
		return call(CommitDO.class, "getCommitData", commitId); //$NON-NLS-1$
	}
}
