/*
 * Shows a small dialog that gathers three clone options: two check boxes and a multi-line comment
 * box. Values passed to the constructor fill the widgets when the dialog area is built. On OK,
 * okPressed copies the widget state back into the fields. The getters therefore return the user's
 * choices only after OK; otherwise they return the constructor values, which are false, false and
 * null with the one-argument constructor.
 */
package com.galroto.ee.tracker.ui.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Arguments to control the newly created artifact after cloning
 */
public class CloneArgumentsDialog extends GalroToTrayDialog {

	private boolean associateWithSource;

	private boolean createAsChild;

	/**
	 * Null unless supplied or set by OK; after OK it is always trimmed text.
	 */
	private String comment;

	private Button associateButton;

	private Button childButton;

	private Text commentText;

	public CloneArgumentsDialog(Shell shell) {
		super(shell);
	}

	/**
	 * These values only take effect as initial widget states, so they must be set before the
	 * dialog is opened.
	 */
	public CloneArgumentsDialog(Shell shell, boolean associate, boolean child,
			String comment) {
		this(shell);
		this.associateWithSource = associate;
		this.createAsChild = child;
		this.comment = comment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Clone Arguments");
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Each row is a label in the left column and its control in the right.
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// associate
		Label associateLabel = new Label(composite, SWT.NONE);
		associateLabel.setText("Associate with source artifact");
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		associateLabel.setLayoutData(data);

		associateButton = new Button(composite, SWT.CHECK);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		associateButton.setLayoutData(data);
		associateButton.setSelection(associateWithSource);

		// child
		Label childLabel = new Label(composite, SWT.NONE);
		childLabel.setText("Create as a child");
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		childLabel.setLayoutData(data);

		childButton = new Button(composite, SWT.CHECK);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		childButton.setLayoutData(data);
		childButton.setSelection(createAsChild);

		// comment
		Label commentLabel = new Label(composite, SWT.NONE);
		commentLabel.setText("Comment");
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		commentLabel.setLayoutData(data);

		commentText = new Text(composite, SWT.WRAP | SWT.MULTI | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		// Size hints give the comment box a starting area of about 250 by 100 pixels before it
		// grows with the dialog.
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		commentText.setLayoutData(data);

		// A null comment leaves the box empty.
		if (comment != null) {
			commentText.setText(comment);
		}
		commentText.setFocus();

		return composite;
	}

	/**
	 * @return the associateWithSource
	 */
	public boolean isAssociateWithSource() {
		return associateWithSource;
	}

	/**
	 * @return the createAsChild
	 */
	public boolean isCreateAsChild() {
		return createAsChild;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// The widgets are read here, while they still exist, so the fields keep the choices after
		// the dialog closes.
		associateWithSource = associateButton.getSelection();
		createAsChild = childButton.getSelection();
		// Trimming turns "  note \n" into "note", and blank input into an empty string.
		comment = commentText.getText().trim();
		super.okPressed();
	}

}
