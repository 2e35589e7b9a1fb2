/*
 * Contributes an association editor part for the task passed to its constructor, placed at the
 * editor's "header" path.
 */
package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;

public class TaskAssociationEditorPartDescriptor extends TaskEditorPartDescriptor {
    private ITask taskData;

    public TaskAssociationEditorPartDescriptor(String id, ITask theTask) {
        super(id);
        this.taskData = theTask;
        super.setPath("header");
    }
   
    @Override
    public AbstractTaskEditorPart createPart() {
            // Each call builds a new part for the same task.
            return new AssociationTaskEditorPart(taskData);
    }

}
