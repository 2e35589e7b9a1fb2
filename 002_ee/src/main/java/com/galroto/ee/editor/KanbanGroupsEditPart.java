/*
 * Provides the scrollable column of group rows on the kanban board and decides which rows exist.
 * createFigure sizes a vertical ScrollPane from the editor's state columns and registers that size
 * with the parent's grid layout, so the part must already have a KanbanBoardEditPart parent when
 * its figure is made. getModelChildren sorts the editor's artifacts into groups by key and yields
 * one header per group, followed by the group itself when it is expanded. Mouse wheel events move
 * the viewport by lines or pages and are left unconsumed at the ends of the range.
 */
package com.galroto.ee.editor;

import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroupHeader;
import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

public class KanbanGroupsEditPart extends AbstractGraphicalEditPart implements
		MouseWheelHelper {
	private KanbanBoardEditor editor;
	private ScrollPane scrollPane;
	private GridLayout layout;
	/**
	 * Pixels per wheel notch; a page step never goes below this value.
	 */
	private static final int LINE_HEIGHT = 12;

	public KanbanGroupsEditPart(KanbanBoardEditor editor) {
		this.editor = editor;
	}

	@Override
	protected IFigure createFigure() {
		scrollPane = new ScrollPane();
		scrollPane.setOpaque(true);

		// The width hint adds 26 for each collapsed column and 300 for each expanded one, counting
		// the unmapped column only when it is shown. For example, three states with one collapsed,
		// plus an expanded unmapped column, give 26 + 300 + 300 + 300 = 926.
		int widthHint = 0;
		List<KanbanBoardState> states = editor.getKanbanBoardConfiguration()
				.getStates();
		for (KanbanBoardState state : states) {
			if (editor.isStateCollapsed(state)) {
				widthHint += 26;
			} else {
				widthHint += 300;
			}
		}
		if (editor.isShowUnmappedArtifacts()) {
			if (editor.isUnmappedCollapsed()) {
				widthHint += 26;
			} else {
				widthHint += 300;
			}
		}

		GridData data = new GridData(GridData.FILL_VERTICAL);
		// A height hint of 1 with FILL_VERTICAL keeps the pane from asking for its content's full
		// height, so the grid stretches it to the available space and the pane scrolls instead.
		data.heightHint = 1;
		data.widthHint = widthHint;
		((KanbanBoardEditPart) this.getParent()).getLayout().setConstraint(
				scrollPane, data);

		Figure figure = new Figure();

		layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		figure.setLayoutManager(layout);

		// Horizontal scrolling is off because the width is already set by the hint above.
		scrollPane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);
		scrollPane.setContents(figure);

		return scrollPane;
	}

	@Override
	protected void createEditPolicies() {
		// Passing null leaves each of these roles without a policy.
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
		installEditPolicy(EditPolicy.NODE_ROLE, null);
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// Any request that reaches this part is answered by this part itself.
		return this;
	}

	@Override
	public IFigure getContentPane() {
		return ((ScrollPane) getFigure()).getContents();
	}

	public void scrollTo(int value) {
		scrollPane.scrollVerticalTo(value);
	}

	public ScrollPane getScrollPane() {
		return scrollPane;
	}

	public int getScrollValue() {
		return scrollPane.getVerticalScrollBar().getValue();
	}

	@Override
	protected List getModelChildren() {
		List modelChildren = new ArrayList();

		// Group-by 0 means no grouping: a single group with a null key and no header row makes up
		// the board.
		if (editor.getGroupBy() == 0) {
			KanbanGroup noneGroup = new KanbanGroup(
					0, null);
			modelChildren.add(noneGroup);
		} else {
			Artifact[] artifacts = editor.getArtifacts();
			if (artifacts != null) {
				Map<String, KanbanGroup> groupMap = new HashMap<String, KanbanGroup>();
				for (Artifact artifact : artifacts) {
					List<String> groupKeys = editor.getGroupKeys(artifact);
					// An artifact with several keys joins several groups, so it can appear in more
					// than one row; an artifact whose key list is empty joins no group.
					for (String groupKey : groupKeys) {
						KanbanGroup group = groupMap.get(groupKey);
						if (group == null) {
							group = new KanbanGroup(editor.getGroupBy(),
									groupKey);
							// Expansion is decided once per group, when the group's first artifact
							// creates it.
							group.setExpanded(!editor.isGroupCollapsed(group));
							groupMap.put(groupKey, group);
						}
						group.addArtifact(artifact);
					}
				}

				Set<String> groupKeySet = groupMap.keySet();
				String[] groupKeys = new String[groupKeySet.size()];
				groupKeySet.toArray(groupKeys);
				// "None" sorts first and the rest follow in natural String order; for example,
				// keys "b", "None", "a" become "None", "a", "b".
				Arrays.sort(groupKeys, new Comparator<String>() {
					@Override
					public int compare(String g1, String g2) {
						if (g1.equals("None")) { //$NON-NLS-1$
							return -1;
						}
						if (g2.equals("None")) { //$NON-NLS-1$
							return 1;
						}
						return g1.compareTo(g2);
					}

				});

				for (String groupKey : groupKeys) {
					KanbanGroup group = groupMap.get(groupKey);
					// Each group adds its header row, then its body only when expanded, so a
					// collapsed group shows just the header.
					modelChildren.add(new KanbanGroupHeader(group, editor));
					if (group.isExpanded()) {
						modelChildren.add(group);
					}
				}
			}
		}

		return modelChildren;
	}

	public GridLayout getLayout() {
		return layout;
	}

	@Override
	public void handleMouseWheelScrolled(Event event) {
		Viewport viewport = scrollPane.getViewport();
		if (viewport == null || !viewport.isShowing()) {
			return;
		}

		RangeModel rModel = viewport.getVerticalRangeModel();
		// Ignore the scroll request in case the vertical scrollbar is disabled
		if (rModel.getExtent() >= rModel.getMaximum()
				- rModel.getMinimum()) {
			return;
		}

		int currentPos = rModel.getValue();
		int scrollHeight = LINE_HEIGHT;
		// A page step is the visible height less 26, but never less than LINE_HEIGHT; for example,
		// a 400-pixel client area pages by 374.
		if (event.detail == SWT.SCROLL_PAGE) {
			scrollHeight = Math.max(LINE_HEIGHT, viewport.getClientArea(
					Rectangle.SINGLETON).height
					- 26);
		}
		// count scales the step by the number of notches; for example, 3 notches of line scrolling
		// move 36 pixels.
		scrollHeight = scrollHeight * event.count;
		viewport.setVerticalLocation(currentPos - scrollHeight);

		// If the scroll value is unchanged (i.e. is already at top or bottom)
		// then event should not be consumed so it can bubble up to parent
		if (rModel.getValue() != currentPos) {
			event.doit = false;
		}
	}
}
