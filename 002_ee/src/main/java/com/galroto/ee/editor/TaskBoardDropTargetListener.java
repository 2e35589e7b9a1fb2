/*
 * Handles drops on a GEF task board: it collects the dragged artifacts, finds the edit part under
 * the drop point, and then either changes task status inside a story's status group or reorders
 * stories through remote rank calls. A drop on a task is treated as a drop on that task's parent
 * group. Status drops change the artifacts locally, mark them dirty and leave saving to the
 * editor. Rank drops first settle unsaved editor changes through a dialog, then run the remote
 * calls inside a progress dialog and refresh the board. The rankError field carries a remote
 * failure out of the background runnable so it can be reported after the dialog closes.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.StatusStoryTasksGroup;
import com.galroto.ee.taskboard.TaskBoardStory;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.axis.AxisFault;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Updates the task board after a drop occurs.
 */
public class TaskBoardDropTargetListener extends
		AbstractTransferDropTargetListener {

	/**
	 * Editor whose configuration, preferences, dirty state and refresh methods every drop branch
	 * relies on.
	 */
	private TaskBoardEditor editor;

	/**
	 * Holds the RemoteException that stopped the latest rank update. Each updateRanks call resets
	 * it to null; the runnable sets it on the worker thread, and it is read only after the
	 * progress dialog returns.
	 */
	private Exception rankError;

	/**
	 * Creates a new TaskBoardDropTargetListener.
	 * 
	 * @param viewer
	 *            the associated EditPartViewer
	 */
	public TaskBoardDropTargetListener(EditPartViewer viewer,
			TaskBoardEditor editor) {
		super(viewer);
		this.editor = editor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#updateTargetRequest()
	 */
	protected void updateTargetRequest() {
		// intentionally does nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#getTransfer()
	 */
	public Transfer getTransfer() {
		LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
		// Loads the viewer's current selection into the shared transfer each time the transfer is
		// requested.
		transfer.setSelection(getViewer().getSelection());
		return transfer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#isEnabled(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public boolean isEnabled(DropTargetEvent event) {
		// Accepts every drop. Filtering is done in drop, which decides what to do from the
		// target's type.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#drop(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	@SuppressWarnings("unchecked")
	public void drop(DropTargetEvent evt) {
		// The dragged items come from the viewer's selection, not from the event data. Selected
		// parts that are not artifacts are skipped.
		List selectedEditParts = getViewer().getSelectedEditParts();
		final List<Artifact> droppedArtifacts = new ArrayList<Artifact>();

		// get all the artifacts being dragged and dropped onto this edit
		// part
		for (Object draggedObject : selectedEditParts) {
			if (draggedObject instanceof ArtifactEditPart) {
				ArtifactEditPart artifactEditPart = (ArtifactEditPart) draggedObject;
				Artifact artifact = (Artifact) artifactEditPart.getModel();
				droppedArtifacts.add(artifact);
			}
		}

		// Resolved through droppedOn from the drop location, so it may be null when nothing under
		// the point accepts the request.
		EditPart droppedOn = getTargetEditPart();
		if (droppedOn != null && droppedOn instanceof ArtifactEditPart) {
			ArtifactEditPart artifactEditPart = (ArtifactEditPart) droppedOn;
			Artifact artifact = (Artifact) artifactEditPart.getModel();
			// A task is recognised by its tracker id matching the configured tasks tracker. Story
			// cards stay the target, so the rank branch below handles them.
			if (artifact.getTrackerId().equals(
					editor.getTaskBoardConfiguration().getTasksTrackerId())) {
				// if the artifact being dropped on is a task then treat it as
				// being dropped on the grouping parent
				droppedOn = droppedOn.getParent();
			}
		}

		// dropping on a status group of a story
		if (droppedOn instanceof TaskBoardStatusStoryTasksGroupEditPart) {
			StatusStoryTasksGroup statusStoryTaskGroup = (StatusStoryTasksGroup) droppedOn
					.getModel();
			String updateEffort = null;
			// handleDrop decides whether any status changed. When it returns false, nothing is
			// marked dirty and the editor is left untouched.
			boolean updated = statusStoryTaskGroup.handleDrop(droppedArtifacts);
			if (updated) {
				// changed the status of the tasks, so dirty the artifacts and
				// the editor

				for (Artifact artifact : droppedArtifacts) {

					// get the preference that determines whether the
					// remaining effort is set to zero or transferred
					if (editor.isClosed(artifact.getStatus())) {
						// Only artifacts whose new status the editor treats as closed read this
						// preference. A value of "transfer" or "zero" drives the effort update
						// below; any other value leaves effort as it is.
						updateEffort = Activator.getDefault()
								.getPreferenceStore().getString(
										"pref_taskboard_automation_effort");
					} else {
						updateEffort = null;
					}

					// Updating the assigned to to the person entered on the
					// taskboard
					
					if(artifact.getAssignedTo()==null || artifact.getAssignedTo().equals("None") || artifact.getAssignedTo().equals("No user")){
						// If no user assigned to the artifact
						
						User autoAssignUser = editor.getAutoAssignUser();
						
						// Auto-assign only runs when the artifact has no assignee (null, "None" or
						// "No user"). The editor's auto-assign user must also have a full name
						// other than "None".
						if(autoAssignUser!=null && !autoAssignUser.getFullName().equals("None")){
							// Any valid full name is set to the asssigned to field
							artifact.setAssignedToDirty(true);
							artifact.setAssignedTo(autoAssignUser.getFullName());

						}
					}
					
					// Example: with remaining 3 and actual 5, "transfer" gives actual 8 and
					// remaining 0, while "zero" gives actual 5 and remaining 0. A remaining effort
					// of 0 or less skips both.
					if (updateEffort != null
							&& artifact.getRemainingEffort() > 0) {
						if (updateEffort.equals("transfer")) {
							artifact.setActualEffortDirty(true);
							artifact.setActualEffort(artifact.getActualEffort()
									+ artifact.getRemainingEffort());
						}
						if (updateEffort.equals("zero")
								|| updateEffort.equals("transfer")) {
							artifact.setRemainingEffortDirty(true);
							artifact.setRemainingEffort(0);
						}
					}
					// Each changed artifact is handed to the editor, which records it for a later
					// save; nothing is sent to the server in this branch.
					editor.artifactUpdated(artifact);
				}
				// refresh the groups from the model to have them show
				// correct values
				editor.refreshGroups(true);
				// Marks the editor dirty so the status and effort changes wait for an explicit
				// save.
				editor.setDirty(true);

			}

		} else if (droppedOn instanceof ArtifactEditPart) {
			ArtifactEditPart artifactEditPart = (ArtifactEditPart) droppedOn;
			Artifact artifact = (Artifact) artifactEditPart.getModel();
			// Dropping on a story card reranks only the dragged stories against that card; dragged
			// tasks are ignored here.
			List<Artifact> droppedStories = getDroppedStories(droppedArtifacts);
			updateRanks(droppedStories, artifact);

		} else if (droppedOn instanceof TaskBoardStoryEditPart) {
			TaskBoardStoryEditPart taskBoardStoryEditPart = (TaskBoardStoryEditPart) droppedOn;
			TaskBoardStory taskBoardStory = (TaskBoardStory) taskBoardStoryEditPart
					.getModel();
			// Only filler rows accept rank drops. The dragged stories are then ranked between the
			// filler's previous and next stories.
			if (taskBoardStory.isFiller()) {

				List<Artifact> droppedStories = getDroppedStories(droppedArtifacts);
				updateRanks(droppedStories,
						taskBoardStory.getPreviousStory(), taskBoardStory
								.getNextStory());
			}
		}
	}

	/**
	 * Keeps the dropped artifacts whose tracker is configured as a story tracker, in their
	 * selection order.
	 */
	private List<Artifact> getDroppedStories(List<Artifact> droppedArtifacts) {
		List<Artifact> droppedStories = new ArrayList<Artifact>();
		for (Artifact droppedArtifact : droppedArtifacts) {
			// only consider story drops
			if (editor.getTaskBoardConfiguration().isStoryTracker(
					droppedArtifact.getTrackerId())) {
				droppedStories.add(droppedArtifact);
			}
		}
		return droppedStories;
	}

	/**
	 * Ranks each dropped story against one target story through the remote connector. A null
	 * target sends every story against the last story the editor lists.
	 */
	private void updateRanks(final List<Artifact> dropSelection,
			final Artifact dropTarget) {

		rankError = null;
		// Stops at once on an empty selection or a new target, so no dialog or remote call
		// happens.
		if (dropSelection.size() == 0
				|| (dropTarget != null && dropTarget.isNew())) {
			// Nothing to do
			return;
		}

		// Pending local edits must be dealt with before the remote change and refresh. Button 0
		// discards them, button 2 (the default) saves them, and button 1 or any other result
		// aborts the drop.
		if (editor.isDirty()) {
			String[] buttons = new String[] {
					Messages.PlanningFolderEditor_no,
					Messages.PlanningFolderDropAdapter_2,
					Messages.PlanningFolderEditor_yes, };
			MessageDialog dialog = new MessageDialog(
					Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDetailsPage_1, null,
					Messages.PlanningFolderDropAdapter_3, MessageDialog.QUESTION,
					buttons, 2);
			switch (dialog.open()) {
			case 0:
				editor.clearPendingUpdates();
				break;
			case 1:
				return;
			case 2:
				editor.doSave(new NullProgressMonitor());
				break;
			default:
				return;
			}
		}

		final SoapClient connector = SoapClient.getSoapClient(editor
				.getPlanningFolderSite().getSourceForgeSite());

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.PlanningFolderDropAdapter_0,
						dropSelection.size());

				// The earlier size check guarantees get(0) succeeds.
				Artifact firstArtifact = dropSelection.get(0);
				if (firstArtifact == null) {
					return;
				}

				// The direction comes from comparing the first story's rank with the target's.
				// Example: first rank 7 and target rank 3 means moving up. A null target always
				// takes the down path.
				boolean movingUp = dropTarget != null
						&& firstArtifact.getRank() > dropTarget.getRank();
				Object[] artifacts = dropSelection.toArray();
				if (movingUp) {
					// Moving up, each story is sent in selection order with the target id as the
					// fourth argument.
					for (int i = 0; i < artifacts.length; i++) {
						Artifact artifact = (Artifact) artifacts[i];
						try {
							connector.setArtifactRank(
									artifact.getPlanningFolderId(), artifact
											.getId(), null, dropTarget.getId());
							monitor.worked(1);
						} catch (RemoteException e) {
							// The first remote failure ends the loop, so the remaining stories are
							// not sent.
							rankError = e;
							break;
						}
					}
				} else {
					// Moving down, stories are sent in reverse selection order with the target id
					// as the third argument.
					for (int i = artifacts.length - 1; i >= 0; --i) {
						Artifact artifact = (Artifact) artifacts[i];
						try {
							String dropId = null;
							if (dropTarget != null) {
								dropId = dropTarget.getId();
							}

							if (dropId == null) {
								Artifact[] stories = editor
										.getStoriesArtifacts();
								if (stories.length > 0) {
									dropId = stories[stories.length - 1]
											.getId();
								}
							}

							// Ends the whole run when no target id exists or when a story would be
							// ranked against itself. Stories already sent keep their new rank.
							if (dropId == null || dropId.equals(artifact.getId())) {
								// no usable rank target
								return;
							}

							connector.setArtifactRank(artifact
									.getPlanningFolderId(), artifact.getId(),
									dropId, null);
							monitor.worked(1);
						} catch (RemoteException e) {
							rankError = e;
							break;
						}
					}
				}
				monitor.done();
			}
		};

		try {
			// fork=true runs the runnable off the UI thread, and the false argument makes it not
			// cancelable. Exceptions thrown by the dialog are shown and logged here, while
			// RemoteExceptions are kept in rankError instead.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
					.run(true, false, runnable);
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDropAdapter_1, e.getMessage());
			com.galroto.desktop.Activator.handleError(e);
		}
		// The board is reloaded after every attempt that got past the dirty check, including
		// attempts that failed partway.
		editor.refresh();
		editor.showTaskBoard(editor.getSelectedId(), false);
		if (rankError != null) {
			// An Axis fault shows only its fault string, and nothing at all when that string is
			// null. Other exceptions are also logged.
			if (rankError instanceof AxisFault) {
				AxisFault axisFault = (AxisFault) rankError;
				if (axisFault.getFaultString() != null) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.PlanningFolderDropAdapter_1, axisFault
									.getFaultString());
				}
			} else {
				com.galroto.desktop.Activator.handleError(rankError);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.PlanningFolderDropAdapter_1, rankError
								.getMessage());
			}
		}
	}
	
	
	/**
	 * Variant used by filler drops. Every story is sent with the same previous and next ids;
	 * either may be null and is then passed as null.
	 */
	private void updateRanks(final List<Artifact> dropSelection,
			final Artifact previousArtifact,final Artifact nextArtifact) {

		rankError = null;
		// Also stops when either neighbouring story is new.
		if (dropSelection.size() == 0 || (previousArtifact != null && previousArtifact.isNew()) || (nextArtifact != null && nextArtifact.isNew())) {
			// Nothing to do
			return;
		}

		if (editor.isDirty()) {
			String[] buttons = new String[] {
					Messages.PlanningFolderEditor_no,
					Messages.PlanningFolderDropAdapter_2,
					Messages.PlanningFolderEditor_yes, };
			MessageDialog dialog = new MessageDialog(
					Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDetailsPage_1, null,
					Messages.PlanningFolderDropAdapter_3, MessageDialog.QUESTION,
					buttons, 2);
			switch (dialog.open()) {
			case 0:
				editor.clearPendingUpdates();
				break;
			case 1:
				return;
			case 2:
				editor.doSave(new NullProgressMonitor());
				break;
			default:
				return;
			}
		}

		final SoapClient connector = SoapClient.getSoapClient(editor
				.getPlanningFolderSite().getSourceForgeSite());

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.PlanningFolderDropAdapter_0,
						dropSelection.size());

				String beforeId = null;
				String afterId = null;
				if(previousArtifact != null){
					beforeId = previousArtifact.getId();
				}
				if(nextArtifact != null){
					afterId = nextArtifact.getId();
				}
				Object[] artifacts = dropSelection.toArray();
				// Sends the stories in reverse selection order, with identical before and after
				// ids on each call.
				for (int i = artifacts.length - 1; i > -1; --i) {
					Artifact artifact = (Artifact) artifacts[i];
					try {
						connector.setArtifactRank(
								artifact.getPlanningFolderId(),
								artifact.getId(), beforeId,
								afterId);
						monitor.worked(1);
					} catch (RemoteException e) {
						rankError = e;
						break;
					}
				}
				monitor.done();
			}
		};

		try {
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
					.run(true, false, runnable);
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDropAdapter_1, e.getMessage());
			com.galroto.desktop.Activator.handleError(e);
		}
		// Reloads the board even after a partial failure, before any error is reported.
		editor.refresh();
		editor.showTaskBoard(editor.getSelectedId(), false);
		if (rankError != null) {
			if (rankError instanceof AxisFault) {
				AxisFault axisFault = (AxisFault) rankError;
				if (axisFault.getFaultString() != null) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.PlanningFolderDropAdapter_1, axisFault
									.getFaultString());
				}
			} else {
				com.galroto.desktop.Activator.handleError(rankError);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.PlanningFolderDropAdapter_1, rankError
								.getMessage());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#getTargetEditPart()
	 */
	protected EditPart getTargetEditPart() {
		// The target is recomputed from the drop location on each call.
		return droppedOn();
	}

	private EditPart droppedOn() {

		// Uses the drop location kept by the base listener.
		Point taskBoardLocation = getDropLocation();

		Collection exclusionSet = getExclusionSet();
		// Accepts only parts that return a target for the current request.
		EditPartViewer.Conditional conditional = new EditPartViewer.Conditional() {

			public boolean evaluate(EditPart editpart) {
				boolean evaluate = (editpart
						.getTargetEditPart(getTargetRequest()) != null);
				return evaluate;
			}

		};
		// Finds the topmost accepting part under the point, skipping the exclusion set. It then
		// resolves to that part's own target edit part.
		EditPart ep = getViewer().findObjectAtExcluding(taskBoardLocation,
				exclusionSet, conditional);
		if (ep != null) {
			ep = ep.getTargetEditPart(getTargetRequest());
		}
		return ep;
	}
}
