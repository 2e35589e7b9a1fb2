/*
 * Asks for a new document folder's name and description, and requires both before OK can be
 * pressed. OK starts disabled. A modify listener on both fields re-enables it through canFinish
 * once each field holds non-blank text. okPressed stores the trimmed values, which getFolderName
 * and getDescription return after the dialog closes.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateDocumentFolderDialog extends GalroToTrayDialog {

	private Text nameText;
	private Text descriptionText;
	
	private Button okButton;
	private String folderName;
	private String description;	
	
	public CreateDocumentFolderDialog(Shell shell) {
		super(shell);

		// make the dialog resizable
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.CreateDocumentFolderDialog_title);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// A single column stacks each label above its field.
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(Messages.CreateDocumentFolderDialog_folderName);
		nameText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		
		Label descriptionLabel = new Label(composite, SWT.NONE);
		descriptionLabel.setText(Messages.CreateDocumentFolderDialog_description);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		descriptionLabel.setLayoutData(data);
		descriptionText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(data);
		
		// add listeners
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};		
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);
				
		// Selecting all on focus lets typing replace the whole field.
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text)e.getSource()).setText(((Text)e.getSource()).getText());
			}
		};
		nameText.addFocusListener(focusListener);
		descriptionText.addFocusListener(focusListener);
		nameText.setFocus();
			
		return composite;
	};
	
	protected void okPressed() {
		folderName = nameText.getText().trim();
		description = descriptionText.getText().trim();
		super.okPressed();
	}
	
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// Nothing can be preset in this dialog, so OK always starts disabled until both fields
			// are filled.
			okButton.setEnabled(false);
		}
		return button;
	}
	
	/**
	 * The description is mandatory here as well as the name. For example, "docs" with a blank
	 * description keeps OK disabled.
	 */
	private boolean canFinish() {
		if (nameText.getText().trim().length() > 0 && descriptionText.getText().trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null until OK has been pressed.
	 */
	public String getFolderName() {
		return folderName;
	}
	
	public String getDescription() {
		return description;
	}
}
