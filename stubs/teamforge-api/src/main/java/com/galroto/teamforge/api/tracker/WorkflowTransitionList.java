// Stand-in for the TeamForge SDK: the allowed status changes of a tracker
package com.galroto.teamforge.api.tracker;

public class WorkflowTransitionList {
	private WorkflowTransitionRow[] dataRows;

	private WorkflowTransitionList() {
		// made by Gson from the server's answer
	}

	public WorkflowTransitionRow[] getDataRows() {
		return dataRows;
	}
}
