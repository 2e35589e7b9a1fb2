// Stand-in for the TeamForge SDK: the replicas of a source code repository
package com.galroto.teamforge.api.scm;

public class ReplicatedRepositoryList {
	private ReplicatedRepositoryRow[] dataRows;

	private ReplicatedRepositoryList() {
		// made by Gson from the server's answer
	}

	public ReplicatedRepositoryRow[] getDataRows() {
		return dataRows;
	}
}
