// Stand-in for the TeamForge SDK: a list of tasks
package com.galroto.teamforge.api.task;

public class TaskList {
	private TaskRow[] dataRows;

	private TaskList() {
		// made by Gson from the server's answer
	}

	public TaskRow[] getDataRows() {
		return dataRows;
	}
}
