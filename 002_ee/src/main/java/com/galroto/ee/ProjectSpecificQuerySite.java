package com.galroto.ee;

import com.galroto.ee.model.Query;

/**
 * Subclass of QuerySite used to identify queries that belong specifically to a
 * project.
 * 
 */
public class ProjectSpecificQuerySite extends QuerySite {

	public ProjectSpecificQuerySite(String text, Query query, int sequence) {
		super(text, query, sequence);
	}
}
