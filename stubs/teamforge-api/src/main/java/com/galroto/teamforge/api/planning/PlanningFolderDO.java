// Stand-in for the TeamForge SDK: the data of a planning folder
package com.galroto.teamforge.api.planning;

public class PlanningFolderDO {
	private String id;

	private PlanningFolderDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}
}
