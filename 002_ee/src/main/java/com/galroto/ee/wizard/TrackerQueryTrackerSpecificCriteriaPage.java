/*
 * Builds a wizard page where a tracker query is narrowed by reported-in and resolved-in releases,
 * customer, group and flex-field values, and turns the choices back into query strings.
 * createControl must run first: it builds the viewers, has the wizard fill them, then either
 * preselects each list's first entry for a new query or restores a saved query through
 * selectQueryOptions. The wizard can refill lists later through the update methods and reads the
 * results through the getters, which join multi-selections with "_%" and return null for the
 * wildcard entry. canFinish keeps the page incomplete while a checked flex field lacks a value.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Messages;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.ui.widget.TrackerQueryFlexFieldTable;
import com.galroto.ee.tracker.ui.widget.TrackerQueryFlexFieldValueDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;

/**
 * This is the page that allows you to enter the tracker-type specific criteria
 * used to search for matching artifacts.
 * 
 */
public class TrackerQueryTrackerSpecificCriteriaPage extends WizardPage {
    /**
     * Owning wizard, cast in createControl. It supplies the connection, the list data, the list
     * viewer factory and the query site, so methods that read it need createControl to have run
     * first.
     */
    private TrackerQueryWizard wizard;

    /**
     * Release viewers are created only when the connection's supports53() is true and stay null
     * otherwise. Every method that touches them either checks that flag first or tests them for
     * null.
     */
    private ListViewer reportedInReleaseViewer;

    private ListViewer resolvedInReleaseViewer;

    /**
     * Customer and group viewers are built on every connection. Their getters use each selected
     * element's toString, so an element's text is what ends up in the query string.
     */
    private ListViewer customerViewer;

    private ListViewer groupViewer;

    /**
     * Null until createControl builds it. updateFlexFieldList tests for that, while
     * getFlexFieldCriteria and canFinish assume the table exists.
     */
    private TrackerQueryFlexFieldTable flexFieldTable;

    private Group flexFieldsGroup;

    /**
     * Opens the value dialog for the selected flex row, and is disabled while the table has no
     * selection.
     */
    private Button flexButton;

    /**
     * Set once updateFlexFieldList has given the table its input, so createControl skips asking
     * the wizard to load flex fields again.
     */
    private boolean flexFieldsUpdated;

    /**
     * Page constructor
     * 
     * @param pageName
     *            the name of the page
     * @param title
     *            the title for this wizard page
     * @param titleImage
     *            the image for this wizard page; may be <code>null</code>
     */
    public TrackerQueryTrackerSpecificCriteriaPage(String pageName,
            String title, ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
        setDescription(Messages.TrackerQueryTrackerSpecificCriteriaPage_enterTrackerSpecificCriteria);
    }

    /**
     * Creates the controls on this page.
     */
    public void createControl(Composite parent) {
        // Throws ClassCastException if the page is added to any wizard other than
        // TrackerQueryWizard.
        wizard = (TrackerQueryWizard) getWizard();

        Composite composite = new Composite(parent, 0);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        /* Release selection is only available on connections supporting 5.3 */
        if (wizard.getTrackerClient().getConnection().supports53()) {
            // Two-column container so the reported-in and resolved-in groups sit side by side.
            Composite releaseGroup = new Composite(composite, 0);
            GridLayout releaseLayout = new GridLayout();
            releaseLayout.numColumns = 2;
            releaseGroup.setLayout(releaseLayout);
            GridData data = new GridData(GridData.FILL_BOTH);
            data.horizontalSpan = 1;
            releaseGroup.setLayoutData(data);
            {
                Group reportedInReleaseGroup = new Group(releaseGroup, 0);
                // In SWT label text the ampersand makes the next letter a keyboard mnemonic.
                reportedInReleaseGroup.setText("&Reported in release:");
                GridLayout reportedInReleaseLayout = new GridLayout();
                reportedInReleaseLayout.numColumns = 1;
                reportedInReleaseGroup.setLayout(reportedInReleaseLayout);
                reportedInReleaseGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
                reportedInReleaseViewer = wizard.createListViewer(reportedInReleaseGroup);
            }
            {
                Group resolvedInReleaseGroup = new Group(releaseGroup, 0);
                resolvedInReleaseGroup.setText("Reso&lved in release:");
                GridLayout resolvedInReleaseLayout = new GridLayout();
                resolvedInReleaseLayout.numColumns = 1;
                resolvedInReleaseGroup.setLayout(resolvedInReleaseLayout);
                resolvedInReleaseGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
                resolvedInReleaseViewer = wizard.createListViewer(resolvedInReleaseGroup);
            }
            // The wizard's release list is updated before getReleaseList is read, and the same
            // list feeds both viewers so they offer identical choices.
            wizard.updateReleaseList();
            wizard.updateList(reportedInReleaseViewer, wizard.getReleaseList());
            wizard.updateList(resolvedInReleaseViewer, wizard.getReleaseList());
            // A null query site means a new query, so the first entry of each release list is
            // preselected. For an existing query nothing is selected here, and selectQueryOptions
            // restores the saved releases further down.
            if (wizard.getQuerySite() == null) {
                reportedInReleaseViewer.getList().select(0);
                resolvedInReleaseViewer.getList().select(0);
            }
        }

        // Second two-column row holding the customer and group lists, created whatever the
        // connection supports.
        Composite customerAndGroupGroup = new Composite(composite, 0);
        {
            GridLayout customerAndGroupLayout = new GridLayout();
            customerAndGroupLayout.numColumns = 2;
            customerAndGroupGroup.setLayout(customerAndGroupLayout);
            GridData data = new GridData(GridData.FILL_BOTH);
            data.horizontalSpan = 1;
            customerAndGroupGroup.setLayoutData(data);
        }
        {
            Group customerGroup = new Group(customerAndGroupGroup, 0);
            customerGroup.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_0);
            GridLayout customerLayout = new GridLayout();
            customerLayout.numColumns = 1;
            customerGroup.setLayout(customerLayout);
            customerGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
            customerViewer = wizard.createListViewer(customerGroup);
        }
        {
            Group groupGroup = new Group(customerAndGroupGroup, 0);
            groupGroup.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_1);
            GridLayout groupLayout = new GridLayout();
            groupLayout.numColumns = 1;
            groupGroup.setLayout(groupLayout);
            groupGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
            groupViewer = wizard.createListViewer(groupGroup);
        }
        // Same pattern as the releases: the wizard's lists are updated first and then copied into
        // the viewers.
        wizard.updateCustomerList();
        wizard.updateGroupList();
        wizard.updateList(customerViewer, wizard.getCustomerList());
        wizard.updateList(groupViewer, wizard.getGroupList());
        if (wizard.getQuerySite() == null) {
            customerViewer.getList().select(0);
            groupViewer.getList().select(0);
        } else {
            // Must run only after all viewers exist and are filled, because it matches saved
            // values against the listed elements. Called earlier, the release viewers would still
            // be null or empty.
            selectQueryOptions();
        }

        /* Add support for flex fields. */
        {
            // Flex-field section with a checkable table and one button. The button, the open event
            // and the context menu all edit values through updateFlexValues.
            flexFieldsGroup = new Group(composite, 0);
            flexFieldsGroup.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_checkUserDefinedFields);
            GridLayout flexLayout = new GridLayout();
            flexLayout.numColumns = 1;
            flexFieldsGroup.setLayout(flexLayout);
            GridData data = new GridData(GridData.FILL_BOTH);
            data.horizontalSpan = 1;
            flexFieldsGroup.setLayoutData(data);
            flexFieldTable = new TrackerQueryFlexFieldTable(flexFieldsGroup, 0);
            flexButton = new Button(flexFieldsGroup, SWT.PUSH);
            flexButton.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_updateValue);
            data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
            flexButton.setLayoutData(data);
            // Starts disabled because no row is selected yet. The selection listener below turns
            // it on.
            flexButton.setEnabled(false);
            flexButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent evt) {
                    updateFlexValues();
                }
            });

            flexFieldTable
                    .getTableViewer()
                    .addSelectionChangedListener(new ISelectionChangedListener() {
                        @Override
                        public void selectionChanged(SelectionChangedEvent evt) {
                            IStructuredSelection selection = (IStructuredSelection) evt
                                    .getSelection();
                            // Enabled only while a row is selected, since updateFlexValues acts on
                            // the first selected row.
                            flexButton.setEnabled(!selection.isEmpty());

                            /*
                             * Make sure that we enable the next button if all
                             * checked flex fields have non-empty values
                             */
                            setPageComplete(canFinish());
                        }
                    });

            // In JFace an open event comes from a double-click or Enter on a row, so either one
            // edits the selected row's values directly.
            flexFieldTable.getTableViewer().addOpenListener(new IOpenListener() {
                public void open(OpenEvent event) {
                    updateFlexValues();
                }
            });

            // The id names the menu manager. NON-NLS tells the externalization tooling that this
            // string is not user-facing text.
            MenuManager menuMgr = new MenuManager("#FlexPopUp"); //$NON-NLS-1$
            Menu menu = menuMgr.createContextMenu(flexFieldTable
                    .getTableViewer().getControl());
            // The listener adds a fresh update action each time the menu is about to appear.
            menuMgr.addMenuListener(new IMenuListener() {
                public void menuAboutToShow(IMenuManager menu) {
                    menu.add(new Action(
                            Messages.TrackerQueryTrackerSpecificCriteriaPage_updateValue) {
                        @Override
                        public void run() {
                            updateFlexValues();
                        }
                    });
                }
            });
            // With remove-all-when-shown, JFace empties the menu before each showing. Without it
            // the listener would add another copy of the action every time the menu opens.
            menuMgr.setRemoveAllWhenShown(true);
            flexFieldTable.getTableViewer().getControl().setMenu(menu);

            // Loads flex fields only when the table has not already received them through
            // updateFlexFieldList.
            if (!flexFieldsUpdated)
            	wizard.updateFlexList();
        }

        // Registers the composite as this page's control, which the wizard framework expects once
        // createControl returns.
        setControl(composite);
    }

    /**
     * Delegates to the table that holds the criteria edited on this page, so createControl must
     * have run first.
     */
    public FlexFieldQueryCriteria[] getFlexFieldCriteria() {
        return flexFieldTable.getFlexFieldQueryCriteria();
    }

    /**
     * Edits the first selected flex row in a dialog. On OK, it sets the row's check mark according
     * to whether a value was entered. With nothing selected it returns at once, and Cancel changes
     * nothing.
     */
    private void updateFlexValues() {
        IStructuredSelection selection = (IStructuredSelection) flexFieldTable
                .getTableViewer().getSelection();
        FlexFieldQueryCriteria field = (FlexFieldQueryCriteria) selection
                .getFirstElement();
        if (field == null) {
            return;
        }
        // The dialog receives the field together with the connection's supports53() flag, the site
        // URL and the project id.
        TrackerQueryFlexFieldValueDialog dialog = new TrackerQueryFlexFieldValueDialog(
                getShell(), field, wizard.getTrackerClient().getConnection()
                        .supports53(), wizard.getSourceForgeSite().getSiteUrl(),
                wizard.getProjectId());
        if (dialog.open() == Window.OK) {
            // The refresh redraws the rows so the field's current values show before its row's
            // check state is set.
            flexFieldTable.getTableViewer().refresh();
            TableItem[] items = flexFieldTable.getTableViewer().getTable()
                    .getItems();
            for (TableItem item : items) {
                // Rows are matched by identity with the edited field object, not by equals.
                if (item.getData() != field) {
                    continue;
                }
                // A row is checked exactly when the field has a non-empty value: null or ""
                // unchecks it, while "abc" checks it. The loop stops at the first matching row.
                if (field.getQueryValues() != null
                        && field.getQueryValues().length() > 0) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
                break;
            }

            // Recomputes page completion because the check state or the values have just changed.
            setPageComplete(canFinish());
        }
    }

    /**
     * Restores an existing query's selections into the four viewers. Each stored value is run
     * through Query.getValues. Releases are matched by id against the wizard's release list, while
     * customers and groups are selected using the strings themselves. When the stored value is
     * null or nothing matches, that viewer keeps its current selection.
     */
    private void selectQueryOptions() {
        Query query = wizard.getQuerySite().getQuery();
        // Release viewers are null on connections where supports53() is false.
        if ((reportedInReleaseViewer != null)
                && (query.getReportedInReleaseId() != null)) {
            List<Object> selectedReleases = new ArrayList<Object>();
            /* Releases are matched by their id */
            for (String releaseId : Query.getValues(
                    query.getReportedInReleaseId())) {
                // Only Release entries are compared and other list entries are skipped. The inner
                // break takes the first release with a matching id, and ids with no match are
                // dropped without notice.
                for (Object relObj : wizard.getReleaseList()) {
                    if (relObj instanceof Release) {
                        Release rel = (Release) relObj;
                        if (rel.getReleaseId().equals(releaseId)) {
                            selectedReleases.add(rel);
                            break;
                        }
                    }
                }
            }

            // With no matches no selection is applied, which leaves the viewer as it was.
            IStructuredSelection selection = selectedReleases.isEmpty() ? null
                    : new StructuredSelection(selectedReleases);
            if (selection != null) {
                reportedInReleaseViewer.setSelection(selection);
            }
        }
        if ((resolvedInReleaseViewer != null)
                && (query.getResolvedInReleaseId() != null)) {
            List<Object> selectedReleases = new ArrayList<Object>();
            /* Releases are matched by their id */
            for (String releaseId : Query.getValues(
                    query.getResolvedInReleaseId())) {
                for (Object relObj : wizard.getReleaseList()) {
                    if (relObj instanceof Release) {
                        Release rel = (Release) relObj;
                        if (rel.getReleaseId().equals(releaseId)) {
                            selectedReleases.add(rel);
                            break;
                        }
                    }
                }
            }

            IStructuredSelection selection = selectedReleases.isEmpty() ? null
                    : new StructuredSelection(selectedReleases);
            if (selection != null) {
                resolvedInReleaseViewer.setSelection(selection);
            }
        }
        // Customer values are selected as plain strings, so only list elements equal to those
        // strings become highlighted.
        if (query.getCustomer() != null) {
            List<Object> selectedCustomers = new ArrayList<Object>();
            for (String customer : Query.getValues(query.getCustomer())) {
                selectedCustomers.add(customer);
            }

            IStructuredSelection selection = selectedCustomers.isEmpty() ? null
                    : new StructuredSelection(selectedCustomers);
            if (selection != null) {
                customerViewer.setSelection(selection);
            }
        }
        if (query.getGroup() != null) {
            List<Object> selectedGroups = new ArrayList<Object>();
            for (String group : Query.getValues(query.getGroup())) {
                selectedGroups.add(group);
            }

            IStructuredSelection selection = selectedGroups.isEmpty() ? null
                    : new StructuredSelection(selectedGroups);
            if (selection != null) {
                groupViewer.setSelection(selection);
            }
        }
    }

    /**
     * Updates the list of reportedInId's.
     * 
     * @param content
     *            the list of reportedInId's
     */
    public void updateReportedInReleaseList(Collection content) {
        // Without supports53() the release viewers were never built, so the update is ignored.
        if (!wizard.getTrackerClient().getConnection().supports53()) {
            return;
        }

        wizard.updateList(reportedInReleaseViewer, content);
    }

    /**
     * Updates the list of resolvedInId's.
     * 
     * @param content
     *            the list of resolvedInId's
     */
    public void updateResolvedInReleaseList(Collection content) {
        // Same guard as for the reported-in list, since this viewer also exists only on supporting
        // connections.
        if (!wizard.getTrackerClient().getConnection().supports53()) {
            return;
        }

        wizard.updateList(resolvedInReleaseViewer, content);
    }

    /**
     * Updates the list of customer names.
     * 
     * @param content
     *            the list of customers
     */
    public void updateCustomerList(Collection content) {
        wizard.updateList(customerViewer, content);
    }

    /**
     * Updates the list of customer group id's.
     * 
     * @param content
     *            the list of customer group id's
     */
    public void updateGroupList(Collection content) {
        wizard.updateList(groupViewer, content);
    }

    /**
     * Updates the list of Flex field id's and names.
     * 
     * @param flexFields
     *            the list of flex field id's and their names
     */
    public void updateFlexFieldList(FlexFieldQueryCriteria[] flexFields) {
        // A call made before createControl has built the table is ignored and leaves the flag
        // false.
        if (flexFieldTable != null) {
            flexFieldTable.setInput(flexFields);
            flexFieldsUpdated = true;
        }
    }

    /**
     * Gets the SFEE TrackerQuery reportedInId element.
     */
    public String getReportedInId() {
        // Joins the ids of the releases selected in the reported-in viewer, with "_%" between
        // them: releases with ids r1 and r2 give "r1_%r2". Returns null when the connection lacks
        // supports53() or when the wildcard entry is anywhere in the selection. An empty selection
        // gives an empty string.
        if (!wizard.getTrackerClient().getConnection().supports53()) {
            return null;
        }

        String reportedInId = null;
        StringBuffer reportedInIdBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) reportedInReleaseViewer
                .getSelection();
        Object[] releases = selection.toArray();

        for (int i = 0; i < releases.length; i++) {
        	// Finding the wildcard discards everything collected so far, even ids appended before
        	// it, and the null buffer makes the method return null.
        	if (releases[i].equals(IApplicationFolderConstants.WildCards.ANY)) {
        		reportedInIdBuffer = null;
    			break;
        	}
        	
            // The separator goes before every element after the first, counted by position. An
            // element that is neither ANY nor a Release therefore still adds a separator, with
            // nothing appended after it.
            if (i > 0) {
            	reportedInIdBuffer.append("_%");
            }
            Object aRelease = releases[i];
            if (aRelease instanceof Release) {
            	Release rel = (Release) aRelease;
            	reportedInIdBuffer.append(rel.getReleaseId());
            }
        }
        
        if (reportedInIdBuffer != null) {
        	reportedInId = reportedInIdBuffer.toString();
        }

        return reportedInId;
    }

    /**
     * Gets the SFEE TrackerQuery reportedInText element.
     */
    public String getReportedInText() {
        // Same rules as getReportedInId, but joins release titles instead of ids: titles A and B
        // give "A_%B".
        if (!wizard.getTrackerClient().getConnection().supports53()) {
            return null;
        }

        String reportedInText = null;
        StringBuffer reportedInTextBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) reportedInReleaseViewer
                .getSelection();
        Object[] releases = selection.toArray();

        for (int i = 0; i < releases.length; i++) {
        	if (releases[i].equals(IApplicationFolderConstants.WildCards.ANY)) {
        		reportedInTextBuffer = null;
    			break;
        	}
        	
            if (i > 0) {
            	reportedInTextBuffer.append("_%");
            }
            Object aRelease = releases[i];
            if (aRelease instanceof Release) {
            	Release rel = (Release) aRelease;
            	reportedInTextBuffer.append(rel.getTitle());
            }
        }
        
        if (reportedInTextBuffer != null) {
        	reportedInText = reportedInTextBuffer.toString();
        }

        return reportedInText;
    }

    /**
     * Gets the SFEE TrackerQuery resolvedInId element.
     */
    public String getResolvedInId() {
        // Mirrors getReportedInId for the resolved-in viewer. It joins ids with "_%" and returns
        // null for the wildcard or an unsupported connection.
        if (!wizard.getTrackerClient().getConnection().supports53()) {
            return null;
        }

        String resolvedInId = null;
        StringBuffer resolvedInIdBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) resolvedInReleaseViewer
                .getSelection();
        Object[] releases = selection.toArray();

        for (int i = 0; i < releases.length; i++) {
        	if (releases[i].equals(IApplicationFolderConstants.WildCards.ANY)) {
        		resolvedInIdBuffer = null;
    			break;
        	}
        	
            if (i > 0) {
            	resolvedInIdBuffer.append("_%");
            }
            Object aRelease = releases[i];
            if (aRelease instanceof Release) {
            	Release rel = (Release) aRelease;
            	resolvedInIdBuffer.append(rel.getReleaseId());
            }
        }
        
        if (resolvedInIdBuffer != null) {
        	resolvedInId = resolvedInIdBuffer.toString();
        }

        return resolvedInId;
    }

    /**
     * Gets the SFEE TrackerQuery resolvedInText element.
     */
    public String getResolvedInText() {
        // Mirrors getReportedInText for the resolved-in viewer, joining release titles.
        if (!wizard.getTrackerClient().getConnection().supports53()) {
            return null;
        }

        String resolvedInText = null;
        StringBuffer resolvedInTextBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) resolvedInReleaseViewer
                .getSelection();
        Object[] releases = selection.toArray();

        for (int i = 0; i < releases.length; i++) {
        	if (releases[i].equals(IApplicationFolderConstants.WildCards.ANY)) {
        		resolvedInTextBuffer = null;
    			break;
        	}
        	
            if (i > 0) {
            	resolvedInTextBuffer.append("_%");
            }
            Object aRelease = releases[i];
            if (aRelease instanceof Release) {
            	Release rel = (Release) aRelease;
            	resolvedInTextBuffer.append(rel.getTitle());
            }
        }
        
        if (resolvedInTextBuffer != null) {
        	resolvedInText = resolvedInTextBuffer.toString();
        }

        return resolvedInText;
    }

    /**
     * Gets the SFEE TrackerQuery customer element.
     */
    public String getCustomer() {
	    // Joins the text of every selected customer with "_%": selecting c1 and c2 gives "c1_%c2".
	    // Returns null if an entry whose text is "Any" is selected, and an empty string for an
	    // empty selection. Unlike the release getters it makes no connection check, since this
	    // viewer always exists.
	    String customer = null;
	    StringBuffer customerBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) customerViewer
                .getSelection();
        Object[] customers = selection.toArray();
        // The wildcard here is found by comparing the element's text with the literal "Any", not
        // with IApplicationFolderConstants.WildCards.ANY as in the release getters.
        for (int i = 0; i < customers.length; i++) {
        	if (customers[i].toString().equals("Any")) {
        		/* if it matches any ... return null */
        		customerBuffer = null;
    			break;
        	}
        	
            if (i > 0) {
            	customerBuffer.append("_%");
            }
            customerBuffer.append(customers[i].toString());
        }
        
        if (customerBuffer != null) {
        	customer = customerBuffer.toString();
        }

        return customer;
    }

    /**
     * Gets the SFEE TrackerQuery group element.
     */
    public String getGroup() {
	    // Same joining and "Any" rule as getCustomer, applied to the group viewer: groups g1 and
	    // g2 give "g1_%g2".
	    String group = null;
	    StringBuffer groupBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) groupViewer
                .getSelection();
        Object[] groups = selection.toArray();
        for (int i = 0; i < groups.length; i++) {
        	if (groups[i].toString().equals("Any")) {
        		groupBuffer = null;
    			break;
        	}
        	
            if (i > 0) {
            	groupBuffer.append("_%");
            }
            groupBuffer.append(groups[i].toString());
        }
        
        if (groupBuffer != null) {
        	group = groupBuffer.toString();
        }

        return group;
    }

    /**
     * Scans every row and returns false at the first checked row whose field has a null or empty
     * value. Unchecked rows are ignored, so a table with no checked rows, or no rows at all,
     * yields true. For example, checked rows holding "x" and "" give false, and unchecking the
     * second gives true.
     */
    private boolean canFinish() {
        /* every checked flex field needs a non-empty query value */
        TableItem[] items = flexFieldTable.getTableViewer().getTable()
                .getItems();
        for (TableItem item : items) {
            if (item.getChecked()) {
                // Each row's data is expected to be a FlexFieldQueryCriteria, and any other type
                // would throw ClassCastException here.
                FlexFieldQueryCriteria field = (FlexFieldQueryCriteria) item
                        .getData();
                if (field.getQueryValues() == null
                        || field.getQueryValues().length() == 0) {
                    return false;
                }
            }
        }

        return true;
    }
}
