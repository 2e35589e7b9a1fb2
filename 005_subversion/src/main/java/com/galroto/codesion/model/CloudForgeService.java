package com.galroto.codesion.model;

/**
 * A service of a CloudForge project (a Subversion or Git repository, a
 * Trac, ...), as the CloudForge API gives it.
 */
public class CloudForgeService {

	private int projectId;

	/**
	 * The kind of service, e.g. <code>svn</code> or <code>git</code>.
	 */
	private String type;

	private String name;

	private String url;

	private String browseUrl;

	private String httpsUrl;

	private String sshUrl;

	private String administerUrl;

	public int getProjectId() {
		return projectId;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * The URL the service is used at (for a repository: the URL to check out).
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * The web page showing the service's content.
	 */
	public String getBrowseUrl() {
		return browseUrl;
	}

	public String getHttpsUrl() {
		return httpsUrl;
	}

	public String getSshUrl() {
		return sshUrl;
	}

	/**
	 * The web page where the service is administered.
	 */
	public String getAdministerUrl() {
		return administerUrl;
	}

}
