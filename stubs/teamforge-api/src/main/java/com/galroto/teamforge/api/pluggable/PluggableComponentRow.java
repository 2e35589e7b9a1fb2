// Stand-in for the TeamForge SDK: an integrated application of the site
package com.galroto.teamforge.api.pluggable;

public class PluggableComponentRow {
	private String name;
	private String baseurl;
	private boolean enabled;

	private PluggableComponentRow() {
		// made by Gson from the server's answer
	}

	public String getName() {
		return name;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public boolean getEnabled() {
		return enabled;
	}
}
