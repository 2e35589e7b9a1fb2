// Stand-in for the TeamForge SDK: the artifacts in a planning folder
package com.galroto.teamforge.api.planning;

public class ArtifactsInPlanningFolderList {
	private ArtifactsInPlanningFolderRow[] dataRows;

	private ArtifactsInPlanningFolderList() {
		// made by Gson from the server's answer
	}

	public ArtifactsInPlanningFolderRow[] getDataRows() {
		return dataRows;
	}
}
