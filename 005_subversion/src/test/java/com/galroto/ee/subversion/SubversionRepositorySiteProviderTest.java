/*
 * Checks that getRepositoryUrl picks the repository URL out of an svn checkout or co command,
 * keeping the URL's case.
 */
package com.galroto.ee.subversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SubversionRepositorySiteProviderTest {

	@Test
	void theRepositoryUrlIsTakenFromTheCheckoutCommand() {
		assertEquals("http://127.0.0.1:8080/svn/repos/alpha", SubversionRepositorySiteProvider
				.getRepositoryUrl("svn checkout --username jdoe http://127.0.0.1:8080/svn/repos/alpha"));
		assertEquals("HTTPS://host/svn/repos/alpha",
				SubversionRepositorySiteProvider.getRepositoryUrl("svn co HTTPS://host/svn/repos/alpha"));
		// A bare URL, with no command before it, comes back unchanged.
		assertEquals("svn://host/alpha", SubversionRepositorySiteProvider.getRepositoryUrl("svn://host/alpha"));
	}

}
