// Stand-in for the TeamForge SDK: the trackers of a project
package com.galroto.teamforge.api.tracker;

public class TrackerList {
	private TrackerRow[] dataRows;

	private TrackerList() {
		// made by Gson from the server's answer
	}

	public TrackerRow[] getDataRows() {
		return dataRows;
	}
}
