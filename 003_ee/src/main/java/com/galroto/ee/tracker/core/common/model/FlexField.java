/*
 * Marks a field as user-defined; it behaves like Field except that isUserDefined is final and
 * returns true.
 */
package com.galroto.ee.tracker.core.common.model;

public class FlexField extends Field {

	public FlexField(String fieldId, String fieldName, String valueTypeValue, String fieldTypeValue) {
		super(fieldId, fieldName, valueTypeValue, fieldTypeValue);
	}

	@Override
	public final boolean isUserDefined(){
	    return true;
	}

}
