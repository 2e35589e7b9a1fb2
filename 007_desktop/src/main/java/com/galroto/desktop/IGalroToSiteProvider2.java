package com.galroto.desktop;

import java.util.Properties;

/**
 * A site provider that tells which site it added, so that the Sites view can
 * show and select it.
 */
public interface IGalroToSiteProvider2 extends IGalroToSiteProvider {

	/**
	 * Add a site made from the properties.
	 * 
	 * @return the site added, or <code>null</code> if none was added
	 */
	public IGalroToSite addSite2(Properties properties);
}
