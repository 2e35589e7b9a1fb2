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

	/**
	 * A new value, to be saved with {@link TrackerClient#setField}.
	 * 
	 * @param supports60 whether the server is release 6.0 or later (the stand-in ignores it)
	 */
	public TrackerFieldValueDO(boolean supports60) {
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

	public void setId(String id) {
		this.id = id;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueClass(String valueClass) {
		this.valueClass = valueClass;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
