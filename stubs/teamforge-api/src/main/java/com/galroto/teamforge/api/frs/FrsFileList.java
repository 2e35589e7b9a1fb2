// Stand-in for the TeamForge SDK: the files of a release
package com.galroto.teamforge.api.frs;

public class FrsFileList {
	private FrsFileRow[] dataRows;

	private FrsFileList() {
		// made by Gson from the server's answer
	}

	public FrsFileRow[] getDataRows() {
		return dataRows;
	}
}
