package com.galroto.desktop.extensions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.DelegatingGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.PreconfiguredSite;
import com.galroto.desktop.SiteStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The site providers contributed to the
 * <code>com.galroto.desktop.siteProviders</code> extension point:
 * 
 * <pre>
 * &lt;siteProvider id="..." name="..." class="(an IGalroToSiteProvider)"&gt;
 *    &lt;preconfiguredSite name="..." url="..." accountUrl="..."/&gt;   (any number)
 * &lt;/siteProvider&gt;
 * </pre>
 * 
 * Each one is represented by a {@link GalroToSiteProviderDescriptor}, which
 * makes the provider on first use, gives it the sites remembered for it and
 * remembers the sites added through it.
 */
public class GalrotoSiteProviderManager {

	public static final String EXTENSION_POINT_ID = "com.galroto.desktop.siteProviders"; //$NON-NLS-1$

	private static final String SITE_PROVIDER = "siteProvider"; //$NON-NLS-1$

	private static final String PRECONFIGURED_SITE = "preconfiguredSite"; //$NON-NLS-1$

	private static final String ID = "id"; //$NON-NLS-1$

	private static final String NAME = "name"; //$NON-NLS-1$

	private static final String CLASS = "class"; //$NON-NLS-1$

	private static final String URL = "url"; //$NON-NLS-1$

	private static final String ACCOUNT_URL = "accountUrl"; //$NON-NLS-1$

	private static final String WIZARD = "wizard"; //$NON-NLS-1$

	private final Map<String, GalroToSiteProviderDescriptor> providers = new LinkedHashMap<String, GalroToSiteProviderDescriptor>();

	/**
	 * @param elements
	 *            the configuration elements of the extension point
	 * @param siteStore
	 *            where the sites of the providers are remembered, or
	 *            <code>null</code> to remember none
	 */
	public GalrotoSiteProviderManager(IConfigurationElement[] elements, SiteStore siteStore) {
		for (IConfigurationElement element : elements) {
			if (!SITE_PROVIDER.equals(element.getName())) {
				continue;
			}
			String id = element.getAttribute(ID);
			if (id == null || element.getAttribute(CLASS) == null) {
				Activator.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Site provider without id or class in " //$NON-NLS-1$
						+ element.getContributor().getName()));
			} else if (providers.containsKey(id)) {
				Activator.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Site provider " + id //$NON-NLS-1$
						+ " contributed twice; the one of " + element.getContributor().getName() + " is ignored")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				providers.put(id, new GalroToSiteProviderDescriptor(element, siteStore));
			}
		}
	}

	/**
	 * The providers, in the order they were contributed.
	 */
	public GalroToSiteProviderDescriptor[] getProviders() {
		return providers.values().toArray(new GalroToSiteProviderDescriptor[providers.size()]);
	}

	/**
	 * The provider with the id, or <code>null</code>.
	 */
	public GalroToSiteProviderDescriptor getProvider(String id) {
		return providers.get(id);
	}

	/**
	 * A contributed site provider.
	 */
	public static class GalroToSiteProviderDescriptor extends DelegatingGalroToSiteProvider {

		private final IConfigurationElement element;

		private final SiteStore siteStore;

		public GalroToSiteProviderDescriptor(IConfigurationElement element, SiteStore siteStore) {
			this.element = element;
			this.siteStore = siteStore;
		}

		public String getId() {
			return element.getAttribute(ID);
		}

		/**
		 * The name shown in the New Site wizard; the id if none is given.
		 */
		public String getName() {
			String name = element.getAttribute(NAME);
			return name == null ? getId() : name;
		}

		/**
		 * The id of the new wizard that asks what this provider needs to add a
		 * site (the New Site wizard does not offer such a provider), or
		 * <code>null</code>.
		 */
		public String getWizardId() {
			return element.getAttribute(WIZARD);
		}

		protected IGalroToSiteProvider createDelegate() throws CoreException {
			Object provider = element.createExecutableExtension(CLASS);
			if (!(provider instanceof IGalroToSiteProvider)) {
				throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Site provider " + getId() //$NON-NLS-1$
						+ " is no " + IGalroToSiteProvider.class.getName())); //$NON-NLS-1$
			}
			return (IGalroToSiteProvider) provider;
		}

		/**
		 * Give the new provider the sites remembered for it.
		 */
		protected void delegateCreated(IGalroToSiteProvider provider) {
			if (siteStore == null) {
				return;
			}
			for (Properties properties : siteStore.getSites(getId())) {
				try {
					provider.addSite(properties);
				} catch (RuntimeException e) {
					Activator.handleError(e);
				}
			}
		}

		/**
		 * Add the site and remember it.
		 */
		public boolean addSite(Properties properties) {
			boolean added = super.addSite(properties);
			if (added && siteStore != null) {
				siteStore.addSite(getId(), properties);
			}
			return added;
		}

		/**
		 * The sites declared in the extension, then the provider's own.
		 */
		public PreconfiguredSite[] getPreconfiguredSites() {
			List<PreconfiguredSite> sites = new ArrayList<PreconfiguredSite>();
			for (IConfigurationElement child : element.getChildren(PRECONFIGURED_SITE)) {
				sites.add(new PreconfiguredSite(child.getAttribute(NAME), child.getAttribute(URL),
						child.getAttribute(ACCOUNT_URL)));
			}
			sites.addAll(Arrays.asList(super.getPreconfiguredSites()));
			return sites.toArray(new PreconfiguredSite[sites.size()]);
		}

		public String toString() {
			return getName();
		}
	}
}
