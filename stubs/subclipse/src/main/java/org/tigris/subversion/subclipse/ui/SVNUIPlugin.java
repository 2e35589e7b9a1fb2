// Stand-in for Subclipse: the UI plug-in, its images, repository providers and repository locations
package org.tigris.subversion.subclipse.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Knows the repository providers contributed to the extension point
 * <code>org.tigris.subversion.subclipse.ui.svnRepositoryProviders</code> and
 * the repository locations the user added through them.
 */
public class SVNUIPlugin extends AbstractUIPlugin {

	public static final String ID = "org.tigris.subversion.subclipse.ui"; //$NON-NLS-1$

	private static final String EXTENSION_REPOSITORY_PROVIDERS = ID + ".svnRepositoryProviders"; //$NON-NLS-1$

	private static final String ELEMENT_REPOSITORY_PROVIDER = "svnRepositoryProvider"; //$NON-NLS-1$

	private static final String PREF_REPOSITORY_LOCATIONS = "repositoryLocations"; //$NON-NLS-1$

	private static SVNUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static SVNUIPlugin getPlugin() {
		return plugin;
	}

	/**
	 * @param id
	 *            the path of an image below <code>icons/full/</code>
	 * @return the image, or the "missing image" if this bundle has none there
	 */
	public ImageDescriptor getImageDescriptor(String id) {
		ImageDescriptor descriptor = imageDescriptorFromPlugin(ID, "icons/full/" + id); //$NON-NLS-1$
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * @return the <code>svnRepositoryProvider</code> elements contributed to
	 *         the extension point
	 */
	public List<IConfigurationElement> getRepositoryProviders() {
		List<IConfigurationElement> providers = new ArrayList<IConfigurationElement>();
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_REPOSITORY_PROVIDERS);
		if (point != null) {
			for (IConfigurationElement element : point.getConfigurationElements()) {
				if (ELEMENT_REPOSITORY_PROVIDER.equals(element.getName())) {
					providers.add(element);
				}
			}
		}
		return providers;
	}

	/**
	 * @return the URLs of the repository locations added so far
	 */
	public List<String> getRepositoryLocations() {
		String locations = getPreferenceStore().getString(PREF_REPOSITORY_LOCATIONS);
		return locations.isEmpty() ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(locations.split("\n"))); //$NON-NLS-1$
	}

	public void addRepositoryLocation(String url) {
		List<String> locations = getRepositoryLocations();
		if (!locations.contains(url)) {
			locations.add(url);
			IPreferenceStore store = getPreferenceStore();
			store.setValue(PREF_REPOSITORY_LOCATIONS, String.join("\n", locations)); //$NON-NLS-1$
		}
	}

}
