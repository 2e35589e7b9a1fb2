/*
 * Declares access to column descriptors, either all at once or one looked up by an id of any type.
 */
package com.galroto.ee.editor;

import java.util.Collection;

public interface IColumnProvider {

	Collection<IColumnDescriptor> getColumnDescriptors();
	
	IColumnDescriptor getColumnDescriptor(Object columnId); 
	
}
