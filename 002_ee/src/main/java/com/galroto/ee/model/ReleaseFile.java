/*
 * Stores a release file's id, name and size as field values in the inherited FolderItem, keyed by
 * the FIELD_RELEASEFILE_* constants. The constructor sets all three, so the getters read back
 * values written through the matching setters.
 */
package com.galroto.ee.model;

/**
 * A data device abstraction to encapsulate release file information.
 */
public class ReleaseFile extends FolderItem
{
    public ReleaseFile(String id, String name,
            long size)
    {
        setId(id);
        setName(name);
        setSize(size);
    }

    public String getName()
    {
        return (String) super.getFieldValue(ModelConstants.FIELD_RELEASEFILE_NAME);
    }

    public String getId()
    {
        return (String) super.getFieldValue(ModelConstants.FIELD_RELEASEFILE_ID);
    }

    public long getSize()
    {
        // setSize autoboxes the long into a Long. This cast then unboxes that Long to a primitive
        // long.
        return (Long) super.getFieldValue(ModelConstants.FIELD_RELEASEFILE_SIZE);
    }

    public void setName(String name)
    {
        super.setFieldValue(ModelConstants.FIELD_RELEASEFILE_NAME, name);
    }

    public void setId(String id)
    {
        super.setFieldValue(ModelConstants.FIELD_RELEASEFILE_ID, id);
    }

    public void setSize(long size)
    {
        super.setFieldValue(ModelConstants.FIELD_RELEASEFILE_SIZE, size);
    }
}
