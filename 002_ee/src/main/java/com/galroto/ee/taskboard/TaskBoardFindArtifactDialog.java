/*
 * Shows a single labelled text field. OK stays disabled until the field holds something other than
 * blanks, and pressing OK stores the trimmed text so getArtifact can return it after the dialog
 * closes.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the id of an artifact to find on a board.
 */
public class TaskBoardFindArtifactDialog extends Dialog {

	private Text artifactText;

	/**
	 * Stays null unless OK is pressed, so a cancelled dialog returns null from getArtifact.
	 */
	private String artifact;

	public TaskBoardFindArtifactDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.TaskBoardFindArtifactDialog_0);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label artifactLabel = new Label(composite, SWT.NONE);
		artifactLabel.setText(Messages.TaskBoardFindArtifactDialog_1);

		artifactText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Asks for about 200 pixels so the field is not created too narrow.
		data.widthHint = 200;
		artifactText.setLayoutData(data);
		artifactText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Blanks alone keep OK disabled, because the text is trimmed before its length is
				// checked.
				getButton(IDialogConstants.OK_ID).setEnabled(
						artifactText.getText().trim().length() > 0);
			}
		});
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Done here rather than in createDialogArea because JFace creates the button bar after the
		// dialog area, so the OK button does not exist earlier.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes the text widget.
		artifact = artifactText.getText().trim();
		super.okPressed();
	}

	/**
	 * @return the id of the artifact to find
	 */
	public String getArtifact() {
		return artifact;
	}
}
