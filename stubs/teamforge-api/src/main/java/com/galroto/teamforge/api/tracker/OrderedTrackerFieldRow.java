// Stand-in for the TeamForge SDK: a field of a tracker, in display order (separators included)
package com.galroto.teamforge.api.tracker;

import com.galroto.teamforge.api.NamedValues;

public class OrderedTrackerFieldRow {
	private String id;
	private String name;
	private String fieldType;
	private String valueType;
	private String label;
	private int displayOrder;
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

	private OrderedTrackerFieldRow() {
		// made by Gson from the server's answer
	}

	public String getFieldId() {
		return id;
	}

	public String getFieldName() {
		return name;
	}

	public String getFieldDisplayType() {
		return fieldType;
	}

	public String getValueType() {
		return valueType;
	}

	public String getLabel() {
		return label;
	}

	public int getDisplayOrder() {
		return displayOrder;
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

	public NamedValues getParentChildfieldValueMap() {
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
}
