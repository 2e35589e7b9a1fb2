// Stand-in for the TeamForge SDK: a list of artifacts
package com.galroto.teamforge.api.tracker;

public class ArtifactList {
	private ArtifactRow[] dataRows;

	private ArtifactList() {
		// made by Gson from the server's answer
	}

	public ArtifactRow[] getDataRows() {
		return dataRows;
	}
}
