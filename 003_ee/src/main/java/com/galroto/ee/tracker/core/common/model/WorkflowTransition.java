/*
 * Describes one workflow transition between two status names. It carries parallel arrays of
 * required field names and their types, a list of hidden fields, and values to auto-populate per
 * field id. Lookups scan the arrays or the map and return null when nothing matches. The toString
 * output labels a missing from-status as a new artifact.
 */
package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class WorkflowTransition implements Serializable {

    private int displayOrder;
    private String fromStatusName;
    private String toStatusName;
    /**
     * Parallel to requiredFieldTypes: entry i of one pairs with entry i of the other.
     */
    private String[] requiredFields;
    private String[] requiredFieldTypes;
    private String[] hiddenFields;
    /**
     * Keyed by field id; each value is the collection of values to fill into that field.
     */
    private Map<String, Collection<String>> autoPopulateData;

    public WorkflowTransition(int displayOrder, String fromStatusName, String toStatusName, String[] requiredFields, String[] requiredFieldTypes, String[] hiddenFields, Map<String, Collection<String>> autoPopulateData) {
        this.displayOrder = displayOrder;
        this.fromStatusName = fromStatusName;
        this.toStatusName = toStatusName;
        this.requiredFields = requiredFields;
        this.requiredFieldTypes = requiredFieldTypes;
        this.hiddenFields = hiddenFields;
        this.autoPopulateData = autoPopulateData;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getFromStatusName() {
        return fromStatusName;
    }

    public String getToStatusName() {
        return toStatusName;
    }

    /**
     * Returns the array itself, so writes into it change this transition.
     */
    public String[] getRequiredFields() {
        return requiredFields;
    }

    public String[] getRequiredFieldTypes() {
        return requiredFieldTypes;
    }

    /**
     * Scans linearly for the first match, e.g. requiredFields {"a","b"} with types {"text","user"}
     * gives "user" for "b"; a name that is absent, or no required fields at all, gives null.
     */
    public String getRequiredFieldType(String requiredField) {
        if (getRequiredFields() == null) {
            return null;
        }

        int typeIndex = 0;
        for (String rField : getRequiredFields()) {
            // When requiredField is null, equals is never true, so the result is null.
            if (rField.equals(requiredField)) {
                return getRequiredFieldTypes()[typeIndex];
            }
            typeIndex++;
        }
        return null;
    }

    public String[] getHiddenFields() {
        return hiddenFields;
    }

    public Map<String, Collection<String>> getAutoPopulateData() {
        return autoPopulateData;
    }

    /**
     * Returns null for a null id, an absent map or a missing key; otherwise it returns the stored
     * collection itself.
     */
    public Collection<String> getAutoPopulateData(String fieldId) {
        if (fieldId != null && autoPopulateData != null && autoPopulateData.containsKey(fieldId)) {
            return autoPopulateData.get(fieldId);
        } else {
            return null;
        }
    }

    /**
     * The required field types and the auto-populate data are not printed.
     */
    public String toString() {
        String text = "Workflow Transition:\n";
        text += "\tdisplayOrder="+this.displayOrder+"\n";
        // A null from-status is shown as "(New Artifact)", meaning a transition that starts a new
        // artifact.
        text += "\tfromStatusName="+(this.fromStatusName == null ? "(New Artifact)" : this.fromStatusName) +"\n";
        text += "\ttoStatusName="+this.toStatusName+"\n";

        text += "\trequiredFields=\n";
        if (this.requiredFields != null) {
            for (String field : this.requiredFields) {
                text += "\t\t"+field+"\n";
            }
        }

        text += "\thiddenFields=\n";
        if (this.hiddenFields != null) {
            for (String field : this.hiddenFields) {
                text += "\t\t"+field+"\n";
            }
        }

        return text;
    }
}
