// Stand-in for the TeamForge SDK: the task groups in a project or task group
package com.galroto.teamforge.api.task;

public class TaskGroupList {
	private TaskGroupRow[] dataRows;

	private TaskGroupList() {
		// made by Gson from the server's answer
	}

	public TaskGroupRow[] getDataRows() {
		return dataRows;
	}
}
