package com.galroto.events.api.model;

import java.util.Collections;
import java.util.Map;

/**
 * The answer of an <code>activities</code> query: the activities, grouped by
 * time period or by field value when the query asked for it, and how their
 * event sources are shown.
 */
public class Activities {

	private ActivitySummary[] items;

	private Map<Object, ActivitySummary[]> groupedItems;

	private Map<String, SourceDisplayData> sourceDisplayData;

	public Activities(ActivitySummary[] items, Map<Object, ActivitySummary[]> groupedItems,
			Map<String, SourceDisplayData> sourceDisplayData) {
		this.items = items;
		this.groupedItems = groupedItems;
		this.sourceDisplayData = sourceDisplayData;
	}

	public ActivitySummary[] getItems() {
		return items == null ? new ActivitySummary[0] : items;
	}

	/**
	 * The activities by group (the start of a time period, or a field value),
	 * in the order of the answer; empty when the query did not group.
	 */
	public Map<Object, ActivitySummary[]> getGroupedItems() {
		return groupedItems == null ? Collections.<Object, ActivitySummary[]> emptyMap() : groupedItems;
	}

	/**
	 * The event sources of the activities by source id.
	 */
	public Map<String, SourceDisplayData> getSourceDisplayData() {
		return sourceDisplayData == null ? Collections.<String, SourceDisplayData> emptyMap() : sourceDisplayData;
	}

}
