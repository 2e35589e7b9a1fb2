package com.galroto.ee.editor;

import com.galroto.ee.model.Field;

public interface IColumnDescriptor {

	/**
	 * Indicates if the column is moveable in the UI.
	 * @return true if the column can be moved
	 */
	boolean isMoveable();
	
	/**
	 * Indicates if the column is resizable in the UI.
	 * @return true if the column can be resized
	 */
	boolean isResizable();
	
	/**
	 * The default width of the column
	 * @return the default width
	 */
	int getDefaultWidth();
	
	/**
	 * Gets the id for this column descriptor.
	 * @return id for this descriptor
	 */
	String getId();
	
	/**
	 * Gets the name for this column to appear as the name of the column.
	 * @return text appearing in the column header
	 */
	String getText();
	
	/**
	 * The field this column is displaying
	 * @return the field being displayed
	 */
	Field getField();
	
}
