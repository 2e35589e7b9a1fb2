package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;

/**
 * The values a query looks for in a user-defined field of a tracker.
 */
public class FlexFieldQueryCriteria implements Serializable, Comparable<FlexFieldQueryCriteria> {

	private Field field;
	private String queryValues;

	private static final long serialVersionUID = 6251862637093914285L;

	public FlexFieldQueryCriteria(Field field) {
		this.field = field;
	}

	public Field getField() {
		return this.field;
	}

	/**
	 * @return the values the query looks for, as stored in the query, or
	 *         null if none
	 */
	public String getQueryValues() {
		return this.queryValues;
	}

	public void setQueryValues(String queryValues) {
		this.queryValues = queryValues;
	}

	/**
	 * Orders the criteria as their fields.
	 */
	public int compareTo(FlexFieldQueryCriteria compareTo) {
		return this.field.compareTo(compareTo.getField());
	}

}
