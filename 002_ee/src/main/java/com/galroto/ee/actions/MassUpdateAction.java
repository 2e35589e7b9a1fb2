/*
 * Applies the field values edited for several selected tracker artifacts back to the server in one
 * pass. run gathers the selected artifact sites, loads the project's users on a busy cursor, and
 * shows a MassUpdatePage wizard. After that it calls updateArtifacts, which copies each edited
 * artifact onto a freshly read ArtifactDO and saves it. When a save breaks a status transition
 * rule, checkForConstraintViolation prompts for the missing value and saves again. The instance
 * fields carry state between these steps and the background runnables, so run resets them at the
 * start of each invocation.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.editor.MassUpdatePage;
import com.galroto.ee.editor.PlanningFolderStatusTransitionPage;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.ArtifactDO;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Tree action for mass updating artifacts.
 */
public class MassUpdateAction extends ActionDelegate {

	/**
	 * Last structured selection passed to selectionChanged; run iterates it.
	 */
	private IStructuredSelection fSelection;

	private SoapClient soapClient;

	private List<Artifact> artifacts;

	private SourceForgeSite sourceForgeSite;

	/**
	 * Maps a user's full name to the User. getChoiceOfUsers fills it, and updateArtifacts uses it
	 * to turn the chosen assignee name back into a user name.
	 */
	private Map<String,User> userMap;

	private String projectId;

	private Set<User> userSet;

	private String comment;

	/**
	 * Ids of artifacts already saved in this run, so the retry pass in updateArtifacts does not
	 * send them twice.
	 */
	private List<String> successfulUpdates;

	/**
	 * Set when a save failed with a "Dependency Violation" message during the first pass; it
	 * triggers a single retry pass.
	 */
	private boolean dependencyViolation;

	/**
	 * True during the retry pass, so a second dependency violation is thrown instead of deferred
	 * again.
	 */
	private boolean retrying;

	/**
	 * Field name taken from a status transition error message; it is null whenever no such
	 * violation is being handled.
	 */
	private String statusTransitionViolationField;

	private String submitComment;

	private boolean updateCanceled;

	/**
	 * Values the user chose with "use for all", keyed by tracker id, previous status, new status
	 * and field name, so later artifacts with the same transition are not prompted again.
	 */
	private Map<String,Object> valuesMap;

	/**
	 * Failure captured inside the busy-indicator runnables; run checks it after each one finishes.
	 */
	private Exception exception;

	/**
	 * Required for mass update.
	 * 
	 * @see
	 * org.eclipse.ui.actions.ActionDelegate#run(org.eclipse.jface.action.IAction
	 * )
	 */
	public void run(IAction action) {
		// The delegate instance is reused across invocations, so state left over from an earlier
		// run must be cleared here; otherwise old successfulUpdates would cause artifacts to be
		// skipped.
		successfulUpdates = new ArrayList<String>();
		dependencyViolation = false;
		retrying = false;
		artifacts = new ArrayList<Artifact>();
		sourceForgeSite = null;
		projectId = null;
		exception = null;
		userMap = new HashMap<String,User>();
        valuesMap = new HashMap<String,Object>();
        statusTransitionViolationField = null;
		// Only ArtifactSite items count; each parent is recorded once so that it is refreshed once
		// at the end.
		Iterator iter = fSelection.iterator();
		List<IGalroToSite> parentList = new ArrayList<IGalroToSite>();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof ArtifactSite) {
				ArtifactSite artifactSite = (ArtifactSite) object;
				if (!parentList.contains(artifactSite.getParent())){
					parentList.add(artifactSite.getParent());
				}
				artifacts.add((Artifact) (artifactSite).getArtifact());
				// The site and project id come from the first artifact; selectionChanged enables
				// the action only when all selected artifacts share one project.
				if (sourceForgeSite == null) {
					sourceForgeSite = artifactSite.getSourceForgeSite();
				}
				if (projectId == null) {
					projectId = artifactSite.getProjectId();
				}
			}
		}
		
		// Creates the SOAP client and loads the project's users while the busy cursor shows; a
		// failure ends the action after it is reported.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					soapClient = SoapClient.getSoapClient(sourceForgeSite);
					userSet = soapClient.getAllUsersForProject(projectId);
				} catch (Exception e) {
					exception = e;
				}
			}
		});
		if (exception != null) {
			handleError();
			return;
		}
		// The user provider starts with NONE_USER as the current user, and its choice list fills
		// userMap as a side effect.
		MassUpdatePage massUpdatePage = new MassUpdatePage(
				artifacts, sourceForgeSite, null, getUserProvider(IApplicationFolderConstants.NONE_USER), null,
				true);
		GalroToWizard wizard = new GalroToWizard(massUpdatePage);
		GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
		wizard.setParentDialog(dialog);
		// If the wizard is cancelled, nothing is saved and no views are refreshed.
		if (dialog.open() != WizardDialog.OK) {
			return;
		}
		// One comment from the wizard is used for every artifact saved.
		comment = massUpdatePage.getComment();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				updateArtifacts();
			}
		});
		// Parents are refreshed even after an error, so the view shows the artifacts that were
		// saved before the failure.
		if (exception != null){
			handleError();
		}
		for (IGalroToSite parent : parentList){
			parent.refresh();
			GalroToSiteView.getView().refresh(parent);
		}
	}
	
	/**
	 * Saves each artifact not yet in successfulUpdates. A dependency violation on the first pass
	 * defers that artifact, and one recursive pass then retries those left unsaved. Any other
	 * failure, or a dependency violation on the retry pass, stops the loop and is stored in
	 * exception.
	 */
	private void updateArtifacts(){
		try {
			for (Artifact artifact : artifacts) {
				if (!successfulUpdates.contains(artifact.getId())) {
					// Reads the current server copy and overlays the edited fields, so the fields
					// not set here keep their server values.
					ArtifactDO artifactDO = soapClient.getArtifact(artifact.getId());
					// Efforts and points are copied only when they are not autosummed, since the
					// autosum flags themselves are sent further down.
					if (!artifact.isAutosumEfforts()) {
						artifactDO.setEstimatedEffort(artifact
								.getEstimatedEffort());
						artifactDO.setRemainingEffort(artifact
								.getRemainingEffort());
						artifactDO.setActualEffort(artifact.getActualEffort());
					}
					if (!artifact.isAutosumPoints()) {
						artifactDO.setPoints(artifact.getPoints());
					}
					artifactDO.setPriority(artifact.getPriority());
					artifactDO.setStatus(artifact.getStatus());
					// The literal "None" selection is sent as null, which clears the group; the
					// same rule applies to customer, category and team.
					if (artifact.getGroup() != null
							&& artifact.getGroup().equals("None")) {
						artifactDO.setGroup(null);
					} else {
						artifactDO.setGroup(artifact.getGroup());
					}
					if (artifact.getCustomer() != null
							&& artifact.getCustomer().equals("None")) {
						artifactDO.setCustomer(null);
					} else {
						artifactDO.setCustomer(artifact.getCustomer());
					}
					if (artifact.getCategory() != null
							&& artifact.getCategory().equals("None")) {
						artifactDO.setCategory(null);
					} else {
						artifactDO.setCategory(artifact.getCategory());
					}
					if (artifact.getTeamId() != null
							&& artifact.getTeamId().equals("None")) {
						artifactDO.setTeamId(null);
					} else {
						artifactDO.setTeamId(artifact.getTeamId());
					}
					artifactDO
							.setReportedReleaseId(artifact.getReportedInReleaseId());
					artifactDO
							.setResolvedReleaseId(artifact.getResolvedInReleaseId());
					// An unchanged assignee keeps the value read from the server.
					if (artifact.isAssignedToDirty()) { // else the assignee stays as read
					String assignedTo;
					// Both "none" labels clear the assignee. A name missing from userMap also
					// becomes an empty string.
					if (artifact.getAssignedTo().equals(Messages.PlanningFolderEditor_none) || 
							artifact.getAssignedTo().equals(Messages.PlanningFolderEditor_noUser)) {
						assignedTo = "";
					} else {
						User user = (User) userMap.get(artifact.getAssignedTo());
						if (user == null) {
							assignedTo = "";
						} else {
							assignedTo = user.getUserName();
						}
					}
					artifactDO.setAssignedTo(assignedTo);
					}
					artifactDO.setAutosumming(artifact.isAutosumEfforts());
					artifactDO.setAutoSummingPoints(artifact.isAutosumPoints());
                    // The inner catch gives status transition violations a chance to be resolved
                    // and saved. Whatever it rethrows reaches the outer catch, where only
                    // dependency violations are deferred.
                    try {
                        try {
                            soapClient.setArtifactData(artifactDO, comment);
                        } catch (Exception e) {
                            checkForConstraintViolation(e, artifact, artifactDO, comment, soapClient);
                        }
						successfulUpdates.add(artifact
								.getId());
					} catch (Exception e) {
						if (!retrying
								&& e.getMessage() != null
								&& e.getMessage().startsWith(
										"Dependency Violation")) {
							dependencyViolation = true;
							continue;
						} else {
							throw e;
						}
					}
				}
			}
			// At most one retry happens, because retrying stops dependencyViolation from being set
			// again; the retry pass skips artifacts already saved.
			if (dependencyViolation) {
				dependencyViolation = false;
				retrying = true;
				updateArtifacts();
			}
		} catch (Exception e) {
			exception = e;
		}
	}
	
    /**
     * Handles a save failure caused by a status transition rule by asking for the required field
     * value and saving again. Any other failure is rethrown unchanged.
     */
    private void checkForConstraintViolation(Exception e, Artifact artifact, ArtifactDO artifactDO, String comment,
            SoapClient connector) throws Exception {
        statusTransitionViolationField = null;
        String message = e.getMessage();
        // Example: "Setting field comment in folder Bugs violates status transition constraints."
        // gives "comment"; the offset 14 is the length of "Setting field ".
        if (message != null && message.endsWith("violates status transition constraints.")) {
            int index1 = message.indexOf("Setting field ");
            if (index1 != -1) {
                int index2 = message.indexOf(" in folder ");
                if (index2 != -1) {
                    statusTransitionViolationField = message.substring(index1 + 14, index2);
                }
            }
        }
        if (statusTransitionViolationField == null) {
            throw e;
        }
        updateCanceled = false;
        submitComment = null;
        // syncExec runs the dialog on the display thread and waits for it to close, so
        // updateCanceled and submitComment are set before the code below reads them.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                PlanningFolderStatusTransitionPage statusTransitionPage = new PlanningFolderStatusTransitionPage(
                        artifact, artifactDO, statusTransitionViolationField, connector);
                // A value saved earlier with "use for all" for the same tracker, transition and
                // field is applied without showing a dialog.
                Object value = valuesMap.get(artifact.getTrackerId()+"."+artifact.getPreviousStatus()+
                        "."+ artifact.getStatus()+"."+statusTransitionViolationField);
                if (value != null) {
                    statusTransitionPage.setValue(value);
                    statusTransitionPage.setMissingValue();
                    // Only a comment value replaces the submit comment; other fields are set on
                    // artifactDO through the page.
                    if (statusTransitionViolationField.equals("comment")) {
                        submitComment = value.toString();
                    }
                } else {
                    GalroToWizard wizard = new GalroToWizard(statusTransitionPage);
                    GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
                    wizard.setParentDialog(dialog);
                    if (dialog.open() != WizardDialog.OK) {
                        updateCanceled = true;
                    } else {
                        value = statusTransitionPage.getValue();
                        if (value != null) {
                            submitComment = value.toString();
                        }
                        // The value is cached only when the user asked for it to apply to every
                        // artifact with this transition.
                        if (statusTransitionPage.isUseForAll() && value != null) {
                            valuesMap.put(artifact.getTrackerId()+"."+artifact.getPreviousStatus()+
                                    "."+ artifact.getStatus()+"."+statusTransitionViolationField, value);                            
                        }
                    }
                }
            }
        });
        // Cancelling aborts the whole mass update: the original error is stored and rethrown, and
        // updateArtifacts stops its loop.
        if (updateCanceled) {
            exception = e;
            throw e;
        }
        statusTransitionViolationField = null;
        // If no comment was entered in the dialog, the wizard's comment is used.
        if (submitComment == null) {
            submitComment = comment;
        }
        try {
            connector.setArtifactData(artifactDO, submitComment);
        } catch (Exception e1) {
            // A different transition violation starts another prompt. Rethrowing when the message
            // repeats keeps an unanswered rule from prompting forever.
            if (e1.getMessage() != null && e1.getMessage().endsWith("violates status transition constraints.") &&
                    !e1.getMessage().equals(e.getMessage())) {
                checkForConstraintViolation(e1, artifact, artifactDO, comment, connector);
            } else {
                throw e1;
            }
        }
    }

	/**
	 * Logs the stored exception and shows its message in an error dialog; callers call this only
	 * after exception is set.
	 */
	private void handleError(){
		Activator.handleError(Messages.MassUpdateAction_0, exception);
		MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.MassUpdateAction_0, exception.getMessage());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.actions.ActionDelegate#selectionChanged(org.eclipse.jface
	 * .action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// A non-structured selection leaves fSelection and the enabled state as they were.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		} else {
			return;
		}
		if (action != null) {
			// The action needs at least two selected items.
			if (fSelection.size() <= 1) {
				action.setEnabled(false);
				return;
			}
			// only enable when all selected artifacts belong to the same project
			String lastProjectId = null;
			Iterator iter = fSelection.iterator();
			while (iter.hasNext()) {
				Object object = iter.next();
				// Items that are not ArtifactSite are ignored when project ids are compared.
				if (object instanceof ArtifactSite) {
					ArtifactSite artifactSite = (ArtifactSite) object;
					String projectId = artifactSite.getProjectId();
					if (lastProjectId != null && !lastProjectId.equals(projectId)) {
						action.setEnabled(false);
						return;
					}
					lastProjectId = projectId;
				}
			}
			action.setEnabled(true);
		}
	}
	
	/**
	 * Builds the provider that MassUpdatePage uses to list and search for assignees, with
	 * currentUser as the only current user.
	 */
	public IUserProvider getUserProvider(final User currentUser) {
        IUserProvider userProvider = new IUserProvider() {
            public Collection findUsers(String query) {
                try {
                    // A failed search is reported in a dialog and yields an empty collection, so
                    // the caller always gets a collection back.
                    return getTrackerClient().getRepositoryData().getUsers(query);
                } catch (Exception e) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                            Messages.TrackerQueryWizard_findUsers, e.getMessage());
                    return Collections.emptySet();
                }
            }

            public Collection getChoiceOfUsers() {
                List<User> users = new ArrayList<User>();
                for (User user : userSet){
                    users.add(user);
                    // Filling userMap here is what lets updateArtifacts later resolve the full
                    // name chosen in the page.
                    userMap.put(user.getFullName(), user);
                }
                Collections.sort(users, User.FULL_NAME_COMPARATOR);
                // NONE_USER is removed and put back at index 0, so it appears once, at the top,
                // whatever its place after sorting.
                users.remove(IApplicationFolderConstants.NONE_USER);
                users.add(0, IApplicationFolderConstants.NONE_USER);
                return users;
            }

            public List getCurrentUsers() {
                List<User> currentUsers = new ArrayList<User>();
                currentUsers.add(currentUser);
                return currentUsers;
            }

            // Does nothing, so selections made through the provider are not stored here.
            public void updateCurrentUsers(Collection users) {
            }

            public boolean isQuery() {
                return false;
            }
        };
        return userProvider;
    }
	
	/**
	 * Gets the tracker client for the current site's URL from the connector's client manager; a
	 * malformed URL makes it return null.
	 */
	private TrackerSoapClient getTrackerClient() {
        TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
        TaskRepository taskRepository = new TaskRepository("galroto.tracker",
                sourceForgeSite.getConnectionUrl());
        TrackerSoapClient client = null;
        try {
            client = clientManager.getClient(taskRepository);
        } catch (MalformedURLException e) {
        }
        return client;
    }
}
