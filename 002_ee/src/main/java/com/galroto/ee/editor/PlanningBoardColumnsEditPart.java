package com.galroto.ee.editor;

import com.galroto.ee.planningboard.PlanningBoardColumns;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * A planning board columns edit part.
 *
 */
public class PlanningBoardColumnsEditPart extends AbstractGraphicalEditPart {

	private PlanningBoardEditor editor;

	private GridLayout layout;

	public PlanningBoardColumnsEditPart(PlanningBoardEditor editor) {
		super();
		this.editor = editor;
	}

	protected IFigure createFigure() {
		Figure f = new Figure();
		f.setOpaque(true);
		layout = new GridLayout();
		layout.numColumns = 3;
		f.setLayoutManager(layout);
		return f;
	}

	public GridLayout getLayout() {
		return layout;
	}

	protected void createEditPolicies() {
		installEditPolicy( "Selection Feedback", null );
		installEditPolicy( "NodeEditPolicy", null );
		installEditPolicy( "GraphicalNodeEditPolicy", null );
	}

	public EditPart getTargetEditPart(Request request) {
		return this;
	}

	protected List<Object> getModelChildren() {
		List<Object> modelChildren = new ArrayList<Object>();
		PlanningBoardColumns planningBoardColumns = (PlanningBoardColumns)getModel();
		modelChildren.add(planningBoardColumns.getColumn1());
		modelChildren.add(planningBoardColumns.getColumn2());
		modelChildren.add(planningBoardColumns.getColumn3());
		return modelChildren;
	}

	public int getScrollValue(int column) {
		List<Object> children = getChildren();
		return ((PlanningBoardColumnEditPart)children.get(column - 1)).getScrollValue();
	}

	public void setScrollValue(int column, int value) {
		List<Object> children = getChildren();
		((PlanningBoardColumnEditPart)children.get(column - 1)).scrollTo(value);
	}

}
