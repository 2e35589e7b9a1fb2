// Stand-in for the TeamForge SDK: the fields of a tracker in display order
package com.galroto.teamforge.api.tracker;

public class OrderedTrackerFieldList {
	private OrderedTrackerFieldRow[] dataRows;

	private OrderedTrackerFieldList() {
		// made by Gson from the server's answer
	}

	public OrderedTrackerFieldRow[] getDataRows() {
		return dataRows;
	}
}
