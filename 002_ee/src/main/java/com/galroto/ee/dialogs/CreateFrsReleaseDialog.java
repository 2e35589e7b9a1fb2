/*
 * Collects a release name, description, status and maturity through a resizable dialog that starts
 * blank for creating or prefilled from a supplied FrsReleaseSite for editing. createDialogArea
 * builds the fields and maps the stored status and maturity onto fixed combo choices, while
 * createButton captures the OK button so a name listener can enable it only while the trimmed name
 * is non-empty. okPressed turns the widget state back into stored strings, lowercasing status and
 * mapping the "None" maturity to an empty string, and the getters expose those values once the
 * dialog has been confirmed.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.FrsReleaseSite;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateFrsReleaseDialog extends GalroToTrayDialog {
	/**
	 * Null selects create mode with defaults Active and None; otherwise its release seeds every
	 * field and OK starts enabled.
	 */
	private FrsReleaseSite frsReleaseSite;
	private Text nameText;
	private Text descriptionText;
	private Combo statusCombo;
	private Combo maturityCombo;
	private Button okButton;
	/**
	 * Set only in okPressed, so all four stay null until the user confirms.
	 */
	private String releaseName;
	private String description;
	private String status;
	private String maturity;

	public CreateFrsReleaseDialog(Shell parentShell) {
		super(parentShell);
		int shellStyle = this.getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	public CreateFrsReleaseDialog(Shell parentShell, FrsReleaseSite frsReleaseSite) {
		this(parentShell);
		this.frsReleaseSite  = frsReleaseSite;
	}

	protected Control createDialogArea(Composite parent) {
		if (frsReleaseSite == null)
			getShell().setText(Messages.CreateFrsReleaseDialog_createTitle);
		else
			getShell().setText(Messages.CreateFrsReleaseDialog_editTitle);
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label  = new Label(composite, SWT.NONE);
		label.setText(Messages.CreateFrsReleaseDialog_releaseName);
		nameText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		if (frsReleaseSite != null)
			nameText.setText(frsReleaseSite.getFrsRelease().getTitle());
		
		label  = new Label(composite, SWT.NONE);
		label.setText(Messages.CreateFrsReleaseDialog_description);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		label.setLayoutData(data);
		descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		data =new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(data);
		if (frsReleaseSite != null)
			descriptionText.setText(frsReleaseSite.getFrsRelease().getDescription());
		
		label  = new Label(composite, SWT.NONE);
		label.setText(Messages.CreateFrsReleaseDialog_status);
		// Read-only, so the user can pick only one of the two added labels, which okPressed then
		// lowercases.
		statusCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		statusCombo.setLayoutData(data);
		statusCombo.add("Active"); //$NON-NLS-1$
		statusCombo.add("Pending"); //$NON-NLS-1$
		if (frsReleaseSite == null)
			statusCombo.setText("Active"); //$NON-NLS-1$
		else
			if (frsReleaseSite.getFrsRelease().getStatus().equalsIgnoreCase("pending")) //$NON-NLS-1$
				statusCombo.setText("Pending"); //$NON-NLS-1$
			else
				statusCombo.setText("Active"); //$NON-NLS-1$
		
		label  = new Label(composite, SWT.NONE);
		label.setText(Messages.CreateFrsReleaseDialog_maturity);
		maturityCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		maturityCombo.setLayoutData(data);
		maturityCombo.add("None"); //$NON-NLS-1$
		maturityCombo.add("Prototype"); //$NON-NLS-1$
		maturityCombo.add("Development Build"); //$NON-NLS-1$
		maturityCombo.add("Alpha"); //$NON-NLS-1$
		maturityCombo.add("Beta"); //$NON-NLS-1$
		maturityCombo.add("Early Access"); //$NON-NLS-1$
		maturityCombo.add("Pre-General Availability"); //$NON-NLS-1$
		maturityCombo.add("General Availability"); //$NON-NLS-1$
		maturityCombo.add("Stable"); //$NON-NLS-1$
		maturityCombo.add("Obsolete"); //$NON-NLS-1$
		// A null or blank stored maturity shows as None; the null check comes first so trim is
		// never called on null.
		if ((frsReleaseSite == null) || (frsReleaseSite.getFrsRelease().getMaturity() == null) || (frsReleaseSite.getFrsRelease().getMaturity().trim().length() == 0))
			maturityCombo.setText("None"); //$NON-NLS-1$
		else
			maturityCombo.setText(frsReleaseSite.getFrsRelease().getMaturity());

		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};
		
		// Attached after the name is prefilled, so that setText does not run it; it dereferences
		// okButton, which createButton sets.
		nameText.addModifyListener(modifyListener);
		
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
		releaseName = nameText.getText().trim();
		description = descriptionText.getText().trim();
		// Combo labels become lowercase values, so "Pending" is stored as "pending", the form the
		// prefill check accepts.
		status = statusCombo.getText().toLowerCase();
		// None is the display form of no maturity: an empty stored value shows as None and is
		// written back as "", so an unchanged edit round-trips.
		if (maturityCombo.getText().equals("None")) // $NON-NLS-1$
			maturity = ""; // $NON-NLS-1$
		else
			maturity = maturityCombo.getText();
		super.okPressed();
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// Only create mode starts with OK disabled; when editing it stays enabled until the
			// name is cleared.
			if (frsReleaseSite == null)
				okButton.setEnabled(false);
		}
		return button;
	}
	
	private boolean canFinish() {
		if (nameText.getText().trim().length() > 0)
			return true;
		return false;
	}
	
	public String getReleaseName() {
		return releaseName;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getMaturity() {
		return maturity;
	}
}
