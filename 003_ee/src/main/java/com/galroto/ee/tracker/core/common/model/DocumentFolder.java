package com.galroto.ee.tracker.core.common.model;

import com.galroto.ee.core.common.model.IFieldContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>The document folder of a project, holding a local field cache.</p>
 */
public class DocumentFolder implements IFieldContainer, Serializable {
    private String projectId;
    private Map<String, Field> fieldsByName; // Map of builtin fields by name
    private Map<String, Field> userDefinedFieldsByName; // Map of User defined fields by name
    private Map<String, Field> fieldsById; // Map of fields by id
    private List<SeparatorField> separatorFields;

    public DocumentFolder(final String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Removes all fields from the field cache
     */
    public void clearFieldCache() {
        if (fieldsById != null) {
            fieldsById.clear();
            fieldsById = null;
        }
        if (fieldsByName != null) {
            fieldsByName.clear();
            fieldsByName = null;
        }
        if (userDefinedFieldsByName != null) {
            userDefinedFieldsByName.clear();
            userDefinedFieldsByName = null;
        }
        if (separatorFields != null) {
            separatorFields.clear();
            separatorFields = null;            
        }
    }

    /**
     * @return all of the fields in the field cache for this container.
     */
    public Set<Field> getFields() {
        if (this.isFieldsCached()) {
            final Set<Field> fields = new HashSet<Field>(fieldsById.values());
            for (Field field : separatorFields) {
                fields.add(field);
            }
            // fields without an id are only in the name maps, so add them when the counts differ
            final int count1 = fieldsById.size();
            final int count2 = fieldsByName.size();
            final int count3 = userDefinedFieldsByName.size();
            if (count1 != count2 + count3) {
                for (final Field f : fieldsByName.values()) {
                    if (f.getId() == null)
                        fields.add(f);
                }
                for (final Field f : userDefinedFieldsByName.values()) {
                    if (f.getId() == null)
                        fields.add(f);
                }
            }
            return fields;
        }
        return Collections.emptySet();        
    }

    /**
     * Stores the specified field in the local field cache for this container.
     *
     * @param trackerField The field to store
     */
    public void addField(final Field trackerField) {
        if (this.isFieldsCached()) {
            if (trackerField instanceof SeparatorField) {
                separatorFields.add((SeparatorField)trackerField);
            } else {
                if (trackerField.getName() != null) {
                    if (trackerField.isUserDefined()){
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

    /**
     * @param id The field id
     * @return the <code>Field</code> object for the given field if the
     * field is available in the field cache. null if the field doesn't exist, or fields are
     * not cached.
     */
    public Field getFieldById(final String id) {
        return this.isFieldsCached() ? fieldsById.get(id) : null;
    }

    /**
     * @param name The name of the field in the local cache
     * @return returns the <code>Field</code> object for the field with the
     * given name, null if no such field exists, or no fields have been cached.
     */
    public Field getFieldByName(final String name) {
        return this.isFieldsCached() ? fieldsByName.get(name) : null;
    }

   /**
    * @param name The name of the user defined field in the local cache
    * @return returns the <code>Field</code> object for the field with the
    * given name, null if no such field exists, or no fields have been cached.
    */
     public Field getUserDefinedFieldByName(final String name) {
         return this.isFieldsCached() ? userDefinedFieldsByName.get(name) : null;
     }

    /**
     * @return whether the fields for this object have already been cached in the local memory
     */
    public boolean isFieldsCached() {
        return fieldsById != null && fieldsByName != null && userDefinedFieldsByName != null;
    }

    /**
     * Sets the state for field caching for this object to enabled
     */
    public void setFieldsCached() {
        if (!this.isFieldsCached()) {
            fieldsByName = new HashMap<String, Field>();
            userDefinedFieldsByName = new HashMap<String, Field>();
            fieldsById = new HashMap<String, Field>();
            separatorFields = new ArrayList<SeparatorField>();
        }
    }

    
}
