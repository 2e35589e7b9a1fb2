package com.galroto.ee.dialogs;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for selecting the status that each artifact dropped on a Kanban column
 * will be moved to.
 */
public class KanbanStatusSelectionDialog extends Dialog {

	/** Project ID */
	private String projectId;

	/** Name of the Kanban lane. */
	private String stateName;

	/** Possible statuses that can be assigned for this lane. */
	private String[] statuses;

	/** List widget containing the statuses. */
	private List statusList;

	/** Last status that was selected. */
	private String lastStatus;

	/**
	 * Status that's currently selected.
	 */
	private String selectedStatus;

	/** OK button, which needs to be enabled when a status is selected. */
	private Button okButton;

	/** Stored dialog settings. */
	private IDialogSettings settings;

	/**
	 * Constructor for the dialog.
	 * 
	 * @param parentShell
	 *            parent shell
	 * @param projectId
	 *            project ID
	 * @param stateName
	 *            name of the Kanban lane
	 * @param statuses
	 *            available statuses
	 */
	public KanbanStatusSelectionDialog(Shell parentShell, String projectId,
			String stateName, String[] statuses) {
		super(parentShell);
		this.settings = Activator.getDefault().getDialogSettings();
		this.projectId = projectId;
		this.stateName = stateName;
		this.statuses = statuses;

		this.lastStatus = settings
				.get("KanbanStatusSelectionDialog." + projectId + "." + stateName + //$NON-NLS-1$ //$NON-NLS-2$
						".lastStatus"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText(Messages.KanbanStatusSelectionDialog_3);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		Group statusGroup = new Group(composite, SWT.NULL);
		GridLayout statusLayout = new GridLayout();
		statusLayout.numColumns = 1;
		statusGroup.setLayout(statusLayout);
		statusGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		
		statusGroup.setText(stateName + Messages.KanbanStatusSelectionDialog_4);
		statusList = new List(statusGroup, SWT.SINGLE | SWT.READ_ONLY
				| SWT.BORDER);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		data.widthHint = 300;
		data.heightHint = 300;
		statusList.setLayoutData(data);

		for (String status : statuses) {
			statusList.add(status);
		}

		if (lastStatus != null && statusList.indexOf(lastStatus) != -1) {
			statusList.select(statusList.indexOf(lastStatus));
		}

		statusList.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				okButton.setEnabled(statusList.getSelectionCount() > 0);
			}

		});

		statusList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (statusList.getSelectionCount() > 0) {
					okPressed();
				}
			}

		});

		return composite;
	}

	@Override
	protected void okPressed() {
		this.selectedStatus = statusList.getSelection()[0];

		settings.put("KanbanStatusSelectionDialog." + projectId + "." //$NON-NLS-1$ //$NON-NLS-2$
				+ stateName + ".lastStatus", selectedStatus); //$NON-NLS-1$

		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {

		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;

			// Initial button enablement depends upon whether we found a previous status
			// that is included in the list of current statuses
			boolean okEnabled = false;
			if (lastStatus != null) {
				for (String status : statuses) {
					if (status.equals(lastStatus)) {
						okEnabled = true;
						break;
					}
				}
			}

			okButton.setEnabled(okEnabled);
		}
		return button;
	}

	/**
	 * Gets the selected status. If the dialog was cancelled, this will be
	 * <code>null</code>.
	 * 
	 * @return the status or <code>null</code>
	 */
	public String getSelectedStatus() {
		return selectedStatus;
	}

}
