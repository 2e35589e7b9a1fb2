/*
 * Builds the board's root figure: a scroll pane with its vertical scrollbar turned off, whose
 * contents are a one-column grid with no vertical gaps. The pane is laid out to fill the root edit
 * part's figure. Its model children are two objects created fresh on every call, a header group
 * and a groups container, which the factory turns into their own edit parts. The scroll helpers
 * read and set the pane's horizontal position.
 */
package com.galroto.ee.editor;

import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroups;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;

public class KanbanBoardEditPart extends AbstractGraphicalEditPart {
    private ScrollPane scrollPane;
    private GridLayout layout;

    @Override
    protected IFigure createFigure() {
        scrollPane = new ScrollPane();
        scrollPane.setOpaque(true);
        GridData data = new GridData(GridData.FILL_BOTH);
        // Hints of 1 pixel stop the grid from sizing the pane to its contents, so FILL_BOTH
        // stretches it over the root figure and the contents scroll inside it.
        data.heightHint = 1;
        data.widthHint = 1;
        ((SimpleRootEditPart) getParent()).getFigure().getLayoutManager()
                .setConstraint(scrollPane, data);

        Figure f = new Figure();
        f.setOpaque(true);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 0;
        f.setLayoutManager(layout);
        scrollPane.setVerticalScrollBarVisibility(ScrollPane.NEVER);
        scrollPane.setContents(f);

        return scrollPane;
    }

    @Override
    protected List getModelChildren() {
        final List modelChildren = new ArrayList();

        // The header group comes first, so it forms the top row of the one-column grid and the
        // groups container the row below.
        KanbanGroup headerGroup = new KanbanGroup(
                7, null);
        modelChildren.add(headerGroup);

        KanbanGroups groups = new KanbanGroups();
        modelChildren.add(groups);

        return modelChildren;
    }

    /**
     * Child figures are added to the scroll pane's contents figure, not to the pane itself.
     */
    public IFigure getContentPane() {
        return ((ScrollPane) getFigure()).getContents();
    }

    public void scrollTo(int value) {
        if (scrollPane != null) {
            scrollPane.scrollHorizontalTo(value);
        }
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    public int getScrollValue() {
        // Before createFigure runs there is no pane, so this returns 0 and scrollTo does nothing.
        if (scrollPane == null) {
            return 0;
        }
        return scrollPane.getHorizontalScrollBar().getValue();
    }

    @Override
    protected void createEditPolicies() {
        // Installing null for these roles leaves the board itself with no selection feedback or
        // node behaviour.
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
        installEditPolicy(EditPolicy.NODE_ROLE, null);
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
    }

    @Override
    public EditPart getTargetEditPart(Request request) {
        return this;
    }

    public GridLayout getLayout() {
        return layout;
    }
}
