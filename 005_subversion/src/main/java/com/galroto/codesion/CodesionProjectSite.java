/*
 * Lists a project's services as its children. getChildSites asks the enclosing CodesionSite's
 * client for services, keeps those whose project id matches this project, and tries the repository
 * site providers in order for each before falling back to a plain service site. On a failure, the
 * list keeps the sites built so far and adds an ExceptionSite. getCodesionSite walks up the parent
 * chain, so this site must sit under a CodesionSite before its children are asked for.
 */
package com.galroto.codesion;

import com.galroto.codesion.model.CloudForgeProject;
import com.galroto.codesion.model.CloudForgeService;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IRepositorySiteProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A project of a CloudForge organization. Its children are its services: a
 * repository site where a repository site provider of
 * <code>com.galroto.ee.repositorySiteProviders</code> gives one (e.g.
 * Subversion), else a {@link CodesionServiceSite}.
 */
public class CodesionProjectSite extends GalroToSite implements ICodesionSiteElement {

	private final CloudForgeProject project;

	public CodesionProjectSite(CloudForgeProject project) {
		this.project = project;
		setText(project.getName());
	}

	public CloudForgeProject getProject() {
		return project;
	}

	@Override
	public boolean hasChildren() {
		// Always true, so the tree shows an expander before any services are fetched.
		return true;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> serviceSites = new ArrayList<IGalroToSite>();
		try {
			// Services of other projects are skipped just below.
			for (CloudForgeService service : getCodesionSite().getCloudForgeClient().getServices(null)) {
				if (service.getProjectId() != project.getId()) {
					continue;
				}
				IGalroToSite serviceSite = getRepositorySite(service);
				if (serviceSite == null) {
					serviceSite = new CodesionServiceSite(service);
				}
				serviceSite.setParent(this);
				serviceSites.add(serviceSite);
			}
		} catch (Exception e) {
			// The error is logged and also shown as a child, so the tree still expands.
			com.galroto.desktop.Activator.log(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			serviceSites.add(exceptionSite);
		}
		return serviceSites.toArray(new IGalroToSite[serviceSites.size()]);
	}

	/**
	 * The site the first repository site provider gives for the service, or
	 * <code>null</code>.
	 */
	private IGalroToSite getRepositorySite(CloudForgeService service) throws Exception {
		for (IRepositorySiteProvider provider : com.galroto.ee.Activator.getDefault().getRepositorySiteProviders()) {
			IGalroToSite site = provider.getRepositorySite(service.getUrl(), service.getName(), service);
			if (site != null) {
				return site;
			}
		}
		return null;
	}

	public CodesionSite getCodesionSite() {
		IGalroToSite parent = getParent();
		while (parent != null && !(parent instanceof CodesionSite)) {
			parent = parent.getParent();
		}
		// This is null when no ancestor is a CodesionSite; getChildSites then fails with a
		// NullPointerException, which is caught there and shown as an ExceptionSite.
		return (CodesionSite) parent;
	}

}
