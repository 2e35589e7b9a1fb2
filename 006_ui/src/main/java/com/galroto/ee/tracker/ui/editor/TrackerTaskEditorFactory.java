/*
 * Adds the Tracker editor page to tasks of the "galroto.tracker" connector kind, including new
 * unsubmitted ones, and builds that page as a TrackerTaskEditorPage for the edited task.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.desktop.MylynUtilities;
import com.galroto.ee.tracker.ui.Messages;

import org.eclipse.mylyn.tasks.ui.TasksUiImages;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPageFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Ensures a page appears in Tracker tasks
 *
 */
public class TrackerTaskEditorFactory extends AbstractTaskEditorPageFactory {

    private static final String TITLE = Messages.TrackerTaskEditorFactory_Title;

    /**
     * True for the tracker connector kind or for an outgoing new task of that kind, and false for
     * every other task.
     */
    public boolean canCreatePageFor(TaskEditorInput input) {
        if (!input.getTask().getConnectorKind().equals("galroto.tracker")
                && !TasksUiUtil.isOutgoingNewTask(input.getTask(),
                        "galroto.tracker")) {
            return false;
        }
        return true;
    }

    public IFormPage createPage(TaskEditor parentEditor) {
        return new TrackerTaskEditorPage(
                parentEditor, "galroto.tracker", parentEditor.getTaskEditorInput().getTask());
    }

    /**
     * Naming the Planning page factory as conflicting keeps that page off the editors where this
     * page appears.
     */
    public String[] getConflictingIds(TaskEditorInput input) {
        return new String[] { "org.eclipse.mylyn.tasks.ui.pageFactory.Planning" };
    }

    public int getPriority() {
        return 30;
    }

    public Image getPageImage() {
        return MylynUtilities.getImage(TasksUiImages.REPOSITORY_SMALL);
    }

    public String getPageText() {
        return TITLE;
    }

}
