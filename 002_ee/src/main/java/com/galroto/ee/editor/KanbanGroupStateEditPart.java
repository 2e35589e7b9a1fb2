/*
 * Shows one cell of a group row for a state, or for the unmapped column when the state is null. It
 * supplies that cell's artifacts sorted by rank and scrolls them. When getGroupBy returns 0 and
 * the cell is neither a header nor collapsed, the KanbanGroupStateFigure sits inside a ScrollPane
 * that scrolls only vertically, and children are added to that figure. In every other case the
 * figure is used directly and getContentPane falls back to the default. Collapsed cells are 26
 * wide and have no children, open cells are 300 wide, and header cells change their background
 * when selected.
 */
package com.galroto.ee.editor;

import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.MouseWheelHelper;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * Edit part for Kanban State value.
 */
public class KanbanGroupStateEditPart extends AbstractGraphicalEditPart implements MouseWheelHelper {

    private KanbanBoardEditor editor;

    private ScrollPane scrollPane;

    private KanbanGroupStateFigure groupStateFigure;

    /**
     * This is the number of pixels scrolled per wheel line, and also the smallest page scroll.
     */
    private static final int LINE_HEIGHT = 12;

    /**
     * Constructor
     * 
     * @param editor the Kanban board editor
     */
    public KanbanGroupStateEditPart(KanbanBoardEditor editor) {
        super();
        this.editor = editor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    protected IFigure createFigure() {

        // The scroll pane exists only when getGroupBy returns 0. Otherwise it stays null, and the
        // scrolling methods below return early or return 0.
        if (editor.getGroupBy() == 0) {
            scrollPane = new ScrollPane();
            scrollPane.setOpaque(true);

            if (((KanbanGroupState)getModel()).isHeader() == false) {
                scrollPane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);

                GridData data = new GridData(GridData.FILL_VERTICAL);
                boolean collapsed;
                // A null state is the unmapped column, whose collapsed flag the editor keeps apart
                // from the per-state flags.
                if(((KanbanGroupState)getModel()).getState() == null){
                    collapsed = editor.isUnmappedCollapsed();
                }else{
                    collapsed = editor.isStateCollapsed(((KanbanGroupState)getModel()).getState());
                }
                if (collapsed) {
                    data.widthHint = 26;
                } else {
                    data.widthHint = 300;
                }
                // A height hint of 1 makes the pane ask for almost no height of its own, so its
                // height comes from the vertical fill rather than from how many artifacts it
                // holds.
                data.heightHint = 1;
                ((KanbanGroupEditPart)getParent()).getLayout().setConstraint(scrollPane, data);
            }
        }

        KanbanGroupState groupState = (KanbanGroupState)getModel();
        if (groupState.isHeader()) {
            // Header cells have the editor update its constraint counts before their figure is
            // built.
            editor.updateConstraintCounts(groupState);
        }

        groupStateFigure = new KanbanGroupStateFigure(groupState, editor);

        boolean collapsed;
        if(((KanbanGroupState)getModel()).getState() == null){
            collapsed = editor.isUnmappedCollapsed();
        }else{
            collapsed = editor.isStateCollapsed(((KanbanGroupState)getModel()).getState());
        }
        // Headers, collapsed columns and other groupings use the figure directly
        if (editor.getGroupBy() != 0 || groupState.isHeader() || collapsed) {
            GridData data = new GridData(GridData.FILL_VERTICAL);
            if (collapsed) {
                data.widthHint = 26;
            } else {
                data.widthHint = 300;
            }
            ((KanbanGroupEditPart)getParent()).getLayout().setConstraint(groupStateFigure, data);

            return groupStateFigure;
        }

        // Add the figure to the scroll pane
        scrollPane.setContents(groupStateFigure);

        return scrollPane;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
     */
    protected void createEditPolicies() {
        // Disable selection feedback and node policies
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);

        installEditPolicy(EditPolicy.NODE_ROLE, null);

        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
        // Only the layout role gets a policy, a KanbanBoardFlowEditPolicy created with the editor.
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new KanbanBoardFlowEditPolicy(editor));

        KanbanGroupState groupState = (KanbanGroupState)getModel();
        if (groupState.isHeader()) {
            // For header cells, the empty selection role is replaced by a policy that only calls
            // refreshVisuals, where the background color is switched.
            installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {
                protected void hideSelection() {
                    refreshVisuals();
                }

                protected void showSelection() {
                    refreshVisuals();
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#getTargetEditPart(org.eclipse.gef.Request)
     */
    @Override
    public EditPart getTargetEditPart(Request request) {
        return this;
    }

    @Override
    public IFigure getContentPane() {
        boolean collapsed;
        if(((KanbanGroupState)getModel()).getState() == null){
            collapsed = editor.isUnmappedCollapsed();
        }else{
            collapsed = editor.isStateCollapsed(((KanbanGroupState)getModel()).getState());
        }
        // The ScrollPane cast below relies on createFigure having returned the scroll pane in the
        // remaining case.
        if (editor.getGroupBy() != 0 || collapsed) {
            return super.getContentPane();
        }
        return ((ScrollPane)getFigure()).getContents();
    }

    public void scrollTo(int value) {
        if(scrollPane != null){
            scrollPane.scrollVerticalTo(value);
        }
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * scrollTo and this getter act only on the vertical bar; without a scroll pane they do nothing
     * and report 0.
     */
    public int getScrollValue() {
        if (scrollPane == null) {
            return 0;
        }
        return scrollPane.getVerticalScrollBar().getValue();
    }

    @Override
    protected void refreshVisuals() {

        KanbanGroupState groupState = (KanbanGroupState)getModel();

        boolean collapsed;
        if(groupState.getState() == null){
            collapsed = editor.isUnmappedCollapsed();
        }else{
            collapsed = editor.isStateCollapsed(groupState.getState());
        }
        if(scrollPane != null){
            if(!collapsed){
                // The width is reset to 300 while the current preferred height is kept.
                scrollPane.setPreferredSize(300, scrollPane.getPreferredSize().height);
            }
        }

        if (groupState.isHeader()) {
            // Any selection state other than none, including primary selection, counts as
            // selected.
            if (getSelected() != SELECTED_NONE) {
                getFigure().setBackgroundColor(ColorConstants.menuBackgroundSelected);
            } else {
                KanbanGroupStateFigure figure = (KanbanGroupStateFigure)getFigure();
                figure.setBackgroundColor(figure.getUnselectedColor());
            }
        }

        super.refreshVisuals();
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
     */
    protected List getModelChildren() {
        List<Artifact> modelChildren = new ArrayList<Artifact>();

        KanbanGroupState groupState = (KanbanGroupState)getModel();
        boolean collapsed;
        if(groupState.getState() == null){
            collapsed = editor.isUnmappedCollapsed();
        }else{
            collapsed = editor.isStateCollapsed(groupState.getState());
        }
        // Header and collapsed cells never get artifact children, so they show no artifact
        // figures.
        if (groupState.isHeader() == false && !collapsed) {
            
            KanbanGroupEditPart groupEditPart = (KanbanGroupEditPart)getParent();
            KanbanGroup group = (KanbanGroup)groupEditPart.getModel();

            Artifact[] artifacts = editor.getArtifacts(groupState, group);

            for (Artifact artifact : artifacts) {

                if (editor.includeArtifact(artifact)) {
                    modelChildren.add(artifact);
                }
            }
        }

        // Sort the children by rank
        Collections.sort(modelChildren, new Comparator<Object>() {
            public int compare(Object obj1, Object obj2) {
                int compare = 0;
                Artifact artf1 = (Artifact)obj1;
                Artifact artf2 = (Artifact)obj2;
                // Ranks are compared explicitly and equal ranks return 0. Collections.sort is
                // stable, so artifacts with equal rank keep the order from getArtifacts; for
                // example, ranks 5, 2a, 2b become 2a, 2b, 5.
                if (artf1.getRank() > artf2.getRank()) {
                    compare = 1;
                } else if (artf2.getRank() > artf1.getRank()) {
                    compare = -1;
                }
                return compare;
            }
        });

        return modelChildren;
    }

    public void handleMouseWheelScrolled(Event event) {
        if (scrollPane == null) {
            return;
        }

        Viewport viewport = scrollPane.getViewport();
        if (viewport == null || !viewport.isShowing()) {
            return;
        }
        RangeModel rModel = viewport.getVerticalRangeModel();
        // Scrolling happens only when the content is taller than the visible part. For example, an
        // extent of 200 with a minimum of 0 and a maximum of 500 can scroll.
        if (rModel.getExtent() < rModel.getMaximum() - rModel.getMinimum()) {
            int currentPos = rModel.getValue();
            int scrollHeight = LINE_HEIGHT;

            if (event.detail == SWT.SCROLL_PAGE) {
                // A page scroll moves the client height minus 26, but never less than one line.
                // For example, a client height of 300 gives 274.
                scrollHeight = Math.max(LINE_HEIGHT, viewport.getClientArea(Rectangle.SINGLETON).height - 26);
            }
            
            // For example, a count of 3 gives 36 pixels, so a position of 100 moves to 64. A
            // negative count moves the view down.
            scrollHeight *= event.count;

            viewport.setVerticalLocation(currentPos - scrollHeight);
            // The event is consumed only if the position actually changed, so at the top or bottom
            // edge it is left for other handlers.
            if (rModel.getValue() != currentPos) {
                event.doit = false;
            }
        }
    }
}
