/*
 * Presents any AbstractTaskEditorPart as a TaskEditorAttributePart while reporting a part id that
 * the caller chooses. Each overridden method forwards to the wrapped part, so the model, dirty and
 * stale flags and the control are those of the wrapped part. getPartId answers from the wrapper
 * itself. getSection and getTaskEditorPart expose the control and the wrapped part.
 */
package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttributePart;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Wraps another task editor part under its own part id and delegates all
 * calls to it.
 *
 */
public class TrackerTaskEditorPart extends TaskEditorAttributePart {

    /**
     * The part that does the real work; the shown code sets it only in the constructor.
     */
    private AbstractTaskEditorPart taskEditorPart;

    /**
     * Returned by getPartId in place of the wrapped part's own id.
     */
    private String partId;

    public TrackerTaskEditorPart(AbstractTaskEditorPart taskEditorPart, String partId) {
        this.taskEditorPart = taskEditorPart;
        this.partId = partId;
    }

    @Override
    public void createControl(Composite parent, FormToolkit toolkit) {
        taskEditorPart.createControl(parent, toolkit);
    }

    @Override
    public void commit(boolean onSave) {
        taskEditorPart.commit(onSave);
    }

    @Override
    public void dispose() {
        taskEditorPart.dispose();
    }

    /**
     * equals and hashCode both forward, so equality and hashing are those of the wrapped part.
     */
    @Override
    public boolean equals(Object obj) {
        return taskEditorPart.equals(obj);
    }

    @Override
    public Control getControl() {
        return taskEditorPart.getControl();
    }

    @Override
    public boolean getExpandVertically() {
        return taskEditorPart.getExpandVertically();
    }

    @Override
    public IManagedForm getManagedForm() {
        return taskEditorPart.getManagedForm();
    }

    @Override
    public TaskDataModel getModel() {
        return taskEditorPart.getModel();
    }

    @Override
    public String getPartName() {
        return taskEditorPart.getPartName();
    }

    @Override
    public TaskData getTaskData() {
        return taskEditorPart.getTaskData();
    }

    @Override
    public AbstractTaskEditorPage getTaskEditorPage() {
        return taskEditorPart.getTaskEditorPage();
    }

    @Override
    public int hashCode() {
        return taskEditorPart.hashCode();
    }

    @Override
    public void initialize(AbstractTaskEditorPage taskEditorPage) {
        taskEditorPart.initialize(taskEditorPage);
    }

    @Override
    public void initialize(IManagedForm form) {
        taskEditorPart.initialize(form);
    }

    @Override
    public boolean isDirty() {
        return taskEditorPart.isDirty();
    }

    @Override
    public boolean isStale() {
        return taskEditorPart.isStale();
    }

    @Override
    public void markDirty() {
        taskEditorPart.markDirty();
    }

    @Override
    public void markStale() {
        taskEditorPart.markStale();
    }

    @Override
    public void refresh() {
        taskEditorPart.refresh();
    }

    @Override
    public void setControl(Control control) {
        taskEditorPart.setControl(control);
    }

    @Override
    public void setExpandVertically(boolean expandVertically) {
        taskEditorPart.setExpandVertically(expandVertically);
    }

    /**
     * Does nothing once the wrapped control is disposed; getControl must already be non-null here,
     * so this belongs after createControl.
     */
    @Override
    public void setFocus() {
        if (!getControl().isDisposed()) {
            taskEditorPart.setFocus();
        }
    }

    @Override
    public boolean setFormInput(Object input) {
        return taskEditorPart.setFormInput(input);
    }

    @Override
    public String toString() {
        return taskEditorPart.toString();
    }

    /**
     * The one answer taken from the wrapper rather than from the wrapped part.
     */
    @Override
    public String getPartId() {
        return partId;
    }

    /**
     * Works only when the wrapped part's control is a Section; any other control type throws
     * ClassCastException.
     */
    public Section getSection() {
        return ((Section) getControl());
    }

    /**
     * Gives callers the wrapped part itself, with its own type and methods.
     */
    public AbstractTaskEditorPart getTaskEditorPart() {
        return taskEditorPart;
    }

}
