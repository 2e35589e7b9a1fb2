// Stand-in for the TeamForge SDK: an integrated application linked to a project
package com.galroto.teamforge.api.pluggable;

public class LinkPluggableComponentRow {
	private String integratedAppId;
	private String projIntegratedAppId;

	private LinkPluggableComponentRow() {
		// made by Gson from the server's answer
	}

	public String getIntegratedAppId() {
		return integratedAppId;
	}

	public String getProjIntegratedAppId() {
		return projIntegratedAppId;
	}
}
