// Stand-in for the TeamForge SDK: a value of a tracker field
package com.galroto.teamforge.api.tracker;

public class TrackerFieldValueDO {
	private String id;
	private String value;
	private String valueClass;
	private boolean isDefault;

	private TrackerFieldValueDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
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
