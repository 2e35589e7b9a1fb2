/*
 * Shows one planning folder on the planning board as a GEF edit part backed by a
 * PlanningFolderFigure. createFigure restores the folder's expanded state from the editor.
 * Selection feedback reports the chosen folder to the editor, and an open request asks the editor
 * to update the folder. refreshVisuals enforces a minimum width and indents the figure by its
 * depth in the folder tree.
 */
package com.galroto.ee.editor;

import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;

import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

public class PlanningFolderEditPart extends AbstractGraphicalEditPart {

    private PlanningFolderFigure planningFolderFigure;

    private PlanningBoardEditor editor;

    public PlanningFolderEditPart(PlanningBoardEditor editor) {
        this.editor = editor;
    }

    protected IFigure createFigure() {
        // The model must be a PlanningBoardPlanningFolder; an entry without a folder is always
        // shown collapsed.
        PlanningBoardPlanningFolder planningBoardPlanningFolder = (PlanningBoardPlanningFolder) getModel();
        planningBoardPlanningFolder.setExpanded(planningBoardPlanningFolder.getPlanningFolder() != null
                && editor.isPlanningFolderExpanded(planningBoardPlanningFolder.getPlanningFolder().getId()));
        planningFolderFigure = new PlanningFolderFigure(
                planningBoardPlanningFolder, editor);

        // The parent must be a DropTargetEditPart, whose layout receives a horizontally filling
        // constraint for the new figure.
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        ((DropTargetEditPart) getParent()).getLayout().setConstraint(
                planningFolderFigure, gd);
        return planningFolderFigure;
    }

    @Override
    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
                new SelectionEditPolicy() {

                    protected void hideSelection() {
                        refreshVisuals();
                    }

                    // Selecting the folder makes it the editor's current folder before the figure
                    // is redrawn as selected.
                    protected void showSelection() {
                        PlanningBoardPlanningFolder planningFolder = (PlanningBoardPlanningFolder) getModel();
                        editor.selectPlanningFolder(planningFolder.getPlanningFolder());
                        refreshVisuals();
                    }

                });
    }

    
    @Override
    public void performRequest(Request req) {
        // An open request, such as a double-click, triggers the editor's folder update before the
        // default handling runs.
        if(req.getType().equals(RequestConstants.REQ_OPEN)){
            editor.updatePlanningFolder();
        }
        super.performRequest(req);
    }

    protected void refreshVisuals() {
        Dimension size = planningFolderFigure.getPreferredSize();
        int width, height;
        // Widths under 200 are raised to 200, so a preferred width of 150 becomes 200 while 260
        // stays; the height is kept as is.
        if (size.width < 200)
            width = 200;
        else
            width = size.width;
        height = size.height;
        planningFolderFigure.setPreferredSize(width, height);
        planningFolderFigure.setSelected(getSelected() != SELECTED_NONE);
        // Indent nested planning folders by 5 pixels per ancestor
        int indent=0;
        PlanningBoardPlanningFolder planningBoardPlanningFolder = (PlanningBoardPlanningFolder)getModel();
        PlanningFolder pf = planningBoardPlanningFolder.getPlanningFolder();
        if(pf!=null){
            PlanningFolder parentFolder = pf.getParentPlanningFolder();
            // Walks up the parent chain, so a folder with two ancestors gets an indent of 10.
            while(parentFolder!=null){
                indent+=5;
                parentFolder = parentFolder.getParentPlanningFolder();
            }
        }
        GridData data = new GridData();
        data.horizontalIndent = indent;
        // This constraint replaces the one set in createFigure and carries only the indent.
        planningFolderFigure.getParent().setConstraint(planningFolderFigure, data);
        super.refreshVisuals();
    }

    @Override
    public EditPart getTargetEditPart(Request request) {
        // Returning this makes the part the target of every request that reaches it, not only of
        // requests an edit policy claims.
        return this;
    }

}
