/*
 * Supplies the all-projects value as the getShowProjects result of ShowProjectsAction.
 */
package com.galroto.ee.actions;

import com.galroto.ee.SourceForgeSite;

public class ShowAllProjectsAction extends ShowProjectsAction {
	@Override
	public String getShowProjects() {
		return SourceForgeSite.SHOW_PROJECTS_ALL;
	}
}
