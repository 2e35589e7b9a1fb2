package com.galroto.desktop;

import java.util.Properties;

/**
 * Provides the root sites of one kind (TeamForge sites, Subversion
 * repositories, ...) shown in the Sites view. Providers are contributed to the
 * <code>com.galroto.desktop.siteProviders</code> extension point and found
 * with {@link Activator#getSiteProvider(String)}.
 * <p>
 * A site is made from properties: the ones the New Site wizard collects
 * (<code>url</code>, <code>description</code>, <code>user</code>,
 * <code>password</code> and whatever the provider's own wizard pages add).
 * The desktop remembers the properties of the sites added through the
 * provider's descriptor ({@link Activator#getSiteProvider(String)}, see
 * {@link SiteStore}) and, at the next start, hands them again to
 * {@link #addSite(Properties)} of the provider, so that this method must not
 * need the user. A provider that is also called directly (e.g. by its own
 * wizard, after <code>getDelegate()</code>) or that changes its sites
 * remembers them itself through
 * <code>Activator.getDefault().getSiteStore()</code>; remembering the same
 * URL and user again replaces the remembered site.
 */
public interface IGalroToSiteProvider {

	/**
	 * The root sites of this provider.
	 */
	public IGalroToSite[] getSites();

	/**
	 * Add a site made from the properties.
	 * 
	 * @return whether a site was added
	 */
	public boolean addSite(Properties properties);

	/**
	 * Sites offered in the New Site wizard.
	 */
	public default PreconfiguredSite[] getPreconfiguredSites() {
		return new PreconfiguredSite[0];
	}
}
