/*
 * Tests how GalroToSite fetches its children lazily, using a subclass that counts calls to
 * getChildSites and can be made to throw. One test expects getChildren to reuse its first array
 * until refresh. The other expects a thrown exception to become a single ExceptionSite child,
 * which is then kept like ordinary children.
 */
package com.galroto.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The site tree: children are fetched lazily, once, again after a refresh, and
 * an error while fetching gives an error child.
 */
class GalroToSiteTest {

	/**
	 * Each fetch raises the counter before the error check, so a failing fetch still counts. The
	 * child's text carries the count, which tells a refetched child from a cached one.
	 */
	static class CountingSite extends GalroToSite {
		int fetches;

		RuntimeException error;

		protected IGalroToSite[] getChildSites() {
			fetches++;
			if (error != null) {
				throw error;
			}
			GalroToSite child = new GalroToSite();
			child.setText("child " + fetches);
			return new IGalroToSite[] { child };
		}
	}

	@Test
	void childrenAreFetchedOnceUntilRefreshed() {
		CountingSite site = new CountingSite();
		assertEquals(0, site.fetches);

		IGalroToSite[] first = site.getChildren();
		// assertSame rather than equality: the second call must hand back the very array of the
		// first, with no second fetch.
		assertSame(first, site.getChildren());
		assertEquals(1, site.fetches);

		site.refresh();
		IGalroToSite[] second = site.getChildren();
		assertEquals(2, site.fetches);
		// The text "child 2" shows the array came from the fetch after refresh, not from the
		// cache.
		assertEquals("child 2", second[0].getText());
	}

	@Test
	void anErrorWhileFetchingGivesAnExceptionSiteChild() {
		CountingSite site = new CountingSite();
		site.error = new IllegalStateException("server down");

		IGalroToSite[] children = site.getChildren();

		assertEquals(1, children.length);
		assertTrue(children[0] instanceof ExceptionSite);
		ExceptionSite exceptionSite = (ExceptionSite) children[0];
		assertSame(site.error, exceptionSite.getException());
		assertSame(site, exceptionSite.getParent());
		assertEquals("server down", exceptionSite.getText());

		// The counter staying at 1 shows the error child is reused on the next call instead of the
		// fetch being retried.
		site.getChildren();
		assertEquals(1, site.fetches);
	}
}
