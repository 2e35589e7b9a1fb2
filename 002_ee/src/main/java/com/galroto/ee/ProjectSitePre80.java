package com.galroto.ee;

import com.galroto.ee.tracker.core.common.model.Project;

/**
 * This class represents a GalroTo Enterprise Edition project on a pre-8.0 server.
 */
public class ProjectSitePre80 extends ProjectSite {

	public ProjectSitePre80(String projectId, String title, SourceForgeSite parent) {
		super(projectId, title, parent);
	}

	public ProjectSitePre80(Project project, SourceForgeSite parent) {
		super(project, parent);
	}
}
