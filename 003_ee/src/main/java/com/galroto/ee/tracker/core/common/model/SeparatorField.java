/*
 * Describes a layout separator field whose kind (section, column or row) is chosen from the name
 * it is built with.
 */
package com.galroto.ee.tracker.core.common.model;

public class SeparatorField extends FlexField {

	private int separatorType;
	public static final int SECTION = 0, COLUMN = 1, ROW = 2;
	public static final transient
			String SECTION_SEPARATOR = "sectionSeparator",
			ROW_SEPARATOR = "rowSeparator",
			COLUMN_SEPARATOR = "columnSeparator";

	/**
	 * name must not be null. "rowSeparator" gives ROW, "columnSeparator" gives COLUMN, and any
	 * other name gives SECTION. The name is then replaced by label and kept as the field type.
	 */
	public SeparatorField(String name, String label, int displayOrder) {
		super(null, name, null, null);
		
		if (name.equals(ROW_SEPARATOR)) {
			this.separatorType = ROW;
		} else if (name.equals(COLUMN_SEPARATOR)) {
			this.separatorType = COLUMN;
		} else {
			this.separatorType = SECTION;
		}
		
		setDisplayOrder(displayOrder);
		setName(label);
		setFieldType(name);
	}

	public int getSeparatorType() {
		return this.separatorType;
	}

}
