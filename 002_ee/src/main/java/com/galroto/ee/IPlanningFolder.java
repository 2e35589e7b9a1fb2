/*
 * Names a planning folder by folder and project id, together with its site.
 */
package com.galroto.ee;

public interface IPlanningFolder {

	public String getPlanningFolderId();

	public String getProjectId();
	
	public AbstractSourceForgeSite getSite();
	
}
