/*
 * Draws one cell of a kanban board for a group and state. Header cells lay out the state label, an
 * expand/collapse icon and constraint labels in a grid, while body cells stack their children with
 * a vertical flow layout. The collapse flag belongs to the editor and is read both when the figure
 * is built and whenever insets are asked for. Clicking the icon flips that flag in the editor and
 * then asks the editor to show the board again; this figure's own children are fixed at
 * construction. Constraint violations tint the header, and the resulting color is kept and
 * returned by getUnselectedColor.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.kanbanboard.KanbanBoardConstraint;
import com.galroto.ee.kanbanboard.KanbanGroupState;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class KanbanGroupStateFigure extends RectangleFigure{
	
	private KanbanGroupState groupState;
	private KanbanBoardEditor editor;
	/**
	 * Background as it stood at the end of construction, after any violation tint; later
	 * setBackgroundColor calls do not change it.
	 */
	private Color backgroundColor;
	
	public KanbanGroupStateFigure(KanbanGroupState groupState, KanbanBoardEditor editor) {
		this.groupState = groupState;
		this.editor = editor;
		
		LineBorder border = new LineBorder(1);
		setBorder(border);
		setBackgroundColor(Activator.getDefault().getTaskBoardTasksBackgroundColor());
		
		GridLayout gridLayout = new GridLayout();

		// A null state marks the column for unmapped artifacts, whose collapse flag the editor
		// holds separately from the per-state flags.
		if (groupState.isHeader()) {
			boolean collapsed;
			if (groupState.getState() == null) { // unmapped artifacts
				collapsed = editor.isUnmappedCollapsed();
			} else {
				collapsed = editor.isStateCollapsed(groupState.getState());
			}
			
			// Collapsed headers keep the default single column so the icon sits alone. Expanded
			// headers use two columns: the state label and icon form the first row, and constraint
			// labels or a blank filler follow below.
			if (!collapsed) {
				gridLayout.numColumns = 2;
			}
			
			setLayoutManager(gridLayout);
			
			if (!collapsed) {
				String label;
				if (groupState == null || groupState.getState() == null) {
					label = Messages.KanbanGroupStateFigure_0;
				} else {
					label = groupState.getState().getLabel();
				}
				Label stateLabel = new Label(label);
				stateLabel.setFont(com.galroto.desktop.Activator.getDefault().getBoldFont());
				add(stateLabel);
				// FILL_HORIZONTAL lets the label take the spare width, which pushes the icon to
				// the right edge.
				setConstraint(stateLabel, new GridData(GridData.FILL_HORIZONTAL));
			}
			
			Image expandCollapseImage;
			String expandCollapseTooltip;
			if (collapsed) {
				expandCollapseImage = Activator.getDefault().getImage("expandall.gif");
				expandCollapseTooltip = Messages.KanbanGroupStateFigure_1;
			} else {
				expandCollapseImage = Activator.getDefault().getImage("collapseall.gif");
				expandCollapseTooltip = Messages.KanbanGroupStateFigure_2;
			}
			Label expandCollapseLabel = new Label(expandCollapseImage);
			expandCollapseLabel.setToolTip(new Label(expandCollapseTooltip));
			expandCollapseLabel.setCursor(Cursors.HAND);
			
			expandCollapseLabel.addMouseListener(new MouseListener() {
				@Override
				public void mouseDoubleClicked(MouseEvent evt) {
					// Do nothing.
				}

				@Override
				public void mousePressed(MouseEvent evt) {
					// asyncExec defers the toggle until the current mouse event has finished
					// dispatching, so the board is not rebuilt while this label is still handling
					// the press.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// The flag is read again at click time rather than taken from the
							// constructor, so the toggle follows the editor's current state.
							if (groupState.getState() == null) { // unmapped artifacts
								boolean collapsed = editor.isUnmappedCollapsed();
								editor.setUnmappedCollapsed(!collapsed);
							} else {
								boolean collapsed = editor.isStateCollapsed(groupState.getState());
								editor.setStateCollapsed(groupState.getState(), !collapsed);
							}
					
							editor.showKanbanBoard();
						}
					});
				}

				@Override
				public void mouseReleased(MouseEvent evt) {
					// Do nothing.
				}
				
			});
			add(expandCollapseLabel);
			
			// Cleared once any constraint label is added; if it stays true in an expanded header,
			// an empty label fills the second row.
			boolean needsFiller = true;
			List<KanbanBoardConstraint> constraints = null;
			if (groupState != null && groupState.getState() != null) {
				constraints = groupState.getState().getConstraints();
			}
			if (constraints != null && constraints.size() > 0) {
				boolean minimumViolation = false;
				boolean maximumViolation = false;
				for (Iterator iterator = constraints.iterator(); iterator.hasNext();) {
					KanbanBoardConstraint constraint = (KanbanBoardConstraint)iterator.next();
					// When both limits are -1 the constraint sets no limit, so it is skipped
					// entirely: it gets no label and has no effect on the color.
					if (constraint.getMinimum() == -1 && constraint.getMaximum() == -1) {
						// No constraint, so no label.
						continue;
					}
					
					if (constraint.violatesMinimum()) {
						minimumViolation = true;
					}
					if (constraint.violatesMaximum()) {
						maximumViolation = true;
					}
					
					// Violations are counted even when collapsed, so the narrow column keeps its
					// warning color without showing labels.
					if (!collapsed) {
						Label constraintLabel = new Label(constraint.toString());						
						constraintLabel.setToolTip(getConstraintTooltipFigure(constraint));
						add(constraintLabel);
						needsFiller = false;
					}
				}
			
				// A maximum violation wins: if one constraint is over its maximum and another is
				// under its minimum, the bottleneck color is used.
				if (maximumViolation) {
					setBackgroundColor(Activator.getDefault().getKanbanBoardBottleneckColor());
				} else if (minimumViolation) {
					setBackgroundColor(Activator.getDefault().getKanbanBoardUnderusedColor());
				}
			}
			
			if (!collapsed && needsFiller) {
				add(new Label(""));
			}
		} else {
			setLayoutManager(new FlowLayout(false));
		}
		
		backgroundColor = this.getBackgroundColor();
	}
	
	/**
	 * A collapsed column gets only a 5-pixel top inset, so it loses no width to side padding; an
	 * expanded one gets 5 on every side.
	 */
	@Override
	public Insets getInsets() {
		boolean collapsed;
		if (groupState.getState() == null) { // unmapped artifacts
			collapsed = editor.isUnmappedCollapsed();
		} else {
			collapsed = editor.isStateCollapsed(groupState.getState());
		}
		
		if (collapsed) {
			return new Insets(5, 0, 0, 0);
		}
		return new Insets(5);
	}
	
	public Color getUnselectedColor() {
		return backgroundColor;
	}
	
	/**
	 * Builds a two-column tooltip of caption and value pairs: the constrained-by value with
	 * underscores turned into spaces, then minimum and maximum only when they are not -1, then the
	 * current count. For example, minimum -1, maximum 3 and count 5 give three rows.
	 */
	private Figure getConstraintTooltipFigure(KanbanBoardConstraint constraint) {
		Figure figure = new Figure();
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		figure.setLayoutManager(layout);
		figure.setOpaque(true);
		
		figure.add(new Label(Messages.KanbanGroupStateFigure_4));
		figure.add(new Label(constraint.getConstrainsBy().replace("_", " "))); //$NON-NLS-1$ //$NON-NLS-2$
		if (constraint.getMinimum() != -1) {
			figure.add(new Label(Messages.KanbanGroupStateFigure_7));
			Label minimumLabel = new Label(Integer.toString(constraint.getMinimum()));
			figure.add(minimumLabel);
		}
		if (constraint.getMaximum() != -1) {
			figure.add(new Label(Messages.KanbanGroupStateFigure_8));
			Label maximumLabel = new Label(Integer.toString(constraint.getMaximum()));
			figure.add(maximumLabel);
		}
		figure.add(new Label(Messages.KanbanGroupStateFigure_9));
		Label currentLabel = new Label(Integer.toString(constraint.getCurrentCount()));
		figure.add(currentLabel);
		
		return figure;

	}

}
