// Stand-in for the TeamForge SDK: a status a planning folder can have
package com.galroto.teamforge.api.planning;

public class PlanningStatusValueDO {
	private String value;
	private String valueClass;
	private boolean isDefault;

	private PlanningStatusValueDO() {
		// made by Gson from the server's answer
	}

	public String getValue() {
		return value;
	}

	public String getValueClass() {
		return valueClass;
	}

	public boolean getIsDefault() {
		return isDefault;
	}
}
