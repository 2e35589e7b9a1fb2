/*
 * Creates a query in the task list for one tracker and one category and runs the wizard's static
 * synchronization against the test server. It then checks that exactly one artifact comes back as
 * a child task, with the expected id and summary.
 */
package com.galroto.ee.tracker.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.TrackerUiTestSupport;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.junit.jupiter.api.Test;

/** A query made with the query wizard gets the matching artifacts as its tasks. */
class TrackerRepositoryQueryWizardTest {

	@Test
	void queryListsMatchingArtifacts() throws Exception {
		// The shared server starts on first use; later tests reuse it.
		TaskRepository repository = TrackerUiTestSupport.start();
		RepositoryQuery query = (RepositoryQuery) TasksUiPlugin.getRepositoryModel().createRepositoryQuery(repository);
		query.setSummary("UI bugs");
		query.setAttribute(TrackerReportElement.TRACKER_ID.getKeyString(), "tracker1001");
		query.setAttribute(TrackerReportElement.CATEGORY.getKeyString(), "UI");
		TasksUiPlugin.getTaskList().addQuery(query);

		// The status must be OK before the children are checked, so a failed request fails here
		// rather than looking like an empty result.
		assertTrue(TrackerRepositoryQueryWizard.synchronizeQuery(repository, query, new NullProgressMonitor()).isOK());

		assertEquals(1, query.getChildren().size());
		ITask task = query.getChildren().iterator().next();
		assertEquals("artf1002", task.getTaskId());
		assertEquals("Typo in About", task.getSummary());
	}

}
