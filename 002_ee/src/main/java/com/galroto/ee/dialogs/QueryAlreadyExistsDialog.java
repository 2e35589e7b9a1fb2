/*
 * Asks the user how to resolve a query name that is already taken: type a different name, or tick
 * a checkbox to replace the existing query. The OK button starts disabled, and canFinish
 * re-evaluates it on every edit of the name field and every toggle of the checkbox. When OK is
 * pressed, the trimmed name and the replace choice are copied into fields. Callers then read them
 * through getQueryName and isReplace after the dialog closes.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QueryAlreadyExistsDialog extends Dialog {
	/**
	 * Holds the clashing name until OK is pressed, then the new name. canFinish compares against
	 * this field, so until OK it still means the original name.
	 */
	private String queryName;
	private boolean replace;

	private Text newNameText;
	private Button replaceButton;
	private Button okButton;

	public QueryAlreadyExistsDialog(Shell parentShell, String queryName) {
		super(parentShell);
		this.queryName = queryName;
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ImportQueryDefinitionDialog_0);
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData layoutData = 
			new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(layoutData);
		
		   Label warningLabel = new Label(composite, SWT.WRAP);
		   GridData gd = new GridData();
		   gd.widthHint = 500;
		   gd.horizontalSpan = 2;
		   warningLabel.setLayoutData(gd);
		   warningLabel.setText
		      (Messages.QueryAlreadyExistsDialog_0);
		   
		   Label nameLabel = new Label(composite,SWT.NONE);
		   nameLabel.setText(Messages.QueryAlreadyExistsDialog_1);
		   // Read-only field that shows the clashing name for reference.
		   Text nameText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		   gd = new GridData(GridData.FILL_HORIZONTAL);
		   gd.widthHint = 300;
		   nameText.setLayoutData(gd);
		   nameText.setText(queryName);

		   Label newNameLabel = new Label(composite,SWT.NONE);
		   newNameLabel.setText(Messages.QueryAlreadyExistsDialog_2);
		   newNameText = new Text(composite, SWT.BORDER);
		   newNameText.setText(queryName);
		   gd = new GridData(GridData.FILL_HORIZONTAL);
		   gd.widthHint = 300;
		   newNameText.setLayoutData(gd);
		   // Registered after setText so that the initial text does not fire it while okButton,
		   // created later in createButton, is still null.
		   newNameText.addModifyListener(new ModifyListener() {
			   public void modifyText(ModifyEvent e) {
				   okButton.setEnabled(canFinish());
			   }
		   });

		   replaceButton = new Button(composite,SWT.CHECK);
		   replaceButton.setText(Messages.QueryAlreadyExistsDialog_3);
		   replaceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				okButton.setEnabled(canFinish());
			}
		   });
		
		newNameText.setFocus();
		// Selecting the prefilled name lets typing replace it outright.
		newNameText.selectAll();
		
		return composite;
	}

	@Override
	protected void okPressed() {
		// The values are copied first because super.okPressed closes the dialog and disposes these
		// widgets, after which they can no longer be read.
		queryName = newNameText.getText().trim();
		replace = replaceButton.getSelection();
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// OK starts disabled because the name field first holds the unchanged original name
			// and replace is unticked.
			okButton.setEnabled(false);
		}
		return button;
	}

	public String getQueryName() {
		return queryName;
	}

	public boolean isReplace() {
		return replace;
	}
	
	/**
	 * Returns false only when replace is unticked and the trimmed new name is empty or equal to
	 * the original. For example, with the original "Bugs", typing " Bugs " keeps OK disabled and
	 * "Bugs2" enables it. Ticking replace enables it whatever the name, even an empty one.
	 */
	private boolean canFinish() {
		if (!replaceButton.getSelection() &&
			(newNameText.getText().trim().length() <= 0 ||
			newNameText.getText().trim().equals(queryName))
		)
			return false;
		else
			return true;

	}
}
