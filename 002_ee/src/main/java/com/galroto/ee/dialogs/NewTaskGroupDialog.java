/*
 * Collects a task group name and then either creates a group under parentId or renames an existing
 * group through the SOAP client. Whether a TaskGroupSite was passed picks the mode. The OK button
 * starts disabled in createButton, and the text listener re-enables it through canFinish.
 * okPressed runs the remote call under a busy cursor and lets the dialog close only when no
 * RemoteException occurred, using the error field to carry that outcome out of the runnable.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.TaskGroupSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The New/Rename Task Group dialog.
 */
public class NewTaskGroupDialog extends GalroToTrayDialog {

	private String parentId;
	private SoapClient connector;
	
	private Text folderText;
	private Button okButton;
	/**
	 * Null means create mode and non-null means rename mode; this choice drives the shell title,
	 * the prefilled text, which remote call is made and the validation in canFinish.
	 */
	private TaskGroupSite taskGroupSite;
	/**
	 * Written inside the busy-indicator runnable and read right after it returns, because a local
	 * variable could not be assigned from the anonymous class.
	 */
	private boolean error;
	
	/**
	 * Constructor for creating a new task folder.
	 * @param shell
	 * @param parentId
	 * @param connector
	 */
	public NewTaskGroupDialog(Shell shell, String parentId, SoapClient connector) {
		super(shell);
		this.parentId = parentId;
		this.connector = connector;
		int shellStyle = getShellStyle();
		// Adds resizing to whatever style the superclass set up.
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	/**
	 * Constructor for renaming an existing task folder.
	 * @param shell
	 * @param parentId
	 * @param connector
	 * @param taskGroupSite
	 */
	public NewTaskGroupDialog(Shell shell, String parentId,
		SoapClient connector, TaskGroupSite taskGroupSite) {
			// Delegates so both modes get the same fields and shell style; only the site is added
			// here.
			this(shell, parentId, connector);
			this.taskGroupSite = taskGroupSite;
	}

	protected Control createDialogArea(Composite parent) {
		if (taskGroupSite == null)
			getShell().setText(Messages.NewTaskGroupDialog_newTitle);
		else
			getShell().setText(Messages.NewTaskGroupDialog_renameTitle);

		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label folderLabel = new Label(composite, SWT.NONE);
		folderLabel.setText(Messages.NewTaskGroupDialog_taskFolderName);

		folderText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		folderText.setLayoutData(data);
		if (taskGroupSite != null) {
			// Prefills the current name and selects it all, so typing replaces the whole name.
			folderText.setText(taskGroupSite.getTaskGroup().getName());
			folderText.selectAll();
		}
		// Registered after the prefill, so the setText above does not run canFinish; JFace builds
		// the dialog area before the button bar, so okButton is still unset at that point.
		folderText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		});
		
		folderText.setFocus();
		return composite;
	}
	
	protected void okPressed() {
		// Cleared on each press so that an earlier failed attempt does not block a retry.
		error = false;
		// showWhile runs the runnable synchronously on the calling thread, so error is final by
		// the time it is checked below.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable () {
			public void run() {
				try {
					if(taskGroupSite == null)
					connector.createTaskGroup(parentId, folderText.getText()
						.trim(), null);
					else
						connector.renameTaskGroup(taskGroupSite.getId(), folderText
							.getText().trim());
					
				} catch (RemoteException re) {
					// Logs the failure and shows the server message; the dialog itself stays open.
					error = true;
					Activator.handleError(getShell().getText() + Messages.NewTaskGroupDialog_error, re);
					MessageDialog.openError(getShell(), getShell().getText(), re.getMessage());
				}
			}
		});
		// Skipping super.okPressed keeps the dialog open, so the user can edit the name and try
		// again.
		if (error)
			return;
		super.okPressed();
	}
	
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button b = super.createButton(parent, id, label, defaultButton);
		if(id == IDialogConstants.OK_ID) {
			okButton = b;
			// Starts disabled in both modes; in rename mode the prefilled name equals the current
			// name, so canFinish would also return false.
			okButton.setEnabled(false);
		}
		return b;
	  }

	/**
	 * Compares trimmed text, so for a group named "Docs" the input "  Docs " counts as unchanged
	 * and is rejected, just as blank input is.
	 */
	private boolean canFinish() {
		if (folderText.getText().trim().length() == 0) {
			return false;
		}
		if (taskGroupSite != null) {
			if (folderText.getText().trim().equals(
				taskGroupSite.getTaskGroup().getName())) {
				return false;
			}
		}
		
		return true;
	}
}
