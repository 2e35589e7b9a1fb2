// Stand-in for the TeamForge SDK: the file release packages of a project
package com.galroto.teamforge.api.frs;

public class PackageList {
	private PackageRow[] dataRows;

	private PackageList() {
		// made by Gson from the server's answer
	}

	public PackageRow[] getDataRows() {
		return dataRows;
	}
}
