/*
 * Builds and drives a resizable reports dialog that fetches event data for a chosen report, draws
 * it as a bar chart and lets the user filter it by projects, time period and event sources. Report
 * results are fetched on a background progress job and cached per report index, so switching
 * reports redraws from the cache and changing the filters clears it. Filter and chart options are
 * kept in the plugin's dialog settings, and both the UI handlers and the report definitions,
 * through the IReportHelper callbacks, read them back from there. A single shared selection
 * listener routes most button events into a refetch, a chart-only redraw or a settings update.
 * Clicking a chart bar comes back through calledBack, which opens the matching activity list or a
 * test results page.
 */
package com.galroto.ee.reports.events;

import com.galroto.desktop.Utils;
import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.ISourceForgeSiteChild;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.reports.charts.AbstractChartBuilder;
import com.galroto.ee.reports.charts.BarChartBuilder;
import com.galroto.ee.reports.charts.ChartCanvas;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.Activator;
import com.galroto.events.EventsSite;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.SourceDisplayData;
import com.galroto.events.dialogs.ActivitySummaryListDialog;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Acts as the dialog and as the helper that report definitions query for the client, the project
 * ids, the excluded sources and the time-span query terms; it also receives chart click callbacks.
 */
public class EventsReportDialog extends Dialog implements ChartWithCallBackCanvas.ICallbackListener, IReportHelper {
    /**
     * Shared date formatter for both displaying and parsing the From/To fields and the stored
     * range settings; the static block fixes it to GMT with a "year-month-day hour:minute:second
     * zone" pattern, so typed dates must follow that form exactly.
     */
    private static final SimpleDateFormat formatter;
    private static final String PREVIOUS_CLUSTER = "EventsReportDialog.cluster";
    private static final String PREVIOUS_HIDE_LEGEND = "EventsReportDialog.hideLegend";
    private static final String PREVIOUS_HIDE_PARAMETERS = "EventsReportDialog.hideParameters";
    private static final String PREVIOUS_AFTER_TIME_AMOUNT = "EventsReportDialog.includeAfterTimeAmount";
    private static final String PREVIOUS_AFTER_TIME_UNIT = "EventsReportDialog.includeAfterTimeUnit";
    private static final String PREVIOUS_STACKED = "EventsReportDialog.stacked";
    private static final String PREVIOUS_HIDE_LABELS = "EventsReportDialog.hideLabels";
    private static final String PREVIOUS_INCLUDE_DATE_TYPE = "EventsReportDialog.includeDateType";
    private static final String PREVIOUS_RELATIVE_DATE_TYPE = "EventsReportDialog.relativeDateType";
    private static final String PREVIOUS_RELATIVE_DATE_AMOUNT = "EventsReportDialog.relativeDateAmount";
    private static final String PREVIOUS_RELATIVE_DATE_UNIT = "EventsReportDialog.relativeDateUnit";
    private static final String PREVIOUS_DATE_RANGE_FROM = "EventsReportDialog.dateRangeFrom";
    private static final String PREVIOUS_DATE_RANGE_TO = "EventsReportDialog.dateRangeTo";
    private EventsSite eventsSite;
    private EventsClient apiClient;
    private SelectionListener selectionListener;
    /**
     * Cache of fetched results keyed by combo index; it stays null until the first report is
     * chosen, and a key is absent when that report has not been fetched or its fetch failed.
     */
    private Map<Integer, ReportDefinition.ReportQueryResult> reportsData;
    /**
     * Report definitions keyed 1 to 8 in insertion order; each key must equal the combo index of
     * the report's title, because index 0 is the "Select a report" entry.
     */
    private Map<Integer, ReportDefinition> reports;
    /**
     * Projects the reports are run against; it starts as the site's own project and is replaced
     * only by a confirmed project selection.
     */
    private String[] projectIds;
    /**
     * Source ids the user has applied as excluded; null means nothing is excluded, and it changes
     * only through updateExcludedSourceIds.
     */
    private Collection<String> excludedSourceIds;
    private Composite composite;
    private Group chartGroup;
    private Button clusterButton;
    private Button stackedButton;
    private Button legendButton;
    private Button labelButton;
    private Button filtersButton;
    private Button saveButton;
    private Button projectsButton;
    private Text projectsText;
    private Combo reportCombo;
    private Button noneButton;
    private Button relativeButton;
    private Combo relativeTypeCombo;
    private Text relativeAmountText;
    private Combo relativeUnitCombo;
    private Button rangeButton;
    private Button fromDateButton;
    private Text fromDateText;
    private Button toDateButton;
    private Text toDateText;
    private Button applyButton;
    private Table eventSourcesTable;
    private TableViewer eventSourcesTableViewer;
    private Button applyEventSourcesButton;
    private Button allEventSourcesButton;
    private Button noneEventSourcesButton;
    private Button resetEventSourcesButton;
    private String[] eventSourceColumnHeaders = new String[]{"Type", "Source Name"};
    private ColumnLayoutData[] eventSourceColumnLayouts;
    /**
     * Plugin-wide dialog settings store; every option and filter value is written here, and the
     * report callbacks read it rather than the widgets.
     */
    private IDialogSettings settings;
    /**
     * Project lists loaded lazily on the first project selection and then reused for the life of
     * the dialog.
     */
    private Set<ProjectSite> allProjects;
    private Set<ProjectSite> myProjects;
    /**
     * Carries a failure out of the busy-indicator runnable, which cannot throw checked exceptions,
     * back to selectProjects.
     */
    private Exception getProjectsError;

    static {
        // Built once for every dialog instance; GMT keeps displayed and parsed times independent
        // of the local time zone.
        formatter = new SimpleDateFormat();
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss z");
    }

    /**
     * Sets up state only; widgets are built later in createDialogArea, so the listener below must
     * not run before then.
     */
    protected EventsReportDialog(Shell parentShell, EventsSite site) {
        super(parentShell);
        // Weights 25 and 75 give the Type and Source Name columns a one-to-three share of the
        // table width.
        eventSourceColumnLayouts = new ColumnLayoutData[]{new ColumnWeightData(25, true),
                new ColumnWeightData(75, true)};
        settings = Activator.getDefault().getDialogSettings();
        eventsSite = site;
        apiClient = eventsSite.getApiClient();
        int shellStyle = getShellStyle();
        // ORs one extra style flag into the default shell style before the shell is created;
        // setShellStyle has no effect after that point.
        shellStyle |= 16;
        setShellStyle(shellStyle);
        projectIds = new String[]{eventsSite.getProjectId()};
        // A LinkedHashMap keeps insertion order, and createControls relies on it to add titles to
        // the combo in key order, so the index of each title matches its key.
        reports = new LinkedHashMap<>();
        reports.put(1, new ReportDefinition.CommitsVsUsersReport());
        reports.put(2, new ReportDefinition.BuildsOverTimeReport());
        reports.put(3, new ReportDefinition.BuildsVsTestsReport());
        reports.put(4, new ReportDefinition.CommitsOverTimeReport());
        reports.put(5, new ReportDefinition.FilesVsBuildsReport());
        reports.put(6, new ReportDefinition.FilesOverTimeReport());
        reports.put(7, new ReportDefinition.ActivitiesOverTime());
        reports.put(8, new ReportDefinition.CommitsVsSourcesReport());
        // Central handler shared by the report combo, the option checkboxes, the filters toggle,
        // both Apply buttons and Save; it sets flags that decide between a full refetch, a
        // chart-only rebuild or nothing.
        selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Choosing Within/Before only moves the radio selection to Relative; nothing is
                // stored or refreshed until Apply or an option checkbox is pressed.
                if (e.getSource() == EventsReportDialog.this.relativeTypeCombo) {
                    EventsReportDialog.this.noneButton.setSelection(false);
                    EventsReportDialog.this.relativeButton.setSelection(true);
                    EventsReportDialog.this.rangeButton.setSelection(false);
                } else {
                    // refreshReport leads to handleReportSelection and clearCache to dropping
                    // every cached result; both start false and become true only when the applied
                    // filters really changed.
                    boolean refreshReport = false;
                    boolean clearCache = refreshReport;
                    boolean checkParameters = false;
                    boolean refreshChart = false;
                    // Each chart option saves its state right away and also sets checkParameters,
                    // so filter edits still pending in the panel are applied together with the
                    // option change.
                    if (e.getSource() == EventsReportDialog.this.clusterButton) {
                        refreshChart = true;
                        checkParameters = true;
                        EventsReportDialog.this.settings.put("EventsReportDialog.cluster",
                                EventsReportDialog.this.clusterButton.getSelection());
                    } else if (e.getSource() == EventsReportDialog.this.stackedButton) {
                        refreshChart = true;
                        checkParameters = true;
                        EventsReportDialog.this.settings.put("EventsReportDialog.stacked",
                                EventsReportDialog.this.stackedButton.getSelection());
                    } else if (e.getSource() == EventsReportDialog.this.legendButton) {
                        refreshChart = true;
                        checkParameters = true;
                        // Legend and labels are stored inverted, as hide flags, so a missing
                        // setting, which reads as false, means shown.
                        EventsReportDialog.this.settings.put("EventsReportDialog.hideLegend",
                                !EventsReportDialog.this.legendButton.getSelection());
                    } else if (e.getSource() == EventsReportDialog.this.labelButton) {
                        refreshChart = true;
                        checkParameters = true;
                        EventsReportDialog.this.settings.put("EventsReportDialog.hideLabels",
                                !EventsReportDialog.this.labelButton.getSelection());
                    } else if (e.getSource() == EventsReportDialog.this.filtersButton) {
                        // Flips the stored hide flag: if the filters are shown now,
                        // isShowParameters returns true and that is stored as hidden.
                        EventsReportDialog.this.settings.put("EventsReportDialog.hideParameters",
                                EventsReportDialog.this.isShowParameters());
                    } else if (e.getSource() == EventsReportDialog.this.applyButton) {
                        checkParameters = true;
                    } else if (e.getSource() == EventsReportDialog.this.saveButton) {
                        EventsReportDialog.this.save();
                    } else if (e.getSource() == EventsReportDialog.this.applyEventSourcesButton) {
                        // A chart-only rebuild is enough because exclusions are read from
                        // excludedSourceIds when the chart series are filled, not when data is
                        // fetched.
                        if (EventsReportDialog.this.updateExcludedSourceIds()) {
                            refreshChart = true;
                        }
                    }

                    boolean isParametersChanged;
                    // applyParameters writes the panel values into settings and reports whether
                    // the active date mode's values differ from before.
                    if (checkParameters) {
                        isParametersChanged = EventsReportDialog.this.applyParameters();
                    } else {
                        isParametersChanged = false;
                    }

                    // Changed filters make every cached result stale, since all reports share the
                    // same filters, so the whole cache is cleared, not only the current report.
                    if (isParametersChanged) {
                        refreshReport = true;
                        clearCache = true;
                    }

                    boolean isParametersButton = e.getSource() == EventsReportDialog.this.filtersButton;
                    if (isParametersButton) {
                        // The date radio's parent is the Time Period group, whose parent is the
                        // Filters group; that nesting must stay as createDateGroup builds it for
                        // the toggle to reach the right composite.
                        Composite filterComposite = EventsReportDialog.this.noneButton.getParent().getParent();
                        EventsReportDialog.this.toggleFiltersVisibility(filterComposite, true);
                    } else if (e.getSource() == EventsReportDialog.this.reportCombo) {
                        // Switching reports refetches only when the new report is not yet cached;
                        // the cache is left intact here.
                        refreshReport = true;
                    }

                    if (refreshReport) {
                        if (clearCache && EventsReportDialog.this.reportsData != null) {
                            EventsReportDialog.this.reportsData.clear();
                        }

                        EventsReportDialog.this.handleReportSelection();
                    } else if (refreshChart) {
                        EventsReportDialog.this.createChart(true);
                        EventsReportDialog.this.chartGroup.layout(true);
                        EventsReportDialog.this.chartGroup.redraw();
                    }

                }
            }
        };
    }

    /**
     * On the first open no bounds section exists yet, so the shell is sized to 60% of the primary
     * monitor, for example 1152 by 648 on a 1920 by 1080 screen; later opens keep the stored
     * bounds.
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        try {
            // The section name must match the one used in getDialogBoundsSettings, or the default
            // size would be applied on every open.
            if (this.settings.getSection(this.getClass().getSimpleName()) == null) {
                Rectangle monitor = Display.getDefault().getPrimaryMonitor().getBounds();
                newShell.setSize((int) (monitor.width * 0.6), (int) (monitor.height * 0.6));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds a three-column grid: the report selector across the top, then the filters panel, its
     * toggle button and the chart, with chart options under the chart.
     */
    protected Control createDialogArea(Composite parent) {
        this.getShell().setText("TeamForge Events Reports");
        this.composite = new Composite(parent, 0);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        this.composite.setLayout(layout);
        GridData data = new GridData(1808);
        this.composite.setLayoutData(data);
        this.createControls(false);
        return this.composite;
    }

    /**
     * Save uses a custom button id so it reaches the shared listener rather than closing the
     * dialog.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        this.saveButton = this.createButton(parent, 15, "Save...", false);
        this.saveButton.addSelectionListener(this.selectionListener);
        // The only closing button, and the default one.
        this.createButton(parent, 0, IDialogConstants.CLOSE_LABEL, true);
    }

    /**
     * With dispose true it clears the top composite first; the dialog area itself always calls it
     * with false.
     */
    private void createControls(boolean dispose) {
        if (dispose) {
            this.disposeControls(this.composite, false);
        }

        Group reportsGroup = new Group(this.composite, 0);
        reportsGroup.setText("Reports");
        GridLayout reportsLayout = new GridLayout();
        reportsLayout.numColumns = 1;
        reportsGroup.setLayout(reportsLayout);
        GridData data = new GridData(256);
        data.horizontalSpan = 3;
        reportsGroup.setLayoutData(data);
        this.reportCombo = new Combo(reportsGroup, 2056);
        data = new GridData(4, 16777216, true, false);
        this.reportCombo.setLayoutData(data);
        // The placeholder takes index 0, which lines up report keys 1 to 8 with the titles added
        // after it.
        this.reportCombo.add("Select a report");
        if (this.reports != null) {
            for (ReportDefinition rd : this.reports.values()) {
                this.reportCombo.add(rd.getTitle());
            }
        }

        // Starting on the placeholder means no report is fetched until the user picks one.
        this.reportCombo.select(0);
        this.reportCombo.addSelectionListener(this.selectionListener);
        Group parametersGroup = new Group(this.composite, 0);
        parametersGroup.setText("Filters");
        GridLayout parametersLayout = new GridLayout();
        parametersLayout.numColumns = 1;
        parametersGroup.setLayout(parametersLayout);
        // The filters panel spans two rows so it sits beside both the chart and the options row.
        data = new GridData(4, 4, false, true);
        data.verticalSpan = 2;
        parametersGroup.setLayoutData(data);
        Group projectsGroup = new Group(parametersGroup, 0);
        projectsGroup.setText("Projects");
        GridLayout prjsLayout = new GridLayout();
        prjsLayout.numColumns = 2;
        projectsGroup.setLayout(prjsLayout);
        data = new GridData(4, 0, true, false);
        projectsGroup.setLayoutData(data);
        this.projectsText = new Text(projectsGroup, 2048);
        data = new GridData(4, 16777216, true, false);
        this.projectsText.setLayoutData(data);
        this.updateProjectsText();
        this.projectsButton = new Button(projectsGroup, 8);
        this.projectsButton.setText("...");
        data = new GridData(131072, 16777216, false, false);
        SelectionListener projectsListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                EventsReportDialog.this.selectProjects();
            }
        };
        this.projectsButton.addSelectionListener(projectsListener);
        Composite newDateControl = this.createDateGroup(parametersGroup);
        data = new GridData(4, 0, true, false);
        newDateControl.setLayoutData(data);
        this.applyButton = new Button(parametersGroup, 8);
        this.applyButton.setText("Apply");
        data = new GridData(16777224, 16777224, false, false);
        this.applyButton.setLayoutData(data);
        this.applyButton.addSelectionListener(this.selectionListener);
        SelectionListener eventSourceButtonListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Object src = e.getSource();
                if (src == EventsReportDialog.this.allEventSourcesButton) {
                    EventsReportDialog.this.excludeEventSources(false, null);
                } else if (src == EventsReportDialog.this.noneEventSourcesButton) {
                    EventsReportDialog.this.excludeEventSources(true, null);
                } else if (src == EventsReportDialog.this.resetEventSourcesButton) {
                    EventsReportDialog.this.excludeEventSources(false, EventsReportDialog.this.excludedSourceIds);
                }

            }
        };
        Group eventSourcesGroup = new Group(parametersGroup, 0);
        eventSourcesGroup.setText("Event Sources");
        GridLayout eventSourcesLayout = new GridLayout();
        eventSourcesLayout.numColumns = 4;
        eventSourcesGroup.setLayout(eventSourcesLayout);
        data = new GridData(4, 0, true, true);
        eventSourcesGroup.setLayoutData(data);
        // The table is filled only after a report loads, through the viewer input set in
        // createChart.
        this.eventSourcesTable = new Table(eventSourcesGroup, 66336);
        this.eventSourcesTable.setLinesVisible(true);
        data = new GridData(1808);
        data.horizontalSpan = eventSourcesLayout.numColumns;
        data.widthHint = 200;
        data.heightHint = 200;
        this.eventSourcesTable.setLayoutData(data);
        TableLayout tableLayout = new TableLayout();
        this.eventSourcesTable.setLayout(tableLayout);
        this.eventSourcesTable.setHeaderVisible(true);
        this.eventSourcesTableViewer = new TableViewer(this.eventSourcesTable);
        this.eventSourcesTableViewer.setContentProvider(new EventSourceContentProvider());
        this.eventSourcesTableViewer.setLabelProvider(new EventSourceLabelProvider());
        // Re-evaluates which source buttons are enabled whenever the table sends a selection event
        // whose detail matches the checked value, so the buttons follow the user's checkbox
        // clicks.
        this.eventSourcesTable.addListener(13, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == 32) {
                    EventsReportDialog.this.updateEventSourceSelectionUi();
                }

            }
        });

        int i;
        // Column layout data, the column and its header are added in step, so header and layout
        // arrays must have the same length.
        for (i = 0; i < this.eventSourceColumnHeaders.length; ++i) {
            tableLayout.addColumnData(this.eventSourceColumnLayouts[i]);
            TableColumn tc = new TableColumn(this.eventSourcesTable, 0, i);
            tc.setResizable(this.eventSourceColumnLayouts[i].resizable);
            tc.setText(this.eventSourceColumnHeaders[i]);
        }

        allEventSourcesButton = new Button(eventSourcesGroup, 8);
        allEventSourcesButton.setText("All");
        data = new GridData(1, 16777224, false, false);
        allEventSourcesButton.setLayoutData(data);
        allEventSourcesButton.addSelectionListener(eventSourceButtonListener);
        noneEventSourcesButton = new Button(eventSourcesGroup, 8);
        noneEventSourcesButton.setText("None");
        data = new GridData(1, 16777224, false, false);
        noneEventSourcesButton.setLayoutData(data);
        noneEventSourcesButton.addSelectionListener(eventSourceButtonListener);
        resetEventSourcesButton = new Button(eventSourcesGroup, 8);
        resetEventSourcesButton.setText("Reset");
        data = new GridData(1, 16777224, false, false);
        resetEventSourcesButton.setLayoutData(data);
        resetEventSourcesButton.addSelectionListener(eventSourceButtonListener);
        applyEventSourcesButton = new Button(eventSourcesGroup, 8);
        applyEventSourcesButton.setText("Apply");
        data = new GridData(16777224, 16777224, true, false);
        applyEventSourcesButton.setLayoutData(data);
        // Apply starts disabled and the group starts disabled; updateEventSourceSelectionUi
        // enables them once a loaded report puts sources in the table.
        applyEventSourcesButton.setEnabled(false);
        applyEventSourcesButton.addSelectionListener(selectionListener);
        eventSourcesGroup.setEnabled(false);
        // The toggle spans both rows next to the filters panel; its image and tooltip are set by
        // toggleFiltersVisibility.
        this.filtersButton = new Button(this.composite, 8);
        data = new GridData(128, 128, false, false);
        data.verticalSpan = 2;
        this.filtersButton.setLayoutData(data);
        this.filtersButton.addSelectionListener(this.selectionListener);
        // Applies the saved show or hide state without a relayout, since the dialog has not been
        // laid out yet.
        this.toggleFiltersVisibility(parametersGroup, false);
        this.chartGroup = new Group(this.composite, 0);
        GridLayout chartLayout = new GridLayout();
        chartLayout.numColumns = 1;
        this.chartGroup.setLayout(chartLayout);
        data = new GridData(1808);
        this.chartGroup.setLayoutData(data);
        // Holds the four chart option checkboxes in one row below the chart.
        Composite optionsGroup = new Composite(this.composite, 0);
        GridLayout optionsLayout = new GridLayout();
        optionsLayout.numColumns = 4;
        optionsGroup.setLayout(optionsLayout);
        data = new GridData(4, -1, true, false);
        optionsGroup.setLayoutData(data);
        this.clusterButton = new Button(optionsGroup, 32);
        this.clusterButton.setText("Cluster");
        this.clusterButton.setSelection(this.isCluster());
        data = new GridData(16384, -1, false, false);
        this.clusterButton.setLayoutData(data);
        this.stackedButton = new Button(optionsGroup, 32);
        this.stackedButton.setText("Stacked");
        this.stackedButton.setSelection(this.isStacked());
        data = new GridData(-1, -1, false, false);
        this.stackedButton.setLayoutData(data);
        this.legendButton = new Button(optionsGroup, 32);
        this.legendButton.setText(Messages.ArtifactMetricsDialog_29);
        // The checkbox shows the inverse of the stored hide flag.
        this.legendButton.setSelection(!this.settings.getBoolean("EventsReportDialog.hideLegend"));
        data = new GridData(-1, -1, false, false);
        this.legendButton.setLayoutData(data);
        this.labelButton = new Button(optionsGroup, 32);
        this.labelButton.setText("Show labels");
        this.labelButton.setSelection(!this.settings.getBoolean("EventsReportDialog.hideLabels"));
        data = new GridData(-1, -1, false, false);
        this.labelButton.setLayoutData(data);
        // Listeners are attached after the initial selections are set, so restoring saved state
        // does not fire the handler.
        this.clusterButton.addSelectionListener(this.selectionListener);
        this.stackedButton.addSelectionListener(this.selectionListener);
        this.legendButton.addSelectionListener(this.selectionListener);
        this.labelButton.addSelectionListener(this.selectionListener);
    }

    /**
     * Builds the Time Period group with three radio modes: None, Relative (Within/Before, amount,
     * unit) and Range (From/To with date pickers).
     */
    private Composite createDateGroup(Composite parent1) {
        Group parent = new Group(parent1, 0);
        parent.setText("Time Period");
        GridLayout parentLayout = new GridLayout();
        parentLayout.numColumns = 2;
        parent.setLayout(parentLayout);
        GridData data = null;
        this.noneButton = new Button(parent, 16);
        this.noneButton.setText("None");
        data = new GridData(4, 1, true, false);
        data.horizontalSpan = 2;
        this.noneButton.setLayoutData(data);
        this.relativeButton = new Button(parent, 16);
        data = new GridData(1, 1, false, false);
        this.relativeButton.setLayoutData(data);
        Group relativeGrp = new Group(parent, 0);
        relativeGrp.setText("Relative Date");
        GridLayout relativeGrpLayout = new GridLayout();
        relativeGrpLayout.numColumns = 3;
        relativeGrp.setLayout(relativeGrpLayout);
        data = new GridData(4, 1, true, false);
        relativeGrp.setLayoutData(data);
        this.relativeTypeCombo = new Combo(relativeGrp, 8);
        data = new GridData(16384, 16777216, false, false);
        this.relativeTypeCombo.setLayoutData(data);
        this.relativeTypeCombo.add("Within");
        this.relativeTypeCombo.add("Before");
        this.relativeTypeCombo.setText(this.getRelativeDateType());
        this.relativeTypeCombo.addSelectionListener(this.selectionListener);
        this.relativeAmountText = new Text(relativeGrp, 2048);
        data = new GridData(4, 16777216, true, true);
        data.widthHint = 50;
        this.relativeAmountText.setLayoutData(data);
        // The amount comes from the current key, or from the older key, or defaults to 30.
        this.relativeAmountText.setText((new StringBuilder(String.valueOf(this.getRelativeDateAmount()))).toString());
        this.relativeUnitCombo = new Combo(relativeGrp, 8);
        data = new GridData(131072, 1, false, false);
        this.relativeUnitCombo.setLayoutData(data);
        this.relativeUnitCombo.add("hours");
        this.relativeUnitCombo.add("days");
        this.relativeUnitCombo.add("weeks");
        this.relativeUnitCombo.add("months");
        this.relativeUnitCombo.add("years");
        this.relativeUnitCombo.setText(this.getRelativeDateUnit());
        this.rangeButton = new Button(parent, 16);
        data = new GridData(1, 1, true, false);
        this.rangeButton.setLayoutData(data);
        Group rangeGrp = new Group(parent, 0);
        rangeGrp.setText("Date Range");
        GridLayout rangeGrpLayout = new GridLayout();
        rangeGrpLayout.numColumns = 3;
        rangeGrp.setLayout(rangeGrpLayout);
        data = new GridData(4, 1, true, false);
        rangeGrp.setLayoutData(data);
        Label fromDateLabel = new Label(rangeGrp, 0);
        fromDateLabel.setText("From:");
        data = new GridData(16384, 16777216, false, false);
        fromDateLabel.setLayoutData(data);
        this.fromDateText = new Text(rangeGrp, 2048);
        data = new GridData(4, 16777216, true, true);
        this.fromDateText.setLayoutData(data);
        this.fromDateButton = new Button(rangeGrp, 8);
        this.fromDateButton.setText("...");
        data = new GridData(131072, 16777216, false, false);
        this.fromDateButton.setLayoutData(data);
        Label toDateLabel = new Label(rangeGrp, 0);
        toDateLabel.setText("To:");
        data = new GridData(16384, 16777216, false, false);
        toDateLabel.setLayoutData(data);
        this.toDateText = new Text(rangeGrp, 2048);
        data = new GridData(4, 16777216, true, true);
        this.toDateText.setLayoutData(data);
        this.toDateButton = new Button(rangeGrp, 8);
        this.toDateButton.setText("...");
        data = new GridData(131072, 16777216, false, false);
        this.toDateButton.setLayoutData(data);
        // Restores the radio from the saved mode: a stored empty string, which applyParameters
        // writes for None, selects None; "range" selects Range; anything else, including the
        // "relative" default for a missing key, selects Relative.
        String dateType = this.getIncludeDateType();
        if (Activator.isNullOrEmpty(dateType)) {
            this.noneButton.setSelection(true);
        } else if (dateType.equals("range")) {
            this.rangeButton.setSelection(true);
        } else {
            this.relativeButton.setSelection(true);
        }

        // Shared by both "..." buttons; the event source tells them apart.
        SelectionListener dateListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The picker opens on the current GMT time unless the matching field holds a date
                // the formatter can parse; an unparsable field falls back to now without a
                // message.
                Calendar newCalendar = GregorianCalendar.getInstance();
                newCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date parsedDate;
                if (e.getSource() == EventsReportDialog.this.fromDateButton && EventsReportDialog.this.fromDateText.getText().trim().length() > 0) {
                    try {
                        parsedDate = EventsReportDialog.formatter.parse(EventsReportDialog.this.fromDateText.getText().trim());
                        newCalendar.setTime(parsedDate);
                    } catch (Exception e1) {
                    }
                } else if (e.getSource() == EventsReportDialog.this.toDateButton && EventsReportDialog.this.toDateText.getText().trim().length() > 0) {
                    try {
                        parsedDate = EventsReportDialog.formatter.parse(EventsReportDialog.this.toDateText.getText().trim());
                        newCalendar.setTime(parsedDate);
                    } catch (Exception e1) {
                    }
                }

                // Only a confirmed dialog with a date writes the field, formatted with the shared
                // GMT pattern so it parses back the same way.
                DateSelectionDialog dialog = new DateSelectionDialog(EventsReportDialog.this.getShell(), newCalendar, Messages.NewTrackerQueryDialog_chooseDate);
                if (dialog.open() == 0 && dialog.getDate() != null) {
                    if (e.getSource() == EventsReportDialog.this.fromDateButton) {
                        EventsReportDialog.this.fromDateText.setText(EventsReportDialog.formatter.format(dialog.getDate()));
                    }

                    if (e.getSource() == EventsReportDialog.this.toDateButton) {
                        EventsReportDialog.this.toDateText.setText(EventsReportDialog.formatter.format(dialog.getDate()));
                    }
                }

                // Switches the radio to Range even when the picker was cancelled; as with the
                // other panel edits, nothing is stored until Apply.
                EventsReportDialog.this.noneButton.setSelection(false);
                EventsReportDialog.this.relativeButton.setSelection(false);
                EventsReportDialog.this.rangeButton.setSelection(true);
            }
        };
        this.fromDateButton.addSelectionListener(dateListener);
        this.toDateButton.addSelectionListener(dateListener);
        return parent;
    }

    /**
     * Fetches data for the selected report when it is not cached, then always rebuilds the chart,
     * which stays empty for the placeholder or a failed fetch.
     */
    private void handleReportSelection() {
        final int selectedReport = this.getSelectedReport();
        // A cached entry skips the server call; the cache is emptied only by the listener when
        // filters change.
        if (this.reportsData == null || !this.reportsData.containsKey(selectedReport)) {
            if (this.reportsData == null) {
                this.reportsData = new HashMap<>();
            }

            // Runs on a worker thread through the progress service, so it touches no widgets
            // directly; errors reach the user through syncExec.
            IRunnableWithProgress updateJob = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    ReportDefinition.ReportQueryResult result = null;
                    // Drops any stale entry first so a failed fetch leaves the report uncached
                    // rather than showing old data.
                    if (EventsReportDialog.this.reportsData.containsKey(selectedReport)) {
                        EventsReportDialog.this.reportsData.remove(selectedReport);
                    }

                    ReportDefinition rd = EventsReportDialog.this.getReportDefinition(selectedReport);
                    if (rd != null) {
                        monitor.beginTask("Getting report data", -1);

                        try {
                            // The definition builds its query through this dialog's helper
                            // methods, such as addTimeSpanCommands, which read the stored settings
                            // rather than widgets.
                            result = rd.getQueryResults(EventsReportDialog.this);
                        } catch (final Exception e) {
                            Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                    MessageDialog.openError(Display.getDefault().getActiveShell(), "TeamForge Events", e.getLocalizedMessage());
                                }
                            });
                        }

                        monitor.worked(1);
                    }

                    if (result != null) {
                        EventsReportDialog.this.reportsData.put(selectedReport, result);
                    }

                }
            };
            // Index 0 is the placeholder, so no job runs for it; a true first argument forks the
            // job and false makes it uncancelable, so the call returns after the job finishes.
            if (selectedReport != 0) {
                try {
                    IProgressService service = PlatformUI.getWorkbench().getProgressService();
                    service.run(true, false, updateJob);
                } catch (Exception e1) {
                }
            }
        }

        // Runs after the blocking job, so the chart sees the freshly cached result.
        this.createChart(true);
        this.chartGroup.layout(true);
        this.chartGroup.redraw();
    }

    private void createChart(boolean dispose) {
        this.createChart(dispose, null);
    }

    /**
     * A null toFile draws in the dialog; a path renders the current chart to that image file
     * instead.
     */
    private void createChart(boolean dispose, String toFile) {
        if (dispose) {
            this.disposeControls(this.chartGroup, false);
        }

        int selectedReport = this.getSelectedReport();
        ReportDefinition rd = this.getReportDefinition(selectedReport);
        if (rd != null) {
            this.createChart(rd, toFile);
        }

    }

    /**
     * Builds a chart only when data is cached for the selected report and the definition returns
     * an x series; otherwise the chart area stays empty.
     */
    private void createChart(ReportDefinition rd, String toFile) {
        int selectedReport = this.getSelectedReport();
        ReportDefinition.ReportQueryResult reportDataObj = this.reportsData == null ? null : this.reportsData.get(selectedReport);
        if (reportDataObj != null) {
            // The definition turns the raw result into titled series, reading options and
            // exclusions back through this dialog.
            ReportDefinition.ChartData cd = rd.populateChartSeries(this, reportDataObj);
            if (cd.xSeries != null) {
                AbstractChartBuilder builder = new ReportsChartBuilder(cd.title, cd.xTitle, cd.xSeries, cd.yAxes);
                ((BarChartBuilder)builder).setLegendVisible(this.isShowLegend());
                builder.build();
                Chart chart = builder.getChart();
                ChartCanvas canvas = new ChartWithCallBackCanvas(this.chartGroup, 0, toFile, this);
                canvas.setChart(chart);
                // Only the on-screen chart refreshes the source table and reapplies the saved
                // exclusions to its checkboxes; saving to a file leaves the table alone.
                if (toFile == null) {
                    GridData data = new GridData(1808);
                    canvas.setLayoutData(data);
                    this.eventSourcesTableViewer.setInput(reportDataObj);
                    this.excludeEventSources(false, this.excludedSourceIds);
                } else {
                    canvas.buildChart(true);
                }
            }
        }

    }

    /**
     * Collapses the filters panel by setting its width hint to 0 and hiding it, and restores it
     * with the default width hint of -1.
     */
    private void toggleFiltersVisibility(Composite filtersGroup, boolean redraw) {
        boolean showFilters = this.isShowParameters();
        GridData filterLayoutData = (GridData)filtersGroup.getLayoutData();
        // Hiding alone would leave an empty gap in the grid, so the width hint is zeroed as well.
        filterLayoutData.widthHint = showFilters ? -1 : 0;
        filtersGroup.setVisible(showFilters);
        String imgKey = showFilters ? "collapse15.gif" : "expand15.gif";
        this.filtersButton.setImage(com.galroto.ee.Activator.getDefault().getImageRegistry().get(imgKey));
        String tooltip = showFilters ? "Hide filters" : "Show filters";
        this.filtersButton.setToolTipText(tooltip);
        // A full layout is needed after a runtime toggle so the chart takes up the freed width.
        if (redraw) {
            this.composite.layout(true, true);
            this.composite.redraw();
        }

    }

    /**
     * Disposes every descendant depth-first; child composites are disposed themselves, while the
     * starting composite is kept unless disposeParent is true.
     */
    private void disposeControls(Composite parentComposite, boolean disposeParent) {
        Control[] controls = parentComposite.getChildren();
        Control[] children = controls;
        int length = controls.length;

        for (int i = 0; i < length; ++i) {
            Control control = children[i];
            if (!control.isDisposed()) {
                if (control instanceof Composite) {
                    this.disposeControls((Composite)control, true);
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
     * Combo index, which doubles as the key into reports and reportsData; 0 is the placeholder and
     * -1 means no selection.
     */
    private int getSelectedReport() {
        return this.reportCombo.getSelectionIndex();
    }

    /**
     * Returns null for the placeholder or any unknown index, which callers treat as nothing to
     * draw or fetch.
     */
    private ReportDefinition getReportDefinition(int id) {
        return this.reports.containsKey(id) ? this.reports.get(id) : null;
    }

    private boolean isShowLegend() {
        return !this.settings.getBoolean("EventsReportDialog.hideLegend");
    }

    private boolean isShowParameters() {
        return !this.settings.getBoolean("EventsReportDialog.hideParameters");
    }

    /**
     * A missing key counts as "relative", so a first run filters by the default 30-day window.
     */
    private String getIncludeDateType() {
        String result = this.settings.get("EventsReportDialog.includeDateType");
        if (result == null) {
            result = "relative";
        }

        return result;
    }

    /**
     * Defaults to "Within" when the key is missing or empty.
     */
    private String getRelativeDateType() {
        String type = this.settings.get("EventsReportDialog.relativeDateType");
        if (Activator.isNullOrEmpty(type)) {
            type = "Within";
        }

        return type;
    }

    /**
     * Falls back to the older after-time unit key, then to "days".
     */
    private String getRelativeDateUnit() {
        String unit = this.settings.get("EventsReportDialog.relativeDateUnit");
        if (Activator.isNullOrEmpty(unit)) {
            unit = this.getObsoleteAfterTimeUnit();
        }

        return unit;
    }

    private String getObsoleteAfterTimeUnit() {
        String unit = this.settings.get("EventsReportDialog.includeAfterTimeUnit");
        if (Activator.isNullOrEmpty(unit)) {
            unit = "days";
        } else {
            // Copies the older value into the current key so later reads find it there.
            this.settings.put("EventsReportDialog.relativeDateUnit", unit);
        }

        return unit;
    }

    /**
     * getInt throws when the key is missing or not a number, and the fallback then tries the older
     * key and finally 30.
     */
    private int getRelativeDateAmount() {
        int amount = 30;

        try {
            amount = this.settings.getInt("EventsReportDialog.relativeDateAmount");
        } catch (Exception e) {
            amount = this.getObsoleteAfterTimeAmount();
        }

        return amount;
    }

    /**
     * On success it also writes the value under the current key; on failure it returns 30 and
     * writes nothing.
     */
    private int getObsoleteAfterTimeAmount() {
        int amount = 30;

        try {
            amount = this.settings.getInt("EventsReportDialog.includeAfterTimeAmount");
            this.settings.put("EventsReportDialog.relativeDateAmount", amount);
        } catch (Exception e) {
        }

        return amount;
    }

    /**
     * Saves every panel value to settings and returns true only if the values that drive the
     * active mode changed: the mode itself, the relative fields in Relative mode or the range
     * fields in Range mode.
     */
    private boolean applyParameters() {
        String previousValue = this.settings.get("EventsReportDialog.includeDateType");
        // None maps to an empty string, which createDateGroup reads back as the None radio.
        String newDateType = "";
        if (this.relativeButton.getSelection()) {
            newDateType = "relative";
        } else if (this.rangeButton.getSelection()) {
            newDateType = "range";
        }

        // A missing previous value compares unequal, so the first Apply always reports a change.
        boolean includeDateTypeChanged = !newDateType.equals(previousValue);
        if (previousValue == null || includeDateTypeChanged) {
            this.settings.put("EventsReportDialog.includeDateType", newDateType);
        }

        previousValue = this.settings.get("EventsReportDialog.relativeDateType");
        String newRelDateType = this.relativeTypeCombo.getText();
        boolean relativeDateTypeChanged = !newRelDateType.equals(previousValue);
        if (previousValue == null || relativeDateTypeChanged) {
            this.settings.put("EventsReportDialog.relativeDateType", newRelDateType);
        }

        previousValue = this.settings.get("EventsReportDialog.relativeDateAmount");
        String amountStr = this.relativeAmountText.getText();
        // Compares raw text with the stored value; a non-numeric amount is not stored but still
        // counts as changed.
        boolean relativeDateAmountChanged = !amountStr.equals(previousValue);
        int amount;
        if (previousValue == null || relativeDateAmountChanged) {
            try {
                amount = Integer.parseInt(amountStr);
                this.settings.put("EventsReportDialog.relativeDateAmount", amount);
            } catch (NumberFormatException e) {
            }
        }

        previousValue = this.settings.get("EventsReportDialog.relativeDateUnit");
        String newDateUnitStr = this.relativeUnitCombo.getText();
        boolean dateUnitChanged = !newDateUnitStr.equals(previousValue);
        if (previousValue == null || dateUnitChanged) {
            this.settings.put("EventsReportDialog.relativeDateUnit", newDateUnitStr);
        }

        previousValue = this.settings.get("EventsReportDialog.dateRangeFrom");
        String newRangeFromStr = this.fromDateText.getText();
        boolean rangeFromChanged = !newRangeFromStr.equals(previousValue);
        if (previousValue == null || rangeFromChanged) {
            this.settings.put("EventsReportDialog.dateRangeFrom", newRangeFromStr);
        }

        previousValue = this.settings.get("EventsReportDialog.dateRangeTo");
        String newRangeToStr = this.toDateText.getText();
        boolean rangeToChanged = !newRangeToStr.equals(previousValue);
        if (previousValue == null || rangeToChanged) {
            this.settings.put("EventsReportDialog.dateRangeTo", newRangeToStr);
        }

        // Changes to fields of an inactive mode are saved but do not trigger a refetch; in None
        // mode only a mode change returns true.
        boolean result = false;
        if (includeDateTypeChanged) {
            result = true;
        } else if (newDateType.equalsIgnoreCase("relative")) {
            result = relativeDateTypeChanged || relativeDateAmountChanged || dateUnitChanged;
        } else if (newDateType.equalsIgnoreCase("range")) {
            result = rangeFromChanged || rangeToChanged;
        }

        return result;
    }

    /**
     * Handles chart clicks: the clicked category, and in cluster mode also the series, select the
     * activities behind the bar, which open in a list or, for report 3, a browser.
     */
    public void calledBack(Object event, DataPointHints hints, String callbackIdentifier) {
        if (callbackIdentifier != null && callbackIdentifier.equals("showactivitylist")) {
            // The base value is the bar's category and the series value identifies the cluster
            // series.
            String baseCategory = hints.getBaseValue().toString();
            String seriesId = hints.getSeriesValue().toString();
            int selectedReport = this.getSelectedReport();
            ReportDefinition def = this.reports.get(selectedReport);
            ReportDefinition.ReportQueryResult data = this.reportsData.get(selectedReport);
            ActivitySummary[] activities = null;

            try {
                // The series id narrows the activities only when bars are clustered; stacked or
                // single series use the category alone.
                activities = def.getActivities(data, baseCategory, this.isCluster() ? seriesId : null);
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                MessageDialog.openError(this.getShell(), def.getTitle(), e.getMessage());
            }

            if (activities != null && activities.length > 0) {
                // Cases follow the report keys set in the constructor, so renumbering reports must
                // update these labels too.
                switch (selectedReport) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        try {
                            ActivitySummaryListDialog dialog = new ActivitySummaryListDialog(this.getShell(), activities, this.eventsSite.getSourceForgeSite());
                            dialog.open();
                        } catch (Exception e) {
                            com.galroto.desktop.Activator.handleError(e);
                            MessageDialog.openError(this.getShell(), def.getTitle(), e.getMessage());
                        }
                        break;
                    // Report 3 opens the test results page only when the bar maps to exactly one
                    // activity and that activity is a build summary.
                    case 3:
                        if (activities.length == 1) {
                            ActivitySummary as = activities[0];
                            if (as instanceof BuildSummary) {
                                BuildSummary build = (BuildSummary)as;
                                String urlStr = build.getTestResults().getUrl();

                                try {
                                    URL url = new URL(urlStr);
                                    Utils.createBrowser().openURL(url);
                                } catch (Exception e) {
                                    com.galroto.desktop.Activator.handleError(e);
                                }
                            }
                        }
                }
            }
        }

    }

    /**
     * Read by the report definitions while filling series and by calledBack when narrowing
     * activities.
     */
    public boolean isCluster() {
        return this.settings.getBoolean("EventsReportDialog.cluster");
    }

    public boolean isStacked() {
        return this.settings.getBoolean("EventsReportDialog.stacked");
    }

    public boolean isShowLabels() {
        return !this.settings.getBoolean("EventsReportDialog.hideLabels");
    }

    /**
     * Chooses the chart's time bucket from the period length in days; Range mode measures the
     * stored dates and None uses "days".
     */
    public String getTimeSeriesUnit() {
        String dateType = this.getIncludeDateType();
        if (dateType.equals("relative")) {
            long days;
            String relativeTimeUnit = this.getRelativeDateUnit();
            int relativeTimeAmt = 0;

            try {
                relativeTimeAmt = this.getRelativeDateAmount();
            } catch (Exception e) {
            }

            // converted to hours first, then divided down to days
            days = (long)relativeTimeAmt;
            // Months count as 720 hours, 30 days, and years as 8760 hours, 365 days; the "hours"
            // unit keeps the amount as it is.
            if (relativeTimeUnit.equals("days")) {
                days = (long)relativeTimeAmt * 24L;
            } else if (relativeTimeUnit.equals("weeks")) {
                days = (long)relativeTimeAmt * 168L;
            } else if (relativeTimeUnit.equals("months")) {
                days = (long)relativeTimeAmt * 720L;
            } else if (relativeTimeUnit.equals("years")) {
                days = (long)relativeTimeAmt * 8760L;
            }

            // For example 30 days becomes 720 hours and then 30 days, giving "days"; 6 months
            // becomes 4320 hours and then 180 days, giving "months"; 12 hours becomes 0 days,
            // giving "hours".
            days /= 24L;
            return this.getTimeSeriesUnitFromDays(days);
        } else {
            return dateType.equals("range") ? this.getTimeSeriesUnitD() : "days";
        }
    }

    /**
     * Measures the stored From to To span in whole GMT days; an empty To means now, and an
     * unparsable From leaves the default of 1, which gives "days".
     */
    private String getTimeSeriesUnitD() {
        long days = 1L;

        try {
            String dateStr = this.settings.get("EventsReportDialog.dateRangeFrom");
            Date fromDate = formatter.parse(dateStr);
            Calendar fromCal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
            fromCal.setTime(fromDate);
            Calendar toCal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
            dateStr = this.settings.get("EventsReportDialog.dateRangeTo");
            if (!Activator.isNullOrEmpty(dateStr)) {
                Date toDate = formatter.parse(dateStr);
                toCal.setTime(toDate);
            }

            long fromMillis = fromCal.getTimeInMillis();
            long toMillis = toCal.getTimeInMillis();
            long diffMillis = toMillis - fromMillis;
            // Integer division drops partial days, so a 36-hour range counts as 1 day, and a To
            // before From yields a negative count, which maps to "hours".
            days = diffMillis / 86400000L;
        } catch (ParseException e) {
            days = 1L;
        }

        return this.getTimeSeriesUnitFromDays(days);
    }

    /**
     * Buckets by span: under 1 day gives hours, 1 to 30 days, 31 to 105 weeks, 106 to 900 months,
     * above that years; for example 90 days gives "weeks" and 1095 gives "years".
     */
    private String getTimeSeriesUnitFromDays(long days) {
        String result = "hours";
        if (days >= 1L) {
            if (days <= 30L) {
                result = "days";
            } else if (days <= 105L) {
                result = "weeks";
            } else if (days <= 900L) {
                result = "months";
            } else {
                result = "years";
            }
        }

        return result;
    }

    /**
     * Adds time limits to a report query from stored settings only; an invalid value shows a
     * warning and skips just that limit, and None adds nothing.
     */
    public ReportingQueryBuilder addTimeSpanCommands(ReportingQueryBuilder qBuilder) {
        String dateType = this.getIncludeDateType();
        if (dateType.equals("relative")) {
            try {
                int relativeAmount = this.getRelativeDateAmount();
                String relativeType = this.getRelativeDateType();
                // "Within" bounds both ends, from the amount ago up to now (zero units ago);
                // "Before" sets only the upper end, leaving earlier events unbounded.
                if (relativeType.equalsIgnoreCase("within")) {
                    String relativeDateUnit = this.getRelativeDateUnit();
                    qBuilder = qBuilder.afterTimeAgo(relativeAmount, relativeDateUnit);
                    qBuilder = qBuilder.beforeTimeAgo(0, relativeDateUnit);
                } else if (relativeType.equalsIgnoreCase("before")) {
                    qBuilder = qBuilder.beforeTimeAgo(relativeAmount, this.getRelativeDateUnit());
                }
            } catch (Exception e1) {
                // May run on the fetch worker thread, so the warning is sent to the UI thread with
                // syncExec.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Relative Date", "Invalid relative date value . Date criteria will not be included.");
                    }
                });
            }
        } else if (dateType.equals("range")) {
            // From and To are parsed separately so one bad or empty field drops only its own
            // limit; an empty string does not parse.
            String dateStr = this.settings.get("EventsReportDialog.dateRangeFrom");

            try {
                qBuilder = qBuilder.after(formatter.parse(dateStr));
            } catch (Exception e1) {
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Date Range", "Invalid 'From' date value. 'After' criteria will not be included.");
                    }
                });
            }

            dateStr = this.settings.get("EventsReportDialog.dateRangeTo");

            try {
                qBuilder = qBuilder.before(formatter.parse(dateStr));
            } catch (Exception e1) {
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Date Range", "Invalid 'To' date value. 'Before' criteria will not be included.");
                    }
                });
            }
        }

        return qBuilder;
    }

    public EventsClient getApiClient() {
        return this.apiClient;
    }

    public String[] getProjectIds() {
        return this.projectIds;
    }

    /**
     * Planning folders are not filtered from this dialog, so an empty array is returned.
     */
    public String[] getPlanningFolderIds() {
        return new String[0];
    }

    /**
     * May return null, which means no source is excluded.
     */
    public Collection<String> getExcludedSourceIds() {
        return this.excludedSourceIds;
    }

    /**
     * Lets the user change the project list; both project lists are fetched once, under a busy
     * cursor, and reused on later clicks.
     */
    private void selectProjects() {
        SourceForgeSite tfSite = this.eventsSite.getSourceForgeSite();
        // Only the first call, or a call after a failed load, contacts the server, since a failed
        // load leaves allProjects null.
        if (this.allProjects == null) {
            this.getProjectsError = null;
            final SoapClient connector = SoapClient.getSoapClient(tfSite);
            // showWhile runs the runnable on the calling UI thread, so the dialog cannot be used
            // until both lists arrive.
            BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                public void run() {
                    try {
                        EventsReportDialog.this.allProjects = connector.getProjects(false);
                        EventsReportDialog.this.myProjects = connector.getProjects(true);
                    } catch (RemoteException e) {
                        EventsReportDialog.this.getProjectsError = e;
                    }

                }
            });
            // On failure the project ids stay unchanged and no selection dialog opens.
            if (this.getProjectsError != null) {
                com.galroto.desktop.Activator.handleError(this.getProjectsError);
                MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ShowProjectsAction_3, this.getProjectsError.getMessage());
                return;
            }
        }

        ProjectSelectionDialog dialog = new ProjectSelectionDialog(Display.getDefault().getActiveShell(), tfSite, this.allProjects, this.myProjects, this.projectIds);
        // Cancel, return code 1, keeps the current projects; the new ids are not applied until
        // Apply refetches the report.
        if (dialog.open() == 1) {
            return;
        }

        this.projectIds = dialog.getSelectedProjectIds();
        this.updateProjectsText();
    }

    /**
     * Shows the project ids joined by commas with no spaces, or an empty field when ids are null.
     */
    private void updateProjectsText() {
        String newPrjsText = "";
        if (this.projectIds != null) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            String[] ids;
            int length = (ids = this.projectIds).length;

            for (int i = 0; i < length; ++i) {
                String prjId = ids[i];
                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }

                sb.append(prjId);
            }

            newPrjsText = sb.toString();
        }

        this.projectsText.setText(newPrjsText);
    }

    public ISourceForgeSiteChild getContext() {
        return this.eventsSite;
    }

    /**
     * Lets the user pick a file and renders the current chart into it without touching the
     * on-screen chart.
     */
    private void save() {
        FileDialog dialog = new FileDialog(this.getShell(), 40960);
        dialog.setText(Messages.ArtifactMetricsDialog_4);
        ReportDefinition rd = this.getReportDefinition(this.getSelectedReport());
        // Suggests a name from the project text with commas turned into underscores, then the
        // report title with spaces turned into underscores and ".png"; projects "p1,p2" with title
        // "Builds Over Time" give "p1_p2_Builds_Over_Time.png".
        dialog.setFileName((new StringBuilder(String.valueOf(this.projectsText.getText().replace(",", "_")))).append("_").append(rd == null ? "" : rd.getTitle().replaceAll(" ", "_")).append(".png").toString());
        String file = dialog.open();
        if (file != null) {
            this.createChart(false, file);
        }

    }

    /**
     * The base dialog stores size and position in this section, keyed by the class's simple name,
     * and creates it on first use.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings result = this.settings.getSection(this.getClass().getSimpleName());
        if (result == null) {
            result = this.settings.addNewSection(this.getClass().getSimpleName());
        }

        return result;
    }

    /**
     * Turns the unchecked table rows into the excluded id list and returns whether the list
     * differs from the one applied before, which decides whether the chart is redrawn.
     */
    private boolean updateExcludedSourceIds() {
        List<SourceDisplayData> unselected = this.getUnselectedEventSources();
        int unselectedCount = unselected != null && !unselected.isEmpty() ? unselected.size() : 0;
        int excludedCount = this.excludedSourceIds == null ? 0 : this.excludedSourceIds.size();
        // Nothing was excluded and nothing is unchecked, so nothing changed.
        if (excludedCount == 0 && unselectedCount == 0) {
            return false;
        } else {
            List<String> newExcludedList = new ArrayList<>();
            if (unselectedCount > 0) {
                for(int i = 0; i < unselectedCount; ++i) {
                    newExcludedList.add(unselected.get(i).getId());
                }
            }

            boolean hasChanged = false;
            // All rows checked clears the exclusions to null, and this counts as a change because
            // excludedCount was above zero.
            if (unselectedCount == 0) {
                this.excludedSourceIds = null;
                hasChanged = true;
            } else {
                // With equal sizes, a change is found by any old id that is no longer unchecked;
                // for example {A, B} against {A, C} finds B and reports a change, while {A, B}
                // against {B, A} does not.
                if (excludedCount == unselectedCount) {
                    Iterator<String> iterator = this.excludedSourceIds.iterator();

                    while(iterator.hasNext()) {
                        String oldExcluded = iterator.next();
                        if (!newExcludedList.contains(oldExcluded)) {
                            hasChanged = true;
                            break;
                        }
                    }
                } else {
                    hasChanged = true;
                }

                if (hasChanged) {
                    this.excludedSourceIds = new ArrayList<>();
                    this.excludedSourceIds.addAll(newExcludedList);
                }
            }

            return hasChanged;
        }
    }

    /**
     * Collects the source data bound to each unchecked row; an empty table gives an empty list.
     */
    private List<SourceDisplayData> getUnselectedEventSources() {
        List<SourceDisplayData> result = new ArrayList<>();
        TableItem[] items = this.eventSourcesTable.getItems();
        TableItem[] allItems = items;
        int length = items.length;

        for(int i = 0; i < length; ++i) {
            TableItem item = allItems[i];
            if (!item.getChecked()) {
                SourceDisplayData sdd = (SourceDisplayData)item.getData();
                result.add(sdd);
            }
        }

        return result;
    }

    /**
     * Sets every row's checkbox in one of three modes: exclude all unchecks all rows, no list
     * checks all rows, and a list unchecks only the ids in it.
     */
    public void excludeEventSources(boolean isExcludeAll, Collection<String> excludeList) {
        boolean uncheckAll = isExcludeAll;
        // checkAll is computed first so the contains call below never sees a null list.
        boolean checkAll = !isExcludeAll && (excludeList == null || excludeList.isEmpty());
        TableItem[] items = this.eventSourcesTable.getItems();
        if (items != null) {
            TableItem[] allItems = items;
            int length = items.length;

            for(int i = 0; i < length; ++i) {
                TableItem item = allItems[i];
                SourceDisplayData sdd = (SourceDisplayData)item.getData();
                // The row is checked in check-all mode, or when not excluding all and the id is
                // not in the list.
                item.setChecked(checkAll || !uncheckAll && !excludeList.contains(sdd.getId()));
            }

            this.updateEventSourceSelectionUi();
        }
    }

    /**
     * Enables the source buttons from the checkboxes: Apply needs at least one checked row and a
     * difference from the applied exclusions, and Reset needs only the difference.
     */
    private void updateEventSourceSelectionUi() {
        TableItem[] items = this.eventSourcesTable.getItems();
        int itemCount = items == null ? 0 : items.length;
        boolean allowSelection = itemCount > 0;
        int checkedCount = 0;
        boolean isExcludedChanged = false;
        if (allowSelection) {
            TableItem[] allItems = items;
            int length = items.length;

            for(int i = 0; i < length; ++i) {
                TableItem item = allItems[i];
                SourceDisplayData sdd = (SourceDisplayData)item.getData();
                // A table with a single source that is not excluded disables the whole group,
                // since unchecking that source would leave nothing to show.
                if (itemCount == 1 && (this.excludedSourceIds == null || !this.excludedSourceIds.contains(sdd.getId()))) {
                    allowSelection = false;
                    break;
                }

                // A difference exists when a checked row is in the applied exclusions or an
                // unchecked row is not; for example exclusions {A} with A checked counts as a
                // change.
                if (item.getChecked()) {
                    ++checkedCount;
                    if (!isExcludedChanged) {
                        isExcludedChanged = this.excludedSourceIds != null && this.excludedSourceIds.contains(sdd.getId());
                    }
                } else if (!isExcludedChanged) {
                    isExcludedChanged = this.excludedSourceIds == null || !this.excludedSourceIds.contains(sdd.getId());
                }
            }
        }

        Composite parentComposite = this.eventSourcesTable.getParent();
        if (parentComposite != null) {
            parentComposite.setEnabled(allowSelection);
        }

        // Requiring one checked row keeps Apply from excluding every source at once.
        this.applyEventSourcesButton.setEnabled(checkedCount > 0 && isExcludedChanged);
        this.noneEventSourcesButton.setEnabled(checkedCount > 0);
        // All is offered only while at least one row is unchecked.
        this.allEventSourcesButton.setEnabled(allowSelection && checkedCount < itemCount);
        this.resetEventSourcesButton.setEnabled(isExcludedChanged);
    }

    /**
     * Shows the source type in column 0 and its name in column 1; any other column or element
     * gives an empty string, and no images are used.
     */
    static class EventSourceLabelProvider extends LabelProvider implements ITableLabelProvider {
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof SourceDisplayData) {
                SourceDisplayData sdd = (SourceDisplayData)element;
                switch(columnIndex) {
                    case 0:
                        return sdd.getType();
                    case 1:
                        return sdd.getName();
                }
            }

            return "";
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
    }

    /**
     * Supplies the source rows from a report result's source map; any other input, or a result
     * without that map, gives no rows.
     */
    class EventSourceContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        /**
         * Copies the map values into an array so they can be sorted without changing the result.
         */
        public Object[] getElements(Object obj) {
            if (obj instanceof ReportDefinition.ReportQueryResult) {
                ReportDefinition.ReportQueryResult rqr = (ReportDefinition.ReportQueryResult)obj;
                Map<String, SourceDisplayData> sdd = rqr.sourceDisplayData;
                if (sdd != null) {
                    SourceDisplayData[] sourcesArray = new SourceDisplayData[sdd.size()];
                    sdd.values().toArray(sourcesArray);
                    // Sorts by type, then by name, treating null elements and null fields as empty
                    // strings so the comparison never fails on missing data.
                    Arrays.sort(sourcesArray, new Comparator<SourceDisplayData>() {
                        public int compare(SourceDisplayData o1, SourceDisplayData o2) {
                            String s1 = o1 == null ? "" : o1.getType();
                            String s2 = o2 == null ? "" : o2.getType();
                            if (s1 == null) {
                                s1 = "";
                            }

                            if (s2 == null) {
                                s2 = "";
                            }

                            int result = s1.compareTo(s2);
                            if (result == 0) {
                                s1 = o1 == null ? "" : o1.getName();
                                s2 = o2 == null ? "" : o2.getName();
                                if (s1 == null) {
                                    s1 = "";
                                }

                                if (s2 == null) {
                                    s2 = "";
                                }

                                result = s1.compareTo(s2);
                            }

                            return result;
                        }
                    });
                    return sourcesArray;
                }
            }

            return new SourceDisplayData[0];
        }
    }
}
