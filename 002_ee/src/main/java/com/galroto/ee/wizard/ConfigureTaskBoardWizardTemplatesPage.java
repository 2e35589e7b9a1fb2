/*
 * Wizard page for editing a list of story templates and, for the one selected template, its
 * ordered list of task artifacts. Two table viewers share this page's state: the templates viewer
 * lists storyTemplates, and the tasks viewer lists the tasks of selectedTemplate. Both content
 * providers read these fields on every refresh. storyTemplates stays null until the page is first
 * shown, when setVisible loads it from the owning wizard. Each button handler changes the lists in
 * place, refreshes the affected viewer, calls setButtonEnablement and sets dirty, and the wizard
 * can read the outcome through getStoryTemplates and isDirty.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.NewStoryTemplateDialog;
import com.galroto.ee.dialogs.NewStoryTemplateTaskDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConfigureTaskBoardWizardTemplatesPage extends WizardPage {

	private Table templatesTable;

	private TableViewer templatesViewer;

	private Table tasksTable;

	private TableViewer tasksViewer;

	private Button renameTemplateButton;

	private Button deleteTemplateButton;

	private Group tasksGroup;

	private Button changeTaskButton;

	private Button removeTaskButton;

	private Button upButton;

	private Button downButton;

	/**
	 * Templates shown in the upper table; null until setVisible(true) first runs, and the content
	 * provider shows an empty table until then.
	 */
	private List<TaskBoardStoryTemplate> storyTemplates;

	/**
	 * Template whose tasks fill the lower table; set from the templates selection, or null when
	 * nothing is selected.
	 */
	private TaskBoardStoryTemplate selectedTemplate;

	/**
	 * Set by every edit handler after a change is accepted; nothing on this page clears it.
	 */
	private boolean dirty;

	/**
	 * Constructor
	 */
	public ConfigureTaskBoardWizardTemplatesPage() {
		super("templatesPage",
				Messages.ConfigureTaskBoardWizardTemplatesPage_0, Activator
						.getDefault().getImageDescriptor(
								"tracker_query_wizban.gif"));

		// The page starts complete; only setVisible clears this, when the templates wizard has no
		// configuration.
		setPageComplete(true);
	}

	/*
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		GridLayout gridLayout;
		Group selectTabGroup;
		Button newTemplateButton;

		Composite outerContainer = new Composite(parent, SWT.NONE);

		gridLayout = new GridLayout();
		outerContainer.setLayout(gridLayout);
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		selectTabGroup = new Group(outerContainer, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		selectTabGroup.setLayout(gridLayout);
		selectTabGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		selectTabGroup.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_1);

		// An empty header array means createTable adds no columns or layout data, so the templates
		// list has no header row.
		templatesTable = createTable(selectTabGroup, new String[] { },
				new ColumnWeightData[] { new ColumnWeightData(450, 450, true) },
				false, false);
		templatesViewer = new TableViewer(templatesTable);
		templatesViewer.setContentProvider(new TemplatesContentProvider());
		templatesViewer.setLabelProvider(new TemplatesLabelProvider());
		// The input object is not used; the content provider reads storyTemplates directly.
		templatesViewer.setInput(this);

		Composite templatesButtonGroup = new Composite(selectTabGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = true;
		templatesButtonGroup.setLayout(gridLayout);
		templatesButtonGroup.setLayoutData(new GridData(
				GridData.HORIZONTAL_ALIGN_CENTER));

		newTemplateButton = new Button(templatesButtonGroup, SWT.PUSH);
		newTemplateButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_2);
		newTemplateButton.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		newTemplateButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {
				final NewStoryTemplateDialog dialog = new NewStoryTemplateDialog(
						getShell(), null);
				if (dialog.open() == Dialog.OK) {
					storyTemplates.add(dialog.getStoryTemplate());
					templatesViewer.refresh();
					// Selecting the new template through a hand-built one-element selection;
					// toList, toArray and iterator all build from the single template returned by
					// the dialog.
					templatesViewer.setSelection(new IStructuredSelection() {

						public boolean isEmpty() {
							return false;
						}

						public List toList() {
							List templateList = new ArrayList();
							templateList.add(dialog.getStoryTemplate());
							return templateList;
						}

						public Object[] toArray() {
							return this.toList().toArray();
						}

						public int size() {
							return 1;
						}

						public Iterator iterator() {
							return this.toList().iterator();
						}

						public Object getFirstElement() {
							return dialog.getStoryTemplate();
						}

					});

					// Setting the selection in code does not raise the table's SWT selection
					// event, so this handler updates selectedTemplate and the tasks table itself.
					selectedTemplate = dialog.getStoryTemplate();
					tasksViewer.refresh();
					setButtonEnablement();
					dirty = true;
				}
			}

		});

		renameTemplateButton = new Button(templatesButtonGroup, SWT.PUSH);
		renameTemplateButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_3);
		renameTemplateButton.setEnabled(false);
		renameTemplateButton.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		renameTemplateButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {
				renameTemplate();
			}

		});

		deleteTemplateButton = new Button(templatesButtonGroup, SWT.PUSH);
		deleteTemplateButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_4);
		deleteTemplateButton.setEnabled(false);
		deleteTemplateButton.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		deleteTemplateButton.addSelectionListener(new SelectionAdapter() {

			@SuppressWarnings("unchecked")
			public void widgetSelected(final SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) templatesViewer
						.getSelection();

				String message;
				// For one template, the message names it and ends with the closing quote and
				// question mark added here; for several, a general message is used.
				if (selection.size() == 1) {
					final TaskBoardStoryTemplate storyTemplate = (TaskBoardStoryTemplate) selection
							.getFirstElement();
					message = Messages.ConfigureTaskBoardWizardTemplatesPage_5
							+ storyTemplate.getName() + "'?";
				} else {
					message = Messages.ConfigureTaskBoardWizardTemplatesPage_7;
				}

				if (!MessageDialog.openQuestion(getShell(),
						Messages.ConfigureTaskBoardWizardTemplatesPage_deleteTemplateConfirm, message)) {
					return;
				}

				// Removal is by element, so every selected template is removed whatever its
				// position.
				Iterator iter = selection.iterator();
				while (iter.hasNext()) {
					storyTemplates.remove(iter.next());
				}

				templatesViewer.refresh();
				setButtonEnablement();
				dirty = true;
			}

		});

		// Updates selectedTemplate on user selection so that the following tasks refresh shows the
		// right template's tasks.
		templatesTable.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {
				final IStructuredSelection selection = (IStructuredSelection) templatesViewer
						.getSelection();
				if (selection.isEmpty()) {
					selectedTemplate = null;
				} else {
					selectedTemplate = (TaskBoardStoryTemplate) selection
							.getFirstElement();
				}

				tasksViewer.refresh();
				setButtonEnablement();
			}

		});

		// Double-clicking or otherwise opening a template row does the same as the rename button.
		templatesViewer.addOpenListener(new IOpenListener() {

			public void open(final OpenEvent event) {
				renameTemplate();
			}

		});

		// Tasks Group
		tasksGroup = new Group(outerContainer, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		tasksGroup.setLayout(gridLayout);
		tasksGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		tasksGroup.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_9);

		// Two resizable columns, title and description, weighted 300 to 500, with headers and grid
		// lines shown.
		tasksTable = createTable(tasksGroup, new String[] {
				Messages.ConfigureTaskBoardWizardTemplatesPage_10, Messages.ConfigureTaskBoardWizardTemplatesPage_11 },
				new ColumnWeightData[] {
						new ColumnWeightData(300, 300, true),
						new ColumnWeightData(500, 500, true) }, true, true);
		tasksViewer = new TableViewer(tasksTable);
		tasksViewer.setContentProvider(new TasksContentProvider());
		tasksViewer.setLabelProvider(new TasksLabelProvider());
		tasksViewer.setInput(this);

		tasksTable.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {
				setButtonEnablement();
			}

		});

		tasksViewer.addOpenListener(new IOpenListener() {

			public void open(final OpenEvent event) {
				changeTask();
			}

		});

		Composite tasksButtonGroup = new Composite(tasksGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		gridLayout.makeColumnsEqualWidth = true;
		tasksButtonGroup.setLayout(gridLayout);
		tasksButtonGroup.setLayoutData(new GridData(
				GridData.HORIZONTAL_ALIGN_CENTER));

		Button addTaskButton;
		addTaskButton = new Button(tasksButtonGroup, SWT.PUSH);
		addTaskButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_12);
		addTaskButton.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		addTaskButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				final NewStoryTemplateTaskDialog dialog = new NewStoryTemplateTaskDialog(
						getShell(), null);
				if (dialog.open() == Dialog.OK) {
					// selectedTemplate is non-null here because setButtonEnablement shows the
					// tasks group only when exactly one template is selected.
					selectedTemplate.addTask(dialog.getTask());
					tasksViewer.refresh();
					dirty = true;
				}
			}
		});

		changeTaskButton = new Button(tasksButtonGroup, SWT.PUSH);
		changeTaskButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_13);
		changeTaskButton.setEnabled(false);
		changeTaskButton.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		changeTaskButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {
				changeTask();
			}

		});

		removeTaskButton = new Button(tasksButtonGroup, SWT.PUSH);
		removeTaskButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_14);
		removeTaskButton.setEnabled(false);
		removeTaskButton.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		removeTaskButton.addSelectionListener(new SelectionAdapter() {

			@SuppressWarnings("unchecked")
			public void widgetSelected(final SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tasksViewer
						.getSelection();

				String message;
				// Mirrors the template delete prompt: one task is named by its title, several get
				// a general message.
				if (selection.size() == 1) {
					final Artifact task = (Artifact) selection
							.getFirstElement();
					message = Messages.ConfigureTaskBoardWizardTemplatesPage_15
							+ task.getTitle() + "'?";
				} else {
					message = Messages.ConfigureTaskBoardWizardTemplatesPage_17;
				}

				if (!MessageDialog.openQuestion(getShell(),
						Messages.ConfigureTaskBoardWizardTemplatesPage_removeTaskConfirm, message)) {
					return;
				}

				// The selection is read again after the confirmation dialog closes, and each
				// selected task is removed from the selected template.
				selection = (IStructuredSelection) tasksViewer.getSelection();
				Iterator iter = selection.iterator();
				while (iter.hasNext()) {
					selectedTemplate.removeTask((Artifact) iter.next());
				}

				tasksViewer.refresh();
				setButtonEnablement();
				dirty = true;
			}

		});

		upButton = new Button(tasksButtonGroup, SWT.PUSH);
		upButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_19);
		upButton.setEnabled(false);
		upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent evt) {
				// allItems is captured before the list changes, so each getData call returns the
				// task that was at that row before the move.
				TableItem[] allItems = tasksTable.getItems();
				TableItem[] selectedItems = tasksTable.getSelection();
				int[] selectedIndices = tasksTable.getSelectionIndices();
				tasksTable.setSelection(selectedItems);

				// Ascending order lets each task swap with the row above it. Example: for tasks
				// a,b,c,d with rows 1 and 2 selected, b moves to give b,a,c,d, then c moves to
				// give b,c,a,d. The enablement rule keeps row 0 out of the selection, so the index
				// never goes below zero.
				for (int i = 0; i < selectedIndices.length; i++) {
					selectedTemplate.getTasks().remove(selectedIndices[i]);
					selectedTemplate.getTasks().add(selectedIndices[i] - 1,
							(Artifact) allItems[selectedIndices[i]].getData());
				}

				// Reselects the same row widgets, which still hold the moved tasks until the
				// refresh below redraws them in their new order.
				tasksTable.setSelection(selectedItems);
				tasksViewer.refresh();
				setButtonEnablement();
				dirty = true;
			}

		});

		downButton = new Button(tasksButtonGroup, SWT.PUSH);
		downButton.setText(Messages.ConfigureTaskBoardWizardTemplatesPage_20);
		downButton.setEnabled(false);
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent evt) {
				TableItem[] allItems = tasksTable.getItems();
				TableItem[] selectedItems = tasksTable.getSelection();
				int[] selectedIndices = tasksTable.getSelectionIndices();
				tasksTable.setSelection(selectedItems);

				// Iterate backwards, since the indices change as items are
				// moved
				for (int i = selectedIndices.length - 1; i >= 0; i--) {
					selectedTemplate.getTasks().remove(selectedIndices[i]);
					selectedTemplate.getTasks().add(selectedIndices[i] + 1,
							(Artifact) allItems[selectedIndices[i]].getData());
				}

				tasksTable.setSelection(selectedItems);
				tasksViewer.refresh();
				setButtonEnablement();
				dirty = true;
			}

		});

		// The tasks group stays hidden until exactly one template is selected.
		tasksGroup.setVisible(false);

		setMessage(Messages.ConfigureTaskBoardWizardTemplatesPage_21);
		setControl(outerContainer);
	}

	/**
	 * Loads the template list lazily, the first time the page is shown, because the wizard's data
	 * is fetched only here.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		// Initialize only when we become visible
		if (visible && storyTemplates == null) {
			// Any wizard other than these two would fail the cast in the else branch.
			if (getWizard() instanceof ConfigureTaskboardWizard) {
				storyTemplates = ((ConfigureTaskboardWizard) getWizard())
						.getStoryTemplates();
			} else {
				TaskBoardConfiguration configuration = ((ConfigureTaskboardTemplatesWizard) getWizard())
						.getConfiguration();
				// With no configuration, an empty list keeps the viewer usable while the error
				// message and incomplete state block finishing.
				if (configuration == null) {
					storyTemplates = new ArrayList<TaskBoardStoryTemplate>();

					// Show error message if TaskBoard configuration is null
					setErrorMessage(Messages.ConfigureTaskBoardWizardTemplatesPage_22);
					setPageComplete(false);
				} else {
					storyTemplates = configuration.getStoryTemplates();
				}
			}

			templatesViewer.refresh();
		}
	}

	public List<TaskBoardStoryTemplate> getStoryTemplates() {
		return storyTemplates;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Recomputes which controls are enabled from both viewers' selections; every change to the
	 * tables or lists calls it afterwards.
	 */
	private void setButtonEnablement() {
		IStructuredSelection selection = (IStructuredSelection) templatesViewer
				.getSelection();

		// Rename and the tasks group need exactly one template selected; delete works on any
		// non-empty selection.
		tasksGroup.setVisible(selection.size() == 1);
		renameTemplateButton.setEnabled(selection.size() == 1);
		deleteTemplateButton.setEnabled(!selection.isEmpty());
		// Resets selectedTemplate from the current selection, so after a delete it no longer
		// points to a removed template.
		if (selection.isEmpty()) {
			selectedTemplate = null;
		} else {
			selectedTemplate = (TaskBoardStoryTemplate) selection
					.getFirstElement();
		}

		selection = (IStructuredSelection) tasksViewer.getSelection();
		// Change works on a single task, and remove works on one or more.
		changeTaskButton.setEnabled(selection.size() == 1);
		removeTaskButton.setEnabled(!selection.isEmpty());
		upButton.setEnabled(isUpButtonEnabled());
		downButton.setEnabled(isDownButtonEnabled());
	}

	/**
	 * Builds a multi-select, full-row table whose column count comes from columnHeaders;
	 * columnLayouts must have at least that many entries.
	 */
	private Table createTable(Group tableGroup, String[] columnHeaders,
			ColumnLayoutData[] columnLayouts, boolean headerVisible,
			boolean linesVisible) {
		Table table = new Table(tableGroup, SWT.FULL_SELECTION | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.MULTI);

		table.setLinesVisible(linesVisible);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// The width hint is fixed; a height hint is added only under
		// ConfigureTaskboardTemplatesWizard, which limits the table to 200 pixels.
		gd.widthHint = 500;

		if (getWizard() instanceof ConfigureTaskboardTemplatesWizard) {
			gd.heightHint = 200;
		}
		table.setLayoutData(gd);

		TableLayout tableLayout = new TableLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}

		table.setLayout(tableLayout);
		table.setHeaderVisible(headerVisible);
		return table;
	}

	private boolean isUpButtonEnabled() {
		int[] selectedRows = tasksTable.getSelectionIndices();
		// Up is disabled with no selection or when the first selected index is the top row,
		// because moving it would need index -1.
		if (selectedRows.length == 0 || selectedRows[0] == 0) {
			return false;
		}
		return true;
	}

	private boolean isDownButtonEnabled() {
		int[] selectedRows = tasksTable.getSelectionIndices();
		// Down is disabled when the last entry of the selection indices is the table's last row.
		// Example: with 4 rows and rows 1 and 3 selected, 3 equals 4-1, so the button is disabled.
		if (selectedRows.length == 0
				|| selectedRows[tasksTable.getSelectionCount() - 1] == tasksTable
						.getItemCount() - 1) {
			return false;
		}
		return true;
	}

	private void renameTemplate() {
		IStructuredSelection selection = (IStructuredSelection) templatesViewer
				.getSelection();
		// getFirstElement is used, so with several templates selected only the first is edited.
		TaskBoardStoryTemplate storyTemplate = (TaskBoardStoryTemplate) selection
				.getFirstElement();

		// Passes the existing template instead of null, which opens the dialog on that object; on
		// OK nothing is added, and the viewer is only refreshed.
		final NewStoryTemplateDialog dialog = new NewStoryTemplateDialog(
				ConfigureTaskBoardWizardTemplatesPage.this.getShell(),
				storyTemplate);
		if (dialog.open() == Dialog.OK) {
			templatesViewer.refresh();
			dirty = true;
		}
	}

	private void changeTask() {
		IStructuredSelection selection = (IStructuredSelection) tasksViewer
				.getSelection();
		// As with templates, only the first selected task is passed to the dialog.
		Artifact task = (Artifact) selection.getFirstElement();

		final NewStoryTemplateTaskDialog dialog = new NewStoryTemplateTaskDialog(
				ConfigureTaskBoardWizardTemplatesPage.this.getShell(), task);
		if (dialog.open() == Dialog.OK) {
			tasksViewer.refresh();
			dirty = true;
		}
	}

	/**
	 * Provides the labels for the templates TableViewer.
	 */
	static class TemplatesLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/*
		 * @see ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(final Object element, final int columnIndex) {
			TaskBoardStoryTemplate storyTemplate = (TaskBoardStoryTemplate) element;

			// The only column index with text is 0, the template name; any other index gets an
			// empty string.
			switch (columnIndex) {
			case 0: // Name
				return storyTemplate.getName();
			}

			return "";
		}

		/*
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			// No images are shown in this table.
			return null;
		}

	}

	/**
	 * Provides the contents for the templates TableViewer.
	 */
	class TemplatesContentProvider implements IStructuredContentProvider {

		/*
		 * @see IContentProvider#dispose()
		 */
		public void dispose() {
			// Do nothing
		}

		/*
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Do nothing
		}

		/*
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object obj) {
			// Before setVisible loads the list, an empty array keeps the viewer from failing on a
			// null list.
			if (storyTemplates == null) {
				return new TaskBoardStoryTemplate[0];
			}

			// The array is sized to the list, so toArray fills it and returns the same array.
			TaskBoardStoryTemplate[] storyTemplateArray = new TaskBoardStoryTemplate[storyTemplates
					.size()];
			storyTemplates.toArray(storyTemplateArray);
			return storyTemplateArray;
		}
	}

	/**
	 * Provides the labels for the tasks TableViewer.
	 */
	static class TasksLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/*
		 * @see ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(final Object element, final int columnIndex) {
			Artifact task = (Artifact) element;

			// A null description falls out of case 1 to the empty string below, as does any column
			// past 1.
			switch (columnIndex) {
			case 0: // Title
				return task.getTitle();
			case 1: // Description
				if (task.getDescription() != null) {
					return task.getDescription();
				}
			}

			return "";
		}

		/*
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			// Rows are text only.
			return null;
		}

	}

	/**
	 * Provides the contents for the tasks TableViewer.
	 */
	class TasksContentProvider implements IStructuredContentProvider {

		/*
		 * @see IContentProvider#dispose()
		 */
		public void dispose() {
			// Do nothing
		}

		/*
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Do nothing
		}

		/*
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object obj) {
			// With no template selected, the tasks table is empty.
			if (selectedTemplate == null) {
				return new Artifact[0];
			}

			// Returns the template's tasks in list order, which the up and down buttons change
			// directly through getTasks.
			List<Artifact> tasks = selectedTemplate.getTasks();

			Artifact[] taskArray = new Artifact[tasks.size()];
			tasks.toArray(taskArray);
			return taskArray;
		}
	}
}
