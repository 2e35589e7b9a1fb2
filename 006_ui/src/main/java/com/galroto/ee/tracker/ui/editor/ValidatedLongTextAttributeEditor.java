/*
 * Extends the long text attribute editor with live validation against a given expression. Each
 * text change is checked with TrackerArtifactUtil.isValid; an invalid non-empty value records an
 * error under the attribute id on the editor page, shows it in the editor header with a link that
 * opens a help dialog, and marks the text control in the form's message manager. A valid or empty
 * value clears those entries and restores the page's last remaining error in the header.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.TrackerArtifactUtil;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.mylyn.internal.tasks.ui.editors.LongTextAttributeEditor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ValidatedLongTextAttributeEditor extends LongTextAttributeEditor {

    private IMessageManager messageManager;

    private String validationExpression;

    private TrackerTaskEditorPage editorPage;

    private IHyperlinkListener hyperlinkListener;

    private String fieldLabel;

    private String errorMessage;

    private String helpMessage;

    public ValidatedLongTextAttributeEditor(TaskDataModel manager,
            TaskAttribute taskAttribute, String validationExpression,
            TrackerTaskEditorPage editorPage) {
        super(manager, taskAttribute);
        this.validationExpression = validationExpression;
        this.editorPage = editorPage;
        this.fieldLabel = taskAttribute.getMetaData().getLabel();
        // A trailing colon is dropped from the label, so "Summary:" yields "Invalid value for
        // Summary"; a lone ":" is kept as it is.
        if (fieldLabel == null) {
            errorMessage = "Invalid value";
        } else {
            // remove colon from label
            if (fieldLabel.endsWith(":") && fieldLabel.length() > 1) {
                fieldLabel = fieldLabel.substring(0, fieldLabel.length() - 1);
            }
            errorMessage = "Invalid value for "+fieldLabel;
        }
        
        // Optional help text from the attribute metadata follows a blank line; the combined text
        // is what the header link's dialog shows.
        String helpText = taskAttribute.getMetaData().getValue("helpText");
        StringBuffer message = new StringBuffer(errorMessage);
        if (helpText != null) {
            message.append("\n\n"+helpText);
        }
        this.helpMessage = message.toString();
        // The page's managed form must already exist, since its message manager is fetched in the
        // constructor.
        this.messageManager = editorPage.getManagedForm().getMessageManager();

        this.hyperlinkListener = new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                MessageDialog.openInformation(Display.getDefault()
                        .getActiveShell(), fieldLabel,
                        helpMessage);
            }
        };

    }

    @Override
    public void createControl(Composite parent, FormToolkit toolkit) {
        super.createControl(parent, toolkit);
        // The cast relies on the superclass having built a StyledText control.
        final StyledText textControl = (StyledText) getControl();
        textControl.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Empty text is never validated, so clearing the field always removes its error.
                if (textControl.getText().length() > 0) {
                    if (!TrackerArtifactUtil.isValid(textControl.getText(),
                            validationExpression)) {
                        editorPage.addErrorMessage(getTaskAttribute().getId(),
                                errorMessage);
                        editorPage.getEditor().setMessage(errorMessage,
                                IMessageProvider.ERROR, hyperlinkListener);

                        messageManager.addMessage(getTaskAttribute().getId(),
                                errorMessage, null, IMessageProvider.ERROR,
                                textControl);
                    } else {
                        // Once this attribute's error is gone, the header falls back to the last
                        // error the page still holds, so other fields' errors stay visible.
                        editorPage.removeErrorMessage(getTaskAttribute()
                                .getId());
                        String message = editorPage.getLastErrorMessage();
                        editorPage.getEditor().setMessage(message,
                                IMessageProvider.ERROR);
                        messageManager.removeMessage(
                                getTaskAttribute().getId(), textControl);
                    }
                } else {
                    editorPage.removeErrorMessage(getTaskAttribute().getId());
                    String message = editorPage.getLastErrorMessage();
                    editorPage.getEditor().setMessage(message,
                            IMessageProvider.ERROR);
                    messageManager.removeMessage(getTaskAttribute().getId(),
                            textControl);
                }
            }
        });
    }

}
