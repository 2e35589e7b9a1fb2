package com.galroto.ee.editor;

import com.galroto.ee.Messages;
import com.galroto.ee.taskboard.StatusStoryTasksGroup;
import com.galroto.ee.taskboard.TaskBoardStory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Edit part for one row of the task board: the header row (backlog title and
 * the task statuses), a story row (the story card and one cell of tasks per
 * status) or a filler row between stories, on which stories are dropped to
 * rank them.
 */
public class TaskBoardStoryEditPart extends AbstractGraphicalEditPart {

	private TaskBoardEditor editor;

	private GridLayout layout;

	public TaskBoardStoryEditPart(TaskBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected IFigure createFigure() {
		TaskBoardStory taskBoardStory = (TaskBoardStory) getModel();
		Figure f = new Figure();
		f.setOpaque(true);
		layout = new GridLayout();
		layout.numColumns = taskBoardStory.getTasksStatuses().length + 1;
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 0;
		f.setLayoutManager(layout);
		f.setBorder(new MarginBorder(2));
		return f;
	}

	public GridLayout getLayout() {
		return layout;
	}

	@Override
	protected void createEditPolicies() {
		// the story card shows its own selection
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
	}

	/**
	 * Gives every column of the row the same width, so that the columns of all
	 * rows line up.
	 */
	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		super.addChildVisual(childEditPart, index);
		IFigure child = ((GraphicalEditPart) childEditPart).getFigure();
		Object constraint = layout.getConstraint(child);
		GridData data = constraint instanceof GridData ? (GridData) constraint
				: new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.widthHint = editor.getCardWidth() + 30;
		layout.setConstraint(child, data);
	}

	@Override
	protected List<Object> getModelChildren() {
		TaskBoardStory taskBoardStory = (TaskBoardStory) getModel();
		List<Object> modelChildren = new ArrayList<Object>();
		if (taskBoardStory.getStory() == null && !taskBoardStory.isFiller()) {
			// header row
			String title = taskBoardStory.getBacklogTitle();
			if (title == null) {
				title = Messages.TaskBoardStoryEditPart_1;
			}
			modelChildren.add("bold:" + title); //$NON-NLS-1$
			for (String status : taskBoardStory.getTasksStatuses()) {
				modelChildren.add("bold:" + status); //$NON-NLS-1$
			}
			return modelChildren;
		}
		if (taskBoardStory.isFiller()) {
			modelChildren.add(""); //$NON-NLS-1$
		} else {
			modelChildren.add(taskBoardStory.getStory());
		}
		for (String status : taskBoardStory.getTasksStatuses()) {
			modelChildren.add(new StatusStoryTasksGroup(status, taskBoardStory
					.getStory(), taskBoardStory.getTasksTrackerId(),
					taskBoardStory.getTasks()));
		}
		return modelChildren;
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return this;
	}
}
