package com.galroto.subversion;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.tigris.subversion.subclipse.ui.SVNUIPlugin;

/**
 * The Subversion repositories: one site for each repository location of
 * Subclipse. Adding a site adds its URL to Subclipse's repository locations;
 * the repository sites of TeamForge and CloudForge projects add theirs
 * through {@link #createRepositoryIfNecessary(Properties)}.
 */
public class SubversionSiteProvider implements IGalroToSiteProvider {

	public static final String ID = "com.galroto.subversion.SubversionSiteProvider"; //$NON-NLS-1$

	private static final String URL = "url"; //$NON-NLS-1$

	private static final String DESCRIPTION = "description"; //$NON-NLS-1$

	/**
	 * The descriptions of the repository locations added, by URL.
	 */
	private static final Map<String, String> descriptions = new ConcurrentHashMap<String, String>();

	public IGalroToSite[] getSites() {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (String location : SVNUIPlugin.getPlugin().getRepositoryLocations()) {
			SubversionRepositorySite site = new SubversionRepositorySite();
			site.setSiteUrl(location);
			site.setRepositoryLocation(location);
			String description = descriptions.get(location);
			site.setText(description == null ? location : description);
			sites.add(site);
		}
		return sites.toArray(new IGalroToSite[sites.size()]);
	}

	/**
	 * Add the <code>url</code> to Subclipse's repository locations, shown
	 * with the <code>description</code>.
	 */
	public boolean addSite(Properties properties) {
		String url = properties.getProperty(URL);
		if (url == null || url.trim().length() == 0) {
			return false;
		}
		url = url.trim();
		String description = properties.getProperty(DESCRIPTION);
		if (description != null && description.trim().length() > 0) {
			descriptions.put(url, description.trim());
		}
		SVNUIPlugin.getPlugin().addRepositoryLocation(url);
		return true;
	}

	/**
	 * Add the repository location of the <code>url</code> unless Subclipse
	 * knows it already.
	 */
	public void createRepositoryIfNecessary(Properties properties) {
		if (getRepositoryLocation(properties.getProperty(URL)) == null) {
			addSite(properties);
		}
	}

	/**
	 * Give the site the Subclipse repository location of its URL, if there is
	 * one.
	 */
	public static void setRepositoryLocation(SubversionRepositorySite site) {
		site.setRepositoryLocation(getRepositoryLocation(site.getSiteUrl()));
	}

	/**
	 * The repository location of Subclipse with the URL (ignoring case and a
	 * trailing slash), or <code>null</code>.
	 */
	private static String getRepositoryLocation(String url) {
		if (url == null) {
			return null;
		}
		String key = stripSlash(url.trim());
		for (String location : SVNUIPlugin.getPlugin().getRepositoryLocations()) {
			if (stripSlash(location).equalsIgnoreCase(key)) {
				return location;
			}
		}
		return null;
	}

	private static String stripSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
	}

}
