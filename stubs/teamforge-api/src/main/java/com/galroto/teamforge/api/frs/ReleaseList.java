// Stand-in for the TeamForge SDK: the releases of a package
package com.galroto.teamforge.api.frs;

public class ReleaseList {
	private ReleaseRow[] dataRows;

	private ReleaseList() {
		// made by Gson from the server's answer
	}

	public ReleaseRow[] getDataRows() {
		return dataRows;
	}
}
