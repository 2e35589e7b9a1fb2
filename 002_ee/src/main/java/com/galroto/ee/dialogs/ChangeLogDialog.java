/*
 * Asks whether derived changes should be included, using a single checkbox whose state is kept in
 * the plug-in's dialog settings. The checkbox starts from the stored value. Each toggle is saved
 * at once, and isIncludeDerivedChanges reports the state at OK.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChangeLogDialog extends Dialog {

	private Button includeDerivedChangesButton;
	private boolean includeDerivedChanges;

	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
	private static final String INCLUDE_DERIVED_CHANGES_SETTING = "ChangeLogDialog.includeDerivedChanges";

	public ChangeLogDialog(Shell shell) {
		super(shell);
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ChangeLogDialog_1);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		includeDerivedChangesButton = new Button(composite, SWT.CHECK);
		includeDerivedChangesButton.setText(Messages.ChangeLogDialog_2);
		// IDialogSettings.getBoolean yields false for a missing key; if reading fails, the field
		// keeps its default of false.
		try {
			includeDerivedChanges = settings.getBoolean(INCLUDE_DERIVED_CHANGES_SETTING);
		} catch (Exception e) {
			// ignore
		}
		includeDerivedChangesButton.setSelection(includeDerivedChanges);
		includeDerivedChangesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The setting is written on every toggle, so the stored value changes even if the
				// dialog is later cancelled.
				settings.put(INCLUDE_DERIVED_CHANGES_SETTING, includeDerivedChangesButton.getSelection());
			}
			
		});

		return composite;
	}

	@Override
	protected void okPressed() {
		// After Cancel, the field keeps the value read from settings when the dialog area was
		// created.
		includeDerivedChanges = includeDerivedChangesButton.getSelection();
		super.okPressed();
	}

	public boolean isIncludeDerivedChanges() {
		return includeDerivedChanges;
	}

}
