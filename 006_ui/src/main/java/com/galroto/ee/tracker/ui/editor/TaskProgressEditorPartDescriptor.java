/*
 * Supplies the editor page with a progress part by handing the task given at construction to each
 * new TaskProgressPart.
 */
package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;

public class TaskProgressEditorPartDescriptor extends TaskEditorPartDescriptor {

	public static final String PATH_PROGRESS = "taskProgress";

	private ITask task;

	public TaskProgressEditorPartDescriptor(String id, ITask theTask) {
		super(id);

		task = theTask;
	}

	@Override
	public AbstractTaskEditorPart createPart() {
		// Each call builds a fresh part over the same stored task.
		return new TaskProgressPart(task);
	}

}
