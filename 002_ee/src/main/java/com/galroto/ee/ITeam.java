/*
 * Names a team by team and project id, together with its site.
 */
package com.galroto.ee;

public interface ITeam {

	public String getTeamId();

	public String getProjectId();
	
	public AbstractSourceForgeSite getSite();
	
}
