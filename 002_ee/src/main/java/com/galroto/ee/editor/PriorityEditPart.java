/*
 * Draws a priority as a white, bordered box holding a label, and makes it fill its row in the
 * parent's grid. Showing selection asks the editor to select that priority and recolours the box;
 * hiding selection only recolours it. Both paths go through refreshVisuals, which uses
 * priorityFigure, so the figure must exist before any selection feedback arrives.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Messages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

/**
 * Edit part for a priority (an Integer from 0 to 5) in the drop target list of
 * the planning board. Selecting it shows the artifacts with the priority;
 * artifacts dropped on it get the priority.
 */
public class PriorityEditPart extends AbstractGraphicalEditPart {

	private PlanningBoardEditor editor;

	private RectangleFigure priorityFigure;

	public PriorityEditPart(PlanningBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected IFigure createFigure() {
		// The model must be an Integer, and getParent must already return a DropTargetEditPart
		// when the figure is built, because both casts in this method assume it.
		int priority = ((Integer) getModel()).intValue();
		priorityFigure = new RectangleFigure();
		priorityFigure.setBackgroundColor(ColorConstants.white);
		priorityFigure.setBorder(new LineBorder(1));
		priorityFigure.setLayoutManager(new GridLayout());
		String text;
		// Zero gets its own caption; any other value repeats the number, so priority 3 reads "3 -
		// ", then Artifact_10, a space and 3.
		if (priority == 0) {
			text = priority + " - " + Messages.PlanningBoardEditor_31; //$NON-NLS-1$
		} else {
			text = priority + " - " + Messages.Artifact_10 + " " + priority; //$NON-NLS-1$ //$NON-NLS-2$
		}
		priorityFigure.add(new Label(text));
		((DropTargetEditPart) getParent()).getLayout().setConstraint(
				priorityFigure, new GridData(GridData.FILL_HORIZONTAL));
		return priorityFigure;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
				new SelectionEditPolicy() {
					protected void hideSelection() {
						refreshVisuals();
					}

					protected void showSelection() {
						editor.selectPriority(((Integer) getModel()).intValue());
						refreshVisuals();
					}
				});
	}

	@Override
	protected void refreshVisuals() {
		// The width is pinned to 200, and the height stays at the preferred height the figure
		// reports. Once that size is set, the same height is reused on later refreshes.
		priorityFigure.setPreferredSize(200, priorityFigure.getPreferredSize().height);
		priorityFigure.setBackgroundColor(getSelected() != SELECTED_NONE ? ColorConstants.menuBackgroundSelected
				: ColorConstants.white);
		super.refreshVisuals();
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// Claiming every request keeps drops on this box instead of letting them pass to the
		// parent.
		return this;
	}
}
