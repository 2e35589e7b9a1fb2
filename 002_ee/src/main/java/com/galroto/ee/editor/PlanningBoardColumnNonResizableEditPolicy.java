package com.galroto.ee.editor;

import com.galroto.ee.model.Artifact;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * A planning board column edit policy.
 *
 */
public class PlanningBoardColumnNonResizableEditPolicy extends NonResizableEditPolicy {

	private PlanningBoardEditor editor;

	private PlanningBoardColumnEditPart columnEditPart;

	public PlanningBoardColumnNonResizableEditPolicy(PlanningBoardEditor editor) {
		super();
		this.editor = editor;
	}

	protected IFigure createDragSourceFeedbackFigure() {
		IFigure figure = createFigure((GraphicalEditPart)getHost(), null);
		figure.setBounds(getInitialFeedbackBounds());
		addFeedback(figure);
		return figure;
	}

	protected IFigure createFigure(GraphicalEditPart part, IFigure parent) {
		columnEditPart = (PlanningBoardColumnEditPart)part.getParent();
		Artifact artifact = (Artifact)part.getModel();
		PlanningBoardArtifactFigure child = new PlanningBoardArtifactFigure(artifact, null, editor, true, 0);
		if (parent != null) {
			parent.add(child);
		}
		Rectangle childBounds = part.getFigure().getBounds().getCopy();
		IFigure walker = part.getFigure().getParent();
		while (walker != ((GraphicalEditPart)part.getParent()).getFigure()) {
			walker.translateToParent(childBounds);
			walker = walker.getParent();
		}
		child.setBounds(childBounds);
		return child;
	}

	public void showSourceFeedback(Request request) {
		super.showSourceFeedback(request);
	}

	protected void addSelectionHandles() {
	}

	protected IFigure getFeedbackLayer() {
		IFigure feedBackLayer = ((SimpleRootEditPart)editor.getColumnsViewer().getRootEditPart()).getFigure();
		return feedBackLayer;
	}

	protected Rectangle getInitialFeedbackBounds() {
		Rectangle initialFeedbackBounds =  getHostFigure().getBounds();
		if (columnEditPart != null) {
			if  (columnEditPart.getScrollPane().getVerticalScrollBar().getValue() != 0) {
				return new Rectangle(initialFeedbackBounds.x, initialFeedbackBounds.y + columnEditPart.getScrollPane().getVerticalScrollBar().getValue(), 
						initialFeedbackBounds.width, initialFeedbackBounds.height);
			}
		}
		return initialFeedbackBounds;
	}

}
