package com.galroto.ee.scm;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IRepositorySiteProvider;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.RepositorySite;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryRow;

import java.rmi.RemoteException;
import java.util.List;

public class ScmRepositorySiteProvider implements IRepositorySiteProvider {
	@Override
	public IGalroToSite[] getRepositorySites(ProjectSite projectSite,
			RepositoryRow repoRow, RepositoryDO repoDO, Connection connection,
			boolean useExperimentalCodeBrowser,
			List<String> experimentalWhitelist) throws RemoteException {
		if (IsProviderFor(repoDO)) {
			
			RepositorySite site = new RepositorySite(repoDO);
			
			// EX: http://localhost/sf/scm/do/viewRepositorySource/projects.teamforge1.scm/repositories.svntest/nodes?path=/&scmViewId=1
			String baseUrl = connection.getServerUrl();
			StringBuffer siteUrl = new StringBuffer(baseUrl);
			if (!baseUrl.endsWith("/")) {
				siteUrl.append("/");
			}
			siteUrl.append("sf/scm/do/viewRepositorySource/").append(
					repoDO.getPath());
			site.setSiteUrl(siteUrl.toString());

			return new IGalroToSite[] { site };

		}
		return null;
	}

	@Override
	public IGalroToSite getRepositorySite(String siteUrl, String repoPath,
			Object userData) {
		return null;
	}

	/**
	 * Returns true if this implementation provides repository site connection objects for the given repository.
	 *
	 * @param repoDo the repository for which to test if this provider can return an appropriate <tt>RepositorySite</tt>
	 * @return <code>true</code>, if this is a valid provider for the given repository; <code>false</code> otherwise
	 */
	private boolean IsProviderFor(RepositoryDO repoDo) {
		// Subversion and Git repositories are not handled by this provider
		String type = repoDo.getScmAdapterName();
		
		if ("Subversion".equals(type) || "Git".equals(type))
			return false;
		return true;
	}
}
