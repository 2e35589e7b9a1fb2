/*
 * Lets the user pick a local file to upload, either as a new file or as a replacement for an
 * existing FrsFileSite's file. Which mode applies depends on the constructor used. In replace mode
 * the title and label change, the current file name is shown read-only, and OK starts enabled. In
 * add mode OK is enabled only once the path field is non-blank. okPressed checks that the path
 * names an existing non-directory file, and only then closes the dialog so that getFile can be
 * read.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.FrsFileSite;
import com.galroto.ee.Messages;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateFrsFileDialog extends GalroToTrayDialog {

	/**
	 * A null value means add mode, and a non-null value means replace mode. Both createDialogArea
	 * and createButton branch on it.
	 */
	private FrsFileSite frsFileSite;
	
	private Text fileText;
	
	private File file;
	
	private Button okButton;

	public CreateFrsFileDialog(Shell shell) {
		super(shell);

		// make the dialog resizable
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	public CreateFrsFileDialog(Shell shell, FrsFileSite frsFileSite) {
		this(shell);
		this.frsFileSite = frsFileSite;
	}

	protected Control createDialogArea(Composite parent) {
		if (frsFileSite == null) {
			getShell().setText(Messages.CreateFrsFileDialog_addTitle);
		} else {
			getShell().setText(Messages.CreateFrsFileDialog_updateTitle);
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// There are three columns: label, text field and Browse button.
		layout.numColumns = 3;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (frsFileSite != null) {
			Label nameLabel = new Label(composite, SWT.NONE);
			nameLabel.setText(Messages.CreateFrsFileDialog_currentFile);
			Text currentText = new Text(composite, SWT.BORDER);
			currentText.setText(frsFileSite.getFrsFile().getFileName());
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 250;
			currentText.setLayoutData(data);
			currentText.setEditable(false);
			// An empty label fills the third cell so the next label starts a new row.
			new Label(composite, SWT.NONE);
		}
		
		Label fileLabel = new Label(composite, SWT.NONE);
		if (frsFileSite == null) {
			fileLabel.setText(Messages.CreateFrsFileDialog_fileName);
		} else {
			fileLabel.setText(Messages.CreateFrsFileDialog_replaceWithFile);
		}
		fileText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		fileText.setLayoutData(data);
		Button selectButton = new Button(composite, SWT.PUSH);
		selectButton.setText(Messages.CreateFrsFileDialog_browse);
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
				fileDialog.setText(Messages.CreateFrsFileDialog_uploadFile2);
				// open returns null when the user cancels, and the field is then left unchanged.
				String selectedFile = fileDialog.open();
				if (selectedFile != null) {
					IPath path = new Path(selectedFile);
					// Converting through Path gives the platform's native separators.
					fileText.setText(path.toOSString());
				}
			}
		});
				
		// add listeners
		fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Each edit re-enables OK only for a non-blank path. The file's existence is
				// checked later, in okPressed.
				okButton.setEnabled(fileText.getText().trim().length() > 0);
			}
		});
				
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text)e.getSource()).setText(((Text)e.getSource()).getText());
			}
		};
		fileText.addFocusListener(focusListener);
		fileText.setFocus();
			
		return composite;
	};
	
	protected void okPressed() {		
		// validate file
		file = new File(fileText.getText().trim());
		// Returning without calling super.okPressed keeps the dialog open, so the user can correct
		// the path after the error box closes.
		if (!file.exists()) {
			MessageDialog.openError(getShell(), Messages.CreateFrsFileDialog_addTitle, Messages.CreateFrsFileDialog_fileDoesNotExist);
			return;
		}
		if (file.isDirectory()) {
			// The error message starts with the selected name, followed by the localized text.
			MessageDialog.openError(getShell(), Messages.CreateFrsFileDialog_addTitle, file.getName() + Messages.CreateFrsFileDialog_isDirectory);
			return;
		}
		
		super.okPressed();
	}
	
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// In replace mode OK starts enabled even though the path field is empty. A press with
			// an empty path then meets the existence check in okPressed.
			if (frsFileSite == null) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}
	
	public File getFile() {
		return file;
	}
}
