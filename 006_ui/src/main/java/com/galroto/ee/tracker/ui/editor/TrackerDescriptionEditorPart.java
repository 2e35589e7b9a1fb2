/*
 * Changes the task editor's description section so that, on an existing task whose description may
 * be edited, the text first appears in a read-only rich-text viewer. createControl hides the
 * normal editing control and adds the read-only viewer beside it in the same parent. A toolbar
 * action then swaps which of the two is shown by toggling their visibility and their GridData
 * exclude flags, then reflows the form. When it switches back to read-only, the viewer is filled
 * with the editor's current value so edits show up.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.internal.tasks.ui.editors.RichTextAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorDescriptionPart;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TrackerDescriptionEditorPart extends TaskEditorDescriptionPart {

    private static final String LABEL_EDIT_DESCRIPTION =
            com.galroto.ee.tracker.ui.Messages.TrackerDescriptionEditorPart_editDescription;

    /**
     * False while the read-only viewer is shown and true while the editing control is shown; the
     * toolbar action flips it on each run.
     */
    private boolean editableDescription = false;

    private Control editableDescriptionControl;

    private Control readonlyDescriptionControl;

    @Override
    public void createControl(Composite parent, FormToolkit toolkit) {
        super.createControl(parent, toolkit);
        // The same check guards fillToolBar, so the edit action exists only when both controls
        // below have been created.
        if (!getModel().getTaskData().isNew() && !getAttribute().getMetaData().isReadOnly()) {
            editableDescriptionControl = getEditor().getControl();
            editableDescriptionControl.setVisible(false);
            // Setting exclude makes the grid layout skip the hidden editor, so it takes up no
            // space.
            if (editableDescriptionControl.getLayoutData() instanceof GridData) {
                ((GridData) editableDescriptionControl.getLayoutData()).exclude = true;
            }

            RichTextAttributeEditor editor = new RichTextAttributeEditor(getModel(),
                    getModel().getTaskRepository(), getAttribute());
            editor.setReadOnly(true);
            // The viewer is created in the editing control's parent, so both controls share one
            // layout and can replace each other.
            editor.createControl(getEditor().getControl().getParent(), toolkit);
            readonlyDescriptionControl = editor.getControl();

            // The viewer gets a width hint and minimum width of 500 pixels; -1 leaves its height
            // to its content.
            GridDataFactory.fillDefaults().minSize(500, 0).hint(500, -1).applyTo(editor.getControl());
        }
    }

    @Override
    protected void fillToolBar(ToolBarManager toolBar) {
        if (!getModel().getTaskData().isNew() && !getAttribute().getMetaData().isReadOnly()) {
            Action editAction = new Action() {

                @Override
                public String getToolTipText() {
                    return LABEL_EDIT_DESCRIPTION;
                }

                @Override
                public String getText() {
                    return LABEL_EDIT_DESCRIPTION;
                }

                @Override
                public ImageDescriptor getImageDescriptor() {
                    return TrackerUIPlugin.getDefault().getImageRegistry().getDescriptor("edit.gif");
                }

                @Override
                public void run() {
                    // Both casts assume the two controls use GridData, which the exclude toggling
                    // below needs.
                    GridData edata =
                            (GridData) editableDescriptionControl.getLayoutData();
                    GridData rdata =
                            (GridData) readonlyDescriptionControl.getLayoutData();
                    if (editableDescription) {
                        // Adjust the layout data to change the visible state of
                        // either the read-only or editable controls, depending
                        // on the state of the editableDescription variable
                        edata.exclude = true;
                        rdata.exclude = false;
                        // Update the read-only description field with edited
                        // value
                        String text = getEditor().getValue();
                        ((StyledText) readonlyDescriptionControl).setText(text);
                        // Change the visibility states of the two controls
                        editableDescriptionControl.setVisible(false);
                        readonlyDescriptionControl.setVisible(true);
                    } else {
                        // adjust the layout data to reflect the control's
                        // visible state
                        edata.exclude = false;
                        rdata.exclude = true;
                        // Force the description field visible and the
                        // read-only control invisible
                        editableDescriptionControl.setVisible(true);
                        readonlyDescriptionControl.setVisible(false);
                    }
                    // Update the state of the edit variable for the next time
                    // we start here
                    editableDescription = !editableDescription;
                    // Reflow recomputes the form's layout so the changed exclude flags and
                    // visibility take effect.
                    getManagedForm().reflow(true);
                }
            };
            toolBar.add(editAction);
        }
    }

}
