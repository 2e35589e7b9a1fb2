package com.galroto.ee;

/**
 * Implemented by sites belonging to a Gerrit parent that can
 * be used to query for review artifacts
 */
public interface IGerritQueryContainer {

	public SourceForgeSite getSourceForgeSite();
	
	public String getProjectId();
	
	/**
	 * @return The URL of the main Gerrit server
	 */
	public String getServerUrl();

	/**
	 * @return The URL of the repository itself
	 */
	public String getRepoUrl();

}
