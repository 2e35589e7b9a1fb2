/*
 * Draws the header row of a group: a two-column grid holding a clickable expand/collapse icon and
 * the group label. Pressing the icon flips the header's expanded flag, records the matching
 * collapsed flag with the editor for the header's group, and asks the editor to show the board
 * again. The icon and tooltip are chosen once, when the figure is built, so a new state appears
 * only through that redraw. The parent must be a KanbanGroupsEditPart, because this figure's
 * FILL_HORIZONTAL constraint is set on its layout.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.kanbanboard.KanbanGroupHeader;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Edit part for the header of a Kanban group, with a toggle to expand or
 * collapse the group.
 */
public class KanbanGroupHeaderEditPart extends AbstractGraphicalEditPart {
    private KanbanBoardEditor editor;

    public KanbanGroupHeaderEditPart(KanbanBoardEditor editor) {
        super();
        this.editor = editor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    protected IFigure createFigure() {

        final KanbanGroupHeader groupHeader = (KanbanGroupHeader)getModel();

        Figure f = new Figure();
        f.setOpaque(true);
        f.setBackgroundColor(Display.getDefault().getSystemColor(32));
        GridLayout layout = new GridLayout();
        layout.numColumns =2;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        f.setLayoutManager(layout);

        Image expandCollapseImage;
        String expandCollapseTooltip;
        // The icon and tooltip name the action a click will perform: an expanded group shows the
        // collapse icon.
        if(groupHeader.isExpanded()){
            expandCollapseImage = Activator.getDefault().getImage("collapse15.gif");
            expandCollapseTooltip = "Collapse group";
        }else{
            expandCollapseImage = Activator.getDefault().getImage("expand15.gif");
            expandCollapseTooltip = "Expand group";
        }
        // Setup collapse image
        Label expandCollapseLabel = new Label(expandCollapseImage);
        expandCollapseLabel.setToolTip(new Label(expandCollapseTooltip));
        expandCollapseLabel.setCursor(Cursors.HAND);
        expandCollapseLabel.addMouseListener(new MouseListener(){

            public void mouseDoubleClicked(MouseEvent evt) {
            }

            public void mousePressed(MouseEvent evt) {
                // asyncExec runs the toggle and the redraw on the UI thread after this mouse event
                // has been handled, not inside the figure's own listener.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        groupHeader.setExpanded(!groupHeader.isExpanded());
                        // This passes the negation of the new expanded value, so the group is
                        // recorded as collapsed exactly when the header is now closed.
                        editor.setGroupCollapsed(groupHeader.getKanbanGroup(), !groupHeader.isExpanded());
                        editor.showKanbanBoard();
                    }
                });
            }

            public void mouseReleased(MouseEvent evt) {
            }});

        // Setup label
        f.add(expandCollapseLabel);
        f.add(new Label(groupHeader.getLabel()));

        // The cast fails if the parent is not a KanbanGroupsEditPart.
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        ((KanbanGroupsEditPart) getParent()).getLayout().setConstraint(f, data);

        return f;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
     */
    protected void createEditPolicies() {
        // Group headers have no edit policies
    }

}
