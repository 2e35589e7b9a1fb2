// Stand-in for the Mylyn task UI: the Task List view, the queries of the task list and their tasks
package org.eclipse.mylyn.internal.tasks.ui.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.core.ITaskListChangeListener;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskContainerDelta;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the queries of the task list and, under each, its tasks, and follows
 * the changes of the task list. Its context menu is open to other plug-ins'
 * object contributions; a double-click opens a task in the task editor, and
 * "New Query..." makes a query with a repository connector's query wizard.
 */
public class TaskListView extends ViewPart {

	public static final String ID = "org.eclipse.mylyn.tasks.ui.views.tasks"; //$NON-NLS-1$

	private TreeViewer viewer;

	private final ITaskListChangeListener taskListListener = new ITaskListChangeListener() {
		public void containersChanged(Set<TaskContainerDelta> deltas) {
			// the task list changes in any thread
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!viewer.getControl().isDisposed()) {
						viewer.refresh();
					}
				}
			});
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				// Only queries are roots in this stub. The Mylyn Task List also shows categories,
				// and tasks that belong to no query.
				return ((TaskList) input).getQueries().toArray();
			}

			public Object[] getChildren(Object element) {
				return element instanceof RepositoryQuery ? ((RepositoryQuery) element).getChildren().toArray()
						: new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ITask) {
					ITask task = (ITask) element;
					return task.getTaskKey() == null ? task.getSummary() : task.getTaskKey() + ": " + task.getSummary(); //$NON-NLS-1$
				}
				return ((RepositoryQuery) element).getSummary();
			}

			@Override
			public Image getImage(Object element) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						element instanceof ITask ? ISharedImages.IMG_OBJ_FILE : ISharedImages.IMG_OBJ_FOLDER);
			}
		});
		viewer.setComparator(new ViewerComparator());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (element instanceof ITask) {
					TasksUiUtil.openTask((ITask) element);
				}
			}
		});
		MenuManager menuManager = new MenuManager();
		menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menuManager, viewer);
		getSite().setSelectionProvider(viewer);
		viewer.setInput(TasksUiPlugin.getTaskList());
		TasksUiPlugin.getTaskList().addChangeListener(taskListListener);
		getViewSite().getActionBars().getToolBarManager().add(new Action("New Query...") { //$NON-NLS-1$
			@Override
			public void run() {
				newQuery();
			}
		});
	}

	/**
	 * Opens the query wizard of a repository's connector, for a new query of
	 * the task list (the repository is asked for when there are several).
	 */
	private void newQuery() {
		List<TaskRepository> repositories = new ArrayList<TaskRepository>();
		for (TaskRepository repository : TasksUiPlugin.getRepositoryManager().getAllRepositories()) {
			if (TasksUiPlugin.getConnectorUi(repository.getConnectorKind()) != null) {
				repositories.add(repository);
			}
		}
		TaskRepository repository = repositories.size() == 1 ? repositories.get(0) : null;
		if (repositories.size() > 1) {
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(getSite().getShell(), new LabelProvider());
			dialog.setTitle("New Query"); //$NON-NLS-1$
			dialog.setMessage("Repository:"); //$NON-NLS-1$
			dialog.setElements(repositories.toArray());
			if (dialog.open() == Window.OK) {
				repository = (TaskRepository) dialog.getFirstResult();
			}
		}
		if (repository != null) {
			IWizard wizard = TasksUiPlugin.getConnectorUi(repository.getConnectorKind()).getQueryWizard(repository, null);
			if (wizard != null) {
				new WizardDialog(getSite().getShell(), wizard).open();
			}
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		TasksUiPlugin.getTaskList().removeChangeListener(taskListListener);
		super.dispose();
	}

}
