/*
 * Reorders one artifact on the planning board by asking the server to rank it just before or just
 * after a neighbour. The constructor captures the moved artifact and its neighbours from the list
 * of artifact edit parts at drop time. canExecute and getRankChange decide whether the move is
 * allowed and which side to anchor to. execute records the selected artifacts in a static list
 * shared across instances, then calls updateRank, which settles unsaved editor changes, runs the
 * server call under a progress dialog, records the change, redraws the board and reports any
 * error.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoardRankChange;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class MoveArtifactCommand extends Command {

	private EditPart movedEditPart;
	private PlanningBoardEditor editor;

	private Artifact movedArtifact;
	private Artifact moveAfterArtifact;
	private Artifact moveBeforeArtifact;

	/**
	 * These are positions in the artifact edit part list; -1 means there is no neighbour on that
	 * side.
	 */
	private int movedIndex;
	private int moveBeforeIndex = -1;
	private int moveAfterIndex = -1;
	/**
	 * Set by the background runnable and read after the progress dialog returns, so a server error
	 * is reported only after the board has been redrawn.
	 */
	private Exception rankError;

	/**
	 * Because the list is static, the selection captured by one command's execute is still seen by
	 * later commands whose execute finds an empty selection.
	 */
	private static List<Artifact> movedArtifacts;

	public MoveArtifactCommand(EditPart movedEditPart,
			EditPart moveBeforeEditPart, List artifacts,
			PlanningBoardEditor editor) {
		this.movedEditPart = movedEditPart;
		this.editor = editor;

		movedIndex = artifacts.indexOf(movedEditPart);

		PlanningBoardArtifactEditPart moved = (PlanningBoardArtifactEditPart) movedEditPart;
		movedArtifact = (Artifact) moved.getModel();

		// With no part to drop before, the drop is at the end and the last artifact becomes the
		// one to place after; for example, 5 parts give moveAfterIndex 4.
		if (moveBeforeEditPart == null) {
			moveAfterIndex = artifacts.size() - 1;
			PlanningBoardArtifactEditPart after = (PlanningBoardArtifactEditPart) artifacts
					.get(moveAfterIndex);
			moveAfterArtifact = (Artifact) after.getModel();
		} else {
			moveBeforeIndex = artifacts.indexOf(moveBeforeEditPart);

			PlanningBoardArtifactEditPart before = (PlanningBoardArtifactEditPart) artifacts
					.get(moveBeforeIndex);
			moveBeforeArtifact = (Artifact) before.getModel();

			// Dropping before the first artifact leaves moveAfterIndex at -1 and no
			// after-artifact.
			if (moveBeforeIndex > 0) {
				moveAfterIndex = moveBeforeIndex - 1;
				PlanningBoardArtifactEditPart after = (PlanningBoardArtifactEditPart) artifacts
						.get(moveAfterIndex);
				moveAfterArtifact = (Artifact) after.getModel();
			}
		}
	}

	@Override
	public void execute() {
		List selectedEditParts = editor.getViewer().getSelectedEditParts();

		// A non-empty selection replaces the shared list with the selected artifacts in selection
		// order; edit parts of other types are skipped.
		if (selectedEditParts.size() > 0) {
			movedArtifacts = new ArrayList<Artifact>();

			for (Object editPart : selectedEditParts) {
				if (editPart instanceof PlanningBoardArtifactEditPart) {
					PlanningBoardArtifactEditPart artifactEditPart = (PlanningBoardArtifactEditPart) editPart;
					Artifact artifact = (Artifact) artifactEditPart.getModel();
					movedArtifacts.add(artifact);
				}
			}
		} else if (movedArtifacts.size() > 1) {
			// Adjust drop position to ensure that it is after the appropriate
			// previous artifact, not just the artifact being dropped after.
			Artifact previousArtifact = null;
			// Example: if the remembered list is A, B, C and C is the artifact being moved, the
			// anchor becomes B.
			for (Artifact artifact : movedArtifacts) {
				if (artifact.getId().equals(movedArtifact.getId())) {
					if (previousArtifact != null) {
						moveAfterArtifact = previousArtifact;
					}
					break;
				}
				previousArtifact = artifact;
			}
		}

		updateRank();
	}

	@Override
	public boolean canExecute() {
		// Outside rank mode, no move is allowed.
		if (editor.isRankMode()) {

			// Do not allow dragging of artifacts that don't exist yet.
			if (movedArtifact.getId().startsWith("new")) { //$NON-NLS-1$
				return false;
			}

			if (movedEditPart instanceof PlanningBoardArtifactEditPart) {

				if (editor.getSelectedId() == null
						|| !editor.getSelectedId().startsWith("plan")) { //$NON-NLS-1$
					// Only allow drop on Planning Folder nodes.
					// Static groups cannot be ranked.
					return false;
				}

				// Dropping an artifact directly before or directly after itself leaves the order
				// unchanged, so it is not a move.
				if (moveAfterIndex != movedIndex
						&& moveBeforeIndex != movedIndex) {

					if (getRankChange() == null) {
						return false;
					}

					return true;
				}
			}
		}
		return false;
	}

	private PlanningBoardRankChange getRankChange() {
		PlanningBoardRankChange rankChange = null;

		// The before side is tried first and applies only when the moved rank is greater than the
		// target's; the after side applies only when it is less. Move type 0 means before and 1
		// means after. For example, a moved rank of 7 with a valid before-target of rank 3 gives
		// type 0 and the before id.
		if (moveBeforeArtifact != null
				&& movedArtifact.getRank() > moveBeforeArtifact.getRank()
				&& isValidDropTargetArtifact(moveBeforeArtifact)) {

			rankChange = new PlanningBoardRankChange(movedArtifact.getId(),
					moveBeforeArtifact.getId(), 0);
		} else if (moveAfterArtifact != null
				&& movedArtifact.getRank() < moveAfterArtifact.getRank()
				&& isValidDropTargetArtifact(moveAfterArtifact)) {
			rankChange = new PlanningBoardRankChange(movedArtifact.getId(),
					moveAfterArtifact.getId(), 1);
		}

		return rankChange;
	}

	/**
	 * Rejects a child whose parent is on the board against a top-level artifact, and a top-level
	 * artifact against a child whose parent is on the board. It also rejects differing parents
	 * when the moved artifact has a parent and either parent is on the board. Two artifacts
	 * without parents always pass.
	 */
	private boolean isValidDropTargetArtifact(Artifact artifact) {
		String droppedParentId = movedArtifact.getParentId();

		if (droppedParentId != null || artifact.getParentId() != null) {
			if (droppedParentId != null && editor.isArtifactOnBoard(droppedParentId)
					&& artifact.getParentId() == null) {
				return false;
			}

			if (droppedParentId == null && artifact.getParentId() != null
					&& editor.isArtifactOnBoard(artifact.getParentId())) {
				return false;
			}

			if (droppedParentId != null
					&& !droppedParentId.equals(artifact.getParentId())
					&& (editor.isArtifactOnBoard(droppedParentId) || editor
							.isArtifactOnBoard(artifact.getParentId()))) {
				return false;
			}
		}

		return true;
	}

	private void updateRank() {

		rankError = null;

		// Unsaved edits are handled first: No discards pending updates, Yes saves them, and Cancel
		// or any other result ends the move before any server call is made. Yes, at index 2, is
		// the default button.
		if (editor.isDirty()) {
			final String[] buttons = { Messages.PlanningFolderEditor_no,
					Messages.PlanningFolderDropAdapter_2,
					Messages.PlanningFolderEditor_yes };
			final MessageDialog dialog = new MessageDialog(Display.getDefault()
					.getActiveShell(), Messages.PlanningFolderDetailsPage_1,
					null, Messages.PlanningFolderDropAdapter_3,
					MessageDialog.QUESTION, buttons, 2);

			switch (dialog.open()) {
			case 0: // No.
				editor.clearPendingUpdates();
				break;
			case 1: // Cancel.
				return;
			case 2: // Yes.
				editor.doSave(new NullProgressMonitor());
				break;
			default:
				return;
			}
		}

		final SoapClient connector = editor.getSoapClient();

		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.PlanningFolderDropAdapter_0,
						IProgressMonitor.UNKNOWN);

				// The change is recomputed inside the runnable from the captured fields; its move
				// type decides whether the after id or the before id is sent, and the other
				// argument is null.
				PlanningBoardRankChange rankChange = getRankChange();

				try {
					if (rankChange.getMoveType() == 1) {
					
						connector.setArtifactRank(editor.getSelectedId(),
								movedArtifact.getId(),
								moveAfterArtifact.getId(), null);
					} else {
						connector.setArtifactRank(editor.getSelectedId(),
								movedArtifact.getId(), null,
								moveBeforeArtifact.getId());
					}					
					
					// Only a successful server call is recorded in the editor; a failure is stored
					// in rankError instead.
					editor.addRankChange(rankChange);
				} catch (Exception e) {
					rankError = e;
				}
			}
		};

		try {
			// run(true, false, ...) runs the work in a separate thread and shows no cancel button.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
					.run(true, false, runnable);
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDropAdapter_1, e.getMessage());
			Activator.handleError(e);
		}

		// Update the figure
		editor.showPlanningBoard();

		if (rankError != null) {
			// SOAP faults show only their fault string; other errors are passed to handleError and
			// shown with their message.
			if (rankError instanceof AxisFault) {
				AxisFault axisFault = (AxisFault) rankError;
				if (axisFault.getFaultString() != null) {
					MessageDialog
							.openError(Display.getDefault().getActiveShell(),
									Messages.PlanningFolderDropAdapter_1,
									axisFault.getFaultString());
				}
			} else {
				Activator.handleError(rankError);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.PlanningFolderDropAdapter_1,
						rankError.getMessage());
			}
		}
	}
}
