/*
 * Works in two passes over shared maps. First, the site-level getChildSites records, for each
 * TeamForge site, the plug ids of its enabled components whose base URL ends in /orc or /orc/, and
 * keeps each component row by plug id. Later, the project-level getChildSites reads those records
 * and builds an EventsSite with a project URL for each linked component whose integrated app id
 * was recorded. The site-level call must come first for a site; otherwise the project-level call
 * and providesChildSitesForProjects find no entry and give nothing or false.
 */
package com.galroto.events;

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

/**
 * Gives each project an {@link EventsSite} for each events app (base URL
 * ending with <code>/orc</code>) linked to it.
 */
public class EventsIntegratedAppChildSiteProvider implements IIntegratedAppChildSiteProvider {

	/**
	 * Plug ids found for each site; a later site-level call for the same site replaces its list.
	 */
	private Map<SourceForgeSite, List<String>> pluggableComponentMap = new HashMap<SourceForgeSite, List<String>>();

	/**
	 * Component row for each plug id, shared by all sites; a plug id seen again overwrites its
	 * row.
	 */
	private Map<String, PluggableComponentRow> plugIdMap = new HashMap<String, PluggableComponentRow>();

	/**
	 * Remembers the plug ids of the site's enabled events apps; gives no sites
	 * of its own.
	 */
	public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite,
			PluggableComponentRow[] pluggableComponents) {
		List<String> plugIdList = new ArrayList<String>();
		for (PluggableComponentRow pluggableComponent : pluggableComponents) {
			String baseUrl = pluggableComponent.getBaseurl();
			// Disabled components and components without a base URL are skipped; a base URL ending
			// in /orc/ matches, but one ending in /orcx does not.
			if (pluggableComponent.getEnabled() && baseUrl != null
					&& (baseUrl.endsWith("/orc") || baseUrl.endsWith("/orc/"))) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					String plugId = SoapClient.getSoapClient(sourceForgeSite).getConnection()
							.getIntegratedAppClient(false).getPlugIdByBaseUrl(baseUrl);
					if (plugId != null) {
						plugIdList.add(plugId);
						plugIdMap.put(plugId, pluggableComponent);
					}
				} catch (RemoteException e) {
					// A failed lookup for one component is reported, and the loop goes on with the
					// rest.
					Activator.handleError(e);
				}
			}
		}
		// The list is stored even when it is empty, so the project pass finds it and gives no
		// sites.
		pluggableComponentMap.put(sourceForgeSite, plugIdList);
		// Callers get null here, not an empty array.
		return null;
	}

	public IGalroToSite[] getChildSites(ProjectSite projectSite,
			LinkPluggableComponentRow[] linkPluggableComponents, boolean includeAdminCapabilities) {
		List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
		// This is null when the site pass never ran for this site, and then an empty array is
		// returned.
		List<String> plugIdList = pluggableComponentMap.get(projectSite.getSourceForgeSite());
		if (plugIdList != null) {
			for (LinkPluggableComponentRow linkPluggableComponent : linkPluggableComponents) {
				if (plugIdList.contains(linkPluggableComponent.getIntegratedAppId())) {
					EventsSite eventsSite = new EventsSite(
							plugIdMap.get(linkPluggableComponent.getIntegratedAppId()),
							linkPluggableComponent, projectSite);
					// the site URL points to the linked app in the project
					StringBuffer url = new StringBuffer(projectSite.getSourceForgeSite().getSiteUrl());
					// A site URL with or without a trailing slash gives exactly one slash before
					// sf/pluggable.
					if (!projectSite.getSourceForgeSite().getSiteUrl().endsWith("/")) { //$NON-NLS-1$
						url.append("/"); //$NON-NLS-1$
					}
					url.append("sf/pluggable/do/viewPluggableComponent/" + projectSite.getProject().getPath() //$NON-NLS-1$
							+ "/" + linkPluggableComponent.getProjIntegratedAppId()); //$NON-NLS-1$
					eventsSite.setSiteUrl(url.toString());
					childSiteList.add(eventsSite);
				}
			}
		}
		return childSiteList.toArray(new IGalroToSite[childSiteList.size()]);
	}

	/**
	 * Whether the site has at least one events app.
	 */
	public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite) {
		List<String> plugIdList = pluggableComponentMap.get(sourceForgeSite);
		return plugIdList != null && plugIdList.size() > 0;
	}

}
