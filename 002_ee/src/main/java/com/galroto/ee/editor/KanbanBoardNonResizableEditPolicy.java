/*
 * Supplies drag feedback when an artifact is moved on the board. Instead of the default outline,
 * it builds a new artifact figure from the host's model and adds it to the root figure that
 * getFeedbackLayer returns. Selection handles are suppressed, so during a drag only that copy is
 * shown.
 */
package com.galroto.ee.editor;

import com.galroto.ee.model.Artifact;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * Custom Edit Policy for moving Artifacts on the Kanban Board.
 */
public class KanbanBoardNonResizableEditPolicy extends NonResizableEditPolicy {

    private KanbanBoardEditor editor;

    /**
     * Constructor
     * 
     * @param editor the Kanban board editor
     */
    public KanbanBoardNonResizableEditPolicy(KanbanBoardEditor editor) {
        this.editor = editor;
    }

    /**
     * Method to render the drag figure
     * 
     * @return figure associated with the move
     */
    protected IFigure createDragSourceFeedbackFigure() {
        IFigure figure = null;
        // A null parent means createFigure attaches the new figure nowhere, so addFeedback on the
        // next lines is what places it on the feedback layer.
        figure = createFigure((GraphicalEditPart) getHost(), null);
        // This replaces the translated bounds set in createFigure with the host figure's own
        // bounds.
        figure.setBounds(getInitialFeedbackBounds());
        addFeedback(figure);
        return figure;
    }

    protected IFigure createFigure(GraphicalEditPart part, IFigure parent) {
        Artifact artifact = (Artifact)part.getModel();
        KanbanArtifactFigure child = new KanbanArtifactFigure(artifact, null, editor, true, null);

        if (parent != null) {
            parent.add(child);
        }

        // The host bounds are copied and then translated through each ancestor figure, stopping
        // before the parent edit part's figure, so the result is relative to that figure. The walk
        // needs that figure to be an ancestor of the host figure.
        Rectangle childBounds = part.getFigure().getBounds().getCopy();
        IFigure walker = part.getFigure().getParent();
        while (walker != ((GraphicalEditPart) part.getParent()).getFigure()) {
            walker.translateToParent(childBounds);
            walker = walker.getParent();
        }
        child.setBounds(childBounds);
        return child;
    }

    @Override
    public void showSourceFeedback(Request request) {
        super.showSourceFeedback(request);
    }


    protected void addSelectionHandles() {
        // We do NOT want to show selection handles for our artifacts
    }

    /**
     * Feedback is drawn on the root edit part's figure. The cast requires the viewer's root to be
     * a SimpleRootEditPart.
     */
    protected IFigure getFeedbackLayer() {
        SimpleRootEditPart rootEditPart = (SimpleRootEditPart)editor.getViewer().getRootEditPart();
        IFigure feedBackLayer = rootEditPart.getFigure();
        return feedBackLayer;
    }

    protected Rectangle getInitialFeedbackBounds() {
        return getHostFigure().getBounds();
    }
    
}
