package com.galroto.ee;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galroto.desktop.IGalroToSite;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Change Site renames a site: the provider hands out the renamed site, while
 * the site the dialog holds keeps its old name, under which the dialog finds
 * the queries it moves to the new name.
 */
class SourceForgeSiteProviderTest {

	@Test
	void renamedSiteKeepsItsOldNameForMovingTheQueries() {
		SourceForgeSiteProvider provider = new SourceForgeSiteProvider();
		Properties properties = new Properties();
		properties.setProperty("url", "http://127.0.0.1:8080"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("description", "Stand-in"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("user", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
		provider.addSite(properties);
		SourceForgeSite site = (SourceForgeSite) provider.getSites()[0];

		// Changing these properties leaves the site's text as it was, as asserted below.
		Properties renamed = site.getProperties();
		renamed.setProperty("description", "Stand-in two"); //$NON-NLS-1$ //$NON-NLS-2$
		SourceForgeSite updated = provider.updateSite(renamed, false);

		assertEquals("Stand-in", site.getText()); //$NON-NLS-1$
		assertEquals("Stand-in two", updated.getText()); //$NON-NLS-1$
		// The provider holds only the updated site, in place of the old one.
		assertArrayEquals(new IGalroToSite[] { updated }, provider.getSites());
	}
}
