/*
 * Wraps one CloudForge service as a tree node, named after the service, with the service URL as
 * its site URL. getPropertyDescriptors adds a descriptor for each of the four optional URLs the
 * service has. getPropertyValue answers those four keys before handing any other key to the
 * inherited lookup. doubleClick opens the browse URL in the desktop browser when there is one.
 */
package com.galroto.codesion;

import com.galroto.codesion.model.CloudForgeService;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A service of a CloudForge project. Double-clicking it opens its web page;
 * the Properties view shows its URLs.
 */
public class CodesionServiceSite extends GalroToSite implements ICodesionSiteElement {

	/**
	 * Each P_ID_ value is the key shared by a descriptor and getPropertyValue; the P_ value next
	 * to it is the display name from Messages.
	 */
	public static final String P_ID_HTTPS_URL = "httpsUrl"; //$NON-NLS-1$

	public static final String P_HTTPS_URL = Messages.CodesionServiceSite_httpsUrl;

	public static final String P_ID_SSH_URL = "sshUrl"; //$NON-NLS-1$

	public static final String P_SSH_URL = Messages.CodesionServiceSite_sshUrl;

	public static final String P_ID_BROWSE_URL = "browseUrl"; //$NON-NLS-1$

	public static final String P_BROWSE_URL = Messages.CodesionServiceSite_browseUrl;

	public static final String P_ID_ADMINISTER_URL = "administerUrl"; //$NON-NLS-1$

	public static final String P_ADMINISTER_URL = Messages.CodesionServiceSite_administerUrl;

	private final CloudForgeService service;

	public CodesionServiceSite(CloudForgeService service) {
		this.service = service;
		setText(service.getName());
		setSiteUrl(service.getUrl());
	}

	/**
	 * Open the service's web page.
	 */
	@Override
	public void doubleClick(StructuredViewer viewer) {
		if (service.getBrowseUrl() == null) {
			// Without a browse URL the double-click does nothing, just as the Browse property is
			// then left out.
			return;
		}
		try {
			Utils.createBrowser().openURL(new URL(service.getBrowseUrl()));
		} catch (Exception e) {
			// A malformed URL or a browser failure is reported here rather than thrown out of the
			// viewer's event.
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	/**
	 * The description and URL, and the service's other URLs it has.
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Starts from a copy of the inherited descriptors list, so the additions never change that
		// shared list.
		List<PropertyDescriptor> serviceDescriptors = new ArrayList<PropertyDescriptor>(descriptors);
		if (service.getHttpsUrl() != null) {
			serviceDescriptors.add(new PropertyDescriptor(P_ID_HTTPS_URL, P_HTTPS_URL));
		}
		if (service.getSshUrl() != null) {
			serviceDescriptors.add(new PropertyDescriptor(P_ID_SSH_URL, P_SSH_URL));
		}
		if (service.getBrowseUrl() != null) {
			serviceDescriptors.add(new PropertyDescriptor(P_ID_BROWSE_URL, P_BROWSE_URL));
		}
		if (service.getAdministerUrl() != null) {
			serviceDescriptors.add(new PropertyDescriptor(P_ID_ADMINISTER_URL, P_ADMINISTER_URL));
		}
		// A service with an HTTPS URL and a browse URL, but no SSH or administer URL, gives the
		// inherited descriptors plus two.
		return serviceDescriptors.toArray(new IPropertyDescriptor[serviceDescriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object propKey) {
		if (P_ID_HTTPS_URL.equals(propKey)) {
			return service.getHttpsUrl();
		} else if (P_ID_SSH_URL.equals(propKey)) {
			return service.getSshUrl();
		} else if (P_ID_BROWSE_URL.equals(propKey)) {
			return service.getBrowseUrl();
		} else if (P_ID_ADMINISTER_URL.equals(propKey)) {
			return service.getAdministerUrl();
		}
		// Any key other than the four URL ids goes to the inherited lookup.
		return super.getPropertyValue(propKey);
	}

	public CodesionSite getCodesionSite() {
		IGalroToSite parent = getParent();
		while (parent != null && !(parent instanceof CodesionSite)) {
			parent = parent.getParent();
		}
		// This is null when no ancestor is a CodesionSite.
		return (CodesionSite) parent;
	}

}
