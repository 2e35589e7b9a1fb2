/*
 * Holds one tracker's identity plus three collections (assignments, fields and workflow
 * transitions), each left null until its own setXCached method creates it. Until that call,
 * getters on a collection return an empty collection or null, and the matching add method silently
 * drops its argument, so a loader must enable a collection before filling it. Fields are indexed
 * by name and by id, and separator fields are kept in a separate list. The toString output and the
 * queries all check the same cached flags. Equality and hashing rest on the id alone.
 */
package com.galroto.ee.tracker.core.common.model;

import com.galroto.ee.core.common.model.IApplicationFolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tracker implements Serializable, IApplicationFolder {
    
    private static final long serialVersionUID = -1236475833029223414L;
    
    private String id;
    private String title;
    private String description;
    private String path;
    private String parentFolderId;
    private String projectId;
    private String trackerUnitId;    
    private String icon;
    private Map<String, String> assignments;
    private String autoAssignField;
    /**
     * Holds fields that are not separators and not user-defined, keyed by name; a later field with
     * the same name replaces the earlier one.
     */
    private Map<String, Field> fieldsByName;
    /**
     * Holds user-defined fields keyed by name, kept apart so a user-defined and a built-in field
     * may share a name.
     */
    private Map<String, Field> userDefinedFieldsByName;
    /**
     * Holds every non-separator field that has an id, whether user-defined or not, so one field
     * can sit in this map and in one of the by-name maps.
     */
    private Map<String, Field> fieldsById;
    private Set<WorkflowTransition> workflowTransitions;
    /**
     * Separator fields live only here: getFieldById and getFieldByName never find them, but
     * getFields includes them.
     */
    private List<SeparatorField> separatorFields;
    /**
     * Stays 9999 until setCommentDisplayOrder is called.
     */
    private int commentDisplayOrder = 9999;

    public Tracker(String id, String title, String path, String description, String parentFolderId, String projectId, String trackerUnitId) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.description = description;
        this.parentFolderId = parentFolderId;
        this.projectId = projectId;
        this.trackerUnitId = trackerUnitId;
    }

    public String getDescription() {
        return this.description;
    }

    public String getId() {
        return this.id;
    }

    public String getPath() {
        return this.path;
    }

    public String getTitle() {
        return this.title;
    }

    public String getParentFolderId() {
        return this.parentFolderId;
    }

    public String getProjectId() {
        return this.projectId;
    }


    /**
     * Once cached, this returns the live map itself, so changes a caller makes to it change this
     * tracker.
     */
    public Map<String, String> getAssignments() {
        if (isAssignmentsCached()) {
            return assignments;
        } else {
            return Collections.emptyMap();
        }
    }

    public String getAssignment(String name) {
        if (isAssignmentsCached()) {
            return assignments.get(name);
        } else {
            return null;
        }
    }

    public String getAutoAssignField() {
        return autoAssignField;
    }
    
    public String getTrackerUnitId() {
    	return this.trackerUnitId;
    }
    
    public void setTrackerUnitId(String trackerUnitId) {
    	this.trackerUnitId = trackerUnitId;
    }

    /**
     * Builds a fresh set from the by-id values plus the separators; a field added with a name but
     * a null id is reachable through getFieldByName yet does not appear here.
     */
    public Set<Field> getFields() {
        if (isFieldsCached()) {
            Set<Field> fields = new HashSet<Field>(fieldsById.values());
            // The list is non-null whenever the maps are, because setFieldsCached creates all four
            // together.
            for (Field field : separatorFields) {
                fields.add(field);
            }
            return fields;
        } else {
            return Collections.emptySet();
        }
    }

    public Set<WorkflowTransition> getWorkflowTransitions() {
        if (isWorkflowTransitionsCached()) {
            return workflowTransitions;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * A second value for the same name replaces the first; before setAssignmentsCached the call
     * does nothing.
     */
    public void addAssignment(String name, String value) {
        if (isAssignmentsCached()) {
            assignments.put(name, value);
        }
    }

    public void setAutoAssignField(String autoAssignField) {
        this.autoAssignField = autoAssignField;
    }


    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getCommentDisplayOrder() {
        return commentDisplayOrder;
    }

    public void setCommentDisplayOrder(int commentDisplayOrder) {
        this.commentDisplayOrder = commentDisplayOrder;
    }
    
    /**
     * Routes one field into the indexes; a field with both name and id lands in two maps, and one
     * with neither is stored nowhere.
     */
    public void addField(Field trackerField) {
        if (isFieldsCached()) {
            // Separators are checked first, so they never reach the name or id maps.
            if (trackerField instanceof SeparatorField) {
                separatorFields.add((SeparatorField) trackerField);
            } else {
                if (trackerField.getName() != null) {
                    if (trackerField.isUserDefined()) {
                        userDefinedFieldsByName.put(trackerField.getName(), trackerField);
                    } else {
                        fieldsByName.put(trackerField.getName(), trackerField);
                    }
                }
                if (trackerField.getId() != null) {
                    fieldsById.put(trackerField.getId(), trackerField);
                }
            }
        }
    }

    public void addWorkflowTransition(WorkflowTransition workflowTransition) {
        if (isWorkflowTransitionsCached()) {
            workflowTransitions.add(workflowTransition);
        }
    }

    /**
     * The assignments header is always printed, but the fields and workflows sections appear only
     * when cached; fields are listed from the by-name maps, so separators and fields with only an
     * id are left out.
     */
    public String toString() {
        String text = "Tracker:\n";
        text += "\tid="+this.id+"\n";
        text += "\ttitle="+this.title+"\n";
        text += "\tdescription="+this.description+"\n";
        text += "\tpath="+this.path+"\n";
        text += "\tparentFolderId="+this.parentFolderId+"\n";
        text += "\tprojectId="+this.projectId+"\n";
        text += "\tautoAssignField="+this.autoAssignField+"\n";
        
        text += "\tassignments=\n";
        if (isAssignmentsCached()) {
            for (String name : assignments.keySet()) {
                text += "\t\t"+name+"=>"+assignments.get(name)+"\n";
            }
        }

        if (isFieldsCached()) {
            text += "\tfields=\n";
            for (Field field : fieldsByName.values()) {
                text += indentString(field.toString(), "\t\t")+"\n";
            }

            text += "\tuser-defined fields=\n";
            for (Field field : userDefinedFieldsByName.values()) {
                text += indentString(field.toString(), "\t\t")+"\n";
            }
        }

        if (isWorkflowTransitionsCached()) {
            text += "\tworkflows=\n";
            for (WorkflowTransition workflowTransition : workflowTransitions) {
                text += indentString(workflowTransition.toString(), "\t\t")+"\n";
            }
        }

        return text;
    }

    /**
     * For example, text "a\nb" with lineStart "\t\t" becomes "\t\ta\n\t\tb", which nests a child's
     * multi-line toString under its parent.
     */
    public String indentString(String text, String lineStart) {
        text = lineStart+text;
        //insert the line start in front of the string and each line
        text = text.replaceAll("\n", "\n"+lineStart);
        return text;
    }

    public Field getFieldById(String id) {
        return isFieldsCached() ? fieldsById.get(id) : null;
    }
    
    public Field getFieldByName(String name) {
        return isFieldsCached() ? fieldsByName.get(name) : null;
    }

    public Field getUserDefinedFieldByName(String name) {
        return isFieldsCached() ? userDefinedFieldsByName.get(name) : null;
    }

    /**
     * All three maps are needed; they are created together, so in practice they are either all
     * null or all present.
     */
    public boolean isFieldsCached() {
        if (fieldsById != null && fieldsByName != null && userDefinedFieldsByName != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Repeat calls keep the existing contents, because the maps are only created when not yet
     * cached.
     */
    public void setFieldsCached() {
        if (!isFieldsCached()) {
            fieldsByName = new HashMap<String, Field>();
            userDefinedFieldsByName = new HashMap<String, Field>();
            fieldsById = new HashMap<String, Field>();
            separatorFields = new ArrayList<SeparatorField>();
        }
    }

    public boolean isWorkflowTransitionsCached() {
        if (workflowTransitions != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like setFieldsCached, this is idempotent and keeps any transitions already added.
     */
    public void setWorkflowTransitionsCached() {
        if (!isWorkflowTransitionsCached()) {
            workflowTransitions = new HashSet<WorkflowTransition>();
        }
    }

    public boolean isAssignmentsCached() {
        if (assignments != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must come before addAssignment, or the added values are discarded.
     */
    public void setAssignmentsCached() {
        if (!isAssignmentsCached()) {
            assignments = new HashMap<String, String>();
        }
    }

	/**
	 * Fixed labels reported through IApplicationFolder; the folder identifier is final so
	 * subclasses cannot change it.
	 */
	public final String getFolderIdentifier() {
		return "tracker";
	}

	public String getItemIdentifier() {
		return "artf";
	}

	public boolean supportsUserDefinedFields() {
		return true;
	}

	/**
	 * Two trackers are equal when their ids match, whatever their other fields; any other type
	 * falls back to Object identity.
	 */
	@Override
	public boolean equals(Object compareTo) {
		if (compareTo instanceof Tracker) {
			return ((Tracker)compareTo).getId().equals(this.getId());
		} else {
			return super.equals(compareTo);
		}
	}
	
	/**
	 * Hashes the same id that equals compares, so trackers work as set members and map keys.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
