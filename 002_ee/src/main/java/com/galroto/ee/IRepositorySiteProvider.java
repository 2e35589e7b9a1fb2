/*
 * Builds tree nodes for a project's repository from its row, its repository object and a
 * connection, with an admin flag and a list for connection problems; remote failures propagate as
 * RemoteException. A single node can also be made from a type, a label and data, with CVS,
 * Subversion and Git given as type constants.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryRow;

import java.rmi.RemoteException;
import java.util.List;

public interface IRepositorySiteProvider {

	public static final String CVS = "CVS"; //$NON-NLS-1$
	public static final String SVN = "Subversion"; //$NON-NLS-1$
	public static final String GIT = "Git"; //$NON-NLS-1$

	public IGalroToSite[] getRepositorySites(ProjectSite parent,
			RepositoryRow sfRepositoryRow,
			RepositoryDO sfRepositoryDO, Connection connection,
			boolean includeAdminCapabilities,
			List<String> connectionProblems) throws RemoteException ;

	public IGalroToSite getRepositorySite(String type, String label, Object data);

}
