/*
 * Builds a provider's column descriptors lazily: the first request calls the subclass's
 * collectDescriptors to fill a list, which is then cached and handed out as a read-only view.
 * Lookup by key searches that cached list.
 */
package com.galroto.ee.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public abstract class AbstractColumnProvider implements IColumnProvider {

	/**
	 * Null until the first getColumnDescriptors call fills it, after which the same list is
	 * reused.
	 */
	protected Collection<IColumnDescriptor> descriptors;
	
	public IColumnDescriptor getColumnDescriptor(Object key) {
        // Linear search that returns the first descriptor whose id equals the key, or null; every
        // descriptor id must be non-null.
        for (Iterator iterator = getColumnDescriptors().iterator(); iterator
                .hasNext();) {
            IColumnDescriptor d = (IColumnDescriptor) iterator.next();
            if (d.getId().equals(key))
                return d;
        }
        return null;
	}

	public Collection<IColumnDescriptor> getColumnDescriptors() {
        initializeDescriptors();
        // Read-only view, so callers cannot change the cached list.
        return Collections.unmodifiableCollection(descriptors);
	}

	private void initializeDescriptors() {
        // collectDescriptors runs only once, so descriptors the subclass would add later are never
        // picked up.
        if (descriptors == null) {
            Collection<IColumnDescriptor> collector = new ArrayList<IColumnDescriptor>();
            collectDescriptors(collector);
            descriptors = collector;
        }
	}

	protected abstract void collectDescriptors(
			Collection<IColumnDescriptor> collector);

}
