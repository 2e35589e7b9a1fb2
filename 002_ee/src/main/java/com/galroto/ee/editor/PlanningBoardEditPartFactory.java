/*
 * Maps each planning board model object to the GEF edit part that displays it, giving each part
 * the editor and, for artifacts, also the planning folder site. String models become plain labels,
 * bold when the text starts with "bold:". Other models are matched by type in a fixed order, and
 * the chosen part receives the model before it is returned. A model whose type matches none of the
 * checks raises a RuntimeException.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoard;
import com.galroto.ee.planningboard.PlanningBoardColumn;
import com.galroto.ee.planningboard.PlanningBoardColumns;
import com.galroto.ee.planningboard.PlanningBoardDropTarget;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.planningboard.PlanningBoardUser;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class PlanningBoardEditPartFactory implements EditPartFactory 
{
	private PlanningBoardEditor editor;
	private PlanningFolderSite planningFolderSite;
	
	public PlanningBoardEditPartFactory(PlanningBoardEditor editor, PlanningFolderSite planningFolderSite) {
		this.editor = editor;
		this.planningFolderSite = planningFolderSite;
	}

	public EditPart createEditPart(EditPart context, Object model) 
	{
		EditPart editPart = null;
		
		// String models return from inside this branch, so they never reach the setModel call
		// below; the label text is captured from s when the figure is built.
		if (model instanceof String) {
			final String s = (String) model;
			return new AbstractGraphicalEditPart() {
				@Override
				protected IFigure createFigure() {
					boolean bold;
					String labelText;
					if (s.startsWith("bold:")) { //$NON-NLS-1$
						bold = true;
						// Drops the five-character "bold:" prefix, so "bold:Backlog" is shown as
						// "Backlog" in bold.
						labelText = s.substring(5);
					}
					else {
						bold = false;
						labelText = s;
					}
					Label label = new Label(labelText);
					if (bold) {
						// Only the font changes here; text without the prefix keeps the label's
						// default font.
						label.setFont(Activator.getDefault().getBoldFont());
					}
					return label;
				}

				@Override
				protected void createEditPolicies() {
					// nothing to do
				}
			};
		}
		
		// The first matching check wins, so the order decides the part for any model that is an
		// instance of more than one listed type.
		if (model instanceof PlanningBoard) {
			editPart = new PlanningBoardEditPart(editor);
		}
		else if (model instanceof PlanningBoardColumns) {
			editPart = new PlanningBoardColumnsEditPart(editor);
		}
		else if (model instanceof PlanningBoardColumn) {
			editPart = new PlanningBoardColumnEditPart(editor);
		}
		else if (model instanceof Artifact) {
			editPart = new PlanningBoardArtifactEditPart(editor, planningFolderSite);
		}
		else if (model instanceof PlanningBoardDropTarget) {
			PlanningBoardDropTarget planningBoardDropTarget = (PlanningBoardDropTarget) model;
			// The drop target's type is fixed into the part when it is constructed.
			editPart = new DropTargetEditPart(editor, planningBoardDropTarget.getType());
		}
		else if (model instanceof PlanningBoardPlanningFolder) {
			editPart = new PlanningFolderEditPart(editor);
		}
		else if (model instanceof PlanningBoardUser) {
			editPart = new UserEditPart(editor);
		}
		else if (model instanceof PlanningBoardTeam) {
			editPart = new TeamEditPart(editor);
		}
		else if (model instanceof Integer) {
			editPart = new PriorityEditPart(editor);
		}
		
		// Reached only when none of the type checks above matched the model.
		if (editPart == null) {
			throw new RuntimeException(Messages.TaskBoardEditPartFactory_1 + model.getClass().getName() + " class"); //$NON-NLS-1$
		}
		
		// Each non-String part is given its model here, after it has been constructed.
		editPart.setModel(model);
		return editPart;
	}

}
