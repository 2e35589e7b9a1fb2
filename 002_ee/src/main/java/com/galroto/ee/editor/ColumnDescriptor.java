/*
 * Describes one editor table column: the model Field it shows, its default width, and whether it
 * may be moved or resized. Its id and header text are not stored but read from the field on each
 * call.
 */
package com.galroto.ee.editor;

import com.galroto.ee.model.Field;

public class ColumnDescriptor implements IColumnDescriptor {

    private Field field;

    private int defaultWidth;

    private boolean moveable;

    private boolean resizable;

    /**
     * Arguments are stored as given, with no range check on defaultWidth; field must be non-null,
     * because getId and getText dereference it.
     */
    public ColumnDescriptor(Field field, int defaultWidth, boolean moveable,
            boolean resizable) {
        this.field = field;
        this.defaultWidth = defaultWidth;
        this.moveable = moveable;
        this.resizable = resizable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ee.editor.IColumnDescriptor#getDefaultWidth()
     */
    public int getDefaultWidth() {
        return defaultWidth;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ee.editor.IColumnDescriptor#getField()
     */
    public Field getField() {
        return field;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ee.editor.IColumnDescriptor#isMoveable()
     */
    public boolean isMoveable() {
        return moveable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ee.editor.IColumnDescriptor#isResizable()
     */
    public boolean isResizable() {
        return resizable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ee.editor.IColumnDescriptor#getId()
     */
    public String getId() {
        // The column id is the field's key, so two descriptors over one field report the same id.
        return getField().getKey();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ee.editor.IColumnDescriptor#getText()
     */
    public String getText() {
        return getField().getText();
    }
}
