package com.galroto.desktop;

import java.util.Properties;

import org.eclipse.core.runtime.CoreException;

/**
 * A site provider standing for another one, the delegate, which is made on
 * first use (so that the plug-in of a provider is loaded only when its sites
 * are needed).
 */
public abstract class DelegatingGalroToSiteProvider implements IGalroToSiteProvider {

	private IGalroToSiteProvider delegate;

	private boolean failed;

	/**
	 * Make the provider this one stands for.
	 */
	protected abstract IGalroToSiteProvider createDelegate() throws CoreException;

	/**
	 * Called once, right after the delegate was made (outside any lock, as the
	 * delegate may need the UI thread).
	 */
	protected void delegateCreated(IGalroToSiteProvider newDelegate) {
		// nothing by default
	}

	/**
	 * The provider this one stands for, made on the first call;
	 * <code>null</code> if it cannot be made (the error was reported).
	 */
	public IGalroToSiteProvider getDelegate() {
		IGalroToSiteProvider result;
		IGalroToSiteProvider created = null;
		synchronized (this) {
			if (delegate == null && !failed) {
				try {
					delegate = createDelegate();
					created = delegate;
				} catch (CoreException | RuntimeException e) {
					Activator.handleError(e);
				}
				failed = delegate == null;
			}
			result = delegate;
		}
		if (created != null) {
			delegateCreated(created);
		}
		return result;
	}

	public IGalroToSite[] getSites() {
		IGalroToSiteProvider provider = getDelegate();
		IGalroToSite[] sites = provider == null ? null : provider.getSites();
		return sites == null ? new IGalroToSite[0] : sites;
	}

	public boolean addSite(Properties properties) {
		IGalroToSiteProvider provider = getDelegate();
		return provider != null && provider.addSite(properties);
	}

	public PreconfiguredSite[] getPreconfiguredSites() {
		IGalroToSiteProvider provider = getDelegate();
		PreconfiguredSite[] sites = provider == null ? null : provider.getPreconfiguredSites();
		return sites == null ? new PreconfiguredSite[0] : sites;
	}
}
