/*
 * GEF edit part for the cell of one story row that holds that story's tasks in one status. For a
 * filler story the figure is a plain box with a centered status label; otherwise it is a
 * TaskBoardStatusStoryTasksGroupFigure whose scroll pane receives the task edit parts. Both cases
 * rely on the parent edit part being a TaskBoardStoryEditPart whose model is a TaskBoardStory.
 * getModelChildren filters and orders the tasks through the editor's comparator and state checks,
 * and refreshVisuals caps the height of long task lists.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.StatusStoryTasksGroup;
import com.galroto.ee.taskboard.TaskBoardStory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.SWT;

public class TaskBoardStatusStoryTasksGroupEditPart extends AbstractGraphicalEditPart {

	private TaskBoardEditor editor;
	/**
	 * Kept so refreshVisuals can set the preferred size on the figure built here.
	 */
	private Figure figure;

	public TaskBoardStatusStoryTasksGroupEditPart(TaskBoardEditor editor) {
		this.editor = editor;
	}

	protected IFigure createFigure() {
		TaskBoardStory taskBoardStory = (TaskBoardStory) getParent().getModel();
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		if (taskBoardStory.isFiller()) {
			figure = new Figure();
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			figure.setLayoutManager(layout);

			StatusStoryTasksGroup statusStoryTasksGroup = (StatusStoryTasksGroup) getModel();
			Label statusLabel = new Label(statusStoryTasksGroup.getStatus());
			figure.add(statusLabel);
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
			figure.setConstraint(statusLabel, gd);
		} else {
			figure = new TaskBoardStatusStoryTasksGroupFigure(taskBoardStory,
				(StatusStoryTasksGroup) getModel(), editor);
		}

		// This fill constraint is registered on the parent story's layout so the cell stretches to
		// its grid slot in the row.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);

		// getToolTipFigure returns null when the group has no story, leaving the cell without a
		// tooltip.
		figure.setToolTip(getToolTipFigure());

		((TaskBoardStoryEditPart) getParent()).getLayout().setConstraint(
			figure, gd);

		return figure;
	}

	protected void refreshVisuals() {
		if (figure instanceof TaskBoardStatusStoryTasksGroupFigure) {
			TaskBoardStory taskBoardStory = (TaskBoardStory) getParent().getModel();
			if (taskBoardStory.getStory() != null) {
				StatusStoryTasksGroup statusStoryTasksGroup = (StatusStoryTasksGroup) getModel();
				int maxCardHeight = Activator.getDefault().getPreferenceStore().getInt("pref_taskboard_maximum_card_height"); //$NON-NLS-1$
				if (taskBoardStory.getStory().isExpanded()) {
					// Caps the size only for expanded stories whose task count exceeds the integer
					// quotient. With a preference of 550 the limit is 10 tasks, so 11 tasks get a
					// preferred height of 550 and a width of the card width plus 30; shorter lists
					// keep their natural size.
					if (statusStoryTasksGroup.getTasks().size() > (maxCardHeight / 55)) { 
						((TaskBoardStatusStoryTasksGroupFigure) figure).setPreferredSize(editor.getCardWidth() + 30, 
								maxCardHeight);						
					}				
				}
			}		
		}
		super.refreshVisuals();
	}

	public IFigure getContentPane() {
		if (getFigure() instanceof TaskBoardStatusStoryTasksGroupFigure) {
			// Task figures go into the scroll pane contents so they scroll inside a capped cell;
			// the filler figure uses the default pane.
			return ((TaskBoardStatusStoryTasksGroupFigure) getFigure()).getScrollPaneContents();
		}
		return super.getContentPane();
	}

	/**
	 * Returns no children when the group has no story or the story is collapsed. Otherwise tasks
	 * are sorted with the editor's comparator and kept only when not deleted, included, and either
	 * not new or already updated.
	 */
	protected List<Object> getModelChildren() {
		StatusStoryTasksGroup statusStoryTasksGroup = (StatusStoryTasksGroup) getModel();
		List<Object> modelChildren = new ArrayList<Object>();
		if (statusStoryTasksGroup.getStory() != null) {
			if (statusStoryTasksGroup.getStory().isExpanded()) {
				List<Artifact> tasks = statusStoryTasksGroup.getTasks();
				Artifact[] taskArray = new Artifact[tasks.size()];
				tasks.toArray(taskArray);
				Arrays.sort(taskArray, editor.getArtifactComparator());
				for (Artifact task : taskArray) {
					if (!editor.isDeleted(task) && (!task.isNew() || editor.isUpdated(task))
							&& editor.isIncluded(task)) {
						modelChildren.add(task);
					}
				}
			}
		}
		return modelChildren;
	}

	protected void createEditPolicies() {
	}
	
	/**
	 * Every request targets this part, whatever its type.
	 */
	public EditPart getTargetEditPart(Request request) {
		return this;
	}

	/**
	 * Tooltip text is the story id followed by a space and the status.
	 */
	private Figure getToolTipFigure() {
		StatusStoryTasksGroup statusStoryTasksGroup = (StatusStoryTasksGroup) getModel();
		if (statusStoryTasksGroup.getStory() == null) {
			return null;
		}
		Figure figure = new Figure();
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(false);
		layout.setSpacing(5);
		figure.setLayoutManager(layout);
		figure.setOpaque(true);
		TextFlow content = new TextFlow(statusStoryTasksGroup.getStory().getId()
				+ " " + statusStoryTasksGroup.getStatus()); //$NON-NLS-1$
		FlowPage fp = new FlowPage();
		fp.add(content);
		figure.add(fp);
		return figure;
	}

}
