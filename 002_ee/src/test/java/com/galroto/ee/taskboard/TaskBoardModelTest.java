/*
 * Checks a TaskBoardConfiguration built by the helper below, the StatusStoryTasksGroup cells made
 * from its statuses, what handleDrop changes, and the XML that toXml writes. Artifacts are told
 * apart only by tracker id and parent id: tracker1 holds stories, tracker2 holds tasks, and a task
 * belongs to the story its parent id names.
 */
package com.galroto.ee.taskboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.galroto.ee.model.Artifact;

/** The task board's cells from a configuration, and what dropping a task on a cell changes. */
class TaskBoardModelTest {

	/**
	 * Uses the id as the title and leaves the assignee null, since only the id, tracker, status
	 * and parent matter to these tests.
	 */
	private static Artifact artifact(String id, String trackerId, String status, String parentId) {
		Artifact artifact = new Artifact(id, id, status, null);
		artifact.setTrackerId(trackerId);
		artifact.setParentId(parentId);
		return artifact;
	}

	/**
	 * One story tracker with points as its size field, one tasks tracker, and three statuses in
	 * the order the cells follow.
	 */
	private static TaskBoardConfiguration configuration() {
		TaskBoardConfiguration configuration = new TaskBoardConfiguration();
		configuration.setId("Sprint"); //$NON-NLS-1$
		configuration.addStoryTracker(new TaskBoardStoryTracker("tracker1", "points")); //$NON-NLS-1$ //$NON-NLS-2$
		configuration.setTasksTrackerId("tracker2"); //$NON-NLS-1$
		configuration.setTasksStatuses(new String[] { "Not Started", "In Progress", "Done" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return configuration;
	}

	@Test
	void eachStatusOfTheConfigurationIsACellHoldingTheStorysTasksWithThatStatus() {
		TaskBoardConfiguration configuration = configuration();
		Artifact story = artifact("artf1", "tracker1", "Open", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<Artifact> tasks = Arrays.asList(artifact("artf2", "tracker2", "Done", "artf1"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				artifact("artf3", "tracker2", "Not Started", "artf1"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				artifact("artf4", "tracker2", "Done", "artf1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		assertTrue(configuration.isStoryTracker("tracker1")); //$NON-NLS-1$
		assertFalse(configuration.isStoryTracker("tracker2")); //$NON-NLS-1$
		assertEquals("points", configuration.getStorySizeField("tracker1")); //$NON-NLS-1$ //$NON-NLS-2$
		// Counts in status order: Not Started holds artf3, In Progress holds none, and Done holds
		// artf2 and artf4.
		int[] expected = { 1, 0, 2 };
		String[] statuses = configuration.getTasksStatuses();
		for (int i = 0; i < statuses.length; i++) {
			// Each cell gets the whole task list and keeps only the story's tasks that have its
			// own status.
			StatusStoryTasksGroup cell = new StatusStoryTasksGroup(statuses[i], story,
					configuration.getTasksTrackerId(), tasks);
			assertEquals(expected[i], cell.getTasks().size(), statuses[i]);
			for (Artifact task : cell.getTasks()) {
				assertEquals(statuses[i], task.getStatus());
			}
		}
	}

	@Test
	void droppingTasksOnACellGivesTheStorysTasksItsStatusOnly() {
		Artifact story = artifact("artf1", "tracker1", "Open", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Artifact task = artifact("artf2", "tracker2", "Not Started", "artf1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Artifact otherStorysTask = artifact("artf3", "tracker2", "Not Started", "artf9"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Artifact otherStory = artifact("artf4", "tracker1", "Open", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Built without a task list, since only dropping is tested here.
		StatusStoryTasksGroup done = new StatusStoryTasksGroup("Done", story, "tracker2", null); //$NON-NLS-1$ //$NON-NLS-2$

		// Returns true because at least one artifact changed. Only artf2 is a tasks-tracker
		// artifact whose parent is artf1, so the task of artf9 and the story in tracker1 keep
		// their status.
		assertTrue(done.handleDrop(Arrays.asList(task, otherStorysTask, otherStory)));
		assertEquals("Done", task.getStatus()); //$NON-NLS-1$
		assertTrue(task.isStatusDirty());
		assertEquals("Not Started", otherStorysTask.getStatus()); //$NON-NLS-1$
		assertEquals("Open", otherStory.getStatus()); //$NON-NLS-1$
		// The task is already Done, so nothing changes and handleDrop reports false.
		assertFalse(done.handleDrop(Arrays.asList(task)), "a task already done is not changed again"); //$NON-NLS-1$
	}

	@Test
	void theConfigurationIsKeptAsXml() throws Exception {
		TaskBoardConfiguration configuration = configuration();
		TaskBoardStoryTemplate template = new TaskBoardStoryTemplate();
		template.setName("Feature"); //$NON-NLS-1$
		// Only the title is checked in the XML, so the id, status and assignee stay null.
		template.addTask(new Artifact(null, "Write tests", null, null)); //$NON-NLS-1$
		configuration.addStoryTemplate(template);

		String xml = TaskBoardConfiguration.toXml(new TaskBoardConfiguration[] { configuration });
		// These substring checks need the elements written with no whitespace between them and the
		// attributes in this order.
		assertTrue(xml.contains("<TaskBoardConfig id=\"Sprint\">"), xml); //$NON-NLS-1$
		assertTrue(xml.contains("<StoryTracker id=\"tracker1\"><SizeField>points</SizeField>"), xml); //$NON-NLS-1$
		assertTrue(xml.contains("<TasksTracker id=\"tracker2\"/>"), xml); //$NON-NLS-1$
		assertTrue(xml.contains("<Status>Not Started</Status><Status>In Progress</Status><Status>Done</Status>"), xml); //$NON-NLS-1$
		assertTrue(xml.contains("<StoryTemplate name=\"Feature\"><Task><Title>Write tests</Title>"), xml); //$NON-NLS-1$
	}
}
