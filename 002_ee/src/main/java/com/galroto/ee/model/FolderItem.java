package com.galroto.ee.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A data device abstraction for generic Folder-Document relationship model.
 */
public class FolderItem
{
    private Map<String, Object> fieldValueMap = new HashMap<String, Object>();

    /**
     * Puts a field value of any type into the <code>FolderItem</code>.
     * 
     * @param fieldKey
     *            the field key String
     * @param value
     *            the value of any type
     */
    public void setFieldValue(String fieldKey, Object value)
    {
        fieldValueMap.put(fieldKey, value);
    }

    /**
     * Gets the value of any type for a field key.
     * 
     * @param fieldKey
     *            the field key String
     * @return the value, or <code>null</code> if none is set
     */
    public Object getFieldValue(String fieldKey)
    {
        return fieldValueMap.get(fieldKey);
    }

    /**
     * Gets a <code>Set</code> of all field keys in the <code>FolderItem</code>.
     * 
     * @return the <code>Set</code> of all field keys
     */
    public Set<String> getFieldKeys()
    {
        return Collections.unmodifiableSet(fieldValueMap.keySet());
    }

    /**
     * Gets the folder ID from the <code>FolderItem</code>.
     * 
     * @return the folder ID
     */
    public String getFolderId()
    {
        String folderIdValue =
                (String) getFieldValue(ModelConstants.FIELD_FOLDER_ITEM_FOLDERID);
        return folderIdValue;
    }

    /**
     * Sets the folderID for this item.
     * 
     * @param folderId
     *            the value of the folderId to set in this object
     */
    public void setFolderId(String folderId)
    {
        setFieldValue(ModelConstants.FIELD_FOLDER_ITEM_FOLDERID, folderId);
    }

}
