package com.galroto.ee.editor;

import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.TaskBoard;
import com.galroto.ee.taskboard.TaskBoardStory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Defines the root edit part for the task board. This edit part does not
 * subclass a Figure, because there is no rectangle around the task board. Only
 * the figures for the children are drawn. The children are represented by
 * instances of <code>TaskBoardStoryEditPart</code>.
 */
public class TaskBoardEditPart extends AbstractGraphicalEditPart {

	private TaskBoardEditor editor;

	private GridLayout layout;
	
	
	/**
	 * Creates a new TaskBoardEditPart.  
	 * 
	 * @param editor the task board editor associated with this edit part and
	 * all of it's children
	 */
	public TaskBoardEditPart(TaskBoardEditor editor) {
		this.editor = editor;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		Figure f = new Figure();
		f.setOpaque(true); // non-transparent
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.numColumns = 1;
		f.setLayoutManager(layout);
		return f;
	}
	
	public GridLayout getLayout() {
		return layout;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createEditPolicies()
	 */
	protected void createEditPolicies() {
		// each story's selection feedback is already marked with the selection
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
	}
	
	/**
	 * Returns the collection of story models to be displayed on the task board.
	 * This collection adds filler models between stories in the backlog.
	 * Additionally, space is added at the end of the list.
	 * <p>
	 * For each filler model, the previous story is set to the story model which
	 * appears above the filler. The next story is not set until the following
	 * iteration.
	 * 
	 * @return collection of story models
	 */
	@SuppressWarnings("unchecked")
	protected List<Object> getModelChildren() {
		Artifact previousStory = null;
		TaskBoardStory previousFiller = null;
		TaskBoardStory fillerStory;
		List<Object> modelChildren = new ArrayList<Object>();
		TaskBoard taskBoard = (TaskBoard) getModel();
		for (TaskBoardStory taskBoardStory : taskBoard.getTaskBoardStories()) {
			if (!editor.isDeleted(taskBoardStory.getStory()) && editor.includeArtifact(taskBoardStory.getStory())) {
				// add a filler story between this story and the previous one
				if (modelChildren.size() > 1) {
					fillerStory = new TaskBoardStory();
					fillerStory.setBacklogTitle(editor.getBacklogTitle(true));
					fillerStory.setTasksStatuses(editor.getTaskBoardConfiguration().getTasksStatuses());
					fillerStory.setFiller(true);
					fillerStory.setPreviousStory(previousStory);
					modelChildren.add(fillerStory);
					previousFiller = fillerStory;
				}
				previousStory = taskBoardStory.getStory();
				// update the next story of the previous filler
				if (previousFiller != null) {
					previousFiller.setNextStory(taskBoardStory.getStory());
				}
				modelChildren.add(taskBoardStory);
			}
		}
		// add space at bottom of backlog
		if (previousStory != null) {
			fillerStory = new TaskBoardStory();
			fillerStory.setBacklogTitle(editor.getBacklogTitle(true));
			String[] emptyStatuses = new String[editor.getTaskBoardConfiguration().getTasksStatuses().length];
			for (int i = 0; i < emptyStatuses.length; ++i) {
				emptyStatuses[i] = "";
			}
			fillerStory.setTasksStatuses(emptyStatuses);
			fillerStory.setFiller(true);
			fillerStory.setPreviousStory(previousStory);
			modelChildren.add(fillerStory);
		}
		return modelChildren;
	}
}
