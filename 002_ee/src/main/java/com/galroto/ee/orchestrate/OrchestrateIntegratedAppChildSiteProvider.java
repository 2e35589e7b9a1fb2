/*
 * Finds the site's enabled pluggable components whose base URL ends in "/orc" or "/orc/", asks the
 * server for each one's plug id, and records the ids per site. The site-level getChildSites must
 * run before the project-level one, because it fills both maps and returns null instead of sites.
 * The project-level pass matches a project's link rows against those ids. For each match it builds
 * an OrchestrateSite with a view URL and permissions fetched over SOAP, and keeps it only if it
 * can be viewed. providesChildSitesForProjects reads the same per-site map.
 */
package com.galroto.ee.orchestrate;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrchestrateIntegratedAppChildSiteProvider implements
		IIntegratedAppChildSiteProvider {

	/**
	 * Each site-level pass replaces this site's entry, so a site with no matching components maps
	 * to an empty list rather than staying absent.
	 */
	private Map<SourceForgeSite, List<String>> pluggableComponentMap = new HashMap<SourceForgeSite, List<String>>();

	/**
	 * Keyed by plug id alone, shared across all sites, so a later pass that finds the same id
	 * overwrites the row stored earlier.
	 */
	private Map<String, PluggableComponentRow> plugIdMap = new HashMap<String, PluggableComponentRow>();

	public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite,
			PluggableComponentRow[] pluggableComponents) {
		List<String> plugIdList = new ArrayList<String>();
		for (PluggableComponentRow pluggableComponent : pluggableComponents) {
			// Disabled rows and rows without a base URL are skipped before endsWith is called; a
			// URL ending in "/orcx" also fails both suffix checks.
			if (pluggableComponent.getEnabled()
					&& pluggableComponent.getBaseurl() != null
					&& (pluggableComponent.getBaseurl().endsWith("/orc") || pluggableComponent
							.getBaseurl().endsWith("/orc/"))) {

				SoapClient soapClient = SoapClient
						.getSoapClient(sourceForgeSite);
				try {
					String plugId = soapClient
							.getConnection()
							.getIntegratedAppClient(false)
							.getPlugIdByBaseUrl(pluggableComponent.getBaseurl());
					// A null id from the server leaves the component out of both maps, so no
					// project can link to it.
					if (plugId != null) {
						plugIdList.add(plugId);
						plugIdMap.put(plugId, pluggableComponent);
					}
				} catch (RemoteException e) {
					// The error is reported and the loop goes on with the next component, so one
					// failed lookup doesn't drop the others.
					Activator.handleError(e);
				}
			}
		}
		pluggableComponentMap.put(sourceForgeSite, plugIdList);
		// the sites themselves are created per project in
		// getChildSites(ProjectSite, LinkPluggableComponentRow[])
		return null;
	}

	@Override
	public IGalroToSite[] getChildSites(ProjectSite projectSite,
			LinkPluggableComponentRow[] linkPluggableComponents, boolean includeAdminCapabilities) {
		SoapClient soapClient = SoapClient.getSoapClient(projectSite
				.getSourceForgeSite());
		List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
		// Null when the site-level pass has not run for this site; then nothing matches and an
		// empty array is returned.
		List<String> plugIdList = pluggableComponentMap.get(projectSite
				.getSourceForgeSite());
		if (plugIdList != null && plugIdList.size() > 0) {
			for (LinkPluggableComponentRow linkPluggableComponent : linkPluggableComponents) {
				if (plugIdList.contains(linkPluggableComponent
						.getIntegratedAppId())) {
					PluggableComponentRow pluggableComponent = plugIdMap
							.get(linkPluggableComponent.getIntegratedAppId());
					OrchestrateSite orchestrateSite = new OrchestrateSite(
							pluggableComponent, linkPluggableComponent,
							projectSite);
					StringBuffer url = new StringBuffer(projectSite
							.getSourceForgeSite().getSiteUrl());
					// The slash keeps the path from being glued to the host: site URL "h", project
					// path "p" and project app id "7" give
					// "h/sf/pluggable/do/viewPluggableComponent/p/7".
					if (!projectSite.getSourceForgeSite().getSiteUrl()
							.endsWith("/")) {
						url.append("/");
					}
					url.append("sf/pluggable/do/viewPluggableComponent/"
							+ projectSite.getProject().getPath()
							+ "/"
							+ linkPluggableComponent
									.getProjIntegratedAppId());
					orchestrateSite.setSiteUrl(url.toString());
					// get permissions for the site and set them in the site
					// object
					try {
						List<String> permissions = soapClient
								.getConnection()
								.getRbacClient()
								.getIntegratedAppPermissionsForProject(
										projectSite.getProjectId(),
										linkPluggableComponent
												.getProjIntegratedAppId());

						orchestrateSite.setPermissions(permissions);
					} catch (RemoteException e) {
						// On a remote failure the permissions stay unset, so canView is false and
						// this site is left out of the result.
						Activator.handleError(e);
					}
					if (orchestrateSite.canView())
						childSiteList.add(orchestrateSite);
				}
			}
		}
		IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList
				.size()];
		childSiteList.toArray(childSiteArray);
		return childSiteArray;
	}

	@Override
	public boolean providesChildSitesForProjects(
			SourceForgeSite sourceForgeSite) {
		// True only after a site-level pass for this exact site found at least one plug id.
		List<String> plugIdList = pluggableComponentMap.get(sourceForgeSite);

		if (plugIdList != null && plugIdList.size() > 0) {
			return true;
		}

		return false;
	}
}
