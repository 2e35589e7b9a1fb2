package com.galroto.codesion;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider2;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The CloudForge sites. A site is made from the properties <code>url</code>,
 * <code>description</code>, <code>user</code>, <code>password</code> and
 * <code>organization</code>; the sites are shared by all instances of the
 * provider.
 */
public class CodesionSiteProvider implements IGalroToSiteProvider2 {

	public static final String ID = "com.galroto.codesion.CodesionSiteProvider"; //$NON-NLS-1$

	public static final String URL = "url"; //$NON-NLS-1$

	public static final String DESCRIPTION = "description"; //$NON-NLS-1$

	public static final String USER = "user"; //$NON-NLS-1$

	public static final String PASSWORD = "password"; //$NON-NLS-1$

	public static final String ORGANIZATION = "organization"; //$NON-NLS-1$

	private static final List<CodesionSite> sites = new CopyOnWriteArrayList<CodesionSite>();

	public IGalroToSite[] getSites() {
		return sites.toArray(new IGalroToSite[0]);
	}

	public boolean addSite(Properties properties) {
		return addSite2(properties) != null;
	}

	/**
	 * Add the site, replacing the one of the same URL, user and organization,
	 * and remember it.
	 * 
	 * @return the site, or <code>null</code> if the URL, user or organization
	 *         is missing
	 */
	public IGalroToSite addSite2(Properties properties) {
		String url = getProperty(properties, URL);
		String user = getProperty(properties, USER);
		String organization = getProperty(properties, ORGANIZATION);
		if (url == null || user == null || organization == null) {
			return null;
		}
		String description = getProperty(properties, DESCRIPTION);
		CodesionSite site = new CodesionSite(url, description == null ? organization : description, user,
				properties.getProperty(PASSWORD), organization);
		for (CodesionSite oldSite : sites) {
			if (oldSite.getSiteUrl().equals(url) && oldSite.getUser().equals(user)
					&& oldSite.getOrganization().equals(organization)) {
				sites.remove(oldSite);
			}
		}
		sites.add(site);
		if (com.galroto.desktop.Activator.getDefault() != null) {
			com.galroto.desktop.Activator.getDefault().getSiteStore().addSite(ID, properties);
		}
		return site;
	}

	private static String getProperty(Properties properties, String key) {
		String value = properties.getProperty(key);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

}
