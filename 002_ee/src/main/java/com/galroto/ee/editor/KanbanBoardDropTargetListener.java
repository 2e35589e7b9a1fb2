/*
 * Handles drops of kanban cards on the board. On drop it collects the artifacts of the selected
 * card edit parts and notes the team of each card's group-state parent. It then resolves the drop
 * target to a group-state cell, climbing from a card to its cell when needed. The cell's
 * handleDrop decides whether anything changed; if so, each artifact is reported to the editor as
 * updated, unassigned artifacts may get the auto-assign user, and the editor is marked dirty and
 * redrawn. The target is found by hit-testing the drop location.
 */
package com.galroto.ee.editor;

import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.common.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

public class KanbanBoardDropTargetListener extends
        AbstractTransferDropTargetListener {

    private KanbanBoardEditor editor;

    public KanbanBoardDropTargetListener(EditPartViewer viewer,
            KanbanBoardEditor editor) {
        super(viewer);
        this.editor = editor;
    }

    /**
     * Left empty, so the target request never receives the drop location; the target lookup reads
     * getDropLocation directly instead.
     */
    @Override
    protected void updateTargetRequest() {
        // nothing to do here
    }

    @Override
    public Transfer getTransfer() {
        LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
        // The transfer's selection is reset to the viewer's current selection each time the
        // transfer is fetched.
        transfer.setSelection(getViewer().getSelection());
        return transfer;
    }

    @Override
    public boolean isEnabled(DropTargetEvent evt) {
        // Every drop event is accepted; drop itself ignores targets that do not resolve to a
        // group-state cell.
        return true;
    }

    @Override
    public void drop(DropTargetEvent evt) {
        // collect the artifacts that are being dropped
        final List selectedEditParts = (List) getViewer()
                .getSelectedEditParts();
        final List<Artifact> droppedArtifacts = new ArrayList<Artifact>();
        // Ends up as the team of the last selected card whose parent is a group state; when cards
        // come from two teams, only the later team is passed on.
        String fromTeam = null;
        for (Object draggedObject : selectedEditParts) {
            if (draggedObject instanceof KanbanArtifactEditPart) {
                KanbanArtifactEditPart artifactEditPart = (KanbanArtifactEditPart) draggedObject;
                Artifact artifact = (Artifact) artifactEditPart.getModel();
                droppedArtifacts.add(artifact);

                if (artifactEditPart.getParent() instanceof KanbanGroupStateEditPart) {
                    KanbanGroupState groupState = (KanbanGroupState) artifactEditPart
                            .getParent().getModel();
                    fromTeam = groupState.getTeamName();
                }
            }
        }

        // determine which cell the artifact(s) have been dropped on
        EditPart droppedOn = getTargetEditPart();
        // A drop onto a card counts as a drop onto the card's parent cell.
        if (droppedOn != null && droppedOn instanceof KanbanArtifactEditPart) {
            droppedOn = (EditPart) droppedOn.getParent();
        }

        // Any other target leaves the model and the editor unchanged.
        if (droppedOn instanceof KanbanGroupStateEditPart) {
            KanbanGroupEditPart groupEditPart = (KanbanGroupEditPart) droppedOn
                    .getParent();
            KanbanGroup targetGroup = (KanbanGroup) groupEditPart.getModel();
            KanbanGroupState groupState = (KanbanGroupState) droppedOn
                    .getModel();

            // handleDrop receives the editor, the dropped artifacts, the target group's name and
            // the source team, and reports whether anything changed; the editor updates below run
            // only when it returns true.
            boolean updated = groupState.handleDrop(editor, droppedArtifacts,
                    targetGroup.getName(), fromTeam);
            if (updated == true) {
                // fill in the assigned to field with the auto-assign user
                // for artifacts that are unassigned and not already changed
                final User autoAssignUser = editor.getAutoAssignUser();
                for (Artifact artifact : droppedArtifacts) {
                    // Every dropped artifact is reported as updated, including those the assignee
                    // check then skips.
                    editor.artifactUpdated(artifact);
                    // An artifact is skipped when it already has an assignee other than "None" or
                    // "No user", when there is no auto-assign user, or when its assignee has
                    // already been changed. For example, an artifact assigned to "None" with no
                    // pending assignee change gets the auto-assign user's full name and is flagged
                    // as changed.
                    if ((artifact.getAssignedTo() != null
                            && !artifact.getAssignedTo().equals("None") && !artifact
                            .getAssignedTo().equals("No user"))
                            || (autoAssignUser == null || artifact
                                    .isAssignedToDirty())) {
                        continue;
                    }
                    artifact.setAssignedToDirty(true);
                    artifact.setAssignedTo(autoAssignUser.getFullName());
                }

                // the editor is now dirty
                editor.setDirty(true);
                editor.showKanbanBoard();
            }
        }
    }

    /**
     * Overridden to support dropping on the figure that the user passes over.
     */
    @Override
    protected EditPart getTargetEditPart() {
        return droppedOn();
    }

    /**
     * Hit-tests the drop location, skipping excluded figures and any edit part that returns no
     * target for the current request, then asks the part that was hit for its actual target, which
     * may be a different part.
     */
    private EditPart droppedOn() {
        Point kanbanBoardLocation = getDropLocation();
        Collection exclusionSet = this.getExclusionSet();
        // Find object beneath the mouse delegating to container policies
        EditPart ep = this.getViewer().findObjectAtExcluding(
                kanbanBoardLocation, exclusionSet, new EditPartViewer.Conditional() {

                    public boolean evaluate(EditPart editpart) {
                        boolean evaluate = editpart
                                .getTargetEditPart(getTargetRequest()) != null;
                        return evaluate;
                    }
                });
        if (ep != null) {
            ep = ep.getTargetEditPart(getTargetRequest());
        }

        return ep;
    }

}
