package com.galroto.ee.taskboard;

import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell of the task board: the tasks of a story that have a given status.
 * Tasks of the story dropped on the cell take its status.
 */
public class StatusStoryTasksGroup {

	private String status;
	private Artifact story;
	private String tasksTrackerId;
	private List<Artifact> tasks = new ArrayList<Artifact>();

	/**
	 * @param status
	 *            the status of the cell's column
	 * @param story
	 *            the story of the cell's row, or null for the header row
	 * @param tasksTrackerId
	 *            the id of the tracker holding the tasks
	 * @param storyTasks
	 *            all tasks of the story; those with the status belong to
	 *            the cell
	 */
	public StatusStoryTasksGroup(String status, Artifact story,
			String tasksTrackerId, List<Artifact> storyTasks) {
		this.status = status;
		this.story = story;
		this.tasksTrackerId = tasksTrackerId;
		if (storyTasks != null) {
			for (Artifact task : storyTasks) {
				if (status != null && status.equals(task.getStatus())) {
					tasks.add(task);
				}
			}
		}
	}

	public String getStatus() {
		return status;
	}

	public Artifact getStory() {
		return story;
	}

	public List<Artifact> getTasks() {
		return tasks;
	}

	/**
	 * Gives the dropped tasks of this cell's story the status of the cell.
	 * Artifacts of other trackers or stories are left alone.
	 * 
	 * @return true if a task was changed
	 */
	public boolean handleDrop(List<Artifact> droppedArtifacts) {
		boolean updated = false;
		if (status == null || story == null) {
			return false;
		}
		for (Artifact artifact : droppedArtifacts) {
			if (artifact.getTrackerId().equals(tasksTrackerId)
					&& story.getId().equals(artifact.getParentId())
					&& !status.equals(artifact.getStatus())) {
				artifact.setStatusDirty(true);
				artifact.setStatus(status);
				updated = true;
			}
		}
		return updated;
	}
}
