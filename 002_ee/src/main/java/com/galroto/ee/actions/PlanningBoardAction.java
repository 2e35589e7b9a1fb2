/*
 * Opens a planning board editor for each selected planning folder, planning folders node or
 * project. The work runs in a cancellable progress dialog on a background thread, and every dialog
 * is shown on the UI thread through syncExec. For a project or folders node it picks the first
 * child folder, and offers to create one when none exist. It then loads board configurations,
 * creating a default one if there are none, lets the user choose when there are several, and
 * schedules an InitializeInputJob. selectionChanged must supply the selection before run, and the
 * instance fields carry results between the background runnable, its UI-thread runnables and the
 * helper methods.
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
import com.galroto.ee.dialogs.CreatePlanningFolderDialog;
import com.galroto.ee.editor.BoardSchedulingRule;
import com.galroto.ee.editor.InitializeInputJob;
import com.galroto.ee.editor.PlanningFolderEditorInput;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
 * All planning boards are opened inside of an editor.  This action opens an editor showing the
 * planning board for a given project.
 * 
 *
 *
 */
public class PlanningBoardAction extends ActionDelegate {

	/**
	 * Selection saved by selectionChanged; run iterates it, so it must be set before the action
	 * runs.
	 */
	private IStructuredSelection fSelection;
	/**
	 * Folder fetched back from the server by createPlanningFolder after it is created; cleared at
	 * the start of each run.
	 */
	private PlanningFolder newPlanningFolder;
	/**
	 * Filled by getPlanningBoardConfigurations or by the default-configuration fallback; the
	 * UI-thread selection dialog also reads it.
	 */
	private PlanningBoardConfiguration[] planningBoardConfigurations;
	/**
	 * Configuration chosen for the current item; a null value after the choice step counts as a
	 * cancel.
	 */
	private PlanningBoardConfiguration planningBoardConfiguration;
	/**
	 * Input for the selection item being handled, reset for each item; if it is still null after
	 * the lookup, an error is reported for that item.
	 */
	private PlanningFolderEditorInput editorInput;
	/**
	 * Set only inside createPlanningFolder when the user cancels or creation fails; each helper
	 * resets it and returns its negation.
	 */
	private boolean error;
	/**
	 * Set when the user declines a prompt or the monitor is cancelled; syncExec blocks until the
	 * UI runnable finishes, so a value written there is visible once the call returns.
	 */
	private boolean cancel;
	
	@Override
	public void run(IAction action) {
		// ProgressMonitorDialog.run(true, ...) runs this off the UI thread, so every widget access
		// below is wrapped in Display.syncExec.
		final IRunnableWithProgress runnable = new IRunnableWithProgress() {

			public void run(final IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// UNKNOWN total work gives an indeterminate progress bar.
				monitor.beginTask(Messages.PlanningBoardAction_0, IProgressMonitor.UNKNOWN);
				// The same action instance serves every run, so state left by the previous run is
				// cleared here.
				error = false;
				cancel = false;
				newPlanningFolder = null;
				planningBoardConfigurations = null;

				Iterator iter = fSelection.iterator();
				while (iter.hasNext()) {
					boolean folderSelected = false;
					Object site = iter.next();
					editorInput = null;

					// update preference for used open with action
					if (site instanceof PlanningFolderSite
							|| site instanceof PlanningFoldersSite) {
						// Records that the planning board was used to open this kind of node;
						// folders use one settings key and projects another.
						Activator.getDefault().getDialogSettings().put(
								"planningFolder_openWith", //$NON-NLS-1$
								"planningboard"); //$NON-NLS-1$
					}
					else if (site instanceof ProjectSite) {
						Activator.getDefault().getDialogSettings().put(
								"project_openWith", //$NON-NLS-1$
								"planningboard"); //$NON-NLS-1$
					}

					// A directly selected folder is opened as is, and folderSelected marks that on
					// the editor input later.
					if (site instanceof PlanningFolderSite) {
						folderSelected = true;
						PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
						editorInput = new PlanningFolderEditorInput(
								planningFolderSite,
								0);
					}
					if (site instanceof ProjectSite) {
						final ProjectSite projectSite = (ProjectSite) site;
						monitor.subTask(Messages.PlanningBoardAction_1 );
						SoapClient connector = SoapClient
								.getSoapClient(projectSite.getSourceForgeSite());
						// Without supports53 an error is shown and return ends the whole runnable,
						// so the remaining selected items are skipped too.
						if (!connector.supports53()) {
							Display.getDefault().syncExec(new Runnable() {

								public void run() {
									MessageDialog
											.openError(
													Display
															.getDefault()
															.getActiveShell(),
													Messages.PlanningBoardAction_0,
													projectSite
															.getConnectionUrl()
															+ Messages.EditPlanningFolderAction_1);
								}
							});
							return;
						}
						if (monitor.isCanceled()) {
							cancel = true;
							return;
						}
						// The project is swapped for its planning folders node, so the next block
						// handles projects and folders nodes the same way.
						monitor.subTask(Messages.PlanningBoardAction_3 );

						// Get the related planning folders
						site = projectSite.getPlanningFoldersSite();
						if (monitor.isCanceled()) {
							cancel = true;
							return;
						}
					}
					if (site instanceof PlanningFoldersSite) {
						final PlanningFoldersSite planningFoldersSite = (PlanningFoldersSite) site;
						monitor.subTask(Messages.PlanningBoardAction_3 );
						
						// Check to see if there are any folders to open on,
						// and if not offer to open the "New Folder" dialog
						IGalroToSite[] children = planningFoldersSite
								.getChildren();
						if (children.length == 0) {
							// The cast assumes the folders node sits directly under its project.
							final ProjectSite projectSite = (ProjectSite) planningFoldersSite
									.getParent();

							Display.getDefault().syncExec(new Runnable() {

								public void run() {
									if (!MessageDialog
											.openQuestion(
													Display.getDefault()
															.getActiveShell(),
													Messages.PlanningBoardAction_0,
													(Messages.EditPlanningFolderAction_noFoldersExist 
															+ projectSite.getProject()
															.getTitle() + Messages.PlanningBoardAction_6))) {
										// The user declined creating a folder; the cancel check
										// after syncExec returns ends the run.
										cancel = true;
									}
								}
							});
							if (cancel || monitor.isCanceled()){
								cancel = true;
								return;
							}

							// False means the create dialog was cancelled or creation failed, and
							// the run stops.
							if (!createPlanningFolder(planningFoldersSite)) {
								return;
							}
							// Refresh node to pick up the new folder
							planningFoldersSite.refresh();
							// Children are read again after the refresh; if still empty,
							// editorInput stays null and the "nothing to open" error below is
							// shown.
							children = planningFoldersSite.getChildren();
						}

						if (children.length > 0) {
							// An ExceptionSite as the first child means the folders could not be
							// loaded; a "Permission denied" message gets its own text, any other
							// message is shown as is, and a null message is logged and replaced by
							// generic text.
							if (children[0] instanceof ExceptionSite) {
								final ExceptionSite exceptionSite = (ExceptionSite) children[0];
								Display.getDefault().syncExec(new Runnable() {

									public void run() {
										String message;
										if (exceptionSite.getException()
												.getMessage() != null) {
											if (exceptionSite.getException()
													.getMessage().startsWith(
															"Permission denied")) //$NON-NLS-1$
												message = Messages.PlanningBoardAction_4;
											else
												message = exceptionSite
														.getException()
														.getMessage();
										} else {
											com.galroto.desktop.Activator
													.handleError(exceptionSite
															.getException());
											message = Messages.PlanningBoardAction_5;
										}
										MessageDialog
												.openError(
														Display.getDefault()
																.getActiveShell(),
														Messages.PlanningBoardAction_10,
														message);
									}
								});
								cancel = true;
								return;
							}

							// Only the first child folder is opened; the cast assumes it is a
							// PlanningFolderSite once the ExceptionSite case is excluded.
							PlanningFolderSite child = (PlanningFolderSite) children[0];
							editorInput = new PlanningFolderEditorInput(child,
									0);
						}
					}

					if (monitor.isCanceled()) {
						cancel = true;
						return;
					}

					if (editorInput != null) {
						monitor.subTask(Messages.PlanningBoardAction_7 );
						// A false result ends the whole run.
						if (!getPlanningBoardConfigurations(editorInput
								.getPlanningFolderSite(), false)) {
							return;
						}
						
						if (monitor.isCanceled()) {
							cancel = true;
							return;
						}

						// With no stored configurations, a default one is requested from the
						// server, passing whether the user holds the project admin permission.
						if (planningBoardConfigurations == null
								|| planningBoardConfigurations.length == 0) {
							// no configurations found, so create the default
							// configuration
							SoapClient connector = SoapClient
									.getSoapClient(editorInput
											.getPlanningFolderSite()
											.getSourceForgeSite());
							try {
								monitor.subTask(Messages.PlanningBoardAction_8 );
								boolean hasPermission = connector.getConnection()
								.getTeamForgeClient().hasPermission(
										editorInput.getPlanningFolderSite()
												.getProjectId(),
										"Project.admin.admin",
										editorInput.getPlanningFolderSite()
												.getProjectId());
								if (monitor.isCanceled()) {
									cancel = true;
									return;
								}
								
								ProjectSite projectSite = null;
								IGalroToSite parent = editorInput
										.getPlanningFolderSite().getParent();
								// Walks up the parent chain to the enclosing ProjectSite; if none
								// is found, projectSite stays null.
								while (true) {
									if (parent == null) {
										break;
									}
									if (parent instanceof ProjectSite) {
										projectSite = (ProjectSite) parent;
										break;
									}
									parent = parent.getParent();
								}
								monitor.subTask(Messages.PlanningBoardAction_9 );
								PlanningBoardConfiguration defaultConfiguration = connector
										.createDefaultPlanningBoardConfiguration(
												projectSite.getProjectId(),
												hasPermission);
								
								if (monitor.isCanceled()) {
									cancel = true;
									return;
								}
								
								// Any exception in this block is swallowed, so failure shows only
								// as the still-empty array checked below.
								if (defaultConfiguration != null) {
									planningBoardConfigurations = new PlanningBoardConfiguration[] { defaultConfiguration };
								}
							} catch (Exception e) {									
							}

							// Still no configuration after the fallback, so an error is shown and
							// the run stops.
							if (planningBoardConfigurations == null
									|| planningBoardConfigurations.length == 0) {
								Display.getDefault().syncExec(
										new Runnable() {
											public void run() {
												MessageDialog
														.openError(
																Display
																		.getDefault()
																		.getActiveShell(),
																Messages.PlanningBoardAction_0,
																Messages.PlanningBoardAction_11);
											}
										});
								return;
							}
						}
						
						if (monitor.isCanceled()) {
							cancel = true;
							return;
						}

						planningBoardConfiguration = null;
						// One configuration is used directly; with several, the user chooses one
						// in a dialog, and closing it without a choice leaves null, which is
						// treated as a cancel.
						if (planningBoardConfigurations.length == 1) {
							planningBoardConfiguration = planningBoardConfigurations[0];
						} else {
							Display.getDefault().syncExec(new Runnable() {

								public void run() {
									BoardConfigurationSelectionDialog dialog = new BoardConfigurationSelectionDialog(
											Display.getDefault()
													.getActiveShell(),
											editorInput.getProject().getId(),
											planningBoardConfigurations);
									dialog.open();
									planningBoardConfiguration = (PlanningBoardConfiguration) dialog
											.getSelectedConfiguration();
								}
							});
						}
						
						if (planningBoardConfiguration == null || monitor.isCanceled()) {
							cancel = true;
							return;
						}
						
						// Tells the editor input whether other configurations could have been
						// chosen.
						editorInput.setMultipleConfigurations(planningBoardConfigurations.length > 1);
						editorInput.setPlanningBoardConfiguration(planningBoardConfiguration);
						editorInput.setPlanningFolderSelected(folderSelected);
						Job job = new InitializeInputJob(editorInput);
						job.setSystem(false); // show it in progress view
						// The job manager never runs two jobs at once whose rules conflict; this
						// rule is built from the project site id.
						job.setRule(new BoardSchedulingRule(editorInput.getProjectSite().getId(), 0));
						job.schedule();
					} else {
						// Only this item fails here; the loop goes on with the next selected item.
						Display.getDefault().syncExec(new Runnable() {

							public void run() {
								MessageDialog.openError(Display.getDefault()
										.getActiveShell(),
										Messages.PlanningBoardAction_0,
										Messages.PlanningBoardAction_13);
							}
						});
					}
				}
			}
		};

		// Both flags are true: fork to a background thread and allow cancel; an
		// InvocationTargetException or InterruptedException is reported by its message.
		try {
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
					.run(true, true, runnable);
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningBoardAction_0, e.getMessage());
	    }
    }

	private boolean getPlanningBoardConfigurations(final PlanningFolderSite planningFolderSite, boolean logErrors) {
		error = false;
		try {
			// The client is built from the folder site's URL, credentials and timeout; logErrors
			// is passed through to the server call.
			SoapClient connector = SoapClient
					.getSoapClient(
							planningFolderSite.getConnectionUrl(),
							planningFolderSite
									.getUserId(),
							planningFolderSite
									.getPassword(),
							null, null,
							null,
							false,
							null,
							planningFolderSite
							.getSourceForgeSite().getTimeout());
			planningBoardConfigurations = connector.getPlanningBoardConfigurations(planningFolderSite.getProjectId(), logErrors);
		} catch (final Exception e) {
			// A failure is logged, then shown to the user on the UI thread.
			com.galroto.desktop.Activator.handleError(e);
			// Notify user of the error
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), Messages.PlanningBoardAction_15,
							e.getMessage());
				}
			});
		} 
		return !error;
	}
	
	/**
	 * Runs wholly on the UI thread: it shows the create dialog, creates the folder on the server,
	 * fetches it back and notifies listeners; it returns false if the dialog was cancelled or
	 * creation threw.
	 */
	private boolean createPlanningFolder(
			final PlanningFoldersSite planningFoldersSite) {
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				SoapClient connector = SoapClient
						.getSoapClient(planningFoldersSite
								.getSourceForgeSite());
				CreatePlanningFolderDialog dialog = new CreatePlanningFolderDialog(
						Display.getDefault().getActiveShell(), null,
						planningFoldersSite.getProjectId(), connector);
				if (dialog.open() == org.eclipse.jface.window.Window.OK) {
					try {
						PlanningFolder planningFolder = dialog
								.getPlanningFolder();
						// The server returns the new folder's id, which is then used to fetch the
						// stored folder.
						String newFolderId = connector
								.createPlanningFolder(
										planningFoldersSite.getProjectId(),
										planningFolder.getTitle(),
										planningFolder.getDescription(),
										planningFolder.getStartDate(),
										planningFolder.getEndDate(),
										planningFolder.getStatus(),
										planningFolder.getCapacity(),
										planningFolder.getPointsCapacity(),
										planningFolder.getReleaseId(),
										planningFolder.getTrackerUnitId(),
										planningFolder.getBurndownViewMode(),
										planningFolder.getFolderType());
						newPlanningFolder = connector
								.getPlanningFolder(newFolderId);
						// Listeners are notified only if the fetch returned a folder.
						if (newPlanningFolder != null) {
							List<PlanningFolder> newFolderList = new ArrayList<PlanningFolder>();
							newFolderList.add(newPlanningFolder);
							Activator.getDefault().notifyPlanningFolderListeners(
									newFolderList, 0);
						}
						
					} catch (Exception e) {
						com.galroto.desktop.Activator.handleError(
								Messages.NewPlanningFolderAction_0, e);
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(),
								Messages.NewPlanningFolderAction_1, e
										.getMessage());
						error = true;
					}
				} else {
					error = true;
				}
			}
		});
		return !error;
	}
	
    /**
     * @see IActionDelegate#selectionChanged
     */
	@Override
    public void selectionChanged(IAction action, ISelection sel) {
		// Selections that are not structured are ignored, so the last structured selection stays
		// in use.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
    }
}
