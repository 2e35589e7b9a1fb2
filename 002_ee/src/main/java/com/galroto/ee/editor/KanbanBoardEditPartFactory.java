/*
 * Maps each kanban model object to its edit part class. Card parts get the editor and the planning
 * folder site, the other parts except the board get the editor, and unknown models yield null.
 */
package com.galroto.ee.editor;

import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.kanbanboard.KanbanBoard;
import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroupHeader;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.kanbanboard.KanbanGroups;
import com.galroto.ee.model.Artifact;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class KanbanBoardEditPartFactory implements EditPartFactory {
    private KanbanBoardEditor editor;
    private PlanningFolderSite planningFolderSite;

    public KanbanBoardEditPartFactory(KanbanBoardEditor editor,
            PlanningFolderSite planningFolderSite) {
        this.editor = editor;
        this.planningFolderSite = planningFolderSite;
    }

    @Override
    public EditPart createEditPart(EditPart context, Object model) {
        EditPart editPart = null;
        if (model instanceof KanbanBoard) {
            editPart = new KanbanBoardEditPart();
        } else if (model instanceof KanbanGroups) {
            editPart = new KanbanGroupsEditPart(editor);
        } else if (model instanceof KanbanGroupHeader) {
            editPart = new KanbanGroupHeaderEditPart(editor);
        } else if (model instanceof KanbanGroup) {
            editPart = new KanbanGroupEditPart(editor);
        } else if (model instanceof KanbanGroupState) {
            editPart = new KanbanGroupStateEditPart(editor);
        } else if (model instanceof Artifact) {
            editPart = new KanbanArtifactEditPart(editor, planningFolderSite);
        }

        if (editPart != null) {
            // The model is set here instead of in the constructors, so every part this factory
            // builds has its model before its figure is created.
            editPart.setModel(model);
        }

        return editPart;
    }

}
