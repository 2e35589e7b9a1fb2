package com.galroto.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Which tools a project shows: the site's favorite tools, all TeamForge tools
 * or the project's own favorites, as the site and project settings say.
 */
class ProjectToolsTest {

	private static SourceForgeSite site(Properties extra) {
		Properties properties = new Properties();
		properties.setProperty("url", "http://127.0.0.1:8080"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("description", "Stand-in"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("user", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.putAll(extra);
		return new SourceForgeSite(properties);
	}

	/** a site whose own favorite tools leave out documents and teams */
	private static Properties siteFavorites() {
		Properties properties = new Properties();
		// Show flags not set here read as shown, as the first test asserts for trackers and
		// planning folders.
		properties.setProperty("favoriteToolsOverridden", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("showDocuments", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("showTeams", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		return properties;
	}

	@Test
	void siteFavoriteToolsHideTheOthers() {
		ProjectSite project = new ProjectSite("proj1001", "Alpha", site(siteFavorites())); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(project.isShowTool(ProjectSite.TOOL_TRACKERS));
		assertTrue(project.isShowTool(ProjectSite.TOOL_PLANNING_FOLDERS));
		assertFalse(project.isShowTool(ProjectSite.TOOL_DOCUMENTS));
		assertFalse(project.isShowTool(ProjectSite.TOOL_TEAMS));
	}

	@Test
	void allTeamForgeToolsForTheSiteOrOneProject() {
		SourceForgeSite site = site(siteFavorites());
		ProjectSite alpha = new ProjectSite("proj1001", "Alpha", site); //$NON-NLS-1$ //$NON-NLS-2$
		ProjectSite beta = new ProjectSite("proj1002", "Beta", site); //$NON-NLS-1$ //$NON-NLS-2$
		// The map returned is the site's own, so putting into it changes the site's settings.
		site.getShowProjectTools().put("proj1002", "teamForge"); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(alpha.isShowTool(ProjectSite.TOOL_DOCUMENTS));
		assertTrue(beta.isShowTool(ProjectSite.TOOL_DOCUMENTS));

		// Without favorites-only, projects left on the site's choice show every tool.
		site.setShowFavoriteToolsOnly(false);
		assertTrue(alpha.isShowTool(ProjectSite.TOOL_DOCUMENTS));
		assertTrue(alpha.isShowTool(ProjectSite.TOOL_TEAMS));
	}

	@Test
	void projectFavoriteToolsOverrideTheSites() {
		Properties properties = siteFavorites();
		// The override flag is keyed by the project id plus "_favoriteToolsOverridden"; the
		// project's favorites sit under the bare id, comma-separated.
		properties.setProperty("proj1001_favoriteToolsOverridden", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("proj1001", "trackers,documents"); //$NON-NLS-1$ //$NON-NLS-2$
		SourceForgeSite site = site(properties);
		site.getShowProjectTools().put("proj1001", "favorite"); //$NON-NLS-1$ //$NON-NLS-2$
		ProjectSite project = new ProjectSite("proj1001", "Alpha", site); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(project.isFavoriteToolsOverridden());
		assertTrue(project.isShowTool(ProjectSite.TOOL_DOCUMENTS));
		assertTrue(project.isShowTool(ProjectSite.TOOL_TRACKERS));
		// Planning folders are not in the project's own favorites, even though the site's
		// favorites would show them.
		assertFalse(project.isShowTool(ProjectSite.TOOL_PLANNING_FOLDERS));
	}

	@Test
	void toolSettingsAreRememberedWithTheSite() {
		Properties properties = siteFavorites();
		properties.setProperty("proj1001_favoriteToolsOverridden", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("proj1001", "trackers"); //$NON-NLS-1$ //$NON-NLS-2$
		SourceForgeSite site = site(properties);
		site.getShowProjectTools().put("proj1001", "favorite"); //$NON-NLS-1$ //$NON-NLS-2$
		site.setShowProjects("favorite"); //$NON-NLS-1$
		// "_%" separates the ids, giving the two favorite projects checked below.
		site.setFavoriteProjects("proj1001_%proj1002"); //$NON-NLS-1$

		// A site built from the saved properties must bring back every tool and project setting.
		SourceForgeSite again = new SourceForgeSite(site.getProperties());
		assertEquals("favorite", again.getShowProjectTools().get("proj1001")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("trackers", again.getFavoriteProjectTools().get("proj1001")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(again.getOverriddenProjects().contains("proj1001")); //$NON-NLS-1$
		assertFalse(again.isShowDocuments());
		assertEquals("favorite", again.getShowProjects()); //$NON-NLS-1$
		assertEquals(2, again.getFavoriteProjects().length);
	}
}
