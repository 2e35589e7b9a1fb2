/*
 * Shows the project's kanban board configurations in a one-column table and lets the user add,
 * change, copy or delete them through buttons, a context menu, the Del key or opening a row. The
 * list is read from the enclosing KanbanBoardConfigurationsWizard the first time the page becomes
 * visible, and is then kept in a local array. Every accepted edit builds a new sorted array, sets
 * the dirty flag and marks the page complete. The content provider reads that same array on each
 * refresh. Adding asks the wizard's connector for a default configuration, then makes its id
 * unique before opening the editing wizard.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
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

public class KanbanBoardConfigurationsWizardPage extends WizardPage {

	/**
	 * Null until setVisible first loads it from the wizard. The edit helpers replace it with a new
	 * array rather than changing it in place.
	 */
	private KanbanBoardConfiguration[] kanbanBoardConfigurations;
	private Table table;
	private TableViewer viewer;
	private Button addButton;
	private Button changeButton;
	private Button deleteButton;
	private Button copyButton;
	/**
	 * Set by any accepted add, change or delete, and exposed through isDirty.
	 */
	private boolean dirty = false;
	/**
	 * Kept as a field so the Runnable in addKanbanBoardConfiguration() can hand its result back to
	 * the enclosing method.
	 */
	private KanbanBoardConfiguration newConfiguration;
	/**
	 * Holds a failure caught inside the busy-indicator Runnable, which cannot throw checked
	 * exceptions itself. It is reset before each add.
	 */
	private Exception exception;

	/**
	 * Must be no longer than columnLayouts, because createControl indexes both arrays with the
	 * same loop counter.
	 */
	private String[] columnHeaders = { "" };

	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(450, 450,
			true) };

	/**
	 * Registers the page under the name "mainPage", with a localized title and a banner image from
	 * the plug-in.
	 */
	public KanbanBoardConfigurationsWizardPage() {
		super(
				"mainPage", Messages.KanbanBoardConfigurationsWizardPage_2, Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {

		Composite outerContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		outerContainer.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		outerContainer.setLayoutData(data);

		table = new Table(outerContainer, SWT.MULTI | SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLinesVisible(true);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 500;
		data.heightHint = 200;
		table.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();

		// With one header and one weight entry, this loop creates a single resizable column that
		// fills the table.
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
		// The input object is ignored, because ConfigurationContentProvider reads the page's array
		// directly. Until that array is loaded, the table shows no rows.
		viewer.setInput(this);

		table.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {
				// Do nothing
			}

			public void keyPressed(KeyEvent e) {
				// Del with an empty selection is ignored. Otherwise it goes through the same
				// confirmation dialog as the Delete button.
				if (e.keyCode == SWT.DEL) {
					if (!viewer.getSelection().isEmpty()) {
						deleteKanbanBoardConfiguration();
					}
				}
			}

		});

		MenuManager menuMgr = new MenuManager("kanbanConfigurationsPopup");
		Menu menu = menuMgr.createContextMenu(table);
		// Because setRemoveAllWhenShown is on, this listener rebuilds the menu each time it opens.
		// Add is always shown, Change and Copy only for exactly one selected row, and Delete for
		// one or more.
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Action addAction = new Action() {
					public ImageDescriptor getImageDescriptor() {
						return super.getImageDescriptor();
					}

					public String getText() {
						return Messages.KanbanBoardConfigurationsWizardPage_4;
					}

					public void run() {
						addKanbanBoardConfiguration();
					}
				};
				manager.add(addAction);
				if (!viewer.getSelection().isEmpty()) {
					manager.add(new Separator());
					IStructuredSelection selection = (IStructuredSelection) viewer
							.getSelection();
					if (selection.size() == 1) {
						Action changeAction = new Action() {
							public ImageDescriptor getImageDescriptor() {
								return super.getImageDescriptor();
							}

							public String getText() {
								return Messages.KanbanBoardConfigurationsWizardPage_5;
							}

							public void run() {
								changeKanbanBoardConfiguration();
							}
						};
						manager.add(changeAction);
						Action copyAction = new Action() {
							public ImageDescriptor getImageDescriptor() {
								return super.getImageDescriptor();
							}

							public String getText() {
								return Messages.KanbanBoardConfigurationsWizardPage_6;
							}

							public void run() {
								copyKanbanBoardConfiguration();
							}
						};
						manager.add(copyAction);
					}
					Action deleteAction = new Action() {
						public ImageDescriptor getImageDescriptor() {
							return super.getImageDescriptor();
						}

						public String getText() {
							return Messages.KanbanBoardConfigurationsWizardPage_7;
						}

						public void run() {
							deleteKanbanBoardConfiguration();
						}
					};
					manager.add(deleteAction);
				}
			}
		});
		menuMgr.setRemoveAllWhenShown(true);
		table.setMenu(menu);

		Composite buttonGroup = new Composite(outerContainer, SWT.NONE);
		layout = new GridLayout();
		// The four buttons, Add, Change, Delete and Copy, share equal-width columns in a centred
		// row.
		layout.numColumns = 4;
		layout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(layout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(data);

		addButton = new Button(buttonGroup, SWT.PUSH);
		addButton
				.setText(Messages.KanbanBoardConfigurationsWizardPage_4);
		data = new GridData(GridData.FILL_HORIZONTAL);
		addButton.setLayoutData(data);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addKanbanBoardConfiguration();
			}
		});

		changeButton = new Button(buttonGroup, SWT.PUSH);
		changeButton
				.setText(Messages.KanbanBoardConfigurationsWizardPage_5);
		// Change, Delete and Copy start disabled, because nothing is selected yet; the table's
		// selection listener enables them.
		changeButton.setEnabled(false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		changeButton.setLayoutData(data);
		changeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeKanbanBoardConfiguration();
			}
		});

		deleteButton = new Button(buttonGroup, SWT.PUSH);
		deleteButton
				.setText(Messages.KanbanBoardConfigurationsWizardPage_7);
		deleteButton.setEnabled(false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		deleteButton.setLayoutData(data);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteKanbanBoardConfiguration();
			}
		});

		copyButton = new Button(buttonGroup, SWT.PUSH);
		copyButton
				.setText(Messages.KanbanBoardConfigurationsWizardPage_6);
		copyButton.setEnabled(false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		copyButton.setLayoutData(data);
		copyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				copyKanbanBoardConfiguration();
			}
		});

		table.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				// Change and Copy act on a single configuration, so they need exactly one row.
				// Delete accepts any non-empty selection.
				changeButton.setEnabled(selection.size() == 1);
				copyButton.setEnabled(selection.size() == 1);
				deleteButton.setEnabled(!selection.isEmpty());
			}

		});

		// Opening a row, usually by double-click, edits the first selected configuration, as the
		// Change button does.
		viewer.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				changeKanbanBoardConfiguration();
			}

		});

		setMessage(Messages.KanbanBoardConfigurationsWizardPage_12);
		// The page stays incomplete until one of the edit helpers marks it complete after a
		// change.
		setPageComplete(false);

		setControl(outerContainer);
	}

	/**
	 * Copies the current entries plus the new one into a fresh array and sorts it. Arrays.sort
	 * needs the elements to be Comparable. It expects the array to have been loaded by setVisible
	 * already.
	 */
	private void addKanbanBoardConfiguration(
			KanbanBoardConfiguration kanbanBoardConfiguration) {
		dirty = true;
		setPageComplete(true);
		List<KanbanBoardConfiguration> list = new ArrayList<KanbanBoardConfiguration>();
		for (KanbanBoardConfiguration cfg : kanbanBoardConfigurations) {
			list.add(cfg);
		}
		list.add(kanbanBoardConfiguration);
		kanbanBoardConfigurations = new KanbanBoardConfiguration[list.size()];
		list.toArray(kanbanBoardConfigurations);
		Arrays.sort(kanbanBoardConfigurations);
	}

	/**
	 * Rebuilds the array without oldConfig and with newConfig. Matching uses identity (!=), so
	 * only that exact instance is dropped. If oldConfig is not found, newConfig is still appended.
	 * Example: [A, B] with old=B and new=B2 gives the sorted [A, B2].
	 */
	private void changeKanbanBoardConfiguration(
			KanbanBoardConfiguration oldConfig,
			KanbanBoardConfiguration newConfig) {
		dirty = true;
		setPageComplete(true);
		List<KanbanBoardConfiguration> list = new ArrayList<KanbanBoardConfiguration>();
		for (KanbanBoardConfiguration cfg : kanbanBoardConfigurations) {
			if (cfg != oldConfig) {
				list.add(cfg);
			} else {
				// newConfig inherits the replaced entry's original id only when it has none of its
				// own.
				if (newConfig.getOriginalId() == null) {
					newConfig.setOriginalId(cfg.getOriginalId());
				}
			}
		}
		list.add(newConfig);
		kanbanBoardConfigurations = new KanbanBoardConfiguration[list.size()];
		list.toArray(kanbanBoardConfigurations);
		Arrays.sort(kanbanBoardConfigurations);
	}

	/**
	 * Keeps every entry not found in configs. Unlike the change helper, contains() compares with
	 * equals, so any entry equal to one being deleted is also removed.
	 */
	private void deleteKanbanBoardConfiguration(
			List<KanbanBoardConfiguration> configs) {
		dirty = true;
		setPageComplete(true);
		List<KanbanBoardConfiguration> list = new ArrayList<KanbanBoardConfiguration>();
		for (KanbanBoardConfiguration cfg : kanbanBoardConfigurations) {
			if (!configs.contains(cfg))
				list.add(cfg);
		}
		kanbanBoardConfigurations = new KanbanBoardConfiguration[list.size()];
		list.toArray(kanbanBoardConfigurations);
		Arrays.sort(kanbanBoardConfigurations);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		// The list is loaded only on the first show. Later shows, for example after Back and Next,
		// keep the edited local array instead of reloading from the wizard.
		if (visible && kanbanBoardConfigurations == null) {
			kanbanBoardConfigurations = ((KanbanBoardConfigurationsWizard) getWizard())
					.getKanbanBoardConfigurations();
			viewer.refresh();
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public KanbanBoardConfiguration[] getKanbanBoardConfigurations() {
		return kanbanBoardConfigurations;
	}

	/**
	 * Runs the configuration wizard on the first selected entry. On OK it replaces that entry with
	 * the wizard's result and refreshes the table. Cancelling leaves everything unchanged.
	 */
	private void changeKanbanBoardConfiguration() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		KanbanBoardConfiguration kanbanBoardConfiguration = (KanbanBoardConfiguration) selection
				.getFirstElement();
		KanbanBoardConfigurationWizard wizard = new KanbanBoardConfigurationWizard(
				((KanbanBoardConfigurationsWizard) getWizard())
						.getProjectSite(), kanbanBoardConfiguration,
				(KanbanBoardConfigurationsWizard) getWizard());
		WizardDialog dialog = new WizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (dialog.open() == WizardDialog.OK) {
			dirty = true;
			KanbanBoardConfiguration newConfiguration = wizard
					.getKanbanBoardConfiguration();
			// The original id is carried along the chain of edits. An entry with no original id
			// passes on its own id, and an entry that already has one passes that on. The result
			// keeps pointing at the first id even after renames.
			if (kanbanBoardConfiguration.getOriginalId() == null) {
				newConfiguration.setOriginalId(kanbanBoardConfiguration.getId());
			} else {
				newConfiguration.setOriginalId(kanbanBoardConfiguration
						.getOriginalId());
			}
			changeKanbanBoardConfiguration(kanbanBoardConfiguration,
					newConfiguration);
			viewer.refresh();
		}
	}

	private void deleteKanbanBoardConfiguration() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		String message;
		// A single selection gets a confirmation naming its id. Several rows get a generic
		// question.
		if (selection.size() == 1) {
			KanbanBoardConfiguration configuration = (KanbanBoardConfiguration) selection
					.getFirstElement();
			message = Messages.KanbanBoardConfigurationsWizardPage_13
					+ configuration.getId() + "?"; //$NON-NLS-1$
		} else {
			message = Messages.KanbanBoardConfigurationsWizardPage_15;
		}
		if (!MessageDialog.openQuestion(getShell(),
				Messages.KanbanBoardConfigurationsWizardPage_16,
				message)) {
			return;
		}
		List<KanbanBoardConfiguration> list = new ArrayList<KanbanBoardConfiguration>();
		for (Object element : selection.toArray()) {
			list.add((KanbanBoardConfiguration) element);
		}
		deleteKanbanBoardConfiguration(list);
		viewer.refresh();
		// The deleted rows were the selection, so the dependent buttons are reset directly after
		// the refresh.
		changeButton.setEnabled(false);
		copyButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	/**
	 * Builds a default configuration under a busy cursor, makes its id unique, and then opens the
	 * configuration wizard with it. The result is added only if the dialog returns OK.
	 */
	private void addKanbanBoardConfiguration() {
		exception = null;

		// showWhile runs the Runnable on the calling thread and returns when it ends. The
		// exception field can therefore be checked straight after this call.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			public void run() {
				try {
					newConfiguration = (
							(KanbanBoardConfigurationsWizard) getWizard())
								.getConnector().createDefaultKanbanBoardConfiguration(
										((KanbanBoardConfigurationsWizard) getWizard())
										.getProjectSite().getProjectId(), false);
					String newConfigurationName = newConfiguration.getId();
					String id = newConfigurationName;
					int suffix = 0;
					// Append a numeric suffix until the id is unique
					loop: while (true) {
						for (KanbanBoardConfiguration cfg : kanbanBoardConfigurations) {
							if (cfg.getId().equals(id)) {
								suffix++;
								id = newConfigurationName + "_" + suffix;
								continue loop;
							}
						}
						newConfiguration.setId(id);
						break;
					}
				} catch (Exception e) {
					exception = e;
				}
			}

		});

		// A failure is reported to the desktop plug-in's error handler and shown in a dialog, and
		// no wizard is opened.
		if (exception != null) {
			com.galroto.desktop.Activator.handleError(exception);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.KanbanBoardConfigurationsWizardPage_18,
					exception.getMessage());
			return;
		}

		// The wizard is created without an existing configuration, and the new default one is
		// passed through setKanbanBoardConfiguration instead.
		KanbanBoardConfigurationWizard wizard = new KanbanBoardConfigurationWizard(
				((KanbanBoardConfigurationsWizard) getWizard())
						.getProjectSite(), null,
				(KanbanBoardConfigurationsWizard) getWizard());
		wizard.setKanbanBoardConfiguration(newConfiguration);
		WizardDialog dialog = new ClosableWizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (dialog.open() == WizardDialog.OK) {
			addKanbanBoardConfiguration(wizard.getKanbanBoardConfiguration());
			viewer.refresh();
		}
	}

	/**
	 * Clones the single selected configuration, clears its id, and opens the wizard on the clone.
	 * On OK the result is added as a new entry, and the source entry is left as it is.
	 */
	private void copyKanbanBoardConfiguration() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		KanbanBoardConfiguration kanbanBoardConfiguration = (KanbanBoardConfiguration) selection
				.getFirstElement();
		KanbanBoardConfiguration newConfiguration = kanbanBoardConfiguration
				.clone();
		newConfiguration.setId("");
		KanbanBoardConfigurationWizard wizard = new KanbanBoardConfigurationWizard(
				((KanbanBoardConfigurationsWizard) getWizard())
						.getProjectSite(), newConfiguration,
				(KanbanBoardConfigurationsWizard) getWizard());
		WizardDialog dialog = new WizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (dialog.open() == WizardDialog.OK) {
			addKanbanBoardConfiguration(wizard.getKanbanBoardConfiguration());
			viewer.refresh();
		}
	}

	/**
	 * Supplies the configuration id as the text of column 0. Any other column gets an empty
	 * string, and no column has an image.
	 */
	static class ConfigurationLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			KanbanBoardConfiguration configuration = (KanbanBoardConfiguration) element;
			switch (columnIndex) {
			case 0:
				return configuration.getId();
			default:
				return "";
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

	}

	/**
	 * Inner (non-static) class, so it can read the page's current array on every refresh. It
	 * returns an empty array while that array is still null.
	 */
	class ConfigurationContentProvider implements IStructuredContentProvider {

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		public Object[] getElements(Object inputElement) {
			if (kanbanBoardConfigurations == null) {
				return new KanbanBoardConfiguration[0];
			} else {
				return kanbanBoardConfigurations;
			}
		}

	}

}
