/*
 * Holds the definition of one tracker field (identity, type strings, display settings, audit data
 * and an ordered set of selectable values) and builds such definitions from two source shapes. The
 * two static create methods pick Field or the FlexField subclass by comparing the field name with
 * the status tag. They then copy the source's properties through the setters and call
 * setFieldValues, which turns the source values and a parent-to-child value map into FieldValue
 * entries. The four-argument constructor must run first, since it creates the value set and seeds
 * a default display order that create(row) later overwrites. Fields sort by name through
 * compareTo.
 */
package com.galroto.ee.tracker.core.common.model;

import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.teamforge.api.NamedValues;
import com.galroto.teamforge.api.document.DocumentFolderFieldDO;
import com.galroto.teamforge.api.document.DocumentFolderFieldValueDO;
import com.galroto.teamforge.api.document.OrderedDocumentFolderFieldRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements raw Comparable, so compareTo takes Object and orders by name only; two fields with
 * the same name compare as 0 even when their ids differ.
 */
public class Field  implements Serializable, Comparable {

	private static final long serialVersionUID = -1236475833029223414L;
	/**
	 * version
	 */
	private int version;
	
	/**
	 * Value indicating which users to filter this field based on in relation to 
	 * values previously selected.
	 */
	private String userFilter;

	/**
	 * Value indicating whether a value is required for this field or not
	 */
	private boolean isRequired;

	/**
	 * lastModifiedDate
	 */
	private Date lastModifiedDate;

	/**
	 * lastModifiedBy
	 */
	private String lastModifiedBy;

	/**
	 * Value indicating whether this field should be hidden on the creation form
	 */
	private boolean isHiddenOnCreate;

	/**
	 * Value indicating the size of the rows in the user interface
	 */
	private int displaySize;

	/**
	 * The number of lines this field can display in the user interface.
	 */
	private int displayLines;

	/**
	 * Value indicating whether this field is displayed to the users
	 */
	private boolean isDisabled;

	/**
	 * defaultUserNames
	 */
	private String[] defaultUsernames;
	
	/**
	 * The default value for this field in the creation form
	 */
	private String defaultTextValue;
	
	/**
	 * createdDate
	 */
	private Date createdDate;

	/**
	 * createdBy
	 */
	private String createdBy;

	/**
	 * fieldType
	 */
	private String fieldType;

	/**
	 * valueType
	 */
	private String valueType;

	/**
	 * name
	 */
	private String name;
	
	/**
	 * Only create(row) sets the label; create(fDo) leaves it null.
	 */
	private String label;

	/**
	 * id
	 */
	private String id;

	/**
	 * values
	 */
	private Set<FieldValue> values;
	
	/**
	 * While this is null, getHelpText substitutes fixed text for two field names.
	 */
	private String helpText;
	
	/**
	 * Copied from the source by both create methods; within this class it is only read back
	 * through getPattern.
	 */
	private String pattern;
	
	/**
	 * Seeded by getDefaultDisplayOrder, so it is -1 for unrecognised names; create(row) replaces
	 * it with the row's order.
	 */
	private int displayOrder;

    /**
     * The unique identifier of the parent field.
     */
    private String parentFieldId;
	
	/**
	 * Inner (non-static) class, so each FieldValue keeps a hidden reference to the Field that
	 * created it, and serializing a FieldValue also serializes that Field. It does not override
	 * equals or hashCode, so the owning set treats every instance as distinct even when all their
	 * data match.
	 */
	public class FieldValue implements Serializable {
		/**
		 * id
		 */
		private String id;

		/**
		 * isDefault
		 */
		private boolean isDefault;

		/**
		 * value
		 */
		private String value;

		/**
		 * valueClass
		 */
		private String valueClass;

        /**
         * The unique identifiers of the parent field value (if one exists).
         */
        private String[] parentValues;

		/**
		 * The parentValues array is stored as given, so later changes the caller makes to it show
		 * through getParentValues.
		 */
		public FieldValue(String idValue, boolean isDefaultValue, String valueValue, String valueClassValue, String[] parentValuesValue) {
			id = idValue;
			isDefault = isDefaultValue;
			value = valueValue;
			valueClass = valueClassValue;
            parentValues = parentValuesValue;
		}

		/**
		 * @return id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return isDefault
		 */
		public boolean isDefault() {
			return isDefault;
		}

		/**
		 * @return value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @return valueClass
		 */
		public String getValueClass() {
			return valueClass;
		}

        /**
         * @return parentValues
         */
        public String[] getParentValues() {
            return parentValues;
        }

		/**
		 * @return A string representation of the instance
		 */
		@Override
		public String toString() {
			// Lists id, isDefault, value and valueClass on tab-indented lines, ending in a
			// newline; parentValues is not part of the output.
			StringBuffer stringBuffer = new StringBuffer();

			stringBuffer.append("Field Value:\n");
			String indent = "\t";

			stringBuffer.append(indent + "id=" + id + "\n");
			stringBuffer.append(indent + "isDefault=" + isDefault + "\n");
			stringBuffer.append(indent + "value=" + value + "\n");
			stringBuffer.append(indent + "valueClass=" + valueClass + "\n");

			return stringBuffer.toString();
		}
	}

	
	/**
	 * With this constructor values stays null and displayOrder stays 0, so setValues has to be
	 * called before addFieldValue or toString are used.
	 */
	public Field(String nameValue) {
		name = nameValue;
	}
	
	public Field(String fieldId, String fieldName, String valueTypeValue, String fieldTypeValue) {
		id = fieldId;
		name = fieldName;
		valueType = valueTypeValue;
		fieldType = fieldTypeValue;
		// LinkedHashSet keeps values in insertion order, which is the order in which
		// setFieldValues walks the source array.
		values = new LinkedHashSet<FieldValue>();
		// Must run after name is assigned; a null name throws NullPointerException inside
		// getDefaultDisplayOrder.
		displayOrder = getDefaultDisplayOrder();
	}

	public void setCreatedBy(String createdByValue) {
		createdBy = createdByValue;
	}

	public void setCreatedDate(Date createdDateValue) {
		createdDate = createdDateValue;
	}
	
	public void setDefaultTextValue(String defaultTextValueValue) {
		defaultTextValue = defaultTextValueValue;
	}
	
	/**
	 * Lower-case-d variant with the same effect as setDefaultUsernames; both create methods use
	 * this one.
	 */
	public void setdefaultUsernames(String[] defaultUsernamesValue) {
		defaultUsernames =  defaultUsernamesValue;
	}
	
	public void setDisabled(boolean isDisabledValue) {
		isDisabled = isDisabledValue;
	}

	public void setDisplayLines(int displayLinesValue) {
		displayLines = displayLinesValue;
	}

	public void setDisplaySize(int displaySizeValue) {
		displaySize = displaySizeValue;
	}
	
	public void setHiddenOnCreate(boolean isHiddenOnCreateValue) {
		isHiddenOnCreate = isHiddenOnCreateValue;
	}
	
	public void setLastModifiedBy(String lastModifiedByValue) {
		lastModifiedBy = lastModifiedByValue;
	}
	
	public void setLastModifiedDate(Date lastModifiedDateValue) {
		lastModifiedDate = lastModifiedDateValue;
	}
	
	public void setRequired(boolean isRequiredValue) {
		isRequired = isRequiredValue;
	}
	
	public void setUserFilter(String userFilterValue) {
		userFilter = userFilterValue;
	}
	
	/**
	 * Always adds a new entry, because identity equality means no FieldValue is rejected as a
	 * duplicate; requires values to be non-null.
	 */
	public void addFieldValue(String fieldValueId, boolean fieldValueIsDefault, 
			String fieldValueValue, String fieldValueValueClass, 
            String[] parentValues) {
		values.add(new FieldValue(fieldValueId, fieldValueIsDefault, fieldValueValue, 
            fieldValueValueClass, parentValues));
	}
	
	public void setVersion(int versionValue) {
		version = versionValue;
	}

	/**
	 * @return defaultUsernames
	 */
	public String[] getDefaultUsernames() {
		return defaultUsernames;
	}
	
	/**
	 * Setter
	 * @param defaultUsernamesValue the defaultUsernames to set
	 */
	public void setDefaultUsernames(String[] defaultUsernamesValue) {
		defaultUsernames = defaultUsernamesValue;
	}

	/**
	 * @return fieldType
	 */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * Setter
	 * @param fieldTypeValue the fieldType to set
	 */
	public void setFieldType(String fieldTypeValue) {
		fieldType = fieldTypeValue;
	}

	/**
	 * @return valueType
	 */
	public String getValueType() {
		return valueType;
	}

	/**
	 * Setter
	 * @param valueTypeValue the valueType to set
	 */
	public void setValueType(String valueTypeValue) {
		valueType = valueTypeValue;
	}

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param nameValue the name to set
	 */
	public void setName(String nameValue) {
		name = nameValue;
	}

	
	public String getLabel() {
		return label;
	}

	
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Setter
	 * @param idValue the id to set
	 */
	public void setId(String idValue) {
		id = idValue;
	}

	/**
	 * @return values
	 */
	public Set<FieldValue> getValues() {
		// Returns the live set, so callers can add or remove entries directly.
		return values;
	}

	/**
	 * Setter
	 * @param valuesValue the values to set
	 */
	public void setValues(Set<FieldValue> valuesValue) {
		// Replaces the whole set, including anything addFieldValue put there, and keeps the
		// caller's set by reference.
		values = valuesValue;
	}

	public int getVersion() {
		return version;
	}

	public String getUserFilter() {
		return userFilter;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public boolean isHiddenOnCreate() {
		return isHiddenOnCreate;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public int getDisplayLines() {
		return displayLines;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public String getDefaultTextValue() {
		return defaultTextValue;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}
	
	public String getHelpText() {
		// The fallback applies only while helpText is null, and the name match is case-sensitive;
		// a stored empty string is returned as is. Example: a field named "autosumming" with no
		// help text gets "Sum effort from children".
		if (helpText == null && getName() != null && getName().equals("autosumming")) {
			return "Sum effort from children";
		} else if (helpText == null && getName() != null && getName().equals("autoSummingPoints")) {
			return "Sum points from children";
		}
		return helpText;
	}
	
	public void setHelpText(String helpTextValue) {
		helpText = helpTextValue;
	}
	
	
	public String getPattern() {
		return pattern;
	}


	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	
    public String getParentFieldId() {
        return parentFieldId;
    }


    public void setParentFieldId(String parentFieldId) {
        this.parentFieldId = parentFieldId;
    }


    /**
	 * @return A string representation of the instance
	 */
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("Field:\n");
		String indent = "\t";
		stringBuffer.append(indent + "version=" + version + "\n");
		stringBuffer.append(indent + "userFilter=" + userFilter + "\n");
		stringBuffer.append(indent + "isRequired=" + isRequired + "\n");
		stringBuffer.append(indent + "lastModifiedDate=" + lastModifiedDate + "\n");
		stringBuffer.append(indent + "lastModifiedBy=" + lastModifiedBy + "\n");
		stringBuffer.append(indent + "isHiddenOnCreate=" + isHiddenOnCreate + "\n");
		stringBuffer.append(indent + "displaySize=" + displaySize + "\n");
		stringBuffer.append(indent + "displayLines=" + displayLines + "\n");
		stringBuffer.append(indent + "isDisabled=" + isDisabled + "\n");
		stringBuffer.append(indent + "defaultUsernames=" + "\n");

		if (defaultUsernames != null) {
			for (String username : defaultUsernames) {
				// Each username is appended after a double tab, with no separator between names.
				stringBuffer.append(indent + indent + username);
			}
		}

		stringBuffer.append(indent + "defaultTextValue=" + defaultTextValue + "\n");
		stringBuffer.append(indent + "createdDate=" + createdDate + "\n");
		stringBuffer.append(indent + "createdBy=" + createdBy + "\n");
		stringBuffer.append(indent + "fieldType=" + fieldType + "\n");
		stringBuffer.append(indent + "valueType=" + valueType + "\n");
		stringBuffer.append(indent + "name=" + name + "\n");
		stringBuffer.append(indent + "id=" + id + "\n");
		// Prints the raw helpText field, so the fallback text from getHelpText does not appear
		// here.
		stringBuffer.append(indent + "helpText=" + helpText + "\n");
		stringBuffer.append(indent + "fieldValues=\n");

		for (FieldValue value : values) {
			// Each value block is shifted so it nests under the "fieldValues=" line.
			stringBuffer.append(indentString(value.toString(), indent + indent) + "\n");
		}

		return stringBuffer.toString();
	}
	
	/**
	 * Prefixes indent once, then puts two tabs after every newline whatever the indent argument
	 * is. Example: indentString("a\nb\n", "\t\t") gives "\t\ta\n\t\tb\n\t\t". replaceAll reads
	 * "\n" as a regex, which matches a newline literally.
	 */
	public String indentString(String string, String indent) {
		string = indent + string;
		string = string.replaceAll("\n", "\n\t\t");

		return string;
	}
	

	/**
	 * Base fields report false and FlexField overrides this to true, so the result tells which of
	 * the two classes the create methods chose.
	 */
	public boolean isUserDefined(){
	    return false;
	}
	
    @Override
    public int compareTo(Object object) {
    	// order fields alphabetically by name
    	if (object instanceof Field) {
    		Field compareToField = (Field) object;
    		// Uses String natural order, so uppercase names sort before lowercase ones; a null
    		// name on either side throws NullPointerException.
    		return name.compareTo(compareToField.getName());
    	}
    	// Non-Field arguments, null included, compare as equal instead of throwing.
    	return 0;
    }
    
    /**
     * Method returning default display order according to following mapping
     * group 0
     * status 1
     * category 2
     * customer 3
     * priority 4
     * assignedTo 5
     * planningFolder 6
     * reportedInRelease 7
     * resolvedInRelease 8
     * autosumming 9
     * 
     * estimatedEffort,estimatedHours 10
     * remainingEffort,remainingHours 11
     * actualEffort,actualHours 12
     * autoSummingPoints 13
     * points 14
     * @return Integer default display order
     */
    private int getDefaultDisplayOrder() {

        // Matches are exact and case-sensitive, so "Status" falls through to -1; each effort/hours
        // name pair shares one slot.
        if (name.equals("group")) {
            return 0;
        } else if (name.equals("status")) {
            return 1;
        } else if (name.equals("category")) {
            return 2;
        } else if (name.equals("customer")) {
            return 3;
        } else if (name.equals("priority")) {
            return 4;
        } else if (name.equals("assignedTo")) {
            return 5;
        } else if (name.equals("planningFolder")) {
            return 6;
        } else if (name.equals("reportedInRelease")) {
            return 7;
        } else if (name.equals("resolvedInRelease")) {
            return 8;
        } else if (name.equals("autosumming")) {
            return 9;
        } else if (name.equals("estimatedEffort") || name.equals("estimatedHours")) {
            return 10;
        } else if (name.equals("remainingEffort") || name.equals("remainingHours")) {
            return 11;
        } else if (name.equals("actualEffort") || name.equals("actualHours")) {
            return 12;
        } else if (name.equals("autoSummingPoints")) {
            return 13;
        } else if (name.equals("points")) {
            return 14;
        }
        // Any other name, including every name not listed above, gets -1.
        return -1;

    }
    
    public static Field create(OrderedDocumentFolderFieldRow row) {
    	Field field = null;
    	
    	// Every name other than the status tag, null included, yields a FlexField.
    	if (isFlexField(row.getFieldName())) {
    		field = new FlexField(row.getFieldId(), row.getFieldName(), row.getValueType(), 
    						row.getFieldDisplayType());
    	} else {
    		field = new Field(row.getFieldId(), row.getFieldName(), row.getValueType(), row.getFieldDisplayType());
    	}
    	
    	// Replaces the default order that the constructor derived from the name.
    	field.setDisplayOrder(row.getDisplayOrder());
    	field.setDefaultTextValue(row.getDefaultTextValue());
		field.setdefaultUsernames(row.getDefaultUsernames());
		field.setDisabled(row.getDisabled());
		field.setHelpText(row.getHelpText());
		field.setPattern(row.getPattern());
		field.setDisplayLines(row.getDisplayLines());
		field.setDisplaySize(row.getDisplaySize());
        field.setParentFieldId(row.getParentFieldId());
		// Runs after construction so the value set already exists; the row path and the DO path
		// share this helper for values and parent links.
		setFieldValues(field, row.getFieldValues(), row.getParentChildFieldValueMap());
		field.setHiddenOnCreate(row.getHiddenOnCreate());
		field.setRequired(row.getRequired());
		field.setUserFilter(row.getUserFilter());
		field.setLabel(row.getLabel());
		
    	return field;
    }
    
	public static Field create(DocumentFolderFieldDO fDo) {
		Field field = null;
		
		if (isFlexField(fDo.getName())) {
			field = new FlexField(fDo.getId(), fDo.getName(), fDo.getValueType(), 
							fDo.getFieldType());
		} else {
			field = new Field(fDo.getId(), fDo.getName(), fDo.getValueType(), fDo.getFieldType());
		}
		
		// Unlike the row path, this copies audit data and version, leaves label unset and keeps
		// the constructor's default display order.
		field.setCreatedBy(fDo.getCreatedBy());
		field.setCreatedDate(fDo.getCreatedDate());
		field.setLastModifiedBy(fDo.getLastModifiedBy());
		field.setLastModifiedDate(fDo.getLastModifiedDate());
		field.setVersion(fDo.getVersion());
		field.setDefaultTextValue(fDo.getDefaultTextValue());
		field.setdefaultUsernames(fDo.getDefaultUsernames());
		field.setDisabled(fDo.getDisabled());
		field.setHelpText(fDo.getHelpText());
		field.setPattern(fDo.getPattern());
		field.setDisplayLines(fDo.getDisplayLines());
		field.setDisplaySize(fDo.getDisplaySize());
        field.setParentFieldId(fDo.getParentFieldId());
		setFieldValues(field, fDo.getFieldValues(), fDo.getParentChildFieldValueMap());
		field.setHiddenOnCreate(fDo.getHiddenOnCreate());
		field.setRequired(fDo.getRequired());
		field.setUserFilter(fDo.getUserFilter());
		return field;
	}
	

    private static void setFieldValues(Field field, DocumentFolderFieldValueDO[] fieldValues, 
        NamedValues parentChildFieldValueMap) 
    {
		// now add the field values
		for (DocumentFolderFieldValueDO fieldValue : fieldValues) {
			String fieldValueId = fieldValue.getId();
			boolean fieldValueIsDefault = fieldValue.getIsDefault();
			String fieldValueValue = fieldValue.getValue();
			String fieldValueValueClass = fieldValue.getValueClass();

            // resolve parent value ids
            String[] parentValues = null;
            // Parent ids stay null when there is no map or the map has no names; otherwise an
            // array is built, which is empty if nothing matches.
            if (parentChildFieldValueMap != null) {
                String[] names = parentChildFieldValueMap.getNames();
                String[] values = parentChildFieldValueMap.getValues();

                List<String> parentValueList = new ArrayList<String>();
                if (names != null) {
                    for (int index = 0; index < names.length; index++) {
                        // if found parent (we use the field value value as the id)
                        if (values[index].equals(fieldValueValue)) {
                            parentValueList.add(names[index]);
                        }
                    }
                    parentValues = new String[parentValueList.size()];
                    parentValueList.toArray(parentValues);
                }
            }
            // One FieldValue is added per source entry, in source order.
            field.addFieldValue(fieldValueId, fieldValueIsDefault, fieldValueValue, 
                    fieldValueValueClass, parentValues);
		}
    }
	
	private static boolean isFlexField(String fieldName) {                                                                              
		// Calling equals on the tag rather than on fieldName means a null name throws nothing and
		// counts as flex.
		return !TrackerReportElement.STATUS.getTagName().equals(fieldName);                                                             
	}
	
}
