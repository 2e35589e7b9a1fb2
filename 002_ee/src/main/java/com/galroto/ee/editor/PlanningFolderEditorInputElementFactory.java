/*
 * Restores a planning-folder editor input from an Eclipse memento. It rebuilds the planning
 * folder, project and site hierarchy from stored ids and titles, and finds the registered site
 * whose URL and user match the saved ones. It then fetches, over SOAP, the board configuration
 * whose id matches the stored one for the input type. A RemoteException shows an error dialog on
 * the UI thread that offers to change the site or review proxy settings, and the restore is
 * retried once if the user asks for it. Failures are stored on the returned input with
 * setException, not thrown.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.dialogs.ChangeSiteDialog;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class PlanningFolderEditorInputElementFactory implements IElementFactory {

	/**
	 * Keys under which createElement reads the memento; INPUT_TYPE is read as an integer, every
	 * other key as a string.
	 */
	public static final String INPUT_TYPE = "inputType"; //$NON-NLS-1$
	public static final String PLANNING_FOLDER_ID = "planningFolderId"; //$NON-NLS-1$
	public static final String PLANNING_FOLDER_TITLE = "planningFolderTitle"; //$NON-NLS-1$
	public static final String PLANNING_FOLDER_PATH = "planningFolderPath"; //$NON-NLS-1$
	public static final String PROJECT_ID = "projectId"; //$NON-NLS-1$
	public static final String PROJECT_TITLE = "projectTitle"; //$NON-NLS-1$
	public static final String SERVER_URL = "serverUrl"; //$NON-NLS-1$
	public static final String SERVER_USER = "serverUser"; //$NON-NLS-1$
	public static final String PLANNING_BOARD_CONFIGURATION = "planningBoardConfiguration"; //$NON-NLS-1$
	public static final String KANBAN_BOARD_CONFIGURATION = "kanbanBoardConfiguration"; //$NON-NLS-1$
	public static final String TASK_BOARD_CONFIGURATION = "taskBoardConfiguration"; //$NON-NLS-1$
	
	public static final String ID = "com.galroto.ee.editor.PlanningFolderEditorInputElementFactory"; //$NON-NLS-1$

	// Shared with the error dialog callbacks so a failed reopen can be retried.
	private SourceForgeSite sourceForgeSite;
	/**
	 * Written inside the syncExec runnable and read just after syncExec returns; true makes the
	 * catch block retry with retry set to false.
	 */
	private boolean siteChanged = false;
	
	@Override
	public IAdaptable createElement(final IMemento memento) {
		// Passing true allows one retry after a remote failure.
		return createElement(memento, true);
	}

	/**
	 * When retry is false a RemoteException is reported without a dialog, and the recursive call
	 * always passes false, so there are at most two attempts.
	 */
	public IAdaptable createElement(final IMemento memento, boolean retry) {
		PlanningFolderSite planningFolderSite = new PlanningFolderSite(
				memento.getString(PLANNING_FOLDER_ID),
				memento.getString(PLANNING_FOLDER_TITLE),
				memento.getString(PLANNING_FOLDER_PATH));
		
		// Only the id is set on this folder; the title and path are held by the site object built
		// above.
		PlanningFolder planningFolder = new PlanningFolder();
		planningFolder.setId(memento.getString(PLANNING_FOLDER_ID));
		planningFolderSite.setPlanningFolder(planningFolder);
		
		// Reset so that a site matched by an earlier call on this instance is not reused when
		// nothing matches now.
		sourceForgeSite = null;
		IGalroToSite[] sites = SourceForgeSiteProvider.getInstance().getSites();
    	for (IGalroToSite site : sites) {
    		if (site instanceof SourceForgeSite) {
    			SourceForgeSite checkSite = (SourceForgeSite) site;
    			// The first site with both an equal URL and an equal user wins; a key missing from
    			// the memento yields null from getString, which equals no site value.
    			if (checkSite.getSiteUrl().equals(memento.getString(SERVER_URL))
    					&& checkSite.getUser().equals(memento.getString(SERVER_USER))) {
    				sourceForgeSite = checkSite;
    				break;
    			}
    		}
    	}
    	
		// Only the id and title are known at restore time; the other constructor arguments are
		// null.
		Project project = new Project(memento.getString(PROJECT_ID),
				memento.getString(PROJECT_TITLE), null, null, null);
		ProjectSite projectSite = new ProjectSite(project, sourceForgeSite);
		planningFolderSite.setParent(projectSite);
		
		PlanningFolderEditorInput editorInput = new PlanningFolderEditorInput(
				planningFolderSite, memento.getInteger(INPUT_TYPE));
    	
    	// With no matching site there is no client to query, so the input is returned without a
    	// configuration and without initialize.
    	if (sourceForgeSite == null) {
    		return editorInput;
    	}
    	
    	SoapClient soapClient = SoapClient.getSoapClient(sourceForgeSite);
		
		// An input type other than 0, 1 or 2 matches no branch, so nothing is fetched and the
		// input goes straight to initialize.
		try {
			// Input types: 0 = planning board, 1 = task board, 2 = kanban board.
			if (editorInput.getInputType() == 1) {
				TaskBoardConfiguration[] taskBoardConfigurations = soapClient.getTaskBoardConfigurations(projectSite
						.getId());
				TaskBoardConfiguration taskBoardConfiguration = null;
				for (TaskBoardConfiguration checkConfiguration : taskBoardConfigurations) {
					// When the stored configuration id is missing, it is null and never matches,
					// so the not-found branch below runs.
					if (checkConfiguration.getId().equals(memento.getString(TASK_BOARD_CONFIGURATION))) {
						taskBoardConfiguration = checkConfiguration;
						break;
					}
				}
				// When no fetched configuration has the stored id, the error is recorded and
				// initialize is skipped.
				if (taskBoardConfiguration == null) {
					editorInput.setException(new Exception(Messages.PlanningFolderEditorInputElementFactory_0 + memento.getString(TASK_BOARD_CONFIGURATION) + Messages.PlanningFolderEditorInputElementFactory_11));
					return editorInput;
				}
				editorInput.setTaskBoardConfiguration(taskBoardConfiguration);
			} else if (editorInput.getInputType() == 0) {
				PlanningBoardConfiguration[] configurations = soapClient.getPlanningBoardConfigurations(
						projectSite.getId(), false);
				PlanningBoardConfiguration configuration = null;
				for (PlanningBoardConfiguration checkConfiguration : configurations) {
					if (checkConfiguration.getId().equals(memento.getString(PLANNING_BOARD_CONFIGURATION))) {
						configuration = checkConfiguration;
						break;
					}
				}
				if (configuration == null) {
					editorInput.setException(new Exception(Messages.PlanningFolderEditorInputElementFactory_10 + memento.getString(PLANNING_BOARD_CONFIGURATION) + Messages.PlanningFolderEditorInputElementFactory_11));
					return editorInput;
				}
				editorInput.setPlanningBoardConfiguration(configuration);
			} else if (editorInput.getInputType() == 2) {
				KanbanBoardConfiguration[] configurations = soapClient.getKanbanBoardConfigurations(
						projectSite.getId(), false);
				KanbanBoardConfiguration configuration = null;
				for (KanbanBoardConfiguration checkConfiguration : configurations) {
					if (checkConfiguration.getId().equals(memento.getString(KANBAN_BOARD_CONFIGURATION))) {
						configuration = checkConfiguration;
						break;
					}
				}
				if (configuration == null) {
					editorInput.setException(new Exception(Messages.PlanningFolderEditorInputElementFactory_1 + memento.getString(KANBAN_BOARD_CONFIGURATION) + Messages.PlanningFolderEditorInputElementFactory_11));
					return editorInput;
				}
				editorInput.setKanbanBoardConfiguration(configuration);
			}
		} catch (final RemoteException e) {
			// Only the first attempt prompts the user; a RemoteException during the retried call
			// goes straight to handleError.
			if (retry) {
				// syncExec runs the dialogs on the UI thread and blocks until they close, so
				// siteChanged is settled when it is read after this call.
				Display.getDefault().syncExec(new Runnable() {
	    			public void run() {
	    				// Cleared so that a value left by an earlier failure cannot trigger a
	    				// retry.
	    				siteChanged = false;
	    				// Opens ChangeSiteDialog on the matched site; a return code of 0 from open
	    				// marks the site as changed.
	    				ExceptionDetailsErrorDialog.CustomButton changeSiteButton = new ExceptionDetailsErrorDialog.CustomButton(
	    						14, Messages.SourceForgeSite_1, false, new Runnable() {
	    					public void run() {
	    						ChangeSiteDialog dialog = new ChangeSiteDialog(Display.getDefault().getActiveShell(), sourceForgeSite);
	    						siteChanged = dialog.open() == 0;
	    					}
	    				});
	    				ExceptionDetailsErrorDialog.CustomButton reviewProxySettingsButton = new ExceptionDetailsErrorDialog.CustomButton(
	    						15, Messages.SourceForgeSite_2, true, new Runnable() {
	    					public void run() {
	    						// Opens the workbench network preference page by its page id.
	    						PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(
	    								Display.getDefault().getActiveShell(),
	    								"org.eclipse.ui.net.NetPreferences", null, null); //$NON-NLS-1$
	    						if (pref != null) {
	    							pref.open();
	    						}
	    					}
	    				});
	    				// The dialog title depends on the board type. Planning boards use a
	    				// literal string, and any other type uses a generic site message.
	    				String message;
	    				if (editorInput.getInputType() == 1) {
	    					message = Messages.TaskBoardEditor_19;
	    				} else if (editorInput.getInputType() == 2) {
	    					message = Messages.PlanningFolderEditorInputElementFactory_2;
	    				} else if (editorInput.getInputType() == 0) {
	    					message = "Unable to Reopen Planning Board"; //$NON-NLS-1$
	    				} else {
	    					message = Messages.SourceForgeSite_5;
	    				}
	    				ExceptionDetailsErrorDialog errorDialog = new ExceptionDetailsErrorDialog(Display
								.getDefault().getActiveShell(), com.galroto.desktop.Messages.ExceptionSite_errorDetails,
								message, new Status(IStatus.ERROR, "com.galroto.desktop", e
										.getLocalizedMessage(), e), 7,
										new ExceptionDetailsErrorDialog.CustomButton[] { changeSiteButton,
												reviewProxySettingsButton });
						// If the change-site button did not already set the flag, any nonzero
						// return code from the error dialog also counts as a request to retry.
						// Only a return code of 0 ends without a retry.
						int returnCode = errorDialog.open();
						if (siteChanged == false) {
							siteChanged = returnCode != 0;
						}
	    			}
				});
				if (siteChanged) {
					return createElement(memento, false);
				}
			}
			// Reached on the retried call or when the user declined; the error is reported and
			// also kept on the input.
			Activator.handleError(e);
			editorInput.setException(e);
			return editorInput;
		}
		
		// Only reached after a configuration was set, or for an unmatched input type; initialize
		// runs synchronously with a monitor that ignores progress.
		editorInput.setPlanningFolderSelected(false);
		editorInput.initialize(new NullProgressMonitor(), false);
		
		return editorInput;
	}
}
