// Stand-in for the TeamForge SDK: the planning folders of a project
package com.galroto.teamforge.api.planning;

public class PlanningFolderList {
	private PlanningFolderRow[] dataRows;

	private PlanningFolderList() {
		// made by Gson from the server's answer
	}

	public PlanningFolderRow[] getDataRows() {
		return dataRows;
	}
}
