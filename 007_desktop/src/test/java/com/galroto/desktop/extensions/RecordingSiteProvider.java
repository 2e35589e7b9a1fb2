package com.galroto.desktop.extensions;

import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A provider that makes a site of the URL of the properties it is given.
 */
public class RecordingSiteProvider implements IGalroToSiteProvider {

	/**
	 * Sites are kept only in memory, so a new instance starts empty.
	 */
	private final List<IGalroToSite> sites = new ArrayList<IGalroToSite>();

	public IGalroToSite[] getSites() {
		return sites.toArray(new IGalroToSite[sites.size()]);
	}

	public boolean addSite(Properties properties) {
		GalroToSite site = new GalroToSite();
		site.setSiteUrl(properties.getProperty("url"));
		site.setText(properties.getProperty("description"));
		sites.add(site);
		// Every site is always accepted.
		return true;
	}
}
