package com.galroto.ee;

import com.galroto.ee.model.Query;

/**
 * Represents a user query that is associated with a specific project.
 *
 */
public class ProjectSpecificUserQuerySite extends UserQuerySite {
	public ProjectSpecificUserQuerySite(String text, Query query) {
		super(text, query);
	}
}
