package com.galroto.ee.core.common.model;

import com.galroto.ee.tracker.core.common.model.Field;

import java.util.Set;

public interface IFieldContainer {

	/**
	 * Returns set of fields
	 * 
	 * @return set of fields
	 */
	Set<Field> getFields();

	/**
	 * Add field
	 * 
	 * @param field
	 */
	void addField(Field field);

	/**
	 * Returns field with given id
	 * 
	 * @param id
	 * @return Field with given id
	 */
	Field getFieldById(String id);

	/**
	 * Returns field with given name
	 * 
	 * @param name
	 * @return Field with given name
	 */
	Field getFieldByName(String name);
	
	/**
	 * 
	 * @param name
	 * @return The field with the given name, if it exists,
	 *         and if this container supports user defined fields.
	 *         null otherwise.
	 */
	Field getUserDefinedFieldByName(String name);
	
	/**
	 * Indicates whether the fields of this container were already cached.
	 * 
	 * @return Whether the fields of this container were already cached or not.
	 */
	boolean isFieldsCached();

	/**
	 * Triggers the field caching.
	 */
	void setFieldsCached();
}
