/*
 * Opens a task board editor for each selected planning folder, planning folder container or
 * project. The work runs on a worker thread under a progress dialog. A project is first checked
 * for server support and then replaced by its planning folder container, and the container's first
 * child becomes the board's folder. Board configurations and admin permission are then fetched, a
 * default configuration is created when none exist, and the user picks one when there are several.
 * The prepared editor input goes to an initialization job. The fields carry state between the
 * worker thread and the UI runnables it runs synchronously.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.PlanningFoldersSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.dialogs.BoardConfigurationSelectionDialog;
import com.galroto.ee.editor.BoardSchedulingRule;
import com.galroto.ee.editor.InitializeInputJob;
import com.galroto.ee.editor.PlanningFolderEditorInput;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the Task Board of a planning folder in an editor. On a project or its
 * planning folders, the board opens on the first planning folder.
 */
public class TaskBoardAction extends ActionDelegate {
	/**
	 * Set only by selectionChanged and iterated by run, so a structured selection must arrive
	 * before the action runs.
	 */
	private IStructuredSelection fSelection;
	/**
	 * Written on the worker thread and read inside the syncExec dialog runnable, which is why
	 * these are fields rather than locals.
	 */
	private TaskBoardConfiguration[] taskBoardConfigurations;
	private TaskBoardConfiguration taskBoardConfiguration;
	private PlanningFolderEditorInput editorInput;

	public void run(final IAction action) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// The total is unknown because the number of server calls depends on each
				// element's type.
				monitor.beginTask(Messages.TaskBoardAction_0, IProgressMonitor.UNKNOWN);

				for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
					boolean folderSelected = false;
					Object site = iter.next();
					// Reset for each element so that values from the previous element never carry
					// over.
					editorInput = null;
					taskBoardConfigurations = null;

					// remember the board used last
					if (site instanceof PlanningFolderSite || site instanceof PlanningFoldersSite) {
						// Records the task board as the last-used way to open, under a separate
						// key for folders and for projects.
						Activator.getDefault().getDialogSettings().put("planningFolder_openWith", //$NON-NLS-1$
								PlanningFolderSite.TASK_BOARD);
					} else if (site instanceof ProjectSite) {
						Activator.getDefault().getDialogSettings().put("project_openWith", //$NON-NLS-1$
								PlanningFolderSite.TASK_BOARD);
					}

					// Only a directly selected folder sets folderSelected, which is later passed
					// to the editor input.
					if (site instanceof PlanningFolderSite) {
						folderSelected = true;
						editorInput = new PlanningFolderEditorInput((PlanningFolderSite) site,
								PlanningFolderEditorInput.TYPE_TASKBOARD_EDITOR);
					}

					if (site instanceof ProjectSite) {
						ProjectSite projectSite = (ProjectSite) site;
						monitor.subTask(Messages.TaskBoardAction_8);
						SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
						// An unsupported server shows an error and ends the whole run, not just
						// this element.
						if (!connector.supports53()) {
							showError(projectSite.getConnectionUrl() + Messages.TaskBoardAction_9);
							return;
						}
						if (monitor.isCanceled()) {
							return;
						}
						// Falls through to the container branch below with the project's planning
						// folders.
						site = projectSite.getPlanningFoldersSite();
					}

					if (site instanceof PlanningFoldersSite) {
						monitor.subTask(Messages.TaskBoardAction_2);
						IGalroToSite[] children = ((PlanningFoldersSite) site).getChildren();
						// An empty container skips only this element, while the error cases below
						// end the whole run.
						if (children.length == 0) {
							showError(Messages.TaskBoardAction_3);
							continue;
						}
						// A failed child fetch shows up as an exception child, whose message is
						// mapped: a null message is logged and replaced by generic text, a
						// "Permission denied" prefix by permission text, and any other message is
						// shown as is.
						if (children[0] instanceof ExceptionSite) {
							Throwable exception = ((ExceptionSite) children[0]).getException();
							String message;
							if (exception.getMessage() == null) {
								com.galroto.desktop.Activator.handleError(exception);
								message = Messages.TaskBoardAction_5;
							} else if (exception.getMessage().startsWith("Permission denied")) { //$NON-NLS-1$
								message = Messages.TaskBoardAction_4;
							} else {
								message = exception.getMessage();
							}
							showError(message);
							return;
						}
						// The first child is used as the board's folder.
						editorInput = new PlanningFolderEditorInput((PlanningFolderSite) children[0],
								PlanningFolderEditorInput.TYPE_TASKBOARD_EDITOR);
					}

					// editorInput is still null when the element was none of the handled types,
					// and that ends the run.
					if (editorInput == null || monitor.isCanceled()) {
						return;
					}

					PlanningFolderSite planningFolderSite = editorInput.getPlanningFolderSite();
					String projectId = planningFolderSite.getProjectId();
					SoapClient connector = SoapClient.getSoapClient(planningFolderSite.getSourceForgeSite());
					boolean hasPermission = false;
					try {
						monitor.subTask(Messages.TaskBoardAction_10);
						taskBoardConfigurations = connector.getTaskBoardConfigurations(projectId);

						monitor.subTask(Messages.TaskBoardAction_6);
						// The admin permission on the project decides whether a default
						// configuration may be saved, and it is also handed to the editor input.
						hasPermission = connector.hasPermission(projectId, "Project.admin.admin", projectId); //$NON-NLS-1$

						if (taskBoardConfigurations == null || taskBoardConfigurations.length == 0) {
							// no configuration yet: the default one, saved if the user may
							TaskBoardConfiguration defaultConfiguration = connector
									.createDefaultTaskBoardConfiguration(projectId, hasPermission);
							if (defaultConfiguration != null) {
								taskBoardConfigurations = new TaskBoardConfiguration[] { defaultConfiguration };
							}
						}
					} catch (Exception e) {
						com.galroto.desktop.Activator.handleError(e);
						showError(e.getMessage());
						return;
					}

					// Still empty after the default attempt, so there is no board to show.
					if (taskBoardConfigurations == null || taskBoardConfigurations.length == 0) {
						showError(Messages.TaskBoardAction_11);
						return;
					}
					if (monitor.isCanceled()) {
						return;
					}

					taskBoardConfiguration = null;
					// A single configuration is used without asking the user.
					if (taskBoardConfigurations.length == 1) {
						taskBoardConfiguration = taskBoardConfigurations[0];
					} else {
						// The dialog must run on the UI thread, and syncExec blocks the worker
						// until the dialog closes, so the choice is set before it is read below.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								BoardConfigurationSelectionDialog dialog = new BoardConfigurationSelectionDialog(
										Display.getDefault().getActiveShell(), editorInput.getProject().getId(),
										taskBoardConfigurations);
								dialog.open();
								taskBoardConfiguration = (TaskBoardConfiguration) dialog.getSelectedConfiguration();
							}
						});
					}
					// A null configuration means the selection dialog was dismissed without a
					// choice.
					if (taskBoardConfiguration == null || monitor.isCanceled()) {
						return;
					}

					editorInput.setMultipleConfigurations(taskBoardConfigurations.length > 1);
					editorInput.setTaskBoardConfiguration(taskBoardConfiguration);
					editorInput.setPlanningFolderSelected(folderSelected);
					editorInput.setHasAdminPermission(hasPermission);

					// The job finishes the editor setup in the background. setSystem(false) makes
					// it visible in the progress UI, and its rule is built from the project id and
					// the editor type.
					Job job = new InitializeInputJob(editorInput);
					job.setSystem(false);
					job.setRule(new BoardSchedulingRule(editorInput.getProjectSite().getId(),
							PlanningFolderEditorInput.TYPE_TASKBOARD_EDITOR));
					job.schedule();
				}
			}
		};

		try {
			// fork=true runs the runnable off the UI thread, and cancelable=true lets Cancel set
			// the monitor flag that is checked between steps.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
		} catch (Exception e) {
			// Only exceptions that escape the runnable land here, because errors inside it are
			// reported through showError.
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TaskBoardAction_1,
					e.getMessage());
		}
	}

	/**
	 * Called from the worker thread, so it switches to the UI thread and blocks until the error
	 * dialog is closed.
	 */
	private void showError(final String message) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TaskBoardAction_1, message);
			}
		});
	}

	/**
	 * @see IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// A selection that is not structured is ignored and the previous one is kept.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
