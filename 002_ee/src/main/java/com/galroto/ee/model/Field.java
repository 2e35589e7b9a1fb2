package com.galroto.ee.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields are used to represent the metadata that we expose via the user
 * interface when changing the contents of an artifact.
 */
public class Field {
    /*
     * An internal key for the field that is used to map to some ID in the
     * artifact.
     */
    public String key;

    /*
     * The label for the field that can be shown to the user.
     */
    public String text;

    /*
     * The type of the field, which specifies how the field may contain values.
     */
    public ModelConstants.FieldType type;

    /*
     * The underlying value type for the field, which allows us to specify if
     * the field is a string, integer, etc.
     */
    public ModelConstants.FieldValueType valueType;

    /*
     * A listing of the valid options for the field, if the field is a
     * single/multiselect.
     */
    public List<Object> options;

    /*
     * Whether or not the field is read-only.
     */
    public boolean readOnly;

    /**
     * Constructs a new read-only field instance with the specified parameters.
     * 
     * @param key
     *            internal ID for the field
     * @param text
     *            user-readable text for the field
     * @param type
     *            the type for the field (effectively defines fixed options)
     * @param valueType
     *            the value type for the field (e.g., date, timestamp)
     */
    public Field(String key, String text, ModelConstants.FieldType type,
        ModelConstants.FieldValueType valueType) {
    this(key, text, type, valueType, true);
}
    
    /**
     * Constructs a new field instance with the specified parameters.
     * 
     * @param key
     *            internal ID for the field
     * @param text
     *            user-readable text for the field
     * @param type
     *            the type for the field (effectively defines fixed options)
     * @param valueType
     *            the value type for the field (e.g., date, timestamp)
     * @param readonly
     *            true to indicate the field is read-only
     */
    public Field(String key, String text, ModelConstants.FieldType type,
            ModelConstants.FieldValueType valueType, boolean readonly) {
        this.key = key;
        this.text = text;
        this.type = type;
        this.valueType = valueType;
        this.readOnly = readonly;
    }

    /**
     * Gets the unique ID for this field.
     * 
     * @return the unique ID for this field
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the label for this field.
     * 
     * @return the label for this field
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the field type for this field.
     * 
     * @return the field type for this field
     */
    public ModelConstants.FieldType getType() {
        return type;
    }

    /**
     * Gets the field value type for this field.
     * 
     * @return the value type for this field
     */
    public ModelConstants.FieldValueType getValueType() {
        return valueType;
    }

    /**
     * Adds an option to the list of options for the field.
     * 
     * @param value
     * 			option to add
     */
    public void addOption(Object value) {
    	
    	if (options == null) {
    		options = new ArrayList<Object>();
    	}
    	if (!options.contains(value)) {
        	options.add(value);
    	}
    }
    
    /**
     * Gets the options for the field.
     * 
     * @return a List of all possible options for the field
     */
    public List<Object> getOptions() {
        return options == null ? Collections.emptyList() :
        		Collections.unmodifiableList(options);
    }
    
    /**
     * Sets the field's read only state.
     * 
     * @param readOnly
     * 			true to indicate the field is read-only
     */
    public void setReadOnly(boolean readOnly) {
    	this.readOnly = readOnly;
    }
    
    /**
     * Indicates whether or not the field may be directly edited by the user.
     * 
     * @return true if the field has a read-only value
     */
    public boolean isReadOnly() {
        return readOnly || getType() == null ||
            getValueType() == null ||
            getType() == ModelConstants.FieldType.MULTISELECT ||
            getType() == ModelConstants.FieldType.MULTISELECT_USER;
    }
}
