/*
 * Checks that sites added through separate CodesionSiteProvider instances are shared, that adding
 * the same URL, user and organization again replaces the earlier site, and that a site without an
 * organization is refused.
 */
package com.galroto.codesion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.galroto.desktop.IGalroToSite;

class CodesionSiteProviderTest {

	/**
	 * Builds a site's properties with an empty description; a null organization leaves that
	 * property unset.
	 */
	private static Properties site(String url, String user, String organization) {
		Properties properties = new Properties();
		properties.setProperty("url", url);
		properties.setProperty("description", "");
		properties.setProperty("user", user);
		properties.setProperty("password", "secret");
		if (organization != null) {
			properties.setProperty("organization", organization);
		}
		return properties;
	}

	@Test
	void sitesAreSharedAndTheSameAccountIsReplaced() {
		IGalroToSite acme = new CodesionSiteProvider().addSite2(site("http://127.0.0.1:1/cloudforge", "jdoe", "acme"));
		IGalroToSite again = new CodesionSiteProvider().addSite2(site("http://127.0.0.1:1/cloudforge", "jdoe", "acme"));
		IGalroToSite other = new CodesionSiteProvider().addSite2(site("http://127.0.0.1:1/cloudforge", "jdoe", "zeta"));

		// The first jdoe/acme site is gone, replaced by the second, even when read from yet
		// another provider.
		assertArrayEquals(new IGalroToSite[] { again, other }, new CodesionSiteProvider().getSites());
		assertEquals("acme", acme.getText()); // no description: the organization
		assertNull(new CodesionSiteProvider().addSite2(site("http://127.0.0.1:1/cloudforge", "jdoe", null)));
	}

}
