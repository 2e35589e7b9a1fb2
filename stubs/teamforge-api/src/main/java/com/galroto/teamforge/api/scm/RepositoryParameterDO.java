// Stand-in for the TeamForge SDK: a setting of a source code repository (key and value)
package com.galroto.teamforge.api.scm;

public class RepositoryParameterDO {
	private String paramKey;
	private String paramValue;

	private RepositoryParameterDO() {
		// made by Gson from the server's answer
	}

	public String getParamKey() {
		return paramKey;
	}

	public String getParamValue() {
		return paramValue;
	}
}
