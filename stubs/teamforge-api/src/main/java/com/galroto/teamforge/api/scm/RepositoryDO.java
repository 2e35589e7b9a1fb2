// Stand-in for the TeamForge SDK: the data of a source code repository
package com.galroto.teamforge.api.scm;

public class RepositoryDO {
	private String id;
	private String projectId;
	private String title;
	private String description;
	private String path;
	private String scmAdapterName;
	private RepositoryParameterDO[] parameters;
	private String systemTitle;
	private String repositoryDirectory;
	private String scmViewerUrl;

	private RepositoryDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the path of the repository in TeamForge, e.g. {@code scm.alpha}
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the kind of repository: {@code Subversion}, {@code Git}, ...
	 */
	public String getScmAdapterName() {
		return scmAdapterName;
	}

	/**
	 * @return the settings of the repository (e.g. Gerrit's)
	 */
	public RepositoryParameterDO[] getParameters() {
		return parameters;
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
