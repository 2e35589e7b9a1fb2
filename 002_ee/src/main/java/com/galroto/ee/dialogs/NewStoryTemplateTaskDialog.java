package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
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

/**
 * Dialog for creating or editing a story template task.
 */
public class NewStoryTemplateTaskDialog extends GalroToTrayDialog {

	private Artifact task;
	private Text titleText;
	private Text descriptionText;
	private Button okButton;
	
	/**
	 * Constructor for the dialog. The user can create a new story template task,
	 * or edit one, depending upon whether the passed in task is null or
	 * not.
	 * 
	 * @param shell parent shell
	 * @param task story template task to edit, or <code>null</code>
	 */
	public NewStoryTemplateTaskDialog(Shell shell, Artifact task) {
		super(shell);
		this.task = task;
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (task == null) {
			getShell().setText(Messages.NewStoryTemplateTaskDialog_0);
		} else {
			getShell().setText(Messages.NewStoryTemplateTaskDialog_1);
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		Label titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setText(Messages.NewStoryTemplateTaskDialog_2);

		titleText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		data.widthHint = 400;
		titleText.setLayoutData(data);
		if (task != null) {
			titleText.setText(task.getTitle());
			titleText.selectAll();
		}
		
		
		Label descriptionLabel = new Label(composite, SWT.NONE);
		descriptionLabel.setText(Messages.NewStoryTemplateTaskDialog_3);
		
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		descriptionLabel.setLayoutData(data);
		
		descriptionText = new Text(composite, SWT.WRAP | SWT.MULTI
				| SWT.BORDER);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		data.horizontalSpan = 2;
		data.heightHint = 75;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(data);
		
		if (task != null && task.getDescription() != null) {
			descriptionText.setText(task.getDescription());
		}
		
		ModifyListener modifyListener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(titleText.getText().trim().length() > 0);
			}

		};
		
		titleText.addModifyListener(modifyListener);
		
		titleText.setFocus();

		return composite;
	}

	@Override
	protected void okPressed() {
		if (task == null) {
			task = new Artifact(null, null, null, null);
		}

		task.setTitle(titleText.getText().trim());
		task.setDescription(descriptionText.getText().trim());
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(task != null);
		}
		return button;
	}

	/**
	 * Gets the story template task that was created or updated. If the dialog
	 * was cancelled, this is the task passed to the constructor.
	 * 
	 * @return the task, or <code>null</code>
	 */
	public Artifact getTask() {
		return task;
	}

}
