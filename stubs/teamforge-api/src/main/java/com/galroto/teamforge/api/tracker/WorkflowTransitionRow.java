// Stand-in for the TeamForge SDK: an allowed status change of a tracker
package com.galroto.teamforge.api.tracker;

public class WorkflowTransitionRow {
	private int displayOrder;
	private String fromStatusName;
	private String toStatusName;
	private String[] requiredFields;
	private String[] hiddenFields;
	private WorkflowAutoPopulateDO[] autoPopulateData;

	private WorkflowTransitionRow() {
		// made by Gson from the server's answer
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public String getFromStatusName() {
		return fromStatusName;
	}

	public String getToStatusName() {
		return toStatusName;
	}

	public String[] getRequiredFields() {
		return requiredFields;
	}

	public String[] getHiddenFields() {
		return hiddenFields;
	}

	public WorkflowAutoPopulateDO[] getAutoPopulateData() {
		return autoPopulateData;
	}
}
