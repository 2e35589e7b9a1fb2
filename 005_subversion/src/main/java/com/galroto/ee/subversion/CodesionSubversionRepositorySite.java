/*
 * A Subversion repository node in the site tree that stands for a CloudForge service. It finds its
 * enclosing CodesionSite by walking up its parents and builds a REST client from that site's
 * credentials. It opens the service's browse URL on double-click and exposes the service URLs as
 * properties. setDescriptors must be called before getPropertyDescriptors, which reads
 * customDescriptors, a field that stays null until then.
 */
package com.galroto.ee.subversion;

import com.galroto.codesion.CodesionServiceSite;
import com.galroto.codesion.CodesionSite;
import com.galroto.codesion.ICodesionSiteElement;
import com.galroto.codesion.api.CloudForgeRestClient;
import com.galroto.codesion.model.CloudForgeService;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.Utils;
import com.galroto.subversion.SubversionRepositorySite;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class CodesionSubversionRepositorySite extends SubversionRepositorySite
		implements ICodesionSiteElement {

	/**
	 * The repository specified for the CloudForge Repository Site.
	 */
	private String repositoryUrl;

	/**
	 * Supplies the HTTPS, SSH, browse and administer URLs that are shown as properties and used on
	 * double-click.
	 */
	private CloudForgeService CloudForgeService;

	/**
	 * Filled only by setDescriptors, with one descriptor per service URL that passes its check.
	 */
	public List<PropertyDescriptor> customDescriptors;

	public CodesionSubversionRepositorySite(String repositoryUrl,
			CloudForgeService CloudForgeService) {
		this.repositoryUrl = repositoryUrl;
		this.CloudForgeService = CloudForgeService;
	}

	/**
	 * Return a special Image for this element.
	 */
	@Override
	public Image getImage() {
		return com.galroto.codesion.Activator.getDefault()
				.getImage("source-svn.gif");
	}

	/**
	 * Set parent site on all children.
	 */
	@Override
	public IGalroToSite[] getChildren() {
		// The check is taken before super.getChildren, so parents are set only on the call made
		// while children was still null.
		boolean setParent = children == null;
		IGalroToSite[] result = super.getChildren();
		if (setParent) {
			for (IGalroToSite site : result) {
				site.setParent(this);
			}
		}
		return result;
	}

	/**
	 * Placeholder for getting the repository path
	 * 
	 * @return repositoryUrl
	 */
	public String getRepositoryPath() {
		return repositoryUrl;
	}

	/**
	 * Open the service's browse URL in a browser.
	 */
	@Override
	public void doubleClick(StructuredViewer viewer) {
		try {
			// A null or malformed browse URL throws here. The error is passed to the desktop error
			// handler instead of propagating.
			URL url = new URL(CloudForgeService.getBrowseUrl());
			Utils.createBrowser().openURL(url);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	/**
	 * Get the Codesion site this repository site is located under. It is
	 * assumed that this repository is placed under a Codesion side somewhere
	 * (i.e. under a project or account).
	 */
	public CodesionSite getCodesionSite() {
		IGalroToSite parent = getParent();
		// Returns the nearest CodesionSite ancestor, or null when no ancestor is one.
		while (parent != null) {
			if (parent instanceof CodesionSite) {
				return (CodesionSite) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public CloudForgeRestClient getCloudForgeClient() throws Exception {
		CodesionSite codesionSite = getCodesionSite();
		// The client uses the platform proxy for the Codesion site's URL, together with that
		// site's user, password and organization.
		CloudForgeRestClient cloudForgeClient = CloudForgeRestClient
				.getCloudForgeClient(com.galroto.codesion.Activator
						.getPlatformProxy(codesionSite.getSiteUrl()),
						codesionSite.getUser(), codesionSite.getPassword(),
						codesionSite.getOrganization());
		return cloudForgeClient;
	}

	/**
	 * Adds the properties that are specific to a CodesionSiteProjectService and
	 * some names.
	 */
	public void setDescriptors() {
		customDescriptors = new ArrayList<PropertyDescriptor>();
		// The HTTPS row is added only when that URL differs from the browse URL, so one address is
		// not listed twice. Each other row is added whenever its URL is non-null.
		if (CloudForgeService.getHttpsUrl() != null
				&& !CloudForgeService.getHttpsUrl().equals(
						CloudForgeService.getBrowseUrl())) {
			customDescriptors
					.add(new PropertyDescriptor(
							CodesionServiceSite.P_ID_HTTPS_URL,
							CodesionServiceSite.P_HTTPS_URL));
		}
		if (CloudForgeService.getSshUrl() != null) {
			customDescriptors.add(new PropertyDescriptor(
					CodesionServiceSite.P_ID_SSH_URL,
					CodesionServiceSite.P_SSH_URL));
		}

		if (CloudForgeService.getBrowseUrl() != null) {
			customDescriptors.add(new PropertyDescriptor(
					CodesionServiceSite.P_ID_BROWSE_URL,
					CodesionServiceSite.P_BROWSE_URL));
		}

		if (CloudForgeService.getAdministerUrl() != null) {
			customDescriptors.add(new PropertyDescriptor(
					CodesionServiceSite.P_ID_ADMINISTER_URL,
					CodesionServiceSite.P_ADMINISTER_URL));
		}

	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return customDescriptors
				.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	/**
	 * Adds additional properties to the properties view
	 */
	@Override
	public Object getPropertyValue(Object propKey) {
		// Keys match the descriptor ids built in setDescriptors; any other key is answered by the
		// superclass.
		if (CodesionServiceSite.P_ID_HTTPS_URL.equals(propKey)) {
			return CloudForgeService.getHttpsUrl();
		} else if (CodesionServiceSite.P_ID_SSH_URL.equals(propKey)) {
			return CloudForgeService.getSshUrl();
		} else if (CodesionServiceSite.P_ID_BROWSE_URL.equals(propKey)) {
			return CloudForgeService.getBrowseUrl();
		} else if (CodesionServiceSite.P_ID_ADMINISTER_URL.equals(propKey)) {
			return CloudForgeService.getAdministerUrl();
		} else {
			return super.getPropertyValue(propKey);
		}
	}

}
