/*
 * Lists task board configurations in a one-column table and lets the user add, change, copy and
 * delete them through buttons, a context menu, the Delete key and the viewer's open gesture. The
 * list is fetched from the owning TaskBoardConfigurationsWizard the first time the page becomes
 * visible. Add, change and copy open a ConfigureTaskboardWizard dialog, and delete asks for
 * confirmation first. Each applied edit rebuilds the taskBoardConfigurations array, sorts it,
 * marks the page dirty and complete, and refreshes the viewer. The owning wizard reads the outcome
 * through isDirty and getTaskBoardConfigurations.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.taskboard.TaskBoardConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class TaskBoardConfigurationsWizardPage extends WizardPage {

	/**
	 * Array the viewer displays. It is null until setVisible first loads it. Every add, change or
	 * delete replaces it with a new sorted array rather than changing it in place.
	 */
	private TaskBoardConfiguration[] taskBoardConfigurations;

	private Table table;

	private TableViewer viewer;

	private Button addButton;

	private Button changeButton;

	private Button deleteButton;

	private Button copyButton;

	/**
	 * Set by every add, change or delete that is applied, and never cleared in this class; isDirty
	 * reports it.
	 */
	private boolean dirty = false;

	/**
	 * Both this array and columnLayouts are indexed by the same loop in createControl, so they
	 * must stay the same length.
	 */
	private String[] columnHeaders = new String[] { "" };

	/**
	 * ColumnWeightData arguments are weight 450, minimum width 450 and resizable.
	 */
	private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(
			450, 450, true) };

	/**
	 * Passes the page name, the localized title and the banner image descriptor from the plugin
	 * activator.
	 */
	public TaskBoardConfigurationsWizardPage() {
		super("mainPage", Messages.TaskBoardConfigurationsWizardPage_0,
				Activator.getDefault().getImageDescriptor(
						"tracker_query_wizban.gif")); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		outerContainer.setLayout(layout);
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// SWT.MULTI allows several rows to be selected; delete handles such a selection as a
		// batch, while change and copy act only on the first element.
		table = new Table(outerContainer, SWT.MULTI
				| SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		table.setLayoutData(gd);

		TableLayout tableLayout = new TableLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}
		table.setLayout(tableLayout);
		table.setHeaderVisible(false);

		viewer = new TableViewer(table);
		viewer.setContentProvider(new ConfigurationContentProvider());
		viewer.setLabelProvider(new ConfigurationLabelProvider());
		// The input object is only a placeholder: ConfigurationContentProvider ignores it and
		// reads taskBoardConfigurations directly.
		viewer.setInput(this);
		table.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}

			// Runs the same confirmed delete as the button, but only when the selection is not
			// empty.
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL
						&& !viewer.getSelection().isEmpty()) {
					deleteTaskBoardConfiguration();
				}
			}
		});

		MenuManager menuMgr = new MenuManager(
				"taskBoardConfigurationsPopup");
		Menu menu = menuMgr.createContextMenu(table);
		// The menu is rebuilt on every opening. Add is always present. Change and Copy appear only
		// for exactly one selected row, and Delete appears for any non-empty selection, after a
		// separator.
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Action addAction = new Action() {
					@Override
					public ImageDescriptor getImageDescriptor() {
						return super.getImageDescriptor();
					}

					@Override
					public String getText() {
						return Messages.KanbanBoardConfigurationsWizardPage_4;
					}

					@Override
					public void run() {
						addTaskBoardConfiguration();
					}
				};
				manager.add(addAction);
				if (!viewer.getSelection().isEmpty()) {
					manager.add(new Separator());
					final IStructuredSelection selection = (IStructuredSelection) viewer
							.getSelection();
					if (selection.size() == 1) {
						Action changeAction = new Action() {
							@Override
							public ImageDescriptor getImageDescriptor() {
								return super.getImageDescriptor();
							}

							@Override
							public String getText() {
								return Messages.KanbanBoardConfigurationsWizardPage_5;
							}

							@Override
							public void run() {
								changeTaskBoardConfiguration();
							}
						};
						manager.add(changeAction);
						Action copyAction = new Action() {
							@Override
							public ImageDescriptor getImageDescriptor() {
								return super.getImageDescriptor();
							}

							@Override
							public String getText() {
								return Messages.KanbanBoardConfigurationsWizardPage_6;
							}

							@Override
							public void run() {
								copyTaskBoardConfiguration();
							}
						};
						manager.add(copyAction);
					}
					Action deleteAction = new Action() {
						@Override
						public ImageDescriptor getImageDescriptor() {
							return super.getImageDescriptor();
						}

						@Override
						public String getText() {
							return Messages.KanbanBoardConfigurationsWizardPage_7;
						}

						@Override
						public void run() {
							deleteTaskBoardConfiguration();
						}
					};
					manager.add(deleteAction);
				}
			}
		});
		// Makes the manager empty itself before each menuAboutToShow call, so actions added by the
		// listener do not pile up across openings.
		menuMgr.setRemoveAllWhenShown(true);
		table.setMenu(menu);

		Composite buttonGroup = new Composite(outerContainer, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 4;
		buttonLayout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(buttonLayout);
		buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		addButton = new Button(buttonGroup, SWT.PUSH);
		addButton.setText(Messages.KanbanBoardConfigurationsWizardPage_4);
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addTaskBoardConfiguration();
			}
		});
		changeButton = new Button(buttonGroup, SWT.PUSH);
		changeButton.setText(Messages.KanbanBoardConfigurationsWizardPage_5);
		changeButton.setEnabled(false);
		changeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		changeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeTaskBoardConfiguration();
			}
		});
		deleteButton = new Button(buttonGroup, SWT.PUSH);
		deleteButton.setText(Messages.KanbanBoardConfigurationsWizardPage_7);
		deleteButton.setEnabled(false);
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteTaskBoardConfiguration();
			}
		});
		copyButton = new Button(buttonGroup, SWT.PUSH);
		copyButton.setText(Messages.KanbanBoardConfigurationsWizardPage_6);
		copyButton.setEnabled(false);
		copyButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		copyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				copyTaskBoardConfiguration();
			}
		});
		// Keeps the button states in step with the selection: Change and Copy need exactly one
		// row, Delete needs at least one, and Add stays enabled.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				changeButton.setEnabled(selection.size() == 1);
				copyButton.setEnabled(selection.size() == 1);
				deleteButton.setEnabled(!selection.isEmpty());
			}
		});
		// The open event reuses the change path, which edits the first selected configuration.
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				changeTaskBoardConfiguration();
			}
		});

		setMessage(Messages.TaskBoardConfigurationsWizardPage_1);
		// The page reports itself incomplete until an add, change or delete helper applies an edit
		// and sets it complete.
		setPageComplete(false);
		setControl(outerContainer);
	}

	class ConfigurationContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Returns an empty array while the list is still unloaded, so the viewer can be created
		 * and refreshed before setVisible fills it.
		 */
		public Object[] getElements(Object obj) {
			if (taskBoardConfigurations == null) {
				return new TaskBoardConfiguration[0];
			}
			return taskBoardConfigurations;
		}
	}

	static class ConfigurationLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/**
		 * Only column 0 exists, and it shows the configuration id; any other index yields an empty
		 * string.
		 */
		public String getColumnText(Object element, int columnIndex) {
			TaskBoardConfiguration configuration = (TaskBoardConfiguration) element;
			switch (columnIndex) {
			case 0:
				return configuration.getId();
			default:
				return ""; //$NON-NLS-1$
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Loads the list only on the first show, while the array is still null. Later visibility
	 * changes keep the edited array instead of reloading it from the wizard.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && taskBoardConfigurations == null) {
			taskBoardConfigurations = ((TaskBoardConfigurationsWizard) getWizard())
					.getTaskBoardConfigurations();
			viewer.refresh();
		}
	}

	/**
	 * Copies the array into a list, appends the new entry, and converts it back. Arrays.sort uses
	 * TaskBoardConfiguration's natural ordering, so the display order follows compareTo rather
	 * than insertion order. No duplicate-id check happens here.
	 */
	private void addTaskBoardConfiguration(TaskBoardConfiguration taskBoardConfiguration) {
		dirty = true;
		setPageComplete(true);
		List<TaskBoardConfiguration> configurationList = new ArrayList<TaskBoardConfiguration>();
		for (TaskBoardConfiguration configuration : taskBoardConfigurations) {
			configurationList.add(configuration);
		}
		configurationList.add(taskBoardConfiguration);
		taskBoardConfigurations = new TaskBoardConfiguration[configurationList
				.size()];
		configurationList.toArray(taskBoardConfigurations);
		Arrays.sort(taskBoardConfigurations);
	}

	/**
	 * Drops the old entry by identity (!=), so only that exact instance is removed even if an
	 * equal one exists. If newConfiguration has no original id, it inherits the replaced entry's.
	 * If oldConfiguration is not in the array, the new one is simply appended.
	 */
	private void changeTaskBoardConfiguration(TaskBoardConfiguration oldConfiguration,
			TaskBoardConfiguration newConfiguration) {
		dirty = true;
		setPageComplete(true);
		List<TaskBoardConfiguration> configurationList = new ArrayList<TaskBoardConfiguration>();
		for (TaskBoardConfiguration configuration : taskBoardConfigurations) {
			if (configuration != oldConfiguration) {
				configurationList.add(configuration);
			} else {
				if (newConfiguration.getOriginalId() == null) {
					newConfiguration.setOriginalId(configuration.getOriginalId());
				}
			}
		}
		configurationList.add(newConfiguration);
		taskBoardConfigurations = new TaskBoardConfiguration[configurationList
				.size()];
		configurationList.toArray(taskBoardConfigurations);
		Arrays.sort(taskBoardConfigurations);
	}

	/**
	 * Membership uses List.contains, and so TaskBoardConfiguration.equals, unlike the identity
	 * check in the change helper. Entries not in the array are ignored.
	 */
	private void deleteTaskBoardConfiguration(List<TaskBoardConfiguration> configurations) {
		dirty = true;
		setPageComplete(true);
		List<TaskBoardConfiguration> configurationList = new ArrayList<TaskBoardConfiguration>();
		for (TaskBoardConfiguration configuration : taskBoardConfigurations) {
			if (!configurations.contains(configuration)) {
				configurationList.add(configuration);
			}
		}
		taskBoardConfigurations = new TaskBoardConfiguration[configurationList
				.size()];
		configurationList.toArray(taskBoardConfigurations);
		Arrays.sort(taskBoardConfigurations);
	}

	/**
	 * True once any edit has been applied on this page.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Returns the page's own array, not a copy; it is null if the page was never shown.
	 */
	public TaskBoardConfiguration[] getTaskBoardConfigurations() {
		return taskBoardConfigurations;
	}

	/**
	 * Edits the first selected element and returns early on an empty selection. Cancelling the
	 * dialog leaves the list untouched.
	 */
	private void changeTaskBoardConfiguration() {
		final IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		TaskBoardConfiguration taskBoardConfiguration = (TaskBoardConfiguration) selection
				.getFirstElement();
		if (taskBoardConfiguration == null) {
			return;
		}
		ConfigureTaskboardWizard wizard = new ConfigureTaskboardWizard(
				((TaskBoardConfigurationsWizard) getWizard()).getProjectSite(),
				taskBoardConfiguration);
		WizardDialog wizardDialog = new WizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (wizardDialog.open() == IDialogConstants.OK_ID) {
			dirty = true;
			TaskBoardConfiguration newConfiguration = wizard.getTaskBoardConfiguration();
			// Keeps renames linked to the first id. For example, an entry with id "A" and no
			// original id renamed to "B" gets original id "A". Renaming it again to "C" copies "A"
			// forward, because the old entry now has an original id.
			if (taskBoardConfiguration.getOriginalId() == null) {
				newConfiguration.setOriginalId(taskBoardConfiguration.getId());
			} else {
				newConfiguration.setOriginalId(taskBoardConfiguration.getOriginalId());
			}
			// The original id is already set here, so the helper's null check will not overwrite
			// it.
			changeTaskBoardConfiguration(taskBoardConfiguration, newConfiguration);
			viewer.refresh();
		}
	}

	private void deleteTaskBoardConfiguration() {
		final IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();

		// A single selection names the configuration id in the question; any other count uses the
		// generic message.
		String message;
		if (selection.size() == 1) {
			TaskBoardConfiguration configuration = (TaskBoardConfiguration) selection.getFirstElement();
			message = Messages.KanbanBoardConfigurationsWizardPage_13
					+ configuration.getId() + "?"; //$NON-NLS-1$
		} else {
			message = Messages.TaskBoardConfigurationsWizardPage_3;
		}
		// Answering No returns without changing anything.
		if (!MessageDialog.openQuestion(getShell(),
				Messages.TaskBoardConfigurationsWizardPage_4, message)) {
			return;
		}

		List<TaskBoardConfiguration> deleteList = new ArrayList<TaskBoardConfiguration>();
		// Casts every selected element, so the viewer must contain only TaskBoardConfiguration
		// instances.
		for (Object object : selection.toArray()) {
			deleteList.add((TaskBoardConfiguration) object);
		}
		deleteTaskBoardConfiguration(deleteList);
		viewer.refresh();
	}

	/**
	 * These two fields carry results out of the anonymous Runnable, which cannot assign to local
	 * variables. BusyIndicator.showWhile runs the Runnable synchronously on the calling thread, so
	 * both fields are set when it returns.
	 */
	private TaskBoardConfiguration newConfiguration;

	private Exception exception;

	private void addTaskBoardConfiguration() {
		// Cleared first so a failure from an earlier attempt does not abort this one.
		exception = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@Override
			public void run() {
				try {
					// Asks the wizard's connector for a default configuration for the current
					// project, under a busy cursor.
					newConfiguration = ((TaskBoardConfigurationsWizard) getWizard())
							.getConnector().createDefaultTaskBoardConfiguration(
									((TaskBoardConfigurationsWizard) getWizard())
									.getProjectSite().getProjectId(), true);
					String id = newConfiguration.getId();
					String name = id;
					int suffix = 0;
					// Tries the default id first, then id_1, id_2 and so on, until no existing
					// configuration has that id. For example, with "Default" and "Default_1"
					// present, the loop picks "Default_2". The chosen name becomes both the id and
					// the original id.
					while (true) {
						boolean nameExists = false;
						for (TaskBoardConfiguration configuration : taskBoardConfigurations) {
							if (configuration.getId().equals(name)) {
								nameExists = true;
								break;
							}
						}
						if (!nameExists) {
							newConfiguration.setId(name);
							newConfiguration.setOriginalId(name);
							break;
						}
						++suffix;
						name = id + "_" + suffix; //$NON-NLS-1$
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		});
		// Logs through the desktop activator, shows the message in an error dialog, and skips the
		// configuration wizard.
		if (exception != null) {
			com.galroto.desktop.Activator.handleError(exception);
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TaskBoardConfigurationsWizardPage_5, exception.getMessage());
			return;
		}
		// The wizard is built without a configuration and then given the generated default through
		// the setter. This path uses ClosableWizardDialog, while change and copy use a plain
		// WizardDialog.
		ConfigureTaskboardWizard wizard = new ConfigureTaskboardWizard(
				((TaskBoardConfigurationsWizard) getWizard())
						.getProjectSite(), null);
		wizard.setTaskBoardConfiguration(newConfiguration);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display
				.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() == IDialogConstants.OK_ID) {
			TaskBoardConfiguration configuration = wizard.getTaskBoardConfiguration();
			// After OK, the original id is reset to whatever id was entered in the wizard, so the
			// entry counts as new regardless of the generated name.
			configuration.setOriginalId(configuration.getId());
			addTaskBoardConfiguration(configuration);
			viewer.refresh();
		}
	}

	/**
	 * Clones the first selected configuration and blanks its id and original id, so the user must
	 * enter a new id. On OK it is stored like a fresh addition, with the original id set to the
	 * entered id. An empty selection returns without opening a dialog.
	 */
	private void copyTaskBoardConfiguration() {
		final IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		TaskBoardConfiguration taskBoardConfiguration = (TaskBoardConfiguration) selection
				.getFirstElement();
		if (taskBoardConfiguration == null) {
			return;
		}
		TaskBoardConfiguration clone = taskBoardConfiguration.clone();
		clone.setId(""); //$NON-NLS-1$
		clone.setOriginalId(""); //$NON-NLS-1$
		ConfigureTaskboardWizard wizard = new ConfigureTaskboardWizard(
				((TaskBoardConfigurationsWizard) getWizard())
						.getProjectSite(), clone);
		WizardDialog wizardDialog = new WizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (wizardDialog.open() == IDialogConstants.OK_ID) {
			TaskBoardConfiguration configuration = wizard.getTaskBoardConfiguration();
			configuration.setOriginalId(configuration.getId());
			addTaskBoardConfiguration(configuration);
			viewer.refresh();
		}
	}
}
