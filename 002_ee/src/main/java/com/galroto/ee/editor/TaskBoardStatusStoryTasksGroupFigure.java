/*
 * Builds one bordered, single-column grid cell. An optional count label sits on top, and a
 * vertically scrolling column of cards, spaced five pixels apart, fills the rest. The constructor
 * lays out only this frame; callers add the task cards to the figure returned by
 * getScrollPaneContents.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Messages;
import com.galroto.ee.taskboard.StatusStoryTasksGroup;
import com.galroto.ee.taskboard.TaskBoardStory;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * Figure for one cell of the task board: the tasks of a story with one
 * status, in a scroll pane. A collapsed story shows only the number of its
 * tasks.
 */
public class TaskBoardStatusStoryTasksGroupFigure extends Figure {

	private Figure scrollPaneContents;

	public TaskBoardStatusStoryTasksGroupFigure(TaskBoardStory taskBoardStory,
			StatusStoryTasksGroup statusStoryTasksGroup, TaskBoardEditor editor) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		setLayoutManager(layout);
		setBorder(new LineBorder(ColorConstants.lightGray, 1));
		setOpaque(true);
		setBackgroundColor(ColorConstants.listBackground);

		// The count shows only when the group has a story, that story is collapsed, and the group
		// holds tasks. Three tasks give "3 " followed by the message text, while a null story or
		// zero tasks adds no label.
		if (statusStoryTasksGroup.getStory() != null
				&& !statusStoryTasksGroup.getStory().isExpanded()) {
			int count = statusStoryTasksGroup.getTasks().size();
			if (count > 0) {
				Label countLabel = new Label(count + " " //$NON-NLS-1$
						+ Messages.TaskBoardStatusStoryTasksGroupFigure_0);
				add(countLabel);
				setConstraint(countLabel, new GridData(
						GridData.HORIZONTAL_ALIGN_CENTER
								| GridData.GRAB_HORIZONTAL));
			}
		}

		ScrollPane scrollPane = new ScrollPane();
		// Cards stack vertically, so only the vertical scroll bar can appear.
		scrollPane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);
		scrollPaneContents = new Figure();
		ToolbarLayout contentsLayout = new ToolbarLayout();
		contentsLayout.setSpacing(5);
		scrollPaneContents.setLayoutManager(contentsLayout);
		scrollPane.setContents(scrollPaneContents);
		add(scrollPane);
		// FILL_BOTH lets the pane take all the space the label leaves. The cell's height therefore
		// decides how many cards are visible before scrolling.
		setConstraint(scrollPane, new GridData(GridData.FILL_BOTH));
		setToolTip(null);
	}

	/**
	 * @return the figure that holds the task cards
	 */
	public IFigure getScrollPaneContents() {
		return scrollPaneContents;
	}
}
