// Stand-in for the TeamForge SDK: the flex field values of an artifact
package com.galroto.teamforge.api;

/**
 * Three parallel arrays: field names, value types ({@code String}, {@code Date}, {@code User},
 * {@code Integer}) and values. A multi-select field has one entry per value; a date value is a
 * {@link java.util.Calendar}.
 */
public class FieldValues {
	private String[] names;

	private String[] types;

	private Object[] values;

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}
}
