/*
 * Models a task group as an application folder whose six fields (status, start and end dates,
 * estimated and actual hours, task calendar) are built in code rather than loaded from anywhere.
 * The fields are kept in two transient maps, one keyed by name and one by id. Both stay null until
 * a getter or setFieldsCached creates them and runs createFields, and after deserialization they
 * are null again and get rebuilt the same way. Each field is built with its key string as both
 * name and id, so both maps hold the same six entries.
 */
package com.galroto.ee.core.common.model;

import com.galroto.ee.core.model.IReportElement;
import com.galroto.ee.core.model.taskgroup.TaskGroupReportElement;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.ITaskGroupConstants;
import com.galroto.ee.tracker.core.common.model.Field;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TaskGroup implements Serializable, IApplicationFolder {
	private String description;
	private String path;
	private String title;
	private String id;
	private String parentFolderId;
	private String projectId;
	
	/**
	 * Transient, so these maps are left out of the serialized form; null means the field set has
	 * not been built yet.
	 */
	private transient Map<String, Field> fieldsByName;
	private transient Map<String, Field> fieldsById;
	
	public TaskGroup(String id, String title, String path, String description, String parentFolderId, String projectId) {
        this.description = description;
		this.path = path;
		this.title = title;
		this.id = id;
		this.parentFolderId = parentFolderId;
		this.projectId = projectId;
	}

	/**
	 * Adds a field to the TaskGroup. Fields are not inherited.
	 */
	public void addField(Field trackerField) {
		// Both maps must already exist, so this only works after setFieldsCached has created them;
		// a field whose name or id is already present replaces the earlier entry.
		fieldsByName.put(trackerField.getName(), trackerField);
		fieldsById.put(trackerField.getId(), trackerField);
	}

	/**
	 * Returns a single field identified by its id
	 * 
	 * @param id
	 *            Id of the field desired
	 * @return Field matching the given id
	 */
	public Field getFieldById(String id) {
		// Lazy build: the first lookup creates both maps and the six fields, and later calls reuse
		// them.
		if (!isFieldsCached()) {
			setFieldsCached();
		}
		return fieldsById.get(id);
	}

	/**
	 * Returns a single field identified by its name
	 * 
	 * @param name
	 *            Name of the field desired
	 * @return Field matching the given name
	 */
	public Field getFieldByName(String name) {
		if (!isFieldsCached()) {
			setFieldsCached();
		}
		return fieldsByName.get(name);
	}
	
	/**
	 * Task groups do not support user-defined fields, so this always
	 * returns null.
	 * 
	 * @param name
	 * @return null
	 */
	public final Field getUserDefinedFieldByName(String name) {
	    return null;
	}

	/**
	 * Returns the set of all configurable fields of the task group.
	 * 
	 * @return fields of the task group
	 */
	public Set<Field> getFields() {
		if (!isFieldsCached()){
			setFieldsCached();
		}
		// Builds a new set from the id map's values, so a caller changing the returned set does
		// not change the task group's fields.
		return new HashSet<Field>(fieldsById.values());
	}
	
	public boolean isFieldsCached() {
		// True only when both maps exist; a single null map counts as not cached.
		return !((fieldsById == null) || (fieldsByName == null));
	}
	
	public void setFieldsCached() {
		if (!isFieldsCached()) {
			// The maps must be assigned before createFields runs, because each addField call
			// writes into them; the outer guard makes repeated calls do nothing, so fields are
			// never added twice.
			fieldsByName = new HashMap<String, Field>();
			fieldsById = new HashMap<String, Field>();
			createFields();					
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getId() {
		return id;
	}
	
	public String getParentFolderId() {
		return parentFolderId;
	}
	
	public String getPath() {
		return path;
	}

	public String getProjectId() {
		return projectId;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Both identifiers are constant prefixes from the IApplicationFolder interface and do not
	 * depend on this instance's id.
	 */
	public final String getFolderIdentifier() {
		return TASKGROUP_ID_PREFIX;
	}
	
	public String getItemIdentifier() {
		return TASKGROUP_ITEM_PREFIX;
	}
	
	@Override
	public boolean supportsUserDefinedFields() {
	    return false;
	}

	private void createFields() {
		Field field = null;
		IReportElement element = null;
		String fieldType = null;
		String valueType = null;
		// Shared by all six fields below, so none of them is disabled.
		Boolean disabled = false;
		
		/**
		 * Task Fields 
		 */
		
		element = TaskGroupReportElement.STATUS;
		valueType = IApplicationFolderConstants.FieldValueType.STRING.getKeyString();
		fieldType = IApplicationFolderConstants.FieldType.SINGLE_SELECT.getKeyString();
		// The element's key string is passed as both id and name, so for example "status" finds
		// this field through getFieldById as well as getFieldByName.
		field = new Field(
				element.getKeyString(), 
				element.getKeyString(), 
				valueType, fieldType);
		
		field.addFieldValue("Alert", false, "Alert", String.class.getName(), null);
		field.addFieldValue("Complete", false, "Complete", String.class.getName(), null);
		// Of the five status values, NotStarted is the only one passed true as the second
		// argument.
		field.addFieldValue("NotStarted", true, "NotStarted", String.class.getName(), null);
		field.addFieldValue("OK", false, "OK", String.class.getName(), null);
		field.addFieldValue("Warning", false, "Warning", String.class.getName(), null);
		
		field.setDisabled(disabled);
		// Status and task calendar are the only two of the six fields marked required.
		field.setRequired(true);
		addField(field);
		
		element = TaskGroupReportElement.STARTDATE;
		valueType = IApplicationFolderConstants.FieldValueType.DATE.getKeyString();
		fieldType = IApplicationFolderConstants.FieldType.DATE.getKeyString();
		field = new Field(
				element.getKeyString(), 
				element.getKeyString(), 
				valueType, fieldType);
		field.setDisabled(disabled);
		addField(field);
		
		
		element = TaskGroupReportElement.ENDDATE;
		valueType = IApplicationFolderConstants.FieldValueType.DATE.getKeyString();
		fieldType = IApplicationFolderConstants.FieldType.DATE.getKeyString();
		field = new Field(
				element.getKeyString(), 
				element.getKeyString(), 
				valueType, fieldType);
		field.setDisabled(disabled);
		addField(field);
		
		
		// Hours use the integer value type but the text field type.
		element = TaskGroupReportElement.ESTIMATEDHOURS;
		valueType = IApplicationFolderConstants.FieldValueType.INTEGER.getKeyString();
		fieldType = IApplicationFolderConstants.FieldType.TEXT.getKeyString();
		field = new Field(
				element.getKeyString(), 
				element.getKeyString(), 
				valueType, fieldType);
		field.setDisabled(disabled);
		addField(field);
		
		
		element = TaskGroupReportElement.ACTUALHOURS;
		valueType = IApplicationFolderConstants.FieldValueType.INTEGER.getKeyString();
		fieldType = IApplicationFolderConstants.FieldType.TEXT.getKeyString();
		field = new Field(
				element.getKeyString(), 
				element.getKeyString(), 
				valueType, fieldType);
		field.setDisabled(disabled);
		addField(field);
		
		element = TaskGroupReportElement.TASKCALENDAR;
		valueType = IApplicationFolderConstants.FieldValueType.STRING.getKeyString();
		fieldType = IApplicationFolderConstants.FieldType.SINGLE_SELECT.getKeyString();
		field = new Field(
				element.getKeyString(), 
				element.getKeyString(), 
				valueType, fieldType);
		
		// Both calendar values are passed true as the second argument, unlike the status values;
		// each uses the constant's key string as first argument and its toString() as third.
		field.addFieldValue(ITaskGroupConstants.TaskCalendar.NOT_INCLUDE_WEEKENDS.getKeyString(),
				true,
				ITaskGroupConstants.TaskCalendar.NOT_INCLUDE_WEEKENDS.toString(),
				String.class.getName(),
				null);
		
		field.addFieldValue(ITaskGroupConstants.TaskCalendar.INCLUDE_WEEKENDS.getKeyString(),
				true,
				ITaskGroupConstants.TaskCalendar.INCLUDE_WEEKENDS.toString(),
				String.class.getName(),
				null);
		
		field.setDisabled(disabled);
		field.setRequired(true);
		addField(field);
		
	}

}
