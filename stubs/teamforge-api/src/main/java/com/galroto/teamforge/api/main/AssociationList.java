// Stand-in for the TeamForge SDK: the associations of an object
package com.galroto.teamforge.api.main;

public class AssociationList {
	private AssociationRow[] dataRows;

	private AssociationList() {
		// made by Gson from the server's answer
	}

	public AssociationRow[] getDataRows() {
		return dataRows;
	}
}
