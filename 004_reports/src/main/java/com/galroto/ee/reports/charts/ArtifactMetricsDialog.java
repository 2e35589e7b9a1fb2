/*
 * Shows a resizable dialog that draws a bar chart of the given artifacts. Each bar is a count or a
 * summed measure for one value of a chosen field. One shared listener writes every parameter
 * change straight into the dialog settings, and the chart is then rebuilt by reading those
 * settings back, so the settings store, not the widgets, decides what is drawn. createDialogArea
 * calls createControls, which builds the chart group and calls createChart; createChart tallies
 * artifacts into per-key Incrementor objects through increment, then passes labels and values to a
 * bar chart builder and a canvas. Window position and size are saved on close and restored on the
 * next open.
 */
package com.galroto.ee.reports.charts;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.team.TeamDO;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Keeps the artifacts and connection passed in; the widget fields are reassigned only when
 * createControls builds the parameter panel, and replaced controls are disposed by each rebuild.
 */
public class ArtifactMetricsDialog extends Dialog {

	private String title;
	private Artifact[] artifacts;
	private Connection connection;
	private Composite composite;
	private Group chartGroup;
	private Combo aggregateCombo;
	private Combo groupCombo;
	private Button clusterButton;
	private Button legendButton;
	private Button parametersButton;
	private Button saveButton;
	/**
	 * Created lazily by getTeamTitle and kept for the dialog's lifetime, mapping team id to title;
	 * a failed lookup stores the id itself as the title.
	 */
	private Map<String, String> teamTitleMap;
	/**
	 * A single listener serves both combos, the cluster and legend check boxes, the parameters
	 * check box and the Save button, and dispatches on the event source.
	 */
	private SelectionListener selectionListener;

	/**
	 * Hide-legend and hide-parameters are stored negated, so an absent key, which getBoolean reads
	 * as false, means the legend and panel are shown by default.
	 */
	private static final String PREVIOUS_AGGREGATE_BY =
			"ArtifactMetricsDialog.aggregateBy";
	private static final String PREVIOUS_GROUP_BY =
			"ArtifactMetricsDialog.groupBy";
	private static final String PREVIOUS_CLUSTER_BY_STATUS =
			"ArtifactMetricsDialog.clusterByStatus";
	private static final String PREVIOUS_HIDE_LEGEND =
			"ArtifactMetricsDialog.hideLegend";
	private static final String PREVIOUS_HIDE_PARAMETERS =
			"ArtifactMetricsDialog.hideParameters";
	/**
	 * Every value this dialog remembers, including window bounds, goes into this one store.
	 */
	private IDialogSettings settings =
			Activator.getDefault().getDialogSettings();

	public ArtifactMetricsDialog(Shell parentShell, String title,
			Artifact[] artifacts, Connection connection) {
		super(parentShell);
		this.title = title;
		this.artifacts = artifacts;
		this.connection = connection;
		int shellStyle = getShellStyle();
		// RESIZE is added to the default shell style so the chart can be enlarged along with the
		// window.
		setShellStyle(shellStyle | SWT.RESIZE);
		// Each event first stores the new value, then rebuilds either the whole area or just the
		// chart; nothing reads the widgets afterwards, only the settings.
		this.selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Save the selected values in the dialog settings
				if (e.getSource() == aggregateCombo) {
					settings.put(PREVIOUS_AGGREGATE_BY, aggregateCombo
							.getText());
				} else if (e.getSource() == groupCombo) {
					settings.put(PREVIOUS_GROUP_BY, groupCombo.getText());
				} else if (e.getSource() == clusterButton) {
					settings.put(PREVIOUS_CLUSTER_BY_STATUS, clusterButton
							.getSelection());
				} else if (e.getSource() == legendButton) {
					settings.put(PREVIOUS_HIDE_LEGEND, !legendButton
							.getSelection());
				} else if (e.getSource() == parametersButton) {
					settings.put(PREVIOUS_HIDE_PARAMETERS, !parametersButton
							.getSelection());
				} else if (e.getSource() == saveButton) {
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE | SWT.PRIMARY_MODAL);
					dialog.setText(Messages.ArtifactMetricsDialog_4);
					// For example, a title of Bugs with stored choices "Assigned To" and "Artifact
					// Count" suggests Bugs_AssignedToVsArtifactCount.png, with spaces removed from
					// both choices.
					dialog.setFileName(title + "_" + getGroupBy().replace(" ", "") + //$NON-NLS-1$ //$NON-NLS-2$
							"Vs" + getAggregateBy().replace(" ", "") + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
					String file = dialog.open();
					// open returns null when the user cancels, and then no file chart is built.
					if (file != null) {
						// This adds a second canvas to chartGroup without disposing the shown one;
						// the createChart(true) call below then disposes every child of
						// chartGroup, including this one.
						createChart(file);
					}
				}
				// If "Set Parameters" was toggled, recreate the controls so
				// the chart placeholder gets the new size. Otherwise,
				// just redraw the chart.
				if (e.getSource() == parametersButton) {
					// Disposing every child of composite also removes the old chartGroup, so
					// createControls assigns a new one before layout runs.
					createControls(true);
					composite.layout(true);
					composite.redraw();
				} else {
					// Every source other than the parameters box, including Save, lands here and
					// rebuilds only the chart from the stored settings.
					createChart(true);
					chartGroup.layout(true);
					chartGroup.redraw();
				}
			}
		};
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		// The shell text comes from a message; the title field is used for the chart heading and
		// the suggested file name instead.
		getShell().setText(Messages.ArtifactMetricsDialog_12);
		composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns put the chart on the left and, when shown, the parameter panel on the right.
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		// Nothing exists yet on the first build, so there is nothing to dispose.
		createControls(false);
		return composite;
	}


	/**
	 * Requires composite to exist. With dispose set, all of composite's children are removed but
	 * composite itself is kept, because disposeControls is called with disposeParent false.
	 */
	private void createControls(boolean dispose) {
		if (dispose) {
			// Remove any previous controls
			disposeControls(composite, false);
		}
		// Chart placeholder
		chartGroup = new Group(composite, SWT.NONE);
		GridLayout chartLayout = new GridLayout();
		chartLayout.numColumns = 1;
		chartGroup.setLayout(chartLayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		chartGroup.setLayoutData(data);
		// Create the new chart
		this.createChart(false);
		// If parametersButton is selected, build out the controls
		if (this.isShowParameters()) {
			// Create a Composite to hold the parameters fields
			Composite parametersGroup = new Composite(composite, SWT.NONE);
			GridLayout parametersLayout = new GridLayout();
			parametersLayout.numColumns = 1;
			parametersGroup.setLayout(parametersLayout);
			data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING
					| GridData.HORIZONTAL_ALIGN_FILL);
			parametersGroup.setLayoutData(data);
			// Aggregation choice
			Group aggregateGroup = new Group(parametersGroup, SWT.NONE);
			aggregateGroup.setText(Messages.ArtifactMetricsDialog_13);
			GridLayout aggregateLayout = new GridLayout();
			aggregateLayout.numColumns = 1;
			aggregateGroup.setLayout(aggregateLayout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			aggregateGroup.setLayoutData(data);
			this.aggregateCombo =
					new Combo(aggregateGroup, SWT.BORDER | SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			this.aggregateCombo.setLayoutData(data);
			this.aggregateCombo.add(Messages.ArtifactMetricsDialog_14);
			this.aggregateCombo.add(Messages.ArtifactMetricsDialog_15);
			this.aggregateCombo.add(Messages.ArtifactMetricsDialog_16);
			this.aggregateCombo.add(Messages.ArtifactMetricsDialog_17);
			this.aggregateCombo.add(Messages.ArtifactMetricsDialog_18);
			// This literal is also compared in increment, createChart and Incrementor.getCount, so
			// all four must change together.
			this.aggregateCombo.add("Average Age"); //$NON-NLS-1$
			// Set the combo box to the previous choice (or artifact count)
			String aggregateBy = this.getAggregateBy();
			this.aggregateCombo.setText(aggregateBy);
			// Group by choice
			Group groupGroup = new Group(parametersGroup, SWT.NONE);
			groupGroup.setText(Messages.ArtifactMetricsDialog_19);
			GridLayout groupLayout = new GridLayout();
			groupLayout.numColumns = 1;
			groupGroup.setLayout(groupLayout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			groupGroup.setLayoutData(data);
			this.groupCombo =
					new Combo(groupGroup, SWT.BORDER | SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			this.groupCombo.setLayoutData(data);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_priority);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_assignedTo);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_submittedBy);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_tracker);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_category);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_customer);
			this.groupCombo.add(Messages.ArtifactMetricsDialog_group);
			// Team is offered only when there is a connection that supports65; getGroupBy applies
			// the same test, so a stored Team choice falls back to priority when it is
			// unavailable.
			if (connection != null && connection.supports65()) {
				this.groupCombo.add("Team"); //$NON-NLS-1$
			}
			// Set the combo box to the previous choice
			String groupBy = this.getGroupBy();
			this.groupCombo.setText(groupBy);
			// Cluster by status
			this.clusterButton = new Button(parametersGroup, SWT.CHECK);
			this.clusterButton.setText(Messages.ArtifactMetricsDialog_28);
			// An absent key reads as false, so clustering by status is off until the user turns it
			// on.
			this.clusterButton
					.setSelection(this.settings.getBoolean(PREVIOUS_CLUSTER_BY_STATUS));
			// Show the legend
			this.legendButton = new Button(parametersGroup, SWT.CHECK);
			this.legendButton.setText(Messages.ArtifactMetricsDialog_29);
			this.legendButton
					.setSelection(!this.settings.getBoolean(PREVIOUS_HIDE_LEGEND));
			// Add SelectionListeners to all of the parameters
			this.aggregateCombo.addSelectionListener(this.selectionListener);
			this.groupCombo.addSelectionListener(this.selectionListener);
			this.clusterButton.addSelectionListener(this.selectionListener);
			this.legendButton.addSelectionListener(this.selectionListener);
		}
	}


	/**
	 * Returns the stored group-by choice, or the priority label when nothing is stored or when
	 * Team is stored but the connection is missing or lacks support; createChart calls this once
	 * per artifact per branch test, and each call reads the settings again.
	 */
	private String getGroupBy() {
		// A stored Team choice only survives when the current connection supports it, which means
		// the Team branch in createChart always has a non-null connection.
		String groupBy = this.settings.get(PREVIOUS_GROUP_BY);
		if (groupBy == null ||
				(groupBy.equals("Team") && //$NON-NLS-1$
				(this.connection == null || !this.connection.supports65())
						)) {
			groupBy = Messages.ArtifactMetricsDialog_priority;
		}
		return groupBy;
	}


	private String getAggregateBy() {
		// With nothing stored, the chart defaults to counting artifacts.
		String aggregateBy = this.settings.get(PREVIOUS_AGGREGATE_BY);
		if (aggregateBy == null) {
			aggregateBy = Messages.ArtifactMetricsDialog_artifactCount;
		}
		return aggregateBy;
	}


	private boolean isClusterByStatus() {
		return this.settings.getBoolean(PREVIOUS_CLUSTER_BY_STATUS);
	}


	private boolean isShowLegend() {
		return !this.settings.getBoolean(PREVIOUS_HIDE_LEGEND);
	}


	private boolean isShowParameters() {
		return !this.settings.getBoolean(PREVIOUS_HIDE_PARAMETERS);
	}


	private void createChart(String toFile) {
		this.createChart(false, toFile);
	}

	private void createChart(boolean dispose) {
		this.createChart(dispose, null);
	}


	/**
	 * Builds one chart from the current settings: first it tallies the artifacts into per-key
	 * maps, then it orders the keys, builds the bar chart and puts it in a new canvas inside
	 * chartGroup. With dispose set, the previous chart widgets are removed first.
	 */
	private void createChart(boolean dispose, String toFile) {
		if (dispose) {
			// Dispose of a previous chart before creating a new one
			disposeControls(chartGroup, false);
		}
		// Count the artifacts by group-by field
		String[] xSeries = null;
		double[] ySeries1 = null;
		double[] ySeries2 = null; // for the 'Cluster By Status' series
		String xTitle = null;
		String yTitle = null;
		// Every branch below puts the same key into both maps, so the loop after sorting can read
		// closedCounts for any key taken from counts without a null check.
		Map<String, Incrementor> counts = new HashMap<String, Incrementor>();
		Map<String, Incrementor> closedCounts =
				new HashMap<String, Incrementor>(); // if ClusterByStatus
		// If grouping by Priority, make sure all priorities are represented
		if (this.getGroupBy().equals(Messages.ArtifactMetricsDialog_priority)) {
			counts.put(Messages.ArtifactMetricsDialog_none, new Incrementor());
			counts.put("1-Highest", new Incrementor()); //$NON-NLS-1$
			counts.put("2-High", new Incrementor()); //$NON-NLS-1$
			counts.put("3-Medium", new Incrementor()); //$NON-NLS-1$
			counts.put("4-Low", new Incrementor()); //$NON-NLS-1$
			counts.put("5-Lowest", new Incrementor()); //$NON-NLS-1$
			closedCounts.put(Messages.ArtifactMetricsDialog_none, new Incrementor());
			closedCounts.put("1-Highest", new Incrementor()); //$NON-NLS-1$
			closedCounts.put("2-High", new Incrementor()); //$NON-NLS-1$
			closedCounts.put("3-Medium", new Incrementor()); //$NON-NLS-1$
			closedCounts.put("4-Low", new Incrementor()); //$NON-NLS-1$
			closedCounts.put("5-Lowest", new Incrementor()); //$NON-NLS-1$
		}
		for (Artifact artifact : this.artifacts) {
			// Group by priority
			if (this.getGroupBy().equals(Messages.ArtifactMetricsDialog_priority)) {
				String priority;
				// Priorities 1 to 5 get labeled buckets; any other value, such as 0, falls into
				// the none bucket.
				switch (artifact.getPriority()) {
					case 1:
						priority = "1-Highest"; //$NON-NLS-1$
						break;
					case 2:
						priority = "2-High"; //$NON-NLS-1$
						break;
					case 3:
						priority = "3-Medium"; //$NON-NLS-1$
						break;
					case 4:
						priority = "4-Low"; //$NON-NLS-1$
						break;
					case 5:
						priority = "5-Lowest"; //$NON-NLS-1$
						break;
					default:
						priority = Messages.ArtifactMetricsDialog_none;
				}
				Incrementor incrementor = counts.get(priority);
				Incrementor closedIncrementor = closedCounts.get(priority);
				// When clustering, a closed artifact is tallied only in closedCounts, so the open
				// and closed bars for a key split its total; when not clustering, everything goes
				// into counts and closedCounts stays at zero.
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by assigned to
			else if (this.getGroupBy().equals(
					Messages.ArtifactMetricsDialog_assignedTo)) {
				// The full name is preferred over the user name, and a missing value, "No user"
				// and "nobody" are all merged into the none label.
				String assignedTo = artifact.getAssignedToFullName();
				if (assignedTo == null) {
					assignedTo = artifact.getAssignedTo();
				}
				if (assignedTo == null) {
					assignedTo = "No user"; //$NON-NLS-1$
				}
				if (assignedTo.equals("No user") || assignedTo.equals("nobody")) { //$NON-NLS-1$ //$NON-NLS-2$
					assignedTo = Messages.ArtifactMetricsDialog_none;
				}
				Incrementor incrementor = counts.get(assignedTo);
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(assignedTo, incrementor);
				}
				Incrementor closedIncrementor = closedCounts.get(assignedTo);
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(assignedTo, closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by submitted by
			else if (this.getGroupBy().equals(
					Messages.ArtifactMetricsDialog_submittedBy)) {
				String submittedBy = artifact.getSubmittedByFullName();
				if (submittedBy == null) {
					submittedBy = artifact.getSubmittedBy();
				}
				if (submittedBy == null) {
					// Unlike assigned-to, a missing submitter becomes the literal "unsubmitted"
					// rather than the none label.
					submittedBy = "unsubmitted"; //$NON-NLS-1$
				}
				Incrementor incrementor = counts.get(submittedBy);
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(submittedBy, incrementor);
				}
				Incrementor closedIncrementor = closedCounts.get(submittedBy);
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(submittedBy, closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by category
			else if (this.getGroupBy().equals(
					Messages.ArtifactMetricsDialog_category)) {
				String category = artifact.getCategory();
				if (category == null || category.length() == 0) {
					category = Messages.ArtifactMetricsDialog_none;
				}
				Incrementor incrementor = counts.get(category);
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(category, incrementor);
				}
				Incrementor closedIncrementor = closedCounts.get(category);
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(category, closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by customer
			else if (this.getGroupBy().equals(
					Messages.ArtifactMetricsDialog_customer)) {
				String customer = artifact.getCustomer();
				if (customer == null || customer.length() == 0) {
					customer = Messages.ArtifactMetricsDialog_none;
				}
				Incrementor incrementor = counts.get(customer);
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(customer, incrementor);
				}
				Incrementor closedIncrementor = closedCounts.get(customer);
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(customer, closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by group
			else if (this.getGroupBy()
					.equals(Messages.ArtifactMetricsDialog_group)) {
				String group = artifact.getGroup();
				if (group == null || group.length() == 0) {
					group = Messages.ArtifactMetricsDialog_none;
				}
				Incrementor incrementor = counts.get(group);
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(group, incrementor);
				}
				Incrementor closedIncrementor = closedCounts.get(group);
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(group, closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by tracker
			else if (this.getGroupBy().equals(
					Messages.ArtifactMetricsDialog_tracker)) {
				// The tracker title is used as the key as it stands, with no substitution for
				// missing or empty values.
				Incrementor incrementor =
						counts.get(artifact.getTrackerTitle());
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(artifact.getTrackerTitle(), incrementor);
				}
				Incrementor closedIncrementor =
						closedCounts.get(artifact.getTrackerTitle());
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(artifact.getTrackerTitle(), closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
			// Group by team
			else if (this.getGroupBy().equals("Team")) { //$NON-NLS-1$
				// getTeamTitle is called up to four times per artifact; after the first call for a
				// team id, the cached title answers the rest without a server call.
				Incrementor incrementor =
						counts.get(this.getTeamTitle(artifact));
				if (incrementor == null) {
					incrementor = new Incrementor();
					counts.put(this.getTeamTitle(artifact), incrementor);
				}
				Incrementor closedIncrementor =
						closedCounts.get(this.getTeamTitle(artifact));
				if (closedIncrementor == null) {
					closedIncrementor = new Incrementor();
					closedCounts.put(this.getTeamTitle(artifact), closedIncrementor);
				}
				if (this.isClusterByStatus() && artifact.isClosed()) {
					this.increment(artifact, closedIncrementor);
				} else {
					this.increment(artifact, incrementor);
				}
			}
		}
		// Create the x-axis title
		xTitle = this.getGroupBy();
		// Sort the keys
		Set<String> keys = counts.keySet();
		Object[] keyArray = keys.toArray();
		// Other groupings sort their keys in natural String order, and xSeries is filled from that
		// order in the loop below. Priority uses a fixed order from none to 5-Lowest, which holds
		// the same six keys that were seeded, so both arrays have length six.
		if (!this.getGroupBy().equals(Messages.ArtifactMetricsDialog_priority)) {
			Arrays.sort(keyArray);
			xSeries = new String[keyArray.length];
		} else {
			xSeries =
					new String[] { Messages.ArtifactMetricsDialog_none, "1-Highest", "2-High", "3-Medium", "4-Low", //$NON-NLS-1$ //$NON-NLS-2$
							"5-Lowest" }; //$NON-NLS-1$
		}
		// ySeries1 holds the open (or all) values and ySeries2 the closed values, index-aligned
		// with xSeries.
		ySeries1 = new double[keyArray.length];
		ySeries2 = new double[keyArray.length];
		for (int i = 0; i < keyArray.length; i++) {
			if (!this.getGroupBy().equals(
					Messages.ArtifactMetricsDialog_priority)) {
				xSeries[i] = (String) keyArray[i];
			}
			Incrementor count = counts.get(xSeries[i]);
			// getCount returns the rounded-up average in days when aggregating by average age, and
			// the plain total otherwise.
			ySeries1[i] = count.getCount();
			Incrementor closedCount = closedCounts.get(xSeries[i]);
			ySeries2[i] = closedCount.getCount();
		}
		// Create the y-axis title
		if (this.getAggregateBy().equals(
				Messages.ArtifactMetricsDialog_artifactCount)) {
			yTitle = Messages.ArtifactMetricsDialog_numberOfArtifacts;
		}
		else if (this.getAggregateBy().equals("Average Age")) { //$NON-NLS-1$
			yTitle = "Average age in days"; //$NON-NLS-1$
		} else {
			yTitle = this.getAggregateBy();
		}
		if (!this.isClusterByStatus()) {
			// Without clustering, the second series is dropped, so the builder gets only one
			// series per key.
			ySeries2 = null;
		}
		// Create the chart
		AbstractChartBuilder builder =
				new BarChartBuilder(this.title, xTitle, yTitle, xSeries,
						ySeries1, ySeries2);
		((BarChartBuilder) builder)
				.setLegendVisible(this.isShowLegend() &&
						(!this.getGroupBy()
								.equals(Messages.ArtifactMetricsDialog_priority) ||
								this.isClusterByStatus()));
		// If grouping by priority, set the bar colors
		if (this.getGroupBy().equals(Messages.ArtifactMetricsDialog_priority)) {
			// Six colors in the same order as the priority x labels, so the none bucket gets the
			// priority-0 color.
			RGB[] barColors = new RGB[] {
					com.galroto.ee.Activator.getDefault().getPriority0Color().getRGB(),
					com.galroto.ee.Activator.getDefault().getPriority1Color().getRGB(),
					com.galroto.ee.Activator.getDefault().getPriority2Color().getRGB(),
					com.galroto.ee.Activator.getDefault().getPriority3Color().getRGB(),
					com.galroto.ee.Activator.getDefault().getPriority4Color().getRGB(),
					com.galroto.ee.Activator.getDefault().getPriority5Color().getRGB() };
			((BarChartBuilder) builder).setBarColors(barColors);
		}
		builder.build();
		Chart chart = builder.getChart();
		// Display the chart
		ChartCanvas canvas =
				new ChartWithToolTipCanvas(chartGroup, SWT.NONE, toFile);
		canvas.setChart(chart);
		if (toFile == null) {
			GridData data = new GridData(GridData.FILL_BOTH);
			canvas.setLayoutData(data);
		} else {
			canvas.buildChart(true);
		}
	}


	/**
	 * Resolves a team label in this order: the artifact's own team title, the cached title for its
	 * team id, a server lookup through the connection, then the id itself, or "None" when there is
	 * no id. The connection is non-null here because Team grouping is only reachable through
	 * getGroupBy's check.
	 */
	private String getTeamTitle(Artifact artifact) {
		// If available, use the artifact's team title
		if (artifact.getTeamTitle() != null) {
			return artifact.getTeamTitle();
		}
		// Otherwise try getting the team title from the team id
		String title = null;
		String teamId = artifact.getTeamId();
		if (teamId != null && teamId.length() > 0) {
			if (this.teamTitleMap == null) {
				this.teamTitleMap = new HashMap<String, String>();
			}
			title = this.teamTitleMap.get(teamId);
			if (title == null) {
				try {
					TeamDO teamDO =
							this.connection.getTeamClient().getTeamData(teamId);
					if (teamDO != null) {
						title = teamDO.getTitle();
						// Only a non-null team object is cached; when the lookup returns null
						// nothing is stored, so the same id is looked up again on the next call.
						this.teamTitleMap.put(teamId, title);
					}
				} catch (RemoteException e) {
					// If the lookup was unsuccessful, add the teamId to
					// the map to only try once per artifact dialog.
					this.teamTitleMap.put(teamId, teamId);
					// After the error is reported, the id itself becomes the bar label through the
					// fallback below.
					Activator.handleError(e);
				}
			}
		}
		if (title == null) {
			if (teamId == null || teamId.length() == 0) {
				// This literal differs from the none message label used by the other groupings, so
				// artifacts without a team form a separate "None" key.
				title = "None"; //$NON-NLS-1$
			} else {
				title = teamId;
			}
		}
		return title;
	}


	/**
	 * Adds one artifact's share to a tally according to the stored aggregation. The three effort
	 * measures skip artifacts whose efforts are autosummed, story points add only positive values,
	 * average age adds one to the count and the days to the age, and anything else, including
	 * artifact count, adds one.
	 */
	private void increment(Artifact artifact, Incrementor incrementor) {
		if (this.getAggregateBy().equals(
				Messages.ArtifactMetricsDialog_actualEffort)) {
			// Skip artifacts whose efforts are summed automatically
			if (!artifact.isAutosumEfforts()) {
				incrementor.increment(artifact.getActualEffort());
			}
		} else if (this.getAggregateBy().equals(
				Messages.ArtifactMetricsDialog_estimatedEffort)) {
			// Skip artifacts whose efforts are summed automatically
			if (!artifact.isAutosumEfforts()) {
				incrementor.increment(artifact.getEstimatedEffort());
			}
		} else if (this.getAggregateBy().equals(
				Messages.ArtifactMetricsDialog_remainingEffort)) {
			// Skip artifacts whose efforts are summed automatically
			if (!artifact.isAutosumEfforts()) {
				incrementor.increment(artifact.getRemainingEffort());
			}
		} else if (this.getAggregateBy().equals(
				Messages.ArtifactMetricsDialog_storyPoints)) {
			// Zero or negative point values add nothing and do not change the key's total.
			if (artifact.getPoints() > 0) {
				incrementor.increment(artifact.getPoints());
			}
		}
		else if (this.getAggregateBy().equals("Average Age")) { //$NON-NLS-1$
			incrementor.increment(1);
			incrementor.incrementAge(artifact.getDaysSinceSubmitted());
		}
		else {
			incrementor.increment(1);
		}
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns = 3;
		// The parameters check box is added directly rather than through createButton, so it has
		// no button id and only the shared listener reacts to it.
		this.parametersButton = new Button(parent, SWT.CHECK);
		this.parametersButton.setText(Messages.ArtifactMetricsDialog_1);
		this.parametersButton
				.setSelection(!this.settings.getBoolean(PREVIOUS_HIDE_PARAMETERS));
		this.parametersButton.addSelectionListener(selectionListener);
		// Id 15 is neither OK nor Cancel, so pressing Save leaves the dialog open, and the export
		// is done by the shared listener.
		this.saveButton = createButton(parent, 15,
				Messages.ArtifactMetricsDialog_81,
				false);
		this.saveButton.addSelectionListener(selectionListener);
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.CLOSE_LABEL, true);
	}


	@Override
	public boolean close() {
		// Bounds are saved before super.close disposes the shell, because saveLocation reads from
		// the shell.
		this.saveLocation();
		return super.close();
	}


	/**
	 * Keys are built from the runtime class's simple name, such as
	 * ArtifactMetricsDialog.location.x, so a subclass keeps its own position.
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		int x = -1;
		int y = -1;
		try {
			// A missing key makes getInt throw NumberFormatException, so on the very first open
			// control falls through to the default placement.
			x = this.settings.getInt(this.getClass().getSimpleName() +
					".location.x"); //$NON-NLS-1$
			if (x != -1) {
				y = this.settings.getInt(this.getClass().getSimpleName() +
						".location.y"); //$NON-NLS-1$
				return new Point(x, y);
			}
		} catch (NumberFormatException e) {
			// Do nothing, we'll compute the default location later
		}
		try {
			x = this.settings.getInt(this.getClass().getSimpleName() +
					".location.x"); //$NON-NLS-1$
			if (x != -1) {
				y = this.settings.getInt(this.getClass().getSimpleName() +
						".location.y"); //$NON-NLS-1$
				return new Point(x, y);
			}
		} catch (NumberFormatException e) {
			// Ignore
		}
		return super.getInitialLocation(initialSize);
	}


	/**
	 * Returns the saved size, or 800 by 600 when either dimension is missing.
	 */
	@Override
	protected Point getInitialSize() {
		int x = -1;
		int y = -1;
		try {
			// If x is stored but y is not, the y read throws and leaves y at -1, so the check
			// below replaces both with the defaults.
			x = this.settings.getInt(this.getClass().getSimpleName() +
					".size.x"); //$NON-NLS-1$
			y = this.settings.getInt(this.getClass().getSimpleName() +
					".size.y"); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			// Keep defaults for now
		}
		if (x == -1 || y == -1) {
			try {
				x = this.settings.getInt(this.getClass().getSimpleName() +
						".size.x"); //$NON-NLS-1$
				y = this.settings.getInt(this.getClass().getSimpleName() +
						".size.y"); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		// If a size was never saved, use the defaults
		if (x == -1 || y == -1) {
			x = 800;
			y = 600;
		}
		return new Point(x, y);
	}


	/**
	 * Writes the shell's current location and size under keys built from the class's simple name;
	 * it must run while the shell still exists.
	 */
	protected void saveLocation() {
		int x = this.getShell().getLocation().x;
		int y = this.getShell().getLocation().y;
		this.settings.put(this.getClass().getSimpleName() + ".location.x", x); //$NON-NLS-1$
		this.settings.put(this.getClass().getSimpleName() + ".location.y", y); //$NON-NLS-1$
		x = this.getShell().getSize().x;
		y = this.getShell().getSize().y;
		this.settings.put(this.getClass().getSimpleName() + ".size.x", x); //$NON-NLS-1$
		this.settings.put(this.getClass().getSimpleName() + ".size.y", y); //$NON-NLS-1$
	}


	/**
	 * Recursively disposes the children of parentComposite, with nested composites removed
	 * together with their contents. parentComposite itself is disposed only when disposeParent is
	 * true; top-level callers pass false to keep the container for rebuilding.
	 */
	private void disposeControls(Composite parentComposite, boolean disposeParent) {
		Control[] controls = parentComposite.getChildren();
		for (Control control : controls) {
			if (!control.isDisposed()) {
				if (control instanceof Composite) {
					disposeControls((Composite) control, true);
				} else {
					control.dispose();
				}
			}
		}
		if (disposeParent && !parentComposite.isDisposed()) {
			parentComposite.dispose();
		}
	}


	/**
	 * Running tally for one chart key: count holds the number of artifacts or the summed measure,
	 * and age holds the summed days since submission. It is an inner class so getCount can read
	 * the current aggregation setting.
	 */
	private class Incrementor {

		int count;
		int age;

		public int getCount() {
			// If calculating the average age then we need to divide by
			// the number of artifacts
			if (getAggregateBy().equals("Average Age")) { //$NON-NLS-1$
				if (this.count == 0) {
					return 0;
				}
				long ageLong = this.age;
				long countLong = this.count;
				// Rounds the average up. For example, age 10 over count 4 gives (10 + 3) / 4 = 3.
				// Using long keeps age + count - 1 from overflowing int near the top of its range,
				// and a count of zero returns 0 above.
				long rounded = (ageLong + countLong - 1) / countLong;
				return (int) rounded;
			} else {
				return this.count;
			}
		}


		public void increment(int amount) {
			this.count += amount;
		}


		public void incrementAge(int amount) {
			this.age += amount;
		}
	}
}
