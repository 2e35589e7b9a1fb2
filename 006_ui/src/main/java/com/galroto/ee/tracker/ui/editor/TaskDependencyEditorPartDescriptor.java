/*
 * Contributes a dependency editor part at the "header" path and picks the part class from the
 * task's id prefix.
 */
package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;

public class TaskDependencyEditorPartDescriptor extends TaskEditorPartDescriptor {
    private ITask taskData;

    public TaskDependencyEditorPartDescriptor(String id, ITask theTask) {
        super(id);
        this.taskData = theTask;
        super.setPath("header");
    }
   
    @Override
    public AbstractTaskEditorPart createPart() {
    	// An id such as "task1234" gets TaskDependencyTaskEditorPart; any id without the "task"
    	// prefix gets DependencyTaskEditorPart.
    	if (this.taskData.getTaskId().startsWith("task")) {
            return new TaskDependencyTaskEditorPart(taskData);
    	} else {
    		return new DependencyTaskEditorPart(taskData);
    	}
    }
    
}
