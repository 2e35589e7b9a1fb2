/*
 * Collects, for one tracker artifact, the Subversion revisions of its linked commits, grouped by
 * repository checkout URL. getTrackerTaskCommits asks the SOAP connector for the artifact's
 * associations and keeps the targets that look like commits. It gathers each commit's file
 * versions under its repository folder id, then resolves each folder to one or more URLs.
 * initialize must run before getTrackerTaskCommits, because it creates the id list and title map
 * that the method fills and that getArtifactIds and getArtifactTitle later read.
 */
package com.galroto.ee.subversion;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.subversion.merge.changeset.IArtifactCommitUtil;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AssociationRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.ScmFileRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.prefs.Preferences;

public class ArtifactCommitUtil implements IArtifactCommitUtil {

	/**
	 * Appended to the server URL to form the default repository root when no site or preference
	 * supplies one.
	 */
	private static final String svnRepoPath = "/svn/repos/";

	/**
	 * Only association targets whose id starts with this prefix are treated as commits; all other
	 * associations are ignored.
	 */
	private static final String commitPrefix = "cmmt";
	
	/**
	 * Compared with the repository's SCM adapter name; a repository of any other type gets no
	 * checkout URL and is dropped from the result.
	 */
	private static final String svn = "Subversion";

	private final String serverurl;
	private final String userid;
	private final String password;

	/**
	 * Set on the first getConnector call; getTrackerTaskCommits reads the field directly after
	 * that call has been made.
	 */
	private SoapClient connector;

	// i need to maintain order, so let's not use a hashset
	private List<String> artifactIds;
	
	/**
	 * Holds the association's origin title, stored once per artifact id, when its first new
	 * revision is recorded.
	 */
	private HashMap<String, String> artifactTitleMap;

	public ArtifactCommitUtil(String serverurl, String userid, String password) {
		this.serverurl = serverurl;
		this.userid = userid;
		this.password = password;
	}

	/**
	 * Returns checkout URL to revision set. For example, commit targets cmmt1 and cmmt2 in one
	 * folder with file versions 10, 10 and 12 give that folder {10, 12} under each of its URLs.
	 */
	public Map<String, Set<String>> getTrackerTaskCommits(String artifactId)
			throws RemoteException {

		Map<String, Set<String>> repositoryUrlCommitMap = new HashMap<String, Set<String>>();

		AssociationList associations = getConnector().getAssociationList(
				artifactId);
		AssociationRow[] asscs = associations.getDataRows();

		// repositoryId -> revision numbers
		Map<String, Set<String>> repositoryIdCommitMap = new HashMap<String, Set<String>>();

		for (AssociationRow assc : asscs) {
			String commitId = assc.getTargetId();
			if (!commitId.startsWith(commitPrefix)) {
				continue;
			}

			CommitDO csd = connector.getCommitData(commitId);
			String repositoryId = csd.getFolderId();

			// Gets or creates the revision set for this folder, so commits in the same repository
			// share one set and duplicate versions collapse.
			Set<String> commitSet = repositoryIdCommitMap.get(repositoryId);
			if (commitSet == null) {
				commitSet = new HashSet<String>();
				repositoryIdCommitMap.put(repositoryId, commitSet);
			}

			for (ScmFileRow sfsr : csd.getFiles().getDataRows()) {
				String revisionNo = sfsr.getVersion();
				if (!commitSet.contains(revisionNo)) {
					commitSet.add(revisionNo);
					
					// An artifact is recorded only once one of its file versions is newly added.
					// An artifact whose commits have no file rows therefore never appears in
					// getArtifactIds.
					if (!artifactIds.contains(artifactId)) {
						artifactIds.add(artifactId);
						artifactTitleMap.put(artifactId, assc.getOriginTitle());
					}
				}
			}
		}

		// URLs are tried in order: a preference override, then the server's checkout URL, then a
		// path built from site settings.
		for (String repositoryId : repositoryIdCommitMap.keySet()) {
			String checkoutUrl = null;
			RepositoryDO rsd = getConnector().getRepositoryData(repositoryId);
			String type = rsd.getScmAdapterName();
			if (svn.equals(type)) {
				String repDirectory = rsd.getRepositoryDirectory();

				// Check repository overrides set the preferences.
				checkoutUrl = getOverriddenSvnRepositoryUrl(repDirectory);

				// If we do not have an override preference, then query the
				// server for the repository URL.
				if(checkoutUrl == null || checkoutUrl.length() < 1){
					checkoutUrl = connector.getRepositoryCheckoutUrl(repositoryId);
				}

				// If we can't query the server for the repository URL, then resort to the old method.
				if (checkoutUrl == null || checkoutUrl.length() < 1) {
					String repositoryBase = getRepositoryPath(
							rsd.getProjectId(), repDirectory);
					checkoutUrl = com.galroto.ee.Activator
							.resolveRepositoryUrl(repDirectory, repositoryBase);
				}
			}

			// Repositories that are not Subversion, or whose URL could not be resolved, contribute
			// nothing.
			if (checkoutUrl == null || checkoutUrl.length() <= 0) {
				continue;
			}
			// add each branch repo to the repositoryUrlCommitMap.
			String[] branchUrls = checkoutUrl.split(",");
			for (String branchUrl : branchUrls) {
				repositoryUrlCommitMap.put(branchUrl, repositoryIdCommitMap.get(repositoryId));
			}
		}

		return repositoryUrlCommitMap;
	}

	public void initialize() {
		artifactIds = new ArrayList<String>();
		artifactTitleMap = new HashMap<String, String>();
	}

	/**
	 * Ids come back in the order they were first recorded, which is why a List is used here and
	 * not a set.
	 */
	public String[] getArtifactIds() {
		String[] artifactIdArray = new String[artifactIds.size()];
		artifactIds.toArray(artifactIdArray);
		return artifactIdArray;
	}
	
	/**
	 * Returns null when initialize has not run or the id was never recorded.
	 */
	public String getArtifactTitle(String artifactId) {
		String artifactTitle = null;
		if (artifactTitleMap != null) {
			artifactTitle = artifactTitleMap.get(artifactId);
		}
		return artifactTitle;
	}

	/**
	 * Prints each URL, then a tab and every revision followed by ", ". A RemoteException goes to
	 * the desktop error handler rather than to the caller.
	 */
	@Override
	public void printArtifactCommits(String artifactId) {

		try {
			Map<String, Set<String>> repositoryUrlCommitMap = getTrackerTaskCommits(artifactId);

			for (Map.Entry<String, Set<String>> entry : repositoryUrlCommitMap
					.entrySet()) {
				String repUrl = entry.getKey();
				System.out.println(repUrl);

				System.out.print("\t");
				Set<String> commits = entry.getValue();
				for (String c : commits) {
					System.out.print(c + ", ");
				}

				System.out.println();
			}
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
		}

	}

	/**
	 * Returns the first non-blank "url" preference found under the project id node of any site.
	 * Failing that, it returns the URL of a site matching the server URL (ignoring case) that has
	 * a Subversion repository URL set. Otherwise it returns serverurl plus svnRepoPath.
	 */
	private String getRepositoryPath(String projectId, String repoPath) {
		String defaultRootUrl = serverurl + svnRepoPath; //$NON-NLS-1$

		IGalroToSite[] sites = SourceForgeSiteProvider.getInstance()
				.getSites();
		for (int i = 0; i < sites.length; i++) {
			SourceForgeSite site = (SourceForgeSite) sites[i];
			Preferences prefs = site.getSvnRepositoryPreferences().node(
					projectId);
			if (prefs != null) {
				String repositoryUrl = prefs.get("url", //$NON-NLS-1$
						null);
				if (repositoryUrl != null && repositoryUrl.trim().length() > 0) {
					return repositoryUrl;
				}
			}
			if (site.getSiteUrl().equalsIgnoreCase(serverurl)
					&& site.getSvnRepositoryUrl() != null
					&& site.getSvnRepositoryUrl().trim().length() > 0) {
				String repositoryUrl = site.getSvnRepositoryUrl();
				return repositoryUrl;
			}
		}

		return defaultRootUrl;
	}

	/**
	 * Uses the default URL, with slashes stripped, as the preference node name. It returns the
	 * first "url" preference that differs from the default; it returns null when none differs.
	 */
	private String getOverriddenSvnRepositoryUrl(String repoPath) {
		String defaultRootUrl = serverurl + svnRepoPath; //$NON-NLS-1$
		String defaultUrl = com.galroto.ee.Activator.resolveRepositoryUrl(
				repoPath, defaultRootUrl);
		IGalroToSite[] sites = SourceForgeSiteProvider.getInstance()
				.getSites();
		for (int i = 0; i < sites.length; i++) {
			SourceForgeSite site = (SourceForgeSite) sites[i];
			Preferences prefs = site.getSvnRepositoryPreferences().node(
					ProjectSite.stripSlashes(defaultUrl));
			if (prefs != null) {
				String svnRepositoryUrl = prefs.get("url", null); //$NON-NLS-1$
				if (svnRepositoryUrl != null
						&& svnRepositoryUrl.trim().length() > 0) {
					// Both URLs get a trailing slash first, so a preference equal to the default
					// except for that slash is not treated as an override.
					if (!svnRepositoryUrl.endsWith("/")) { //$NON-NLS-1$
						svnRepositoryUrl += "/"; //$NON-NLS-1$
					}
					if (!defaultUrl.endsWith("/")) { //$NON-NLS-1$
						defaultUrl += "/"; //$NON-NLS-1$
					}
					if (!svnRepositoryUrl.equals(defaultUrl)) {
						return svnRepositoryUrl;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reuses the client of the first SourceForge site whose URL and user id match exactly.
	 * Otherwise it builds a client from the stored server URL and credentials.
	 */
	private SoapClient getConnector() {
		if (connector == null) {
			SourceForgeSite sourceForgeSite = null;
			IGalroToSite[] sites = SourceForgeSiteProvider.getInstance()
					.getSites();
			for (IGalroToSite site : sites) {
				if (!(site instanceof SourceForgeSite)) {
					continue;
				}
				SourceForgeSite sfeeSite = (SourceForgeSite) site;
				if (!sfeeSite.getSiteUrl().equals(serverurl)
						|| !sfeeSite.getUserId().equals(userid)) {
					continue;
				}
				sourceForgeSite = sfeeSite;
				break;
			}
			if (sourceForgeSite == null) {
				connector = SoapClient.getSoapClient(this.serverurl,
						this.userid, this.password, null, null, null, false,
						null, -1);
			} else {
				connector = SoapClient.getSoapClient(sourceForgeSite);
			}
		}
		return connector;
	}

}
