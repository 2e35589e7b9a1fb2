// Stand-in for the TeamForge SDK: a field of a tracker
package com.galroto.teamforge.api.tracker;

import com.galroto.teamforge.api.NamedValues;

import java.util.Date;

public class TrackerFieldDO {
	private String id;
	private String name;
	private String fieldType;
	private String valueType;
	private String createdBy;
	private Date createdDate;
	private String lastModifiedBy;
	private Date lastModifiedDate;
	private int version;
	private String defaultTextValue;
	private String[] defaultUsernames;
	private boolean disabled;
	private String helpText;
	private String pattern;
	private int displayLines;
	private int displaySize;
	private String parentFieldId;
	private TrackerFieldValueDO[] fieldValues;
	private NamedValues parentChildFieldValueMap;
	private boolean hiddenOnCreate;
	private boolean required;
	private String userFilter;

	private TrackerFieldDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getValueType() {
		return valueType;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public int getVersion() {
		return version;
	}

	public String getDefaultTextValue() {
		return defaultTextValue;
	}

	public String[] getDefaultUsernames() {
		return defaultUsernames;
	}

	public boolean getDisabled() {
		return disabled;
	}

	public String getHelpText() {
		return helpText;
	}

	public String getPattern() {
		return pattern;
	}

	public int getDisplayLines() {
		return displayLines;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public String getParentFieldId() {
		return parentFieldId;
	}

	public TrackerFieldValueDO[] getFieldValues() {
		return fieldValues;
	}

	public NamedValues getParentChildFieldValueMap() {
		return parentChildFieldValueMap;
	}

	public boolean getHiddenOnCreate() {
		return hiddenOnCreate;
	}

	public boolean getRequired() {
		return required;
	}

	public String getUserFilter() {
		return userFilter;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setFieldValues(TrackerFieldValueDO[] fieldValues) {
		this.fieldValues = fieldValues;
	}
}
