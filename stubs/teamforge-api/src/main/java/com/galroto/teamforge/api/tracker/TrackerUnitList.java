// Stand-in for the TeamForge SDK: the effort units of a project
package com.galroto.teamforge.api.tracker;

public class TrackerUnitList {
	private TrackerUnitRow[] dataRows;

	private TrackerUnitList() {
		// made by Gson from the server's answer
	}

	public TrackerUnitRow[] getDataRows() {
		return dataRows;
	}
}
