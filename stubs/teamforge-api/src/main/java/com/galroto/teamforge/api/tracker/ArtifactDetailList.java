// Stand-in for the TeamForge SDK: a list of artifacts with their details
package com.galroto.teamforge.api.tracker;

public class ArtifactDetailList {
	private ArtifactDetailRow[] dataRows;

	private ArtifactDetailList() {
		// made by Gson from the server's answer
	}

	public ArtifactDetailRow[] getDataRows() {
		return dataRows;
	}
}
