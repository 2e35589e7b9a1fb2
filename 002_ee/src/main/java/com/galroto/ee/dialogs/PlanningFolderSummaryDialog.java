/*
 * Builds a read-only grid showing, for priority levels 0 through 5 and a total row, the estimated,
 * actual and remaining effort, optional story points and the open count, all taken from one
 * PlanningFolderSummaryDO. The constructor only stores the summary object, and createDialogArea
 * reads it once while building the dialog area. The story-points column appears only when the
 * priority 0 story-points value is not -1. That one flag sets the column count and decides whether
 * each row adds a points cell, so the two must stay in step.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.teamforge.api.planning.PlanningFolderSummaryDO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PlanningFolderSummaryDialog extends GalroToTrayDialog {

	/**
	 * Supplied by the caller and must be non-null, since createDialogArea dereferences it without
	 * a check.
	 */
	private PlanningFolderSummaryDO summaryDO;
	
	public PlanningFolderSummaryDialog(Shell shell, PlanningFolderSummaryDO summaryDO) {
		super(shell);
		
		this.summaryDO = summaryDO;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// The title is the summary's title followed directly by the localized suffix; no separator
		// is added here.
		getShell().setText(summaryDO.getTitle() + Messages.PlanningFolderSummaryDialog_summary);
		
		// A value of -1 for priority 0 story points hides the points column for the whole grid;
		// the point values of the other priorities are not checked.
		boolean showPoints =  summaryDO.getStoryPointsPriority0() != -1;
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// GridLayout fills cells left to right and wraps after numColumns, so every row below must
		// add exactly this many labels. For example, with points off each row adds 5 labels, and
		// one extra label would push every later cell one place to the right.
		if (showPoints) {
			layout.numColumns = 6;
		} else {
			layout.numColumns = 5;
		}
		composite.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(layoutData);

		// header label row
		new Label(composite, SWT.NONE);
		// The empty label created just before this fills the corner cell above the priority names.
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_estimated);
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_actual);
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_remaining);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Messages.PlanningFolderSummaryDialog_story);
		}
		// Empty cell above the open-count column, which keeps this first header row at the full
		// column count.
		new Label(composite, SWT.NONE);

		// second header row
		new Label(composite, SWT.NONE);
		// This row starts with another empty corner cell, and its effort labels sit under
		// estimated, actual and remaining to form two-line column headings.
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_effort);
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_effort);
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_effort);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Messages.PlanningFolderSummaryDialog_points);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_open);

		// Priority rows
		label = new Label(composite, SWT.NONE);
		// Each priority row holds a name label followed by estimated, actual and remaining effort,
		// optional story points and the open count, in the same order as the header columns.
		label.setText(Messages.PlanningFolderSummaryDialog_priority0);
		// Data cells are right-aligned through setLayoutData, while the header labels keep the
		// default alignment.
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getEstimatedPriority0()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getActualPriority0()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getRemainingPriority0()));
		setLayoutData(label);
		// Guarded by the same flag as the header cell, so the points column stays under its
		// heading.
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Integer.toString(summaryDO.getStoryPointsPriority0()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getOpenPriority0()));
		setLayoutData(label);

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_priority1);
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getEstimatedPriority1()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getActualPriority1()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getRemainingPriority1()));
		setLayoutData(label);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Integer.toString(summaryDO.getStoryPointsPriority1()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getOpenPriority1()));
		setLayoutData(label);

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_priority2);
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getEstimatedPriority2()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getActualPriority2()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getRemainingPriority2()));
		setLayoutData(label);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Integer.toString(summaryDO.getStoryPointsPriority2()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getOpenPriority2()));
		setLayoutData(label);

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_priority3);
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getEstimatedPriority3()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getActualPriority3()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getRemainingPriority3()));
		setLayoutData(label);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Integer.toString(summaryDO.getStoryPointsPriority3()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getOpenPriority3()));
		setLayoutData(label);

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_priority4);
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getEstimatedPriority4()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getActualPriority4()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getRemainingPriority4()));
		setLayoutData(label);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Integer.toString(summaryDO.getStoryPointsPriority4()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getOpenPriority4()));
		setLayoutData(label);

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.PlanningFolderSummaryDialog_priority5);
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getEstimatedPriority5()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getActualPriority5()));
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getRemainingPriority5()));
		setLayoutData(label);
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			label.setText(Integer.toString(summaryDO.getStoryPointsPriority5()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getOpenPriority5()));
		setLayoutData(label);

		// Total row
		label = new Label(composite, SWT.NONE);
		// The total row uses the summary's aggregate getters rather than adding up the six
		// priority rows, so its figures are whatever the summary reports.
		label.setText(Messages.PlanningFolderSummaryDialog_total);
		setLayoutData(label);
		label = new Label(composite, SWT.NONE);
		setLayoutData(label);
		label.setText(Integer.toString(summaryDO.getEstimatedEffortSummary()));
		label = new Label(composite, SWT.NONE);
		setLayoutData(label);
		label.setText(Integer.toString(summaryDO.getActualEffortSummary()));
		label = new Label(composite, SWT.NONE);
		setLayoutData(label);
		label.setText(Integer.toString(summaryDO.getRemainingEffortSummary()));
		if (showPoints) {
			label = new Label(composite, SWT.NONE);
			// The points cell of the total row shows getOpenPoints rather than a sum computed from
			// the story-point cells above.
			label.setText(Integer.toString(summaryDO.getOpenPoints()));
			setLayoutData(label);
		}
		label = new Label(composite, SWT.NONE);
		label.setText(Integer.toString(summaryDO.getTotalOpen()));
		setLayoutData(label);
		
		return composite;
	}

	/**
	 * Creates a fresh GridData per label, because SWT layout data objects must not be shared
	 * between controls.
	 */
	private void setLayoutData(Label label) {
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		label.setLayoutData(gd);
	}

}
