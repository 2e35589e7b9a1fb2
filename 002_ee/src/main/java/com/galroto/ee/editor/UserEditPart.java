package com.galroto.ee.editor;

import com.galroto.ee.planningboard.PlanningBoardUser;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

/**
 * EditPart for special edit of a PlanningBoardUser
 */
public class UserEditPart extends AbstractGraphicalEditPart {

	/** user figure */
	private UserFigure userFigure;

	/** editor */
	private PlanningBoardEditor editor;

	/**
	 * Creates a UserEditPart.
	 * 
	 * @param editor
	 *            the planning board editor.
	 */
	public UserEditPart(PlanningBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected IFigure createFigure() {
		PlanningBoardUser user = (PlanningBoardUser) getModel();
		
		// take the expanded state kept by the editor for this user
		boolean expanded = user != PlanningBoardUser.UNASSIGNED_USER && editor.isUserExpanded(user.getId());
		user.setExpanded(expanded);
		userFigure = new UserFigure(user, editor);
		return userFigure;
	}

	@Override
	protected void createEditPolicies() {
		// allow selection
		installEditPolicy("Selection Feedback", new SelectionEditPolicy() {
			protected void hideSelection() {
				refreshVisuals();
			}

			protected void showSelection() {
				PlanningBoardUser user = (PlanningBoardUser) getModel();
				editor.selectUser(user);
				refreshVisuals();
			}
		});
	}
	

	/**
	 * Override to resize stuff and draw the figure as if it were selected
	 */
	@Override
	protected void refreshVisuals() {
			Dimension size = userFigure.getPreferredSize();
			int preferredWidth = size.width < 200 ? 200 : size.width;
			userFigure.setPreferredSize(preferredWidth, size.height);
		userFigure.setSelected(getSelected() != SELECTED_NONE);
		super.refreshVisuals();
	}

	/**
	 * Always returns this edit part as the target of a request.
	 */
	@Override
	public EditPart getTargetEditPart(Request request) {
		return this;
	}
}
