/*
 * Lets the user choose one of the given board configurations, listed by id, and remembers the
 * choice in the plug-in's dialog settings. The key is made of a prefix for the board kind plus the
 * project id. The constructor finds the remembered configuration. createDialogArea lists all ids
 * and preselects the remembered one. OK is enabled only while one entry is selected, and okPressed
 * stores the chosen id. getSelectedConfiguration returns null unless OK was pressed.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.editor.IBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardConfiguration;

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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class BoardConfigurationSelectionDialog extends Dialog {

	private String projectId;
	private IBoardConfiguration[] boardConfigurations;
	private String settingsKey;
	private IBoardConfiguration selectedConfiguration;

	private List configurationList;
	private Button okButton;

	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
	private IBoardConfiguration previousConfiguration;

	public BoardConfigurationSelectionDialog(Shell parentShell, String projectId,
			IBoardConfiguration[] availableConfigurations) {
		super(parentShell);
		this.projectId = projectId;
		this.boardConfigurations = availableConfigurations;
		// The array must hold at least one element, and its first element alone decides the board
		// kind for the title and the settings key. For example, a task board in project "p1" is
		// stored under "TaskBoardConfigurationDialog.p1".
		if (boardConfigurations[0] instanceof KanbanBoardConfiguration) {
			settingsKey = Messages.BoardConfigurationSelectionDialog_0;
		} else if (boardConfigurations[0] instanceof TaskBoardConfiguration) {
			settingsKey = "TaskBoardConfigurationDialog."; //$NON-NLS-1$
		} else {
			settingsKey = "PlanningBoardConfigurationDialog."; //$NON-NLS-1$
		}

		// previousConfiguration stays null if nothing was stored or the stored id matches none of
		// the configurations.
		String previous = settings.get(settingsKey + projectId);
		if (previous != null) {
			for (IBoardConfiguration configuration : availableConfigurations) {
				if (configuration.getId().equals(previous)) {
					this.previousConfiguration = configuration;
					break;
				}
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (boardConfigurations[0] instanceof KanbanBoardConfiguration) {
			getShell().setText(Messages.BoardConfigurationSelectionDialog_3);
		} else if (boardConfigurations[0] instanceof TaskBoardConfiguration) {
			getShell().setText(Messages.BoardConfigurationSelectionDialog_4);
		} else {
			getShell().setText(Messages.BoardConfigurationSelectionDialog_5);
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// add list with the names of the available board configurations
		configurationList = new List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 400;
		data.widthHint = 400;
		configurationList.setLayoutData(data);

		for (IBoardConfiguration configuration : boardConfigurations) {
			// Entries follow the array order, so a list index is also an index into
			// boardConfigurations, which okPressed relies on.
			configurationList.add(configuration.getId());
		}

		// now try to preselect the last used configuration
		if (previousConfiguration != null) {
			// indexOf returns the first entry with that id, which is -1 only if the id is not in
			// the list.
			int previousIndex = configurationList.indexOf(previousConfiguration.getId());
			if (previousIndex != -1) {
				configurationList.select(previousIndex);
			}
		}

		configurationList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The list is SWT.SINGLE, so the count is 0 or 1; OK is enabled exactly when one
				// entry is selected.
				okButton.setEnabled(configurationList.getSelectionCount() == 1);
			}
		});

		configurationList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (okButton.isEnabled()) {
					okPressed();
				}
			}
		});

		return composite;
	}

	@Override
	protected void okPressed() {
		// The selected index maps straight back into the array. OK is enabled only with a
		// selection, so the index is not -1 here.
		selectedConfiguration = boardConfigurations[configurationList.getSelectionIndex()];
		// store the selected id in the properties
		settings.put(settingsKey + projectId, selectedConfiguration.getId());
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// OK starts enabled only when a remembered configuration was found and preselected.
			okButton.setEnabled(previousConfiguration != null);
		}
		return button;
	}

	public IBoardConfiguration getSelectedConfiguration() {
		return selectedConfiguration;
	}

}
