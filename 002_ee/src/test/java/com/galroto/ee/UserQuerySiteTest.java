package com.galroto.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.galroto.ee.model.Query;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A saved query shows under Site-wide Queries and under its tracker; the
 * Sites view finds the node to add children to, or to refresh, by equals.
 */
class UserQuerySiteTest {

	/**
	 * Equality of UserQuerySite includes the parent. The Sites view finds a node by equals, so the
	 * copy under the tracker must not match the saved query under Site-wide Queries.
	 */
	@Test
	void copyUnderItsTrackerIsANodeOfItsOwn() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("url", "http://127.0.0.1:8080");
		properties.setProperty("user", "admin");
		SourceForgeSite site = new SourceForgeSite(properties);
		QueryCategorySite siteWide = new QueryCategorySite("Site-wide Queries", 0);
		siteWide.setParent(site);
		TrackerSite bugs = new TrackerSite("tracker1001", "Bugs", "http://127.0.0.1:8080", null, "unit1001");
		bugs.setParent(site);
		Query query = new Query();
		query.setProjectId("proj1001");
		query.setTrackerId("tracker1001");
		UserQuerySite saved = new UserQuerySite("Open bugs", query);
		saved.setParent(siteWide);
		UserQuerySite underTracker = (UserQuerySite) saved.clone();
		underTracker.setParent(bugs);
		UserQuerySite readAgain = new UserQuerySite("Open bugs", query);
		readAgain.setParent(siteWide);

		// Same name and query, different parents: these are two nodes, so a refresh of one does
		// not land on the other.
		assertNotEquals(saved, underTracker);
		// A site built again from the same name, query and parent is the same node, which is how a
		// refresh finds it.
		assertEquals(saved, readAgain);
		// not placed yet: the planning board's query chooser selects the query it has just made
		assertEquals(new UserQuerySite("Open bugs", query), underTracker);
	}
}
