/*
 * Builds one row of the board for a group: a grid figure with one column per configured state,
 * plus one extra column for unmapped artifacts when the editor shows them. getModelChildren
 * creates a KanbanGroupState for each column in matching order, and the grid places the child
 * figures left to right in that order. The column count in createFigure and the child count both
 * come from the editor's state list and unmapped flag, so they must stay in step. getLayout
 * exposes the grid so that child edit parts can set their own GridData constraints on it.
 */
package com.galroto.ee.editor;

import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroupState;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Edit Part for a Kanban group, holding one column per state.
 */
public class KanbanGroupEditPart extends AbstractGraphicalEditPart {

    private KanbanBoardEditor editor;

    private GridLayout layout;
    
    /**
     * Constructor
     * @param planningFolderEditor the Kanban board editor
     */
    public KanbanGroupEditPart(KanbanBoardEditor planningFolderEditor) {
        super();
        this.editor = planningFolderEditor;
    }

    
    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    protected IFigure createFigure(){
        Figure f = new Figure();
        f.setOpaque(true);

        layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        // For example, 4 configured states with unmapped artifacts shown gives 5 columns.
        int columns = editor.getKanbanBoardConfiguration().getStates().size();
        if(editor.isShowUnmappedArtifacts()){
            columns++;
        }
        layout.numColumns = columns;
        layout.horizontalSpacing=0;
        f.setLayoutManager(layout);

        // The FILL_VERTICAL constraint is set only when the parent is a KanbanGroupsEditPart,
        // whose grid holds this row.
        if(getParent() instanceof KanbanGroupsEditPart){
            GridData data = new GridData(GridData.FILL_VERTICAL);
            ((KanbanGroupsEditPart)getParent()).getLayout().setConstraint(f,data);
        }
        return f;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
     */
    @SuppressWarnings("unchecked")
    protected List getModelChildren() {
        List<KanbanGroupState> modelChildren = new ArrayList<KanbanGroupState>();

        KanbanGroup kanbanGroup = (KanbanGroup)getModel();
        String teamName = null;
        // Only groups of type 2 pass their name on as the team name; groups of every other type
        // pass null.
        if(kanbanGroup.getType() == 2){
            teamName = kanbanGroup.getName();
        }
        // The unmapped state is added before the loop, so it takes the first grid column.
        if(editor.isShowUnmappedArtifacts()){
            // Create a group for the unmapped artifacts
            KanbanGroupState unmappedGroupState = new KanbanGroupState(null, kanbanGroup.getType() == 7, teamName);
            modelChildren.add(unmappedGroupState);
        }
        for (KanbanBoardState state : editor.getKanbanBoardConfiguration().getStates()) {
            // Create a group for the state
            KanbanGroupState groupState = new KanbanGroupState(state, kanbanGroup.getType() == 7,teamName);
            modelChildren.add(groupState);
        }

        return modelChildren;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
     */
    protected void createEditPolicies() {
        // Disable selection feedback and node policies
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);

        // Passing null leaves these roles empty, so the group row offers no selection or node
        // editing of its own.
        installEditPolicy(EditPolicy.NODE_ROLE, null);

        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#getTargetEditPart(org.eclipse.gef.Request)
     */
    @Override
    public EditPart getTargetEditPart(Request request) {
        // Every request targets this part itself rather than going through the default target
        // lookup.
        return this;
    }

    /**
     * @return the layout
     */
    public GridLayout getLayout() {
        // This is null until createFigure has run, and children use it to set their constraints.
        return layout;
    }
}
