/*
 * Builds the application folder tree of one project from the test repository's cached data and
 * walks it through the content provider. It checks the trackers node, the planning folders with
 * and without inactive ones, the sub-folder of one release, and the task groups. labels sorts its
 * result, so the order in which the providers return children does not affect the checks.
 */
package com.galroto.ee.ui.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.ui.TrackerUiTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.jupiter.api.Test;

/**
 * The application folder tree of a project: trackers, planning folders (the
 * hidden ones on demand, sub-folders below their parents) and task groups.
 */
class ApplicationFolderContentProviderTest {

	@Test
	void treeOfTheProjectsFolders() throws Exception {
		TaskRepository repository = TrackerUiTestSupport.start();
		// the tree reads the cache of the repository's client
		TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().getClient(repository);
		// The true argument creates the planning folder node, so looking it up by its prefix below
		// does not return null.
		ProjectApplicationFolderProvider root = new ProjectApplicationFolderProvider(repository.getRepositoryUrl(),
				"proj1001", "All Trackers", true);
		ApplicationFolderContentProvider contentProvider = new ApplicationFolderContentProvider();

		Object trackers = root.getApplicationFolderProvider(IApplicationFolder.TRACKER_ID_PREFIX);
		Object[] trackerList = contentProvider.getChildren(trackers);
		assertEquals("Bugs", ((Tracker) trackerList[0]).getTitle());

		Object planningFolders = root.getApplicationFolderProvider(IApplicationFolder.PLANNING_FOLDER_ID_PREFIX);
		assertEquals(List.of("Release 1.0"), labels(contentProvider.getChildren(planningFolders)));
		// Only Release 1.0 is listed while inactive folders are hidden, so Old Release must be
		// hidden or frozen; turning the flag on adds it.
		contentProvider.setShowInactive(true);
		assertEquals(List.of("Old Release", "Release 1.0"), labels(contentProvider.getChildren(planningFolders)));
		// The children are read again after the flag is set, and plan1001 is picked by id rather
		// than by position.
		Object release = Arrays.stream(contentProvider.getChildren(planningFolders))
				.filter(f -> "plan1001".equals(((PlanningFolderProvider) f).getId())).findFirst().orElseThrow();
		// Sprint 1 is listed because its parent folder id is plan1001.
		assertEquals(List.of("Sprint 1"), labels(contentProvider.getChildren(release)));
		assertEquals("plan1003", ((PlanningFolderProvider) contentProvider.getChildren(release)[0]).getId());

		Object taskGroups = root.getApplicationFolderProvider(IApplicationFolder.TASKGROUP_ID_PREFIX);
		assertEquals(List.of("Design"), labels(contentProvider.getChildren(taskGroups)));
	}

	private static List<String> labels(Object[] elements) {
		List<String> labels = new ArrayList<String>();
		for (Object element : elements) {
			labels.add(((IWorkbenchAdapter) element).getLabel(element));
		}
		labels.sort(null);
		return labels;
	}

}
