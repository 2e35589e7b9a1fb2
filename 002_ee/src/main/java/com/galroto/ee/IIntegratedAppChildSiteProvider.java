/*
 * Supplies integrated-application child nodes, under a project from link rows or under a parent
 * site from component rows, and tells whether it provides project children for a given parent.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

public interface IIntegratedAppChildSiteProvider {

	public boolean providesChildSitesForProjects(SourceForgeSite parent);

	public IGalroToSite[] getChildSites(ProjectSite projectSite,
			LinkPluggableComponentRow[] eeRows, boolean includeAdminCapabilities);
	
	public IGalroToSite[] getChildSites(SourceForgeSite parent, PluggableComponentRow[] rows);

}
