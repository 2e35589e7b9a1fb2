package com.galroto.ee.editor;

import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoardColumn;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Layout policy of a column of the planning board's columns view: a card moved
 * within the column is ranked, a card moved from another column is moved to
 * this column's planning folder and ranked there (see
 * {@link ColumnsViewMoveArtifactCommand}).
 */
public class PlanningBoardColumnEditPolicy extends FlowLayoutEditPolicy {

	private PlanningBoardEditor editor;

	public PlanningBoardColumnEditPolicy(PlanningBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected Command createAddCommand(EditPart child, EditPart after) {
		return createMoveCommand(child, after);
	}

	@Override
	protected Command createMoveChildCommand(EditPart child, EditPart after) {
		return createMoveCommand(child, after);
	}

	private Command createMoveCommand(EditPart child, EditPart after) {
		int targetColumn = ((PlanningBoardColumn) getHost().getModel()).getColumn();
		List<?> children = getHost().getChildren();

		// the card dropped above "after" follows the card before it; a card
		// dropped below all others follows the last card
		String moveAfterArtifactId = null;
		String lastArtifactId = null;
		if (after != null) {
			for (int i = children.indexOf(after) - 1; i >= 0; i--) {
				if (children.get(i) != child) {
					moveAfterArtifactId = getArtifactId(children.get(i));
					break;
				}
			}
		} else {
			for (int i = children.size() - 1; i >= 0; i--) {
				if (children.get(i) != child) {
					lastArtifactId = getArtifactId(children.get(i));
					break;
				}
			}
		}
		return new ColumnsViewMoveArtifactCommand(child, after, targetColumn,
				lastArtifactId, moveAfterArtifactId, editor);
	}

	private String getArtifactId(Object editPart) {
		return ((Artifact) ((EditPart) editPart).getModel()).getId();
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new PlanningBoardColumnNonResizableEditPolicy(editor);
	}

	@Override
	protected IFigure getFeedbackLayer() {
		return ((SimpleRootEditPart) editor.getColumnsViewer().getRootEditPart()).getFigure();
	}
}
