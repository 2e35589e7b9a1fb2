// Stand-in for the TeamForge SDK: the integrated applications linked to a project
package com.galroto.teamforge.api.pluggable;

public class LinkPluggableComponentList {
	private LinkPluggableComponentRow[] dataRows;

	private LinkPluggableComponentList() {
		// made by Gson from the server's answer
	}

	public LinkPluggableComponentRow[] getDataRows() {
		return dataRows;
	}
}
