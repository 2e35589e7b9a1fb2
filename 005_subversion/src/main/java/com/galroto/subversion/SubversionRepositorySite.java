package com.galroto.subversion;

import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.Utils;

import java.net.URL;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * A Subversion repository in the Sites view: its URL is the repository's
 * root URL, known to Subclipse as a repository location (see
 * {@link SubversionSiteProvider#setRepositoryLocation(SubversionRepositorySite)}).
 */
public class SubversionRepositorySite extends GalroToSite {

	private String repositoryLocation;

	/**
	 * The URL of the Subclipse repository location of this repository, or
	 * <code>null</code> if Subclipse does not know it.
	 */
	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	/**
	 * Open the repository (its Subclipse location, else its URL) in a web
	 * browser.
	 */
	@Override
	public void doubleClick(StructuredViewer viewer) {
		String url = repositoryLocation == null ? getSiteUrl() : repositoryLocation;
		if (url == null) {
			return;
		}
		try {
			Utils.createBrowser().openURL(new URL(url));
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

}
