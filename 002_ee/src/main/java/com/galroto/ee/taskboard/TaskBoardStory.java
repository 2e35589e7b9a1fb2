/*
 * Holds one story artifact together with its tasks, the tasks tracker id and statuses, and a
 * backlog title. It also keeps references to the stories before and after it, and a filler flag.
 * The task list is created with the object, and addTask and clearTasks change it in place.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.List;

public class TaskBoardStory {

	private Artifact story;
	private String backlogTitle;
	private String tasksTrackerId;
	private String tasksStatuses[];
	private List<Artifact> tasks = new ArrayList<Artifact>();
	private boolean filler;

	private Artifact previousStory;
	private Artifact nextStory;
	
	public Artifact getStory() {
		return story;
	}

	public void setStory(Artifact story) {
		this.story = story;
	}

	public String getBacklogTitle() {
		return backlogTitle;
	}

	public void setBacklogTitle(String title) {
		this.backlogTitle = title;
	}

	public String getTasksTrackerId() {
		return tasksTrackerId;
	}

	public void setTasksTrackerId(String tasksTrackerId) {
		this.tasksTrackerId = tasksTrackerId;
	}

	public String[] getTasksStatuses() {
		return tasksStatuses;
	}

	public void setTasksStatuses(String[] tasksStatuses) {
		this.tasksStatuses = tasksStatuses;
	}

	public void addTask(Artifact task) {
		tasks.add(task);
	}

	public void clearTasks() {
		tasks.clear();
	}

	/**
	 * Returns the live list, so changes made by a caller show up in this story.
	 */
	public List<Artifact> getTasks() {
		return tasks;
	}

	public boolean isFiller() {
		return filler;
	}

	public void setFiller(boolean filler) {
		this.filler = filler;
	}

	public Artifact getPreviousStory() {
		return previousStory;
	}

	public void setPreviousStory(Artifact previousStory) {
		this.previousStory = previousStory;
	}

	public Artifact getNextStory() {
		return nextStory;
	}

	public void setNextStory(Artifact nextStory) {
		this.nextStory = nextStory;
	}
}
