/*
 * Supplies the commands and child policies for a flow-laid-out card container. Dragging a card in
 * from elsewhere and reordering it within the container both build the same MoveArtifactCommand
 * from the host's current children and the editor. Creation requests yield no command. Insertion
 * feedback is drawn on the root figure of the editor's viewer.
 */
package com.galroto.ee.editor;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Layout policy of the planning board's cards view: moving a card between
 * others ranks it (see {@link MoveArtifactCommand}).
 */
public class PlanningBoardFlowEditPolicy extends FlowLayoutEditPolicy {

	private PlanningBoardEditor editor;

	public PlanningBoardFlowEditPolicy(PlanningBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected Command createAddCommand(EditPart child, EditPart after) {
		return new MoveArtifactCommand(child, after, getHost().getChildren(), editor);
	}

	@Override
	protected Command createMoveChildCommand(EditPart child, EditPart after) {
		return new MoveArtifactCommand(child, after, getHost().getChildren(), editor);
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new PlanningBoardNonResizableEditPolicy(editor);
	}

	@Override
	protected IFigure getFeedbackLayer() {
		// The cast needs the viewer's root edit part to be a SimpleRootEditPart; any other root
		// type fails here with a ClassCastException.
		return ((SimpleRootEditPart) editor.getViewer().getRootEditPart()).getFigure();
	}
}
