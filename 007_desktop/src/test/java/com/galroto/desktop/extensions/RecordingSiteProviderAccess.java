package com.galroto.desktop.extensions;

import com.galroto.desktop.SiteStore;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A registry with one {@link RecordingSiteProvider}, for tests outside this
 * package.
 */
public class RecordingSiteProviderAccess {

	/**
	 * This is public so that tests in other packages can reach the package-private FakeElement.
	 * The one provider's id is "test.provider".
	 */
	public static GalrotoSiteProviderManager manager(SiteStore store) {
		return new GalrotoSiteProviderManager(new IConfigurationElement[] {
				new FakeElement("siteProvider").attribute("id", "test.provider")
						.attribute("class", RecordingSiteProvider.class.getName()).build() }, store);
	}
}
