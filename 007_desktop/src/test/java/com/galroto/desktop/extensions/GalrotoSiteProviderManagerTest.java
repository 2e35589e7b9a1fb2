/*
 * Feeds GalrotoSiteProviderManager four hand-built siteProvider elements and checks which of them
 * become providers. Two elements share the id test.first, and one has no class attribute. The
 * expected count of two, together with the name and class seen for test.first, shows that an
 * element without a class is dropped and that the first of two equal ids is the one kept.
 */
package com.galroto.desktop.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.desktop.PreconfiguredSite;
import com.galroto.desktop.extensions.GalrotoSiteProviderManager.GalroToSiteProviderDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.jupiter.api.Test;

/**
 * The provider registry: providers are read from the extension's elements and
 * found by id; the provider class is loaded on first use.
 */
class GalrotoSiteProviderManagerTest {

	/**
	 * Both usable elements name RecordingSiteProvider, which FakeElement instantiates from this
	 * name.
	 */
	private static final String PROVIDER_CLASS = RecordingSiteProvider.class.getName();

	@Test
	void providersAreFoundByIdAndMadeOnFirstUse() {
		// Only the first element has a preconfiguredSite child, with a name, url and accountUrl,
		// which the test later expects back as a PreconfiguredSite.
		IConfigurationElement[] elements = {
				new FakeElement("siteProvider").attribute("id", "test.first").attribute("name", "First")
						.attribute("class", PROVIDER_CLASS)
						.child(new FakeElement("preconfiguredSite").attribute("name", "Demo")
								.attribute("url", "https://demo.example.com").attribute("accountUrl", "https://demo.example.com/join"))
						.build(),
				new FakeElement("siteProvider").attribute("id", "test.second").attribute("class", PROVIDER_CLASS).build(),
				new FakeElement("siteProvider").attribute("id", "test.first").attribute("class", "no.such.Class").build(),
				new FakeElement("siteProvider").attribute("id", "test.noClass").build() };

		GalrotoSiteProviderManager manager = new GalrotoSiteProviderManager(elements, null);

		assertEquals(2, manager.getProviders().length);
		// test.noClass was declared, yet it finds no provider, just like an id that was never
		// declared.
		assertNull(manager.getProvider("test.noClass"));
		assertNull(manager.getProvider("test.unknown"));

		GalroToSiteProviderDescriptor first = manager.getProvider("test.first");
		assertEquals("First", first.getName());
		// A RecordingSiteProvider here shows that the test.first kept is the element listed first,
		// not the one naming no.such.Class.
		assertTrue(first.getDelegate() instanceof RecordingSiteProvider);
		// The second element has no name attribute, so its name falls back to the id.
		assertEquals("test.second", manager.getProvider("test.second").getName());

		PreconfiguredSite[] preconfigured = first.getPreconfiguredSites();
		assertEquals(1, preconfigured.length);
		assertEquals("https://demo.example.com", preconfigured[0].getUrl());
		assertEquals("https://demo.example.com/join", preconfigured[0].getAccountUrl());
	}
}
