package com.galroto.ee.model;

/**
 * A task group of a project with the roll-up of the status of its tasks.
 */
public class TaskGroup extends com.galroto.ee.core.common.model.TaskGroup {
	private String statusRollup;
	private boolean overDueTasks;

	public TaskGroup(String id, String title, String path, String description, String parentFolderId, String projectId) {
		super(id, title, path, description, parentFolderId, projectId);
	}

	/**
	 * @return the title of the task group
	 */
	public String getName() {
		return getTitle();
	}

	/**
	 * @return the worst status of the tasks of the group, e.g. {@code Alert}
	 */
	public String getStatusRollup() {
		return statusRollup;
	}

	public void setStatusRollup(String statusRollup) {
		this.statusRollup = statusRollup;
	}

	/**
	 * @return true if a task of the group is past its end date and not
	 *         complete
	 */
	public boolean isOverDueTasks() {
		return overDueTasks;
	}

	public void setOverDueTasks(boolean overDueTasks) {
		this.overDueTasks = overDueTasks;
	}
}
