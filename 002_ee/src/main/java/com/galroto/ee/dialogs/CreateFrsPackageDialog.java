/*
 * Collects a package name, description and published flag through a resizable dialog that starts
 * blank for creating or prefilled from a supplied FrsPackageSite for editing. createDialogArea
 * builds the widgets and wires a listener that enables OK only while the trimmed name is
 * non-empty, and createButton captures the OK button so that listener can reach it. okPressed
 * copies the trimmed field values into plain fields before the dialog closes, and callers read
 * them through the getters afterwards.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.FrsPackageSite;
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

public class CreateFrsPackageDialog extends GalroToTrayDialog {

	/**
	 * Null means create mode; when set, its package supplies the initial name, description and
	 * published state, and the OK button starts enabled.
	 */
	private FrsPackageSite frsPackageSite;
	private Text nameText;
	private Text descriptionText;
	private Button publishedButton;
	private Button okButton;
	/**
	 * Filled only by okPressed, so these stay null or false until the user confirms.
	 */
	private String packageName;
	private String description;
	private boolean published;

	public CreateFrsPackageDialog(Shell parentShell) {
		super(parentShell);
		int shellStyle = this.getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	public CreateFrsPackageDialog(Shell parentShell, FrsPackageSite frsPackageSite) {
		this(parentShell);
		this.frsPackageSite  = frsPackageSite;
	}

	protected Control createDialogArea(Composite parent) {
		if (frsPackageSite == null)
			getShell().setText(Messages.CreateFrsPackageDialog_createTitle);
		else
			getShell().setText(Messages.CreateFrsPackageDialog_editTitle);
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label  = new Label(composite, SWT.NONE);
		label.setText(Messages.CreateFrsPackageDialog_packageName);
		nameText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		if (frsPackageSite != null)
			nameText.setText(frsPackageSite.getFrsPackage().getTitle());
		
		label  = new Label(composite, SWT.NONE);
		label.setText(Messages.CreateFrsPackageDialog_description);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		label.setLayoutData(data);
		descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		data =new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(data);
		if (frsPackageSite != null)
			descriptionText.setText(frsPackageSite.getFrsPackage().getDescription());
		
		publishedButton = new Button(composite, SWT.CHECK);
		publishedButton.setText(Messages.CreateFrsPackageDialog_showLink);
		if (frsPackageSite != null)
			publishedButton.setSelection(frsPackageSite.getFrsPackage().isPublished());
		
		// Runs on each edit of the name and dereferences okButton, which createButton sets.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};
		
		// Attached after the prefill setText, so filling in an existing title does not run it.
		nameText.addModifyListener(modifyListener);
		
		// Registered only on Text widgets, which is why the event source can be cast to Text.
		FocusListener focusListener = new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource())
						.getText());
			}
		};

		nameText.addFocusListener(focusListener);
		descriptionText.addFocusListener(focusListener);
		
		nameText.setFocus();
		
		return composite;
	}
	
	@Override
	protected void okPressed() {
		// A name typed as "  Tools " is stored as "Tools", the same trim canFinish applies.
		packageName = nameText.getText().trim();
		description = descriptionText.getText().trim();
		published = publishedButton.getSelection();
		super.okPressed();
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// In create mode OK starts disabled until a non-blank name is typed; in edit mode it
			// is left enabled as created.
			if (frsPackageSite == null)
				okButton.setEnabled(false);
		}
		return button;
	}
	
	private boolean canFinish() {
		// Whitespace-only names count as empty, so "   " keeps OK disabled.
		if (nameText.getText().trim().length() > 0)
			return true;
		return false;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean isPublished() {
		return published;
	}
}
