/*
 * Edit part factory for the progress view: every request, whatever its model or context, gets a
 * new TaskBoardProgressEditPart bound to the editor.
 */
package com.galroto.ee.editor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class TaskBoardProgressEditPartFactory implements EditPartFactory {
    private TaskBoardEditor editor;

    public TaskBoardProgressEditPartFactory(TaskBoardEditor editor) {
        this.editor = editor;
    }

    @Override
    public EditPart createEditPart(EditPart context, Object model) {
        return new TaskBoardProgressEditPart(editor);
    }
}
