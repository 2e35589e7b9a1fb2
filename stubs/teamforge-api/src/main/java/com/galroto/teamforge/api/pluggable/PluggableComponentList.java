// Stand-in for the TeamForge SDK: the integrated applications of the site
package com.galroto.teamforge.api.pluggable;

public class PluggableComponentList {
	private PluggableComponentRow[] dataRows;

	private PluggableComponentList() {
		// made by Gson from the server's answer
	}

	public PluggableComponentRow[] getDataRows() {
		return dataRows;
	}
}
