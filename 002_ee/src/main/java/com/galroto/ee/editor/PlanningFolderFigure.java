/*
 * Draws one planning folder as a Draw2D box on the planning board. The box holds a header with the
 * folder title, struck through when the folder is hidden or frozen, and an expand/collapse icon.
 * When the folder is expanded, the box also shows the fields listed in the editor's planning board
 * configuration. Those fields are split into plain name/value rows and a bordered block of totals.
 * The whole layout is built once in the constructor. A press on the icon updates the expanded
 * state in both the editor and the wrapper, then asks the editor to refresh its drop target. A
 * wrapper without a planning folder gets a placeholder header and tooltip and no icon or fields.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.teamforge.api.planning.PlanningFolderSummaryDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;

/**
 * Children fill the two-column grid in the order they are added: the header label takes the first
 * cell, the icon the second, and the later blocks span both columns.
 */
public class PlanningFolderFigure extends RectangleFigure {

	/**
	 * Wrapper whose getPlanningFolder may return null; getFieldValue is only reached when it is
	 * non-null, and every other reader checks for null first.
	 */
	private PlanningBoardPlanningFolder planningFolder;
	private PlanningBoardEditor editor;
	/**
	 * Looked up once here and used to convert effort totals; it stays null when the wrapper has no
	 * planning folder.
	 */
	private TrackerUnit trackerUnit;

	public PlanningFolderFigure(PlanningBoardPlanningFolder planningFolder, PlanningBoardEditor editor) {
		this.planningFolder = planningFolder;
		this.editor = editor;
		if (planningFolder.getPlanningFolder() != null) {
			trackerUnit = editor.getTrackerUnit(planningFolder.getPlanningFolder().getTrackerUnitId());
		}
		
		this.setBackgroundColor(ColorConstants.white);

		LineBorder border = new LineBorder(1);
		this.setBorder(border);

		GridLayout gridLayout = new GridLayout();
		// Two columns so that the header label and the icon share the first row.
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 0;
		setLayoutManager(gridLayout);

		// The tooltip is a separate figure built from the same wrapper, so building it first does
		// not depend on the children added below.
		setToolTip(getToolTipFigure());

		Label nameLabel;
		if (planningFolder.getPlanningFolder() != null && planningFolder.getPlanningFolder().isHiddenOrFrozen()) {
			// Hidden or frozen folders get both the strike-through label and the strikethrough
			// font.
			nameLabel = new StrikeThroughLabel(getHeader());
			nameLabel.setFont(Activator.getDefault().getStrikethroughFont());
		} else {
			nameLabel = new Label(getHeader());
		}
		add(nameLabel);

		// Only show the expand/collapse images when there is an actual
		// planning folder behind this figure.
		if (planningFolder.getPlanningFolder() != null) {
			// The icon shows the action a press will perform: collapse when expanded, expand when
			// collapsed.
			Label expandCollapseLabel;
			if (planningFolder.isExpanded()) {
				expandCollapseLabel = new Label(
						com.galroto.ee.Activator.getDefault().getImage("collapse.gif")); //$NON-NLS-1$
				expandCollapseLabel.setToolTip(new Label(Messages.PlanningFolderFigure_0));
			} else {
				expandCollapseLabel = new Label(
						com.galroto.ee.Activator.getDefault().getImage("expand.gif")); //$NON-NLS-1$
				expandCollapseLabel.setToolTip(new Label(Messages.PlanningFolderFigure_1));
			}
			add(expandCollapseLabel);
			// END alignment plus GRAB_HORIZONTAL pushes the icon to the right edge of the header
			// row.
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
			gridLayout.setConstraint(expandCollapseLabel, gd);
		
			expandCollapseLabel.addMouseListener(new MouseListener() {
				public void mouseDoubleClicked(MouseEvent evt) {
					// Ignore.
				}
				// Acts on press rather than on click. The editor is told first, keyed by folder
				// id, then the wrapper flag is flipped and the drop target is refreshed. This
				// figure's own children are not rebuilt here.
				public void mousePressed(MouseEvent evt) {
					boolean expanded = PlanningFolderFigure.this.planningFolder.isExpanded();
					PlanningFolderFigure.this.editor.setPlanningFolderExpanded(
							PlanningFolderFigure.this.planningFolder.getPlanningFolder().getId(), !expanded);
					PlanningFolderFigure.this.planningFolder.setExpanded(!expanded);
					PlanningFolderFigure.this.editor.refreshDropTarget();
				}
				public void mouseReleased(MouseEvent evt) {
					// Ignore.
				}
			});

		}

		// Only show the summary fields for an actual, expanded planning folder.
		if (planningFolder.getPlanningFolder() != null && planningFolder.isExpanded()) {
			// Holds the plain name/value rows and spans both header columns.
			Figure fieldsFigure = new Figure();
			GridLayout fieldsLayout = new GridLayout();
			fieldsLayout.numColumns = 2;
			fieldsFigure.setLayoutManager(fieldsLayout);
			add(fieldsFigure);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			setConstraint(fieldsFigure, gd);
			// Rows follow the order of the configured field list.
			List<String> planningFolderFields = editor.getPlanningBoardConfiguration().getPlanningFolderFields();
			List<String> summaryFieldList = new ArrayList<String>();
			for (String field : planningFolderFields) {
				// Translate the "Story Points Total" to "Open Points Total".
				if (field.equals("Story Points Total")) { //$NON-NLS-1$
					field = "Open Points Total"; //$NON-NLS-1$
				}
				if (isSummaryField(field)) {
					summaryFieldList.add(field);
				} else {
					// A field name getFieldValue does not know still gets a row, with an empty
					// value.
					Label fieldLabel = new Label(field + ":"); //$NON-NLS-1$
					fieldsFigure.add(fieldLabel);
					Label valueLabel = new Label(getFieldValue(field));
					fieldsFigure.add(valueLabel);
				}
			}
			// Added only when at least one total was configured, and always placed below the plain
			// rows, whatever the configured order.
			if (summaryFieldList.size() > 0) {
				RectangleFigure summaryFigure = new RectangleFigure();
				summaryFigure.setBorder(new LineBorder(1));
				GridLayout summaryLayout = new GridLayout();
				summaryLayout.numColumns = 2;
				summaryFigure.setLayoutManager(summaryLayout);
				add(summaryFigure);
				gd = new GridData(GridData.FILL_BOTH);
				gd.horizontalSpan = 2;
				setConstraint(summaryFigure, gd);
				for (String summaryField : summaryFieldList) {
					Label summaryFieldLabel = new Label(summaryField + ":"); //$NON-NLS-1$
					summaryFigure.add(summaryFieldLabel);
					Label valueLabel = new Label(getFieldValue(summaryField));
					summaryFigure.add(valueLabel);
				}
			}
		}
	}
	
	/**
	 * Only the background colour changes; the border and children stay as built.
	 */
	public void setSelected(boolean selected) {
		if (selected) {
			setBackgroundColor(ColorConstants.menuBackgroundSelected);
		} else {
			setBackgroundColor(ColorConstants.white);
		}
	}

	private String getHeader() {
		if (planningFolder.getPlanningFolder() == null) {
			// Placeholder header for a wrapper with no planning folder.
			return Messages.PlanningFolderFigure_4;
		}
		return planningFolder.getPlanningFolder().getTitle();
	}

	/**
	 * True for exactly the seven total fields that getFieldValue also handles; these go into the
	 * bordered summary block.
	 */
	private boolean isSummaryField(String field) {
		if (!field.equals("Open Artifacts Total") //$NON-NLS-1$
				&& !field.equals("Closed Artifacts Total") //$NON-NLS-1$
				&& !field.equals("Open Points Total") //$NON-NLS-1$
				&& !field.equals("Closed Points Total") //$NON-NLS-1$
				&& !field.equals("Estimated Effort Total") //$NON-NLS-1$
				&& !field.equals("Remaining Effort Total") //$NON-NLS-1$
				&& !field.equals("Actual Effort Total")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty string for unknown names, null dates and counts that are zero or below, so
	 * a total of 0 shows blank. For example, a capacity of 40 gives "40" and a capacity of 0 gives
	 * "". Dates use the default locale's short date format.
	 */
	private String getFieldValue(String field) {
		if (field.equals("Start Date")) { //$NON-NLS-1$
			Date startDate = planningFolder.getPlanningFolder().getStartDate();
			if (startDate != null) {
				return DateFormat.getDateInstance(DateFormat.SHORT).format(startDate);
			}
		} else if (field.equals("End Date")) { //$NON-NLS-1$
			Date endDate = planningFolder.getPlanningFolder().getEndDate();
			if (endDate != null) {
				return DateFormat.getDateInstance(DateFormat.SHORT).format(endDate);
			}
		} else if (field.equals("Capacity")) { //$NON-NLS-1$
			if (planningFolder.getPlanningFolder().getCapacity() > 0) {
				return Integer.toString(planningFolder.getPlanningFolder().getCapacity());
			}
		} else if (field.equals("Points Capacity")) { //$NON-NLS-1$
			if (planningFolder.getPlanningFolder().getPointsCapacity() > 0) {
				return Integer.toString(planningFolder.getPlanningFolder().getPointsCapacity());
			}
		} else if (field.equals("Open Artifacts Total")) { //$NON-NLS-1$
			// Every total reads the folder summary, which may be null; a null summary gives the
			// empty string like a zero total.
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getTotalOpen() > 0) {
					return Integer.toString(summary.getTotalOpen());
				}
			}
		} else if (field.equals("Closed Artifacts Total")) { //$NON-NLS-1$
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getTotalClosed() > 0) {
					return Integer.toString(summary.getTotalClosed());
				}
			}
		} else if (field.equals("Open Points Total")) { //$NON-NLS-1$
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getOpenPoints() > 0) {
					return Integer.toString(summary.getOpenPoints());
				}
			}
		} else if (field.equals("Closed Points Total")) { //$NON-NLS-1$
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getClosedPoints() > 0) {
					return Integer.toString(summary.getClosedPoints());
				}
			}
		} else if (field.equals("Estimated Effort Total")) { //$NON-NLS-1$
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getEstimatedEffortSummary() > 0) {
					// Effort totals are converted to text with the tracker unit looked up in the
					// constructor.
					return TrackerCorePlugin.getConvertedUnits(summary.getEstimatedEffortSummary(),
							trackerUnit, true);
				}
			}
		} else if (field.equals("Remaining Effort Total")) { //$NON-NLS-1$
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getRemainingEffortSummary() > 0) {
					return TrackerCorePlugin.getConvertedUnits(summary.getRemainingEffortSummary(),
							trackerUnit, true);
				}
			}
		} else if (field.equals("Actual Effort Total")) { //$NON-NLS-1$
			PlanningFolderSummaryDO summary = planningFolder.getPlanningFolder().getSummary();
			if (summary != null) {
				if (summary.getActualEffortSummary() > 0) {
					return TrackerCorePlugin.getConvertedUnits(summary.getActualEffortSummary(),
							trackerUnit, true);
				}
			}
		}
		// Reached for an unknown field, a null date or summary, or a value that is not positive.
		return ""; //$NON-NLS-1$
	}

	/**
	 * Builds the figure used as this planning folder's tooltip.
	 */
	private IFigure getToolTipFigure() {
		// Label/value pairs fill the two columns; the name and the description span both.
		RectangleFigure toolTipFigure = new RectangleFigure();
		toolTipFigure.setLineWidth(1);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		toolTipFigure.setLayoutManager(gridLayout);
		
		Label nameLabel;
		if (planningFolder.getPlanningFolder() == null) {
			nameLabel = new Label(Messages.PlanningFolderFigure_6);
		} else {
			// The folder's own toString supplies the first line.
			nameLabel = new Label(planningFolder.getPlanningFolder().toString());
		}
		toolTipFigure.add(nameLabel);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		toolTipFigure.setConstraint(nameLabel, data);
		
		if (planningFolder.getPlanningFolder() != null) {
			// A description that is blank after trimming is left out.
			if (planningFolder.getPlanningFolder().getDescription() != null
					&& planningFolder.getPlanningFolder().getDescription().trim().length() > 0) {
				TextFlow content = new TextFlow(planningFolder.getPlanningFolder().getDescription());
								
				FlowPage fp = new FlowPage();
				fp.add(content);
				toolTipFigure.add(fp);
				// Set the width hint of the description so that it wraps.
				data = new GridData(GridData.FILL_VERTICAL);
				data.horizontalSpan = 2;
				data.widthHint = 265;
				gridLayout.setConstraint(fp, data);
			}
			
			// Each later row is added only when it has something to show: a non-blank status, a
			// positive capacity, or a non-null date.
			if (planningFolder.getPlanningFolder().getStatus() != null
					&& planningFolder.getPlanningFolder().getStatus().trim().length() > 0) {
				Label label = new Label(Messages.PlanningFolderFigure_7);
				toolTipFigure.add(label);
				Label value = new Label(planningFolder.getPlanningFolder().getStatus());
				toolTipFigure.add(value);
			}
			if (planningFolder.getPlanningFolder().getCapacity() > 0) {
				Label label = new Label(Messages.PlanningFolderFigure_8);
				toolTipFigure.add(label);
				Label value = new Label(Integer.toString(planningFolder.getPlanningFolder().getCapacity()));
				toolTipFigure.add(value);
			}
			if (planningFolder.getPlanningFolder().getStartDate() != null) {
				Label label = new Label(Messages.PlanningFolderFigure_9);
				toolTipFigure.add(label);
				Label value = new Label(DateFormat.getDateInstance(DateFormat.SHORT)
						.format(planningFolder.getPlanningFolder().getStartDate()));
				toolTipFigure.add(value);
			}
			if (planningFolder.getPlanningFolder().getEndDate() != null) {
				Label label = new Label(Messages.PlanningFolderFigure_10);
				toolTipFigure.add(label);
				Label value = new Label(DateFormat.getDateInstance(DateFormat.SHORT)
						.format(planningFolder.getPlanningFolder().getEndDate()));
				toolTipFigure.add(value);
			}
			// The unit row appears only when the editor lists more than one tracker unit. The unit
			// is looked up again here and not taken from the field.
			if (planningFolder.getPlanningFolder().getTrackerUnitId() != null
					&& editor.getTrackerUnits() != null
					&& editor.getTrackerUnits().length > 1) {
				TrackerUnit trackerUnit = editor.getTrackerUnit(planningFolder.getPlanningFolder().getTrackerUnitId());
				if (trackerUnit != null) {
					Label label = new Label(Messages.PlanningFolderFigure_11);
					toolTipFigure.add(label);
					Label value = new Label(trackerUnit.getName());
					toolTipFigure.add(value);
				}
			}
		}
		return toolTipFigure;
	}
}
