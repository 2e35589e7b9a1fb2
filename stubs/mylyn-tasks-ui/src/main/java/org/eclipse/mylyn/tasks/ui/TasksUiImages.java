// Stand-in for the Mylyn task UI: the images other plug-ins show
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public final class TasksUiImages {

	/** The small repository icon; this stand-in ships no image for it. */
	public static final ImageDescriptor REPOSITORY_SMALL = create("icons/eview16/repository-small.gif"); //$NON-NLS-1$

	private TasksUiImages() {
	}

	private static ImageDescriptor create(String path) {
		// a missing file gives JFace's "missing image" descriptor
		return ImageDescriptor.createFromURL(TasksUiImages.class.getClassLoader().getResource(path));
	}

}
