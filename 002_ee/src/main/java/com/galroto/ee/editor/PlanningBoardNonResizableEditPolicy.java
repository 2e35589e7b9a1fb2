package com.galroto.ee.editor;

import com.galroto.ee.model.Artifact;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * Edit policy that shows a copy of the dragged artifact figure as drag
 * feedback and draws no selection handles.
 */
public class PlanningBoardNonResizableEditPolicy extends
        NonResizableEditPolicy {
    private PlanningBoardEditor editor;

    public PlanningBoardNonResizableEditPolicy(PlanningBoardEditor editor) {
        this.editor = editor;
    }

    /*
     * No selection handles are drawn.
     */
    protected void addSelectionHandles() {
    }

    /*
     * Uses a copy of the host's artifact figure as drag feedback.
     */
    protected IFigure createDragSourceFeedbackFigure() {
        IFigure figure = createFigure((GraphicalEditPart) getHost(), null);
        figure.setBounds(getInitialFeedbackBounds());
        addFeedback(figure);
        return figure;
    }

    /**
     * Creates a copy of the given edit part's artifact figure.
     * 
     * @param ep
     *            the edit part whose figure is copied
     * @param parent
     *            the figure to add the copy to, or null
     */
    protected IFigure createFigure(GraphicalEditPart ep, IFigure parent) {
        Artifact sourceArtifact = (Artifact) ep.getModel();

        // Create the figure and set its bounds from the original
        PlanningBoardArtifactFigure child = new PlanningBoardArtifactFigure(
                sourceArtifact, null, editor, true, 0);
        if (parent != null) {
            parent.add(child);
        }
        Rectangle childBounds = ep.getFigure().getBounds().getCopy();
        IFigure ancestor = ep.getFigure().getParent();
        while(ancestor!=((GraphicalEditPart)ep.getParent()).getFigure()) {
            ancestor.translateToParent(childBounds);
            ancestor = ancestor.getParent();
        }
        child.setBounds(childBounds);
        
        return child;
    }

    protected IFigure getFeedbackLayer() {
        IFigure feedBackLayer = ((SimpleRootEditPart) editor.getViewer().getRootEditPart()).getFigure();
        return feedBackLayer;
    }

    /**
     * Returns the bounds for the feedback before the first mouse drag: the
     * bounds of the host figure.
     */
    protected Rectangle getInitialFeedbackBounds() {
        return getHostFigure().getBounds();
    }

    public void showSourceFeedback(Request request) {
        super.showSourceFeedback(request);
    }

}
