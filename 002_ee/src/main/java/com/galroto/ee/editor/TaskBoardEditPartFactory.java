/*
 * Maps each task board model object to its GEF edit part, giving the editor to the new part and,
 * for artifacts, the planning folder site as well, then sets the model. Plain strings become
 * simple label parts; a "bold:" prefix is removed and switches the label to the bold font. Any
 * other model type raises a RuntimeException naming its class.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.StatusStoryTasksGroup;
import com.galroto.ee.taskboard.TaskBoard;
import com.galroto.ee.taskboard.TaskBoardStory;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Factory to assign the edit parts to models of the taskboard projects.
 */
public class TaskBoardEditPartFactory implements EditPartFactory {

	/**
	 * Used only when creating artifact edit parts.
	 */
	private PlanningFolderSite planningFolderSite;

	private TaskBoardEditor editor;


	public TaskBoardEditPartFactory(TaskBoardEditor editor, PlanningFolderSite planningFolderSite) {
		this.planningFolderSite = planningFolderSite;
		this.editor = editor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.EditPartFactory#createEditPart(org.eclipse.gef.EditPart,
	 *      java.lang.Object)
	 */
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart editPart = null;

		if (model instanceof String) {
			final String s = (String)model;
			// Returned directly, so setModel below is skipped for strings. The label text comes
			// from the captured string instead.
			return new AbstractGraphicalEditPart() {
				protected IFigure createFigure() {
					boolean bold;
					String labelText;
					if (s.startsWith("bold:")) {
						bold = true;
						// Example: "bold:Done" is shown as "Done" in bold.
						labelText = s.substring(5);
					} else {
						bold = false;
						labelText = s;
					}
					Label label = new Label(labelText);
					if (bold) {
						label.setFont(Activator.getDefault().getBoldFont());
					}
					return label;
				}
				
				// Has no edit policies, so the label handles no requests.
				protected void createEditPolicies() {}
			};
		}
		// Checked in order, and the first matching type wins.
		if (model instanceof TaskBoard) {
			editPart = new TaskBoardEditPart(editor);
		} else if (model instanceof TaskBoardStory) {
			editPart = new TaskBoardStoryEditPart(editor);  
		} else if (model instanceof StatusStoryTasksGroup) {
			editPart = new TaskBoardStatusStoryTasksGroupEditPart(editor);
		} else if (model instanceof Artifact) {
			editPart = new ArtifactEditPart(editor, planningFolderSite);
		}
		
		if(editPart == null) {
			// Building the message calls model.getClass(), so the model must be non-null to reach
			// it.
			throw new RuntimeException(Messages.TaskBoardEditPartFactory_1 + model.getClass().getName() + " class");
		}
		
		editPart.setModel(model);
		return editPart;
	}
}
