/*
 * Lists one repository's tasks from the task list in a table of id and summary, sorted by id, and
 * keeps the rows chosen on OK. The constructor flags set single or multiple selection and which
 * ids are offered: those starting "artf" when artifacts are included, and those starting "task"
 * when tasks are included. okPressed copies the viewer selection into selectedTasks before the
 * dialog closes, so getSelectedTasks is read afterwards. Opening a row by double-click or Enter
 * goes through the same okPressed path.
 */
package com.galroto.ee.tracker.ui.widget;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.tracker.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Lets the user choose tasks of a repository from the task list: artifacts,
 * tasks or both, one or several.
 */
public class TaskSelectionDialog extends GalroToTrayDialog {

	private final TaskRepository taskRepository;

	private final boolean multipleSelection;

	private final boolean includeArtifacts;

	private final boolean includeTasks;

	private TableViewer viewer;

	/**
	 * Starts empty, so a cancelled dialog yields an empty array, not null.
	 */
	private AbstractTask[] selectedTasks = new AbstractTask[0];

	/**
	 * @param includeArtifacts
	 *            whether artifacts ("artf…") are offered
	 * @param includeTasks
	 *            whether tasks ("task…") are offered
	 */
	public TaskSelectionDialog(Shell parentShell, TaskRepository taskRepository, boolean multipleSelection,
			boolean includeArtifacts, boolean includeTasks) {
		super(parentShell);
		this.taskRepository = taskRepository;
		this.multipleSelection = multipleSelection;
		this.includeArtifacts = includeArtifacts;
		this.includeTasks = includeTasks;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(multipleSelection ? Messages.TaskSelectionDialog_selectTasks
				: Messages.TaskSelectionDialog_selectTask);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// SWT.MULTI or SWT.SINGLE follows multipleSelection, so the selection read in okPressed
		// holds one row or several.
		Table table = new Table(composite, (multipleSelection ? SWT.MULTI : SWT.SINGLE) | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 500;
		data.heightHint = 200;
		table.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		String[] headers = { Messages.TaskSelectionDialog_task, Messages.TaskSelectionDialog_summary };
		int[] weights = { 75, 450 };
		for (int i = 0; i < headers.length; i++) {
			// Weights 75 and 450 give the id column 75 of 525 parts, about 14% of the width, and
			// the summary about 86%. Each weight is also that column's minimum width in pixels,
			// and both columns can be resized.
			tableLayout.addColumnData(new ColumnWeightData(weights[i], weights[i], true));
			new TableColumn(table, SWT.NONE).setText(headers[i]);
		}

		viewer = new TableViewer(table);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new TasksLabelProvider());
		viewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer v, Object e1, Object e2) {
				// Ids are compared as strings by the viewer's comparator, so "artf10" sorts before
				// "artf9".
				return getComparator().compare(((ITask) e1).getTaskId(), ((ITask) e2).getTaskId());
			}
		});
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				// The open event comes from a double-click or Enter on a row and closes the dialog
				// as OK would.
				okPressed();
			}
		});
		viewer.setInput(getTasks());
		return composite;
	}

	/**
	 * @return the tasks of the repository in the task list that are offered
	 */
	List<AbstractTask> getTasks() {
		List<AbstractTask> tasks = new ArrayList<AbstractTask>();
		for (ITask task : TasksUiPlugin.getTaskList().getTasks(taskRepository.getRepositoryUrl())) {
			String id = task.getTaskId();
			// A task is kept when an enabled kind matches its id prefix. With both flags false,
			// the table is empty.
			if ((includeArtifacts && id.startsWith("artf")) || (includeTasks && id.startsWith("task"))) { //$NON-NLS-1$ //$NON-NLS-2$
				tasks.add((AbstractTask) task);
			}
		}
		return tasks;
	}

	@Override
	protected void okPressed() {
		List<?> selection = ((IStructuredSelection) viewer.getSelection()).toList();
		// Read before super.okPressed closes the dialog and disposes the table, while the viewer
		// still holds the selection.
		selectedTasks = selection.toArray(new AbstractTask[selection.size()]);
		super.okPressed();
	}

	/**
	 * @return the tasks chosen, none before OK was pressed
	 */
	public AbstractTask[] getSelectedTasks() {
		return selectedTasks;
	}

	private static class TasksLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			ITask task = (ITask) element;
			// Column 0 shows the id, and any other index shows the summary.
			return columnIndex == 0 ? task.getTaskId() : task.getSummary();
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

}
