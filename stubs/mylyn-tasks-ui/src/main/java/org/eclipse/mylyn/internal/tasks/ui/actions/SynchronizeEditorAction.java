// Stand-in for the Mylyn task UI: reads the task of a task editor from the repository again
package org.eclipse.mylyn.internal.tasks.ui.actions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Synchronizes the tasks of the selected task editors with their repository
 * in a job, then shows the new data in the editors.
 */
public class SynchronizeEditorAction extends BaseSelectionListenerAction {

	public SynchronizeEditorAction() {
		super("Synchronize");
		setToolTipText("Read the task from the repository again");
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return selection.getFirstElement() instanceof TaskEditor;
	}

	@Override
	public void run() {
		for (Object element : getStructuredSelection().toList()) {
			if (element instanceof TaskEditor) {
				synchronize((TaskEditor) element);
			}
		}
	}

	private void synchronize(final TaskEditor editor) {
		final TaskEditorInput input = editor.getTaskEditorInput();
		if (TasksUiUtil.isOutgoingNewTask(input.getTask(), input.getTaskRepository().getConnectorKind())) {
			// not in the repository yet
			editor.refreshPages();
			return;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		Job job = new Job("Synchronizing " + input.getName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = Status.OK_STATUS;
				try {
					TasksUiInternal.synchronizeTask(input.getTaskRepository(), input.getTask(), monitor);
				} catch (CoreException e) {
					status = e.getStatus();
				}
				final IStatus result = status;
				display.asyncExec(new Runnable() {
					public void run() {
						if (result.isOK()) {
							editor.refreshPages();
						} else {
							editor.setStatus("The task could not be synchronized", "Synchronize", result);
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

}
