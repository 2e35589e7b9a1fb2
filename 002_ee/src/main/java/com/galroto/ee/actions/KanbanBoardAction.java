/*
 * Opens a Kanban board for each selected planning folder, planning folders node or project. A
 * worker thread run by a progress dialog resolves each item to one planning folder, offering to
 * create a folder when a project has none. It then loads the board configurations over SOAP,
 * falling back to a server-created default, and asks the user to pick one when several exist.
 * Finally it schedules an InitializeInputJob. The worker and the UI-thread syncExec runnables
 * share state through the fields below, and selectionChanged must set fSelection before run is
 * called.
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
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.model.PlanningFolder;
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
 * This callback class implements a run method for the "Show Planning Board"
 * command
 * 
 * 
 */
public class KanbanBoardAction extends ActionDelegate {
	/**
	 * Set only by selectionChanged; run iterates it, so it must be non-null before run.
	 */
	private IStructuredSelection fSelection;
	/**
	 * Written by createPlanningFolder with the folder just created on the server; run clears it at
	 * the start.
	 */
	private PlanningFolder newPlanningFolder;
	/**
	 * Replaced for each item by getKanbanBoardConfigurations, or by a one-element default array;
	 * its length decides whether the selection dialog appears.
	 */
	private KanbanBoardConfiguration[] kanbanBoardConfigurations;
	/**
	 * Written on the UI thread inside syncExec and read by the worker after syncExec returns.
	 */
	private KanbanBoardConfiguration kanbanBoardConfiguration;
	/**
	 * Kept as a field so the anonymous dialog runnable can read the project of the current item.
	 */
	private PlanningFolderEditorInput editorInput;
	/**
	 * Set true by either helper on failure; run and getKanbanBoardConfigurations clear it,
	 * createPlanningFolder only sets it.
	 */
	private boolean error;
	/**
	 * May be set on the UI thread by the create-folder question, then read by the worker.
	 */
	private boolean cancel;
	
	/**
	 * Runnable to open the Planning Board
	 */
	public void run(final IAction action) {
		// The progress dialog forks this onto a worker thread, so every dialog below goes through
		// Display.syncExec.
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
				IProgressMonitor monitor = pm;
				monitor.beginTask(Messages.KanbanBoardAction_0, IProgressMonitor.UNKNOWN);
				error = false;
				cancel = false;
				newPlanningFolder = null;
				kanbanBoardConfigurations = null;
				
				for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
					boolean folderSelected = false; 
					Object site = iter.next();
					editorInput = null;
					
					// Records the Kanban board as the open-with choice in the plugin dialog
					// settings, under a key for folders or one for projects.
					if (site instanceof PlanningFolderSite || site instanceof PlanningFoldersSite) {
						Activator.getDefault().getDialogSettings().put("planningFolder_openWith", "kanbanboard");
					} else if (site instanceof ProjectSite){
						Activator.getDefault().getDialogSettings().put("project_openWith", "kanbanboard");
					}
					
					// A folder picked directly is opened as is, and folderSelected tells the
					// editor input that the user chose it.
					if ((site instanceof PlanningFolderSite)) {
						folderSelected = true;
						PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
						editorInput = new PlanningFolderEditorInput(planningFolderSite, 2);
					}
							
					if ((site instanceof ProjectSite)) {
						final ProjectSite projectSite = (ProjectSite) site;						
						monitor.subTask(Messages.PlanningBoardAction_1);
						SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
						// On false, the return ends the whole runnable after the error, so any
						// remaining selected items are skipped.
						if (!connector.supports53()) {
							// server is pre-TF 5.3  
							
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(
											Display.getDefault().getActiveShell(),
											Messages.KanbanBoardAction_1,
											projectSite.getConnectionUrl() + Messages.EditPlanningFolderAction_1
									);									
								}
							});
							
							return;
						}
						
						if (monitor.isCanceled()) {
							cancel = true;
							break;
						}
						
						monitor.subTask(Messages.PlanningBoardAction_3);
						
						// Swaps in the project's planning folders node so the next block handles a
						// project and a folders node alike.
						site = projectSite.getPlanningFoldersSite();
						
						if (monitor.isCanceled()) {
							cancel = true;
							break;
						}
					}
					
					if (site instanceof PlanningFoldersSite) {
						PlanningFoldersSite planningFoldersSite = (PlanningFoldersSite) site;
						monitor.subTask(Messages.PlanningBoardAction_3);
						
						IGalroToSite[] children = planningFoldersSite.getChildren();
						// With no folders, the user is asked whether to create one; declining sets
						// cancel.
						if (children.length == 0) {
							// no plannings folders yet
							
							final ProjectSite projectSite = (ProjectSite) planningFoldersSite.getParent();
							
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									if (!MessageDialog.openQuestion(
											Display.getDefault().getActiveShell(),
											Messages.KanbanBoardAction_1,
											Messages.EditPlanningFolderAction_noFoldersExist + projectSite.getProject().getTitle() + Messages.KanbanBoardAction_3)) {
										// do not create a new planning folder
										cancel = true;
									}									
								}
							});
							
							// Checked only after syncExec returns, because cancel may have been
							// set on the UI thread.
							if (cancel || monitor.isCanceled()) {
								cancel = true;
								break;
							}

							// False when the create dialog was cancelled or creation failed; the
							// loop then ends without setting cancel.
							if (!createPlanningFolder(planningFoldersSite))  {
								// exception during creation
								break;
							}
							// Refreshing re-reads the children so the folder just created can
							// become children[0].
							planningFoldersSite.refresh();
							children = planningFoldersSite.getChildren();
						}
						
						if (children.length > 0) {
							// A failed fetch shows up as an ExceptionSite in the first child slot
							// rather than as a thrown exception.
							if (children[0] instanceof ExceptionSite) {
								// exception while getting the planning folders
								final ExceptionSite exceptionSite = (ExceptionSite) children[0];
								Display.getDefault().syncExec(new Runnable() {
									public void run() {
										String message;
										// A permission-denied message gets a fixed text; a null
										// message is logged and replaced by a generic text.
										if (exceptionSite.getException().getMessage() != null) {								
											if (exceptionSite.getException().getMessage().startsWith("Permission denied")) { //$NON-NLS-1$
												message = Messages.KanbanBoardAction_5;
											} else {
												message = exceptionSite.getException().getMessage();
											}
										} else {
											com.galroto.desktop.Activator.handleError(exceptionSite.getException());
											message = Messages.KanbanBoardAction_6;									
										}
										MessageDialog.openError(
												Display.getDefault().getActiveShell(),
												Messages.KanbanBoardAction_1,
												message);
									}
								});	
								cancel = true;
								break;
							} else {
								// Only the first child is opened, so with three folders the board
								// shows children[0].
								PlanningFolderSite child = (PlanningFolderSite) children[0];
								editorInput = new PlanningFolderEditorInput(child, 2);
							}
						}
					}

					if (monitor.isCanceled()) {
						cancel = true;
						break;
					}
					
					// Reached when the item was of no handled type or no folder could be found;
					// continue moves on to the next item.
					if (editorInput == null) {
						// project site does not have any planning folders
						
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openError(
										Display.getDefault().getActiveShell(),
										Messages.KanbanBoardAction_1,
										Messages.KanbanBoardAction_14
								);
							}
						});								
						continue;
					}
						
					monitor.subTask(Messages.KanbanBoardAction_8);
					
					// On failure the helper has already shown the error, so the loop stops here.
					if (!getKanbanBoardConfigurations(editorInput.getPlanningFolderSite(), false)) {
						break;
					}
					
					if (monitor.isCanceled()) {
						cancel = true;
						break;
					}
					
					SoapClient connector = SoapClient.getSoapClient(editorInput.getPlanningFolderSite().getSourceForgeSite());
					
					monitor.subTask(Messages.KanbanBoardAction_9);

					// Stays false if the check throws, so a failed lookup counts as no admin
					// permission.
					boolean hasPermission = false;
					try {
						hasPermission = connector.getConnection().getTeamForgeClient().hasPermission(
								editorInput.getPlanningFolderSite().getProjectId(),
								"Project.admin.admin", //$NON-NLS-1$
								editorInput.getPlanningFolderSite().getProjectId()
								);
					} catch (Exception e) {
						// ignore any such exceptions
					}
					
					if (monitor.isCanceled()) {
						cancel = true;
						break;
					}
					
					// With no configurations, a default one is requested from the server for the
					// enclosing project.
					if (kanbanBoardConfigurations == null || kanbanBoardConfigurations.length == 0) {
						try {
							// no Planning Board configurations
							
							// retrieve project site
							ProjectSite projectSite = null;
							// Walks up the parents to the first ProjectSite; if none is found,
							// getProjectId on null throws and the catch below absorbs it.
							IGalroToSite parent = editorInput.getPlanningFolderSite().getParent();
							while (parent != null) {
								if (parent instanceof ProjectSite) {
									projectSite = (ProjectSite) parent;
									break;
								} else {
									parent = parent.getParent();
								}
							}
							
							monitor.subTask(Messages.KanbanBoardAction_10);
							KanbanBoardConfiguration defaultConfiguration = connector.createDefaultKanbanBoardConfiguration(
									projectSite.getProjectId(),
									hasPermission);
							
							if (monitor.isCanceled()) {
								cancel = true;
								break;
							}

							if (defaultConfiguration != null) {
								kanbanBoardConfigurations = new KanbanBoardConfiguration[] { defaultConfiguration };
							}
						} catch (Exception e) {
							// ignore any such exceptions
						}
						
						// Still empty after the fallback: the error is shown and the loop ends.
						if (kanbanBoardConfigurations == null || kanbanBoardConfigurations.length == 0) {
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(
											Display.getDefault().getActiveShell(),
											Messages.KanbanBoardAction_1,
											Messages.KanbanBoardAction_12
									);
								}
							});								
							break;		
						}
					}
					if (monitor.isCanceled()) {
						cancel = true;
						break;
					}
					kanbanBoardConfiguration = null;
					// One configuration is used directly; with more, a dialog picks one, and
					// closing it without a choice leaves null, which cancels below.
					if (kanbanBoardConfigurations.length == 1) {
						// only one Planning Board configuration
						kanbanBoardConfiguration = kanbanBoardConfigurations[0];
					} else {
						// select Planning Board configuration
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								BoardConfigurationSelectionDialog dialog = new BoardConfigurationSelectionDialog(
										Display.getDefault().getActiveShell(),
										editorInput.getProject().getId(),
										kanbanBoardConfigurations
								);
								dialog.open();
								kanbanBoardConfiguration = (KanbanBoardConfiguration) dialog.getSelectedConfiguration();
							}
						});								
					}
					
					if (kanbanBoardConfiguration == null || monitor.isCanceled()) {
						cancel = true;
						break;		
					}
					
					// Copies this item's choices into the editor input before the job that reads
					// it is scheduled.
					editorInput.setMultipleConfigurations(kanbanBoardConfigurations.length > 1);					
					editorInput.setKanbanBoardConfiguration(kanbanBoardConfiguration);
					editorInput.setPlanningFolderSelected(folderSelected);
					editorInput.setHasAdminPermission(hasPermission);
					
					Job job = new InitializeInputJob(editorInput);
					// Not a system job, so it shows in the platform's progress UI; the rule is
					// built from the project site id.
					job.setSystem(false);
					job.setRule(new BoardSchedulingRule(editorInput.getProjectSite().getId(), 2));
					job.schedule();
				
				}
			}
		};
		
		// run(true, true) forks the runnable and allows cancel, then blocks until it ends; any
		// thrown exception's message is shown in an error dialog.
		try {
			// open progress monitor dialog
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
			.run(true, true, runnable);
		} catch (Exception e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					Messages.KanbanBoardAction_1,
					e.getMessage()
			);
		}
	}
	
	/**
	 * Retrieve Planning Board configurations
	 * @param planningFolderSite
	 * @param logErrors
	 * @return false if exception occurs
	 */
	private boolean getKanbanBoardConfigurations(PlanningFolderSite planningFolderSite, boolean logErrors) {
		// Cleared first so a failure from an earlier call does not make this call report false.
		error = false;
		try {
			// Builds the client from the site's URL, user id, password and the timeout of its
			// source site.
			SoapClient connector = SoapClient.getSoapClient(
					planningFolderSite.getConnectionUrl(),
					planningFolderSite.getUserId(), 
					planningFolderSite.getPassword(),
					null, null, null, 
					false,
					null,
					planningFolderSite.getSourceForgeSite().getTimeout()
					);
			
			// Overwrites the shared array that run reads right after this returns.
			kanbanBoardConfigurations = connector
					.getKanbanBoardConfigurations(planningFolderSite
							.getProjectId(), logErrors);
		} catch (Exception e) {
			error = true;
			com.galroto.desktop.Activator.handleError(e);
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), Messages.KanbanBoardAction_16,
							e.getMessage());
				}
			});
		}
		return !error;
	}
		
	/**
	 * Create a new planning folder
	 * 
	 * @param planningFoldersSite
	 * @return false if exception occurs
	 */
	private boolean createPlanningFolder(final PlanningFoldersSite planningFoldersSite) {
		// The create dialog and the SOAP calls run on the UI thread, so the worker waits until the
		// user closes the dialog and creation ends.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				SoapClient connector = SoapClient.getSoapClient(planningFoldersSite.getSourceForgeSite());
				CreatePlanningFolderDialog dialog = new CreatePlanningFolderDialog(
						Display.getDefault().getActiveShell(),null, planningFoldersSite.getProjectId(), connector);
				
				// A return of 0 means OK; any other result counts as cancel and sets error so the
				// caller stops.
				if (dialog.open() == 0) {
					try {
						PlanningFolder planningFolder = dialog.getPlanningFolder();
						
						String newFolderId = connector.createPlanningFolder(planningFoldersSite.getProjectId(), 
								planningFolder.getTitle(), planningFolder.getDescription(), planningFolder.getStartDate(),
								planningFolder.getEndDate(), planningFolder.getStatus(), planningFolder.getCapacity(),
								planningFolder.getPointsCapacity(), planningFolder.getReleaseId(), planningFolder.getTrackerUnitId(),
								planningFolder.getBurndownViewMode(), 
								planningFolder.getFolderType()
								);
						// Re-reads the created folder by its new id; listeners are notified only
						// if that returns a folder.
						newPlanningFolder = connector.getPlanningFolder(newFolderId);
						
						// notify other views about the new planning folder
						if (newPlanningFolder != null) {
							List<PlanningFolder> newFolderList = new ArrayList<PlanningFolder>();
							newFolderList.add(newPlanningFolder);
							Activator.getDefault().notifyPlanningFolderListeners(newFolderList, 0);
						}

					} catch (Exception e) {
						com.galroto.desktop.Activator.handleError(Messages.NewPlanningFolderAction_0, e);
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(),
								Messages.NewPlanningFolderAction_1, e
										.getMessage());
						error = true;
					}
				} else {
					error = true;	// cancel was pressed	
				}
			}
		});
		
		return !error;
	}
	
	/**
	 * @see IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// Selections that are not structured are ignored, keeping the previous one.
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}
}
