/*
 * Tests SiteStore persistence against a file in a JUnit temporary folder, reading it back through
 * a fresh store each time so that only what reached the file counts. The first test covers
 * replacing an entry, removing one, and leaving the password out. The second goes through
 * RecordingSiteProviderAccess, whose registry is built on the store. It expects a site added
 * through the provider descriptor to come back from the same provider of a second registry on the
 * same file.
 */
package com.galroto.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.desktop.extensions.GalrotoSiteProviderManager;
import com.galroto.desktop.extensions.GalrotoSiteProviderManager.GalroToSiteProviderDescriptor;
import com.galroto.desktop.extensions.RecordingSiteProviderAccess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remembered sites: what is added is saved, and at the next start handed back
 * to the provider.
 */
class SiteStoreTest {

	@TempDir
	Path folder;

	/**
	 * Every site carries a password so the first test can check it is never written. The
	 * description is built from the URL, and the second test reads it back as the site's text.
	 */
	private static Properties site(String url, String user) {
		Properties properties = new Properties();
		properties.setProperty("url", url);
		properties.setProperty("user", user);
		properties.setProperty("description", "Site at " + url);
		properties.setProperty("password", "secret");
		return properties;
	}

	@Test
	void addedSitesAreSavedAndReadAgain() throws Exception {
		File file = folder.resolve("sites.xml").toFile();
		SiteStore store = new SiteStore(file, null);
		store.addSite("p", site("https://one.example.com", "ann"));
		store.addSite("p", site("https://two.example.com", "bob"));
		// Same URL and user as the first site but another description. Two entries, with "Renamed"
		// first, show that such a site replaces the earlier entry in place rather than adding a
		// third.
		Properties renamed = site("https://one.example.com", "ann");
		renamed.setProperty("description", "Renamed");
		store.addSite("p", renamed);
		// Sites are kept per provider id, so the same site under "q" is stored apart from "p".
		// removeSite is handed a new Properties object, so it must match by content, and removing
		// it must leave "p" untouched.
		store.addSite("q", site("https://one.example.com", "ann"));
		assertTrue(store.removeSite("q", site("https://one.example.com", "ann")));

		// A new store on the same file, so these assertions see only what was written to disk.
		List<Properties> sites = new SiteStore(file, null).getSites("p");

		assertEquals(2, sites.size());
		assertEquals("Renamed", sites.get(0).getProperty("description"));
		assertEquals("https://two.example.com", sites.get(1).getProperty("url"));
		assertTrue(new SiteStore(file, null).getSites("q").isEmpty());
		// The password must appear neither in the file's text nor in the properties read back.
		assertFalse(Files.readString(file.toPath()).contains("secret"));
		assertNull(sites.get(0).getProperty("password"));
	}

	@Test
	void sitesAddedThroughAProviderAreRestoredIntoItAtTheNextStart() {
		File file = folder.resolve("sites.xml").toFile();
		GalroToSiteProviderDescriptor provider = RecordingSiteProviderAccess.manager(new SiteStore(file, null))
				.getProvider("test.provider");
		// The descriptor passes the site to the provider, and the restart below shows it also
		// recorded the site in the store.
		assertTrue(provider.addSite(site("https://one.example.com", "ann")));

		GalrotoSiteProviderManager restarted = RecordingSiteProviderAccess.manager(new SiteStore(file, null));
		// The new registry's provider must be handed the stored site again. RecordingSiteProvider
		// turns "url" into the site URL and "description" into its text.
		IGalroToSite[] sites = restarted.getProvider("test.provider").getSites();

		assertEquals(1, sites.length);
		assertEquals("https://one.example.com", sites[0].getSiteUrl());
		assertEquals("Site at https://one.example.com", sites[0].getText());
	}
}
