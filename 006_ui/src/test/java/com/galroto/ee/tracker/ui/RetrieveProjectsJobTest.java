/*
 * Runs the projects job directly on the calling thread against the repository from the shared test
 * setup, with the list's add method as its listener, and checks that the listener got exactly one
 * set whose first project has the expected title.
 */
package com.galroto.ee.tracker.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galroto.ee.tracker.core.common.model.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** The projects job hands the projects the user sees to its listener. */
class RetrieveProjectsJobTest {

	@Test
	void listenerGetsTheProjects() throws Exception {
		List<Set<Project>> returned = new ArrayList<Set<Project>>();
		new RetrieveProjectsJob("projects", true, TrackerUiTestSupport.start(), returned::add)
				.run(new NullProgressMonitor());

		assertEquals(1, returned.size());
		assertEquals("Alpha", returned.get(0).iterator().next().getTitle());
	}

}
