/*
 * Wraps an application folder in a Mylyn TaskMapping so task-mapping code can carry the folder and
 * return it through getApplicationFolder.
 */
package com.galroto.ee.core.common.model;

import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskMapping;

/**
 * Provides mapping of information about a tracker/planning folder.
 */
public class TrackerTaskMapping extends TaskMapping implements ITaskMapping {

	private final IApplicationFolder product;

	public TrackerTaskMapping(IApplicationFolder inProduct) {
		product = inProduct;
	}

    public IApplicationFolder getApplicationFolder() {
        return product;
   }

}
