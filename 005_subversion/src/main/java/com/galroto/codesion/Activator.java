package com.galroto.codesion;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator of the Subversion bundle: its images, and the platform's
 * proxy for the CloudForge sites.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.ee.subversion"; //$NON-NLS-1$

	private static Activator plugin;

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

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * The image of this bundle's <code>icons</code> folder with the name, or
	 * <code>null</code> if there is none.
	 */
	public Image getImage(String name) {
		ImageRegistry registry = getImageRegistry();
		Image image = registry.get(name);
		if (image == null) {
			ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + name); //$NON-NLS-1$
			if (descriptor != null) {
				registry.put(name, descriptor);
				image = registry.get(name);
			}
		}
		return image;
	}

	/**
	 * The proxy the platform's network settings give for the URL, or
	 * <code>null</code> to connect directly.
	 */
	public static Proxy getPlatformProxy(String url) {
		if (plugin == null) {
			return null;
		}
		BundleContext context = plugin.getBundle().getBundleContext();
		ServiceReference<IProxyService> reference = context.getServiceReference(IProxyService.class);
		if (reference == null) {
			return null;
		}
		try {
			IProxyService service = context.getService(reference);
			if (service == null || !service.isProxiesEnabled()) {
				return null;
			}
			for (IProxyData data : service.select(URI.create(url))) {
				if (data.getHost() != null) {
					Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(data.getType()) ? Proxy.Type.SOCKS
							: Proxy.Type.HTTP;
					return new Proxy(type, new InetSocketAddress(data.getHost(), data.getPort()));
				}
			}
			return null;
		} finally {
			context.ungetService(reference);
		}
	}

}
