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

	public RepositoryList getRepositoryList(String projectId) throws RemoteException {
		return call(RepositoryList.class, "getRepositoryList", projectId); //$NON-NLS-1$
	}

	/**
	 * Saves the title and description of the repository.
	 */
	public void setRepositoryData(RepositoryDO repository) throws RemoteException {
		call(Void.class, "setRepositoryData", repository); //$NON-NLS-1$
	}

	/**
	 * @return the command that checks out the repository for the user, e.g.
	 *         {@code svn checkout --username jdoe http://...}
	 */
	public String getSCMCheckoutCommand(String repositoryId, String userName) throws RemoteException {
		return call(String.class, "getSCMCheckoutCommand", repositoryId, userName); //$NON-NLS-1$
	}

	public ReplicatedRepositoryList getReplicatedRepositoryList(String repositoryId) throws RemoteException {
		return call(ReplicatedRepositoryList.class, "getReplicatedRepositoryList", repositoryId); //$NON-NLS-1$
	}
}
