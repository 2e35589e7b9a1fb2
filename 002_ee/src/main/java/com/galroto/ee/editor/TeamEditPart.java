/*
 * Draws one team entry in the drop target list and reacts to its selection. createFigure builds a
 * white, bordered two-column rectangle holding either the no-team label or an icon and the team
 * title, indented by the team's depth through the parent's grid layout. Showing selection passes
 * the model to the editor's selectTeam. Both showing and hiding selection call refreshVisuals,
 * which reads the figure createFigure stored, so createFigure must run first.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.planningboard.PlanningBoardTeam;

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
 * Edit part for a team (or "no team") in the drop target list of the planning
 * board. Sub-teams are indented under their parent. Selecting it shows the
 * artifacts of the team; artifacts dropped on it are given to the team.
 */
public class TeamEditPart extends AbstractGraphicalEditPart {

	private PlanningBoardEditor editor;

	private RectangleFigure teamFigure;

	public TeamEditPart(PlanningBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected IFigure createFigure() {
		PlanningBoardTeam team = (PlanningBoardTeam) getModel();
		teamFigure = new RectangleFigure();
		teamFigure.setBackgroundColor(ColorConstants.white);
		teamFigure.setBorder(new LineBorder(1));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 0;
		teamFigure.setLayoutManager(layout);
		if (team == PlanningBoardTeam.NO_TEAM) {
			teamFigure.add(new Label(Messages.PlanningBoardEditor_31));
		} else {
			teamFigure.add(new Label(Activator.getDefault().getImage("team16.png"))); //$NON-NLS-1$
			teamFigure.add(new Label(team.getTeam().getTitle()));
		}

		// indent sub-teams by 5 pixels per parent
		int indent = 0;
		// Walks up the parent links, so a team whose parent has a parent of its own gets an indent
		// of 10.
		PlanningBoardTeam parentTeam = team.getParentTeam();
		while (parentTeam != null) {
			indent += 5;
			parentTeam = parentTeam.getParentTeam();
		}
		// The constraint is set on the parent's layout because the parent's grid places this
		// figure; the cast needs the parent to be a DropTargetEditPart.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = indent;
		((DropTargetEditPart) getParent()).getLayout().setConstraint(teamFigure, data);
		return teamFigure;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
				new SelectionEditPolicy() {
					protected void hideSelection() {
						refreshVisuals();
					}

					protected void showSelection() {
						editor.selectTeam((PlanningBoardTeam) getModel());
						refreshVisuals();
					}
				});
	}

	@Override
	protected void refreshVisuals() {
		// Fixes the width at 200 pixels while keeping the height the layout prefers.
		teamFigure.setPreferredSize(200, teamFigure.getPreferredSize().height);
		// Primary and secondary selection both count as selected.
		teamFigure.setBackgroundColor(getSelected() != SELECTED_NONE ? ColorConstants.menuBackgroundSelected
				: ColorConstants.white);
		super.refreshVisuals();
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// Every request, drops included, is handled by this team part.
		return this;
	}
}
