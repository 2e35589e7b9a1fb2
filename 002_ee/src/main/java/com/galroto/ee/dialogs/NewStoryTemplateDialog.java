package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;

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
 * Dialog for creating or editing a story template.
 */
public class NewStoryTemplateDialog extends GalroToTrayDialog {

	private TaskBoardStoryTemplate storyTemplate;
	private Text nameText;
	private Button okButton;
	
	/**
	 * Constructor for the dialog. The user can create a new story template,
	 * or edit one, depending upon whether the passed in template is null or
	 * not.
	 * 
	 * @param shell parent shell
	 * @param storyTemplate story template to edit, or <code>null</code>
	 */
	public NewStoryTemplateDialog(Shell shell,
			TaskBoardStoryTemplate storyTemplate) {
		super(shell);
		this.storyTemplate = storyTemplate;
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (storyTemplate == null) {
			getShell().setText(Messages.NewStoryTemplateDialog_0);
		} else {
			getShell().setText(Messages.NewStoryTemplateDialog_1);
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(Messages.NewStoryTemplateDialog_2);

		nameText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		data.widthHint = 400;
		nameText.setLayoutData(data);
		if (storyTemplate != null) {
			nameText.setText(storyTemplate.getName());
			nameText.selectAll();
		}
		nameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(nameText.getText().trim().length() > 0);
			}

		});

		nameText.setFocus();

		return composite;
	}

	@Override
	protected void okPressed() {
		if (storyTemplate == null) {
			storyTemplate = new TaskBoardStoryTemplate();
		}

		storyTemplate.setName(nameText.getText().trim());
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(storyTemplate != null);
		}
		return button;
	}

	/**
	 * Gets the story template that was created or updated. If the dialog was
	 * cancelled, this is the template passed to the constructor.
	 * 
	 * @return the story template, or <code>null</code>
	 */
	public TaskBoardStoryTemplate getStoryTemplate() {
		return storyTemplate;
	}

}
