/*
 * Layout policy for the board's flow containers. Adding a card from another container and
 * reordering one within a container both produce a MoveKanbanArtifactCommand, built from the
 * dragged part, the part it goes after and the host's children. Creation requests produce no
 * command, each child gets a non-resizable policy tied to the editor, and drag feedback is drawn
 * on the root figure.
 */
package com.galroto.ee.editor;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

public class KanbanBoardFlowEditPolicy extends FlowLayoutEditPolicy {
    private KanbanBoardEditor editor;
    /**
     * Holds the last command made by either factory method; each new request replaces it, and
     * nothing else in this class reads it.
     */
    private MoveKanbanArtifactCommand moveArtifactCommand;

    public KanbanBoardFlowEditPolicy(KanbanBoardEditor editor) {
        this.editor = editor;
    }

    @Override
    protected Command createAddCommand(EditPart child, EditPart after) {
        // In GEF's flow layout, after is null when the card is dropped past the last child.
        moveArtifactCommand = new MoveKanbanArtifactCommand(child, after,
                getHost().getChildren(), editor);
        return moveArtifactCommand;
    }

    @Override
    protected Command createMoveChildCommand(EditPart child, EditPart after) {
        moveArtifactCommand = new MoveKanbanArtifactCommand(child, after,
                getHost().getChildren(), editor);
        return moveArtifactCommand;
    }

    @Override
    protected Command getCreateCommand(CreateRequest request) {
        // Returning null means creation requests produce no command for this container.
        return null;
    }

    /**
     * Create a new {@link KanbanBoardNonResizableEditPolicy} for the given
     * child.
     * 
     * @return new {@link KanbanBoardNonResizableEditPolicy}
     */
    @Override
    protected EditPolicy createChildEditPolicy(EditPart child) {
        KanbanBoardNonResizableEditPolicy editPolicy = new KanbanBoardNonResizableEditPolicy(
                editor);
        return editPolicy;
    }

    @Override
    protected IFigure getFeedbackLayer() {
        // Feedback goes on the root figure instead of a separate feedback layer, which requires
        // the viewer's root edit part to be a SimpleRootEditPart.
        IFigure feedBackLayer = ((SimpleRootEditPart) editor.getViewer()
                .getRootEditPart()).getFigure();
        return feedBackLayer;
    }

}
