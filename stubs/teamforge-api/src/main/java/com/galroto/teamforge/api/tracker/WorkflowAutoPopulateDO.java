// Stand-in for the TeamForge SDK: a field value that a workflow transition fills in
package com.galroto.teamforge.api.tracker;

public class WorkflowAutoPopulateDO {
	private String fieldId;
	private String[] values;

	private WorkflowAutoPopulateDO() {
		// made by Gson from the server's answer
	}

	public String getFieldId() {
		return fieldId;
	}

	public String[] getValues() {
		return values;
	}
}
