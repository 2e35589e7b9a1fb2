// Stand-in for the TeamForge SDK: the data of a source code repository
package com.galroto.teamforge.api.scm;

public class RepositoryDO {
	private String systemTitle;
	private String repositoryDirectory;
	private String scmViewerUrl;

	private RepositoryDO() {
		// made by Gson from the server's answer
	}

	public String getSystemTitle() {
		return systemTitle;
	}

	public String getRepositoryDirectory() {
		return repositoryDirectory;
	}

	public String getScmViewerUrl() {
		return scmViewerUrl;
	}
}
