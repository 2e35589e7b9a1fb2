/*
 * Builds Subversion repository site objects for the desktop, either from a project's repository
 * record or from a cloud service descriptor. For a project repository it pulls the URL out of the
 * SCM checkout command, lets project settings override it, and builds a primary site. When
 * connection.supports61() is true, it also builds one site per replica. Each real site is
 * registered with the Subversion site provider through a runnable run synchronously on the SWT
 * display thread. The static createRepositoryIfNecessary flag, shared by every instance, decides
 * whether that runnable asks the provider to create the repository.
 */
package com.galroto.ee.subversion;

import com.galroto.codesion.model.CloudForgeService;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.extensions.GalrotoSiteProviderManager;
import com.galroto.ee.IRepositorySiteProvider;
import com.galroto.ee.ProjectSite;
import com.galroto.subversion.SubversionSiteProvider;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.scm.ReplicatedRepositoryList;
import com.galroto.teamforge.api.scm.ReplicatedRepositoryRow;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryRow;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.widgets.Display;

public class SubversionRepositorySiteProvider implements
		IRepositorySiteProvider {

	/**
	 * The runnables read this flag when they run, not when they are built. When it is false, sites
	 * are still built and setRepositoryLocation is still called; only the provider's
	 * createRepositoryIfNecessary call is skipped.
	 */
	private static boolean createRepositoryIfNecessary = true;

	public IGalroToSite[] getRepositorySites(ProjectSite projectSite,
			RepositoryRow repositoryRow, RepositoryDO repositoryDO, Connection connection,
			boolean includeAdminCapabilities, List<String> connectionProblems) throws RemoteException {
		
		// The adapter name must be exactly "Subversion"; any other adapter gets null rather than
		// an empty array.
		if (!repositoryDO.getScmAdapterName().equals("Subversion")) {
			return null;
		}
		
		// A HashSet collapses sites that are equal, and the order of the returned array is not
		// fixed.
		Set<IGalroToSite> repositories = new HashSet<IGalroToSite>();

		String repoPath = repositoryRow.getRepositoryPath();
		String checkoutCommand = connection.getScmClient().getSCMCheckoutCommand(repositoryRow.getId(), connection.getUserId());
		String defaultUrl = getRepositoryUrl(checkoutCommand);
		
		boolean urlOverridden = projectSite.isSvnRepositoryUrlOverridden(defaultUrl, repoPath);
		// The project's URL is used when it reports an override or when there is no checkout
		// command. For example, a null command gives a null defaultUrl, so
		// projectSite.getSvnRepositoryUrl supplies the URL.
		String repoUrl = (urlOverridden || (checkoutCommand == null)) ? projectSite.getSvnRepositoryUrl(defaultUrl, repoPath) : defaultUrl;
		String title = repositoryRow.getTitle();
		String repositoryId = repositoryDO.getId();
		
		SourceForgeSubversionRepositorySite site = null;
		// A URL containing a comma yields the dummy site type. That site gets no repo browser URL,
		// and the check at 66 keeps it out of registration and replica lookup.
		if (repoUrl.indexOf(",") != -1) {
			site = new DummySourceForgeSubversionRepositorySite(
					repoPath, repositoryId, defaultUrl, repoUrl);
			site.setSiteUrl(repoUrl);
		} else {
			site = new SourceForgeSubversionRepositorySite(
					repoPath, repositoryId, defaultUrl);
			site.setSiteUrl(repoUrl);
			// The primary site's browser link uses repositoryDO's path, while replicas use their
			// own row path.
			String repoBrowserUrl = getRepoBrowserUrl(projectSite, repositoryDO.getPath());
			site.setRepoBrowserUrl(repoBrowserUrl);
		}
		site.setText(title);
		((GalroToSite) site).setImage(com.galroto.ee.Activator.getDefault().getImageRegistry().get("source-svn.gif"));
		repositories.add(site);

		if (!(site instanceof DummySourceForgeSubversionRepositorySite)) {
			SubversionSiteProvider.setRepositoryLocation(site);
			
			final Properties repositoryProperties = new Properties();
			// The URL is lowercased only in the registration properties; the site keeps the
			// original case.
			repositoryProperties.setProperty("url", repoUrl.toLowerCase());
			repositoryProperties.setProperty("description", title);
			// syncExec blocks this thread until the display thread has run the registration. The
			// provider found by id may be a descriptor, so it is unwrapped to its delegate before
			// the cast to SubversionSiteProvider.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					IGalroToSiteProvider siteProvider = com.galroto.desktop.Activator.getSiteProvider("com.galroto.subversion.SubversionSiteProvider");
					if (siteProvider instanceof GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) {
						siteProvider = ((GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) siteProvider).getDelegate();
					}
					if (createRepositoryIfNecessary) {
						((SubversionSiteProvider) siteProvider).createRepositoryIfNecessary(repositoryProperties);
					}
				}
			});

			if (connection.supports61()) {
				ReplicatedRepositoryList replicatedRepositoryList = null;
				// A null list simply means no replica sites are added.
				replicatedRepositoryList = connection.getScmClient().getReplicatedRepositoryList(repositoryRow.getId()); 
				if (replicatedRepositoryList != null){
					ReplicatedRepositoryRow[] replicatedRepositories = replicatedRepositoryList.getDataRows();
					for (ReplicatedRepositoryRow replicatedRepository : replicatedRepositories) {
						repoPath = replicatedRepository.getPath();
						checkoutCommand = replicatedRepository.getCheckoutCommand();
						defaultUrl = getRepositoryUrl(checkoutCommand);
						
						urlOverridden = projectSite.isSvnRepositoryUrlOverridden(defaultUrl, repoPath);
						repoUrl = (urlOverridden || (checkoutCommand == null)) ? projectSite.getSvnRepositoryUrl(defaultUrl, repoPath) : defaultUrl;
						// For example, a row titled "Main" and a replica titled "Mirror" give the
						// title "Main (Mirror)". The id joins both ids with a dot, such as "12.7".
						title = repositoryRow.getTitle() + " (" + replicatedRepository.getTitle() + ")";
						site = new SourceForgeReplicaRepositorySite(
								repoPath, repositoryRow.getId() + "." + replicatedRepository.getId(), defaultUrl);
						site.setText(title);
						site.setSiteUrl(repoUrl);
						String repoBrowserUrl = getRepoBrowserUrl(projectSite, repoPath);
						repoBrowserUrl = repoBrowserUrl + "?replicaId=" + replicatedRepository.getId();
						site.setRepoBrowserUrl(repoBrowserUrl);
						((SourceForgeReplicaRepositorySite)site).setReplica(true);
						SubversionSiteProvider.setRepositoryLocation(site);
						((GalroToSite) site).setImage(com.galroto.ee.Activator.getDefault().getImageRegistry().get("source-svn.gif"));
						repositories.add(site);
						
						final Properties replicatedRepositoryProperties = new Properties();
						replicatedRepositoryProperties.setProperty("url", repoUrl.toLowerCase());
						replicatedRepositoryProperties.setProperty("description", title);
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								IGalroToSiteProvider siteProvider = com.galroto.desktop.Activator.getSiteProvider("com.galroto.subversion.SubversionSiteProvider");
								if (siteProvider instanceof GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) {
									siteProvider = ((GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) siteProvider).getDelegate();
								}
								if (createRepositoryIfNecessary) {
									((SubversionSiteProvider) siteProvider).createRepositoryIfNecessary(replicatedRepositoryProperties);
								}
							}
						});
					}
				}
			}
		}
		
		// Sizing the array exactly lets toArray fill it in place, so that same array is returned.
		IGalroToSite[] repositorySites = new IGalroToSite[repositories.size()];
		repositories.toArray(repositorySites);
		return repositorySites;
	}

	/**
	 * Returns null unless the service is a CloudForgeService whose type is "svn". In that case the
	 * service URL serves as both the site URL and the registration description.
	 */
	public IGalroToSite getRepositorySite(String repositoryUrl, String text, Object service) {
		CodesionSubversionRepositorySite site = null;
		if (service instanceof CloudForgeService) {
			CloudForgeService cfService = (CloudForgeService)service;
			if (cfService.getType().equals("svn")) {
				site = new CodesionSubversionRepositorySite(
						cfService.getUrl(), cfService);
				site.setText(text);
				site.setSiteUrl(cfService.getUrl());
				site.setDescriptors();
				SubversionSiteProvider.setRepositoryLocation(site);
				
				final Properties repositoryProperties = new Properties();
				repositoryProperties.setProperty("url", cfService.getUrl());
				repositoryProperties.setProperty("description", cfService.getUrl());
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						IGalroToSiteProvider siteProvider = com.galroto.desktop.Activator.getSiteProvider("com.galroto.subversion.SubversionSiteProvider");
						if (siteProvider instanceof GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) {
							siteProvider = ((GalrotoSiteProviderManager.GalroToSiteProviderDescriptor) siteProvider).getDelegate();
						}
						if (createRepositoryIfNecessary) {
							((SubversionSiteProvider) siteProvider).createRepositoryIfNecessary(repositoryProperties);
						}
					}
				});

			}
		}
		return site;
	}

	public String getRepoBrowserUrl(ProjectSite projectSite, String repoPath){
		String siteUrl = projectSite.getSourceForgeSite().getSiteUrl();
		StringBuffer urlBuffer = new StringBuffer(siteUrl);
		if (!siteUrl.endsWith("/")){
			urlBuffer.append("/"); //$NON-NLS-1$
		}
		String path = "sf/scm/do/viewRepositorySource/"+repoPath;
		urlBuffer.append(path);
		return urlBuffer.toString();
	}


	public static String getRepositoryUrl(String checkoutCommand) {
		if (checkoutCommand == null) {
			return null;
		}
		int index = checkoutCommand.toUpperCase().indexOf("HTTP://");
		if (index == -1) {
			index = checkoutCommand.toUpperCase().indexOf("HTTPS://");
		}
		if (index != -1) {
			return checkoutCommand.substring(index);
		}
		return checkoutCommand;
	}

	/**
	 * Changes behaviour for all instances, including runnables that run after this call.
	 */
	public static void setCreateRepositoryIfNecessary(
			boolean createRepoIfNecessary) {
		SubversionRepositorySiteProvider.createRepositoryIfNecessary = createRepoIfNecessary;
	}

	public static boolean isCreateRepositoryIfNecessary() {
		return createRepositoryIfNecessary;
	}

}
