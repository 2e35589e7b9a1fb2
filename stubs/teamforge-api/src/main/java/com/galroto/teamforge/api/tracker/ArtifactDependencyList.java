// Stand-in for the TeamForge SDK: the dependencies of an artifact
package com.galroto.teamforge.api.tracker;

public class ArtifactDependencyList {
	private ArtifactDependencyRow[] dataRows;

	private ArtifactDependencyList() {
		// made by Gson from the server's answer
	}

	public ArtifactDependencyRow[] getDataRows() {
		return dataRows;
	}
}
