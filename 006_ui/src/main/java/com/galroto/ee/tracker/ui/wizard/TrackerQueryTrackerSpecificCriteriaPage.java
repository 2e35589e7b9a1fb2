/*
 * Builds a query wizard page of tracker-specific criteria. It has list viewers for reported-in and
 * resolved-in releases (only when projectPage.supports53() is true), for customers and for groups,
 * plus a table of flex-field criteria whose values are edited in a dialog. The page keeps no query
 * data of its own: applyTo and getQueryTitle forward to projectPage, and the update methods
 * delegate list loading to it. It exposes public update...List and updateFields methods that fill
 * the viewers. When an existing query is edited, createControl restores the list selections from
 * the query's attributes once all widgets exist. The getters join the current selections into
 * "_%"-separated strings and return null when an Any entry is selected.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.widget.TrackerQueryFlexFieldTable;
import com.galroto.ee.tracker.ui.widget.TrackerQueryFlexFieldValueDialog;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositoryQueryPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;

/**
 * Depends throughout on projectPage, which supplies the repository, the original query, the
 * selected project, the release list and the supports53() flag.
 */
public class TrackerQueryTrackerSpecificCriteriaPage extends
		AbstractRepositoryQueryPage {

	/**
	 * Earlier wizard page that owns the query; this page reads its state and forwards applyTo and
	 * getQueryTitle to it.
	 */
	private TrackerQueryProjectPage projectPage;

	/**
	 * Created only in addQueryBuilderArea when supports53() is true, and otherwise stays null, so
	 * each use checks supports53() or null first.
	 */
	private ListViewer reportedInReleaseViewer;

	/**
	 * Same lifecycle as reportedInReleaseViewer: null unless supports53() was true when the area
	 * was built.
	 */
	private ListViewer resolvedInReleaseViewer;

	private ListViewer customerViewer;

	private ListViewer groupViewer;

	private TrackerQueryFlexFieldTable flexFieldTable;

	private Group flexFieldsGroup;

	private Button flexButton;

	/**
	 * Checked in addQueryBuilderArea: while false, and a Tracker folder is selected, the lists and
	 * flex fields are loaded as the page is built. It changes only through setValuesUpdated.
	 */
	private boolean valuesUpdated;

	private static final String DESCRIPTION = Messages.TrackerQueryCriteriaPage_Description;

	/**
	 * Pixel height hint given to every list in createList, keeping the lists short inside their
	 * groups.
	 */
	private static final int LIST_HEIGHT = 45;

	/**
	 * Title, repository and query all come from projectPage, so that page must be fully set up
	 * before this one is built.
	 */
	public TrackerQueryTrackerSpecificCriteriaPage(
			TrackerQueryProjectPage projectPage) {
		super(Messages.TrackerQueryPage_Title, projectPage.getTaskRepository(),
				projectPage.getQuery());
		setDescription(DESCRIPTION);
		// Nothing in this class ever marks the page incomplete, so none of these criteria are
		// required.
		setPageComplete(true);
		setTitle(Messages.TrackerQueryCriteriaPage_Title);
		this.projectPage = projectPage;
	}

	/**
	 * Writes nothing itself; projectPage.applyTo fills in the whole query.
	 */
	@Override
	public void applyTo(IRepositoryQuery query) {
		projectPage.applyTo(query);
	}

	@Override
	public String getQueryTitle() {
		return projectPage.getQueryTitle();
	}

	/**
	 * Lays out, top to bottom, an optional two-column row of release lists, a two-column row with
	 * customer and group lists, and the flex-field group. It then wires three ways to edit a flex
	 * value: the push button, opening a table row, and a context-menu action. All three end in
	 * updateFlexValues.
	 */
	private void addQueryBuilderArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);

		// Without this mode the release groups are not created at all, which is why the release
		// getters and update methods return early when supports53() is false.
		if (projectPage.supports53()) {
			Composite releaseGroup = new Composite(composite, SWT.NONE);
			GridLayout releaseLayout = new GridLayout();
			releaseLayout.numColumns = 2;
			releaseGroup.setLayout(releaseLayout);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 1;
			releaseGroup.setLayoutData(data);

			Group reportedInGroup = new Group(releaseGroup, SWT.NONE);
			reportedInGroup
					.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_reportedInRelease);
			GridLayout reportedInLayout = new GridLayout();
			reportedInLayout.numColumns = 1;
			reportedInGroup.setLayout(reportedInLayout);
			data = new GridData(GridData.FILL_BOTH);
			reportedInGroup.setLayoutData(data);
			reportedInReleaseViewer = createListViewer(reportedInGroup);

			Group resolvedInGroup = new Group(releaseGroup, SWT.NONE);
			resolvedInGroup
					.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_resolvedInRelease);
			GridLayout resolvedInLayout = new GridLayout();
			resolvedInLayout.numColumns = 1;
			resolvedInGroup.setLayout(resolvedInLayout);
			data = new GridData(GridData.FILL_BOTH);
			resolvedInGroup.setLayoutData(data);
			resolvedInReleaseViewer = createListViewer(resolvedInGroup);
		}

		Composite customerAndGroupGroup = new Composite(composite, SWT.NONE);
		GridLayout customerAndGroupLayout = new GridLayout();
		customerAndGroupLayout.numColumns = 2;
		customerAndGroupGroup.setLayout(customerAndGroupLayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 1;
		customerAndGroupGroup.setLayoutData(data);

		Group customerGroup = new Group(customerAndGroupGroup, SWT.NONE);
		customerGroup.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_0);
		GridLayout customerLayout = new GridLayout();
		customerLayout.numColumns = 1;
		customerGroup.setLayout(customerLayout);
		data = new GridData(GridData.FILL_BOTH);
		customerGroup.setLayoutData(data);
		customerViewer = createListViewer(customerGroup);

		Group groupGroup = new Group(customerAndGroupGroup, SWT.NONE);
		groupGroup.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_1);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 1;
		groupGroup.setLayout(groupLayout);
		data = new GridData(GridData.FILL_BOTH);
		groupGroup.setLayoutData(data);
		groupViewer = createListViewer(groupGroup);

		flexFieldsGroup = new Group(composite, SWT.NONE);
		flexFieldsGroup.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_checkUserDefinedFields);
		GridLayout flexLayout = new GridLayout();
		flexLayout.numColumns = 1;
		flexFieldsGroup.setLayout(flexLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 1;
		flexFieldsGroup.setLayoutData(data);
		flexFieldTable = new TrackerQueryFlexFieldTable(flexFieldsGroup,
				SWT.NONE);

		flexButton = new Button(flexFieldsGroup, SWT.PUSH);
		flexButton.setText(Messages.TrackerQueryTrackerSpecificCriteriaPage_updateValue);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		flexButton.setLayoutData(data);
		// Starts disabled; the selection listener below enables it only while a table row is
		// selected.
		flexButton.setEnabled(false);

		flexButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				updateFlexValues();
			}
		});
		
		flexFieldTable.getTableViewer().addSelectionChangedListener(
				new ISelectionChangedListener() {

					public void selectionChanged(SelectionChangedEvent evt) {
						IStructuredSelection selection = (IStructuredSelection) evt
								.getSelection();
						flexButton.setEnabled(!selection.isEmpty());
					}
				});

		flexFieldTable.getTableViewer().addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				updateFlexValues();
			}
		});

		// "#FlexPopUp" is just the identifier of this menu manager.
		MenuManager menuMgr = new MenuManager("#FlexPopUp");//$NON-NLS-1$
		Menu menu = menuMgr.createContextMenu(flexFieldTable.getTableViewer()
				.getControl());
		// Because setRemoveAllWhenShown(true) is set below, the menu is emptied before each
		// showing, and this listener adds a new update-value action every time it opens.
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager menu) {
				menu.add(new Action(Messages.TrackerQueryTrackerSpecificCriteriaPage_updateValue) {

					@Override
					public void run() {
						updateFlexValues();
					}
				});
			}
		});
		menuMgr.setRemoveAllWhenShown(true);
		flexFieldTable.getTableViewer().getControl().setMenu(menu);

		// Loads releases, flex fields, customers and groups here, but only when valuesUpdated is
		// still false and the folder chosen on the folder page is a Tracker.
		if (!valuesUpdated
				&& projectPage.getFolderPage().getSelectedApplicationFolder() instanceof Tracker) {
			updateReleaseLists();
			updateFlexFields();
			updateCustomerList();
			updateGroupList();
		}
	}
	
	/**
	 * Edits the first selected flex field and returns at once when nothing is selected. On OK it
	 * refreshes the table and reads field.getQueryValues() back. If that value is not blank after
	 * trim, it checks the row whose data is this same object, compared by identity. For example, a
	 * value of "  " trims to empty, so the row stays as it was.
	 */
	private void updateFlexValues() {
		IStructuredSelection selection = (IStructuredSelection) flexFieldTable
		.getTableViewer().getSelection();
		FlexFieldQueryCriteria field = (FlexFieldQueryCriteria) selection
		.getFirstElement();
		if (field == null) {
			return;
		}
		// Dereferences projectPage.getSelectedProject(), so a project must already be selected
		// before a value can be edited.
		TrackerQueryFlexFieldValueDialog dialog = new TrackerQueryFlexFieldValueDialog(
				getShell(), field, projectPage.supports53(), 
				projectPage.getTaskRepository().getUrl(),
				projectPage.getSelectedProject().getId());
		if (dialog.open() == Window.OK) {
			flexFieldTable.getTableViewer().refresh();
			if (field.getQueryValues() != null
					&& field.getQueryValues().trim().length() > 0) {
				// now check the box!
				TableItem[] items = flexFieldTable.getTableViewer()
						.getTable().getItems();
				for (TableItem item : items) {
					if (item.getData() == field) {
						item.setChecked(true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds a list viewer whose rows show each element's toString().
	 */
	private ListViewer createListViewer(Composite parent) {
		List list = createList(parent);
		return createListViewer(list, new LabelProvider() {

			@Override
			public String getText(Object element) {
				return element.toString();
			}
		});
	}

	/**
	 * Multi-selection is allowed only when supports53() is true. Otherwise each list is
	 * single-select, so the getters join at most one value.
	 */
	private List createList(Composite parent) {
		int style = SWT.V_SCROLL | SWT.BORDER | SWT.H_SCROLL;
		if (projectPage.supports53()) {
			style = style | SWT.MULTI;
		}

		List list = new List(parent, style);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = LIST_HEIGHT;
		list.setLayoutData(data);
		return list;
	}

	/**
	 * The content provider accepts a Collection as input and hands its elements to the viewer in
	 * the collection's iteration order.
	 */
	private ListViewer createListViewer(List list, IBaseLabelProvider labelProvider) {
		ListViewer listViewer = new ListViewer(list);
		listViewer.setContentProvider(new IStructuredContentProvider() {

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				// Do nothing
			}

			public void dispose() {
				// Do nothing
			}

			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Collection<?>) {
					return ((Collection<?>) inputElement).toArray();
				}
				return null;
			}

		});
		listViewer.setLabelProvider(labelProvider);
	
		return listViewer;
	}

	/**
	 * Skips the refresh when supports53() is false, because the release viewers were never
	 * created; otherwise the work is done by projectPage.
	 */
	public void updateReleaseLists() {
		if (!projectPage.supports53()) {
			return;
		}

		projectPage.updateReleaseList();
	}

	/**
	 * Loading the customers is left entirely to projectPage.
	 */
	public void updateCustomerList() {
		projectPage.updateCustomerList();
	}

	public void updateGroupList() {
		projectPage.updateGroupList();
	}

	public void updateFlexFields() {
		projectPage.updateFlexFields();
	}

	/**
	 * Builds the widgets first and calls setControl, and only then restores selections from the
	 * original query. The restore happens only when editing an existing query for a Tracker
	 * folder, so the viewers it touches always exist by then.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData());
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);
		initializeDialogUnits(composite);
		addQueryBuilderArea(composite);
		setControl(composite);

		if (projectPage.getOriginalQuery() != null
				&& projectPage.getFolderPage().getSelectedApplicationFolder() instanceof Tracker) {
			setOptionsFromOriginalQuery(projectPage.getSelectedProject());
		}
	}

	/**
	 * Turns the stored query attributes back into list selections, splitting each value with
	 * TrackerSoapClient.getValues. Each release id is matched against projectPage.getReleaseList()
	 * by getReleaseId(), and the first match wins. Ids without a match are dropped, so ids "12"
	 * and "15" with only release 12 listed select just release 12. An empty result leaves the
	 * viewer's selection as it was.
	 */
	private void setOptionsFromOriginalQuery(Project selectedProject) {
		if (projectPage.getOriginalQuery() instanceof IRepositoryQuery) {
			IRepositoryQuery query = projectPage.getOriginalQuery();

			// The null check covers pages built without release viewers.
			if (reportedInReleaseViewer != null
					&& query.getAttribute("reportedInReleaseId") != null) {
				java.util.List<Object> selectedReleases = new ArrayList<Object>();
				String[] releaseIds = TrackerSoapClient.getValues(query
						.getAttribute("reportedInReleaseId"));
				for (String releaseId : releaseIds) {
					for (Object relObj : projectPage.getReleaseList()) {
						if (relObj instanceof Release) {
							Release rel = (Release) relObj;
							if (rel.getReleaseId().equals(releaseId)) {
								selectedReleases.add(rel);
								break;
							}
						}
					}
				}

				IStructuredSelection selection = (selectedReleases != null && !selectedReleases.isEmpty()) ? new StructuredSelection(
						selectedReleases) : null;
				if (selection != null) {
					reportedInReleaseViewer.setSelection(selection);
				}
			}
			if (resolvedInReleaseViewer != null
					&& query.getAttribute("resolvedInReleaseId") != null) {
				java.util.List<Object> selectedReleases = new ArrayList<Object>();
				String[] releaseIds = TrackerSoapClient.getValues(query
						.getAttribute("resolvedInReleaseId"));
				for (String releaseId : releaseIds) {
					for (Object relObj : projectPage.getReleaseList()) {
						if (relObj instanceof Release) {
							Release rel = (Release) relObj;
							if (rel.getReleaseId().equals(releaseId)) {
								selectedReleases.add(rel);
								break;
							}
						}
					}
				}

				IStructuredSelection selection = (selectedReleases != null && !selectedReleases.isEmpty()) ? new StructuredSelection(
						selectedReleases) : null;
				if (selection != null) {
					resolvedInReleaseViewer.setSelection(selection);
				}
			}
			// Customers are selected by their raw String values, so only list elements equal to
			// those strings become selected.
			if (query.getAttribute("customer") != null) {
				java.util.List<Object> selectedCustomers = new ArrayList<Object>();
				String[] customers = TrackerSoapClient.getValues(query
						.getAttribute("customer"));
				for (String customer : customers) {
					selectedCustomers.add(customer);
				}

				IStructuredSelection selection = (selectedCustomers != null && !selectedCustomers
						.isEmpty()) ? new StructuredSelection(selectedCustomers)
						: null;
				if (selection != null) {
					customerViewer.setSelection(selection);
				}
			}
			// Groups are restored the same way as customers, as plain strings.
			if (query.getAttribute("group") != null) {
				java.util.List<Object> selectedGroups = new ArrayList<Object>();
				String[] groups = TrackerSoapClient.getValues(query
						.getAttribute("group"));
				for (String group : groups) {
					selectedGroups.add(group);
				}

				IStructuredSelection selection = (selectedGroups != null && !selectedGroups
						.isEmpty()) ? new StructuredSelection(selectedGroups)
						: null;
				if (selection != null) {
					groupViewer.setSelection(selection);
				}
			}
		}

	}

	/**
	 * Returns null when supports53() is false. Otherwise it joins getReleaseId() of the selected
	 * releases with "_%", so releases 12 and 15 give "12_%15". If the ANY wildcard is selected
	 * anywhere, the buffer is dropped and null is returned. An empty selection yields "", not
	 * null. A non-Release element at a later position adds only the separator.
	 */
	public String getReportedInId() {
		if (!projectPage.supports53()) {
			return null;
		}

		String reportedInId = null;
		StringBuffer reportedInIdBuffer = new StringBuffer();
		IStructuredSelection selection = (IStructuredSelection) reportedInReleaseViewer
				.getSelection();
		Object[] releases = selection.toArray();
		for (int i = 0; i < releases.length; i++) {
			if (releases[i]
					.equals(IApplicationFolderConstants.WildCards.ANY)) {
				reportedInIdBuffer = null;
				break;
			}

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
	 * Works like getReportedInId, but joins release titles instead of ids, with the same null,
	 * empty and ANY rules.
	 */
	public String getReportedInText() {
		if (!projectPage.supports53()) {
			return null;
		}

		String reportedInText = null;
		StringBuffer reportedInTextBuffer = new StringBuffer();
		IStructuredSelection selection = (IStructuredSelection) reportedInReleaseViewer
				.getSelection();
		Object[] releases = selection.toArray();
		for (int i = 0; i < releases.length; i++) {
			if (releases[i]
					.equals(IApplicationFolderConstants.WildCards.ANY)) {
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
	 * Works like getReportedInId, but reads the resolved-in viewer.
	 */
	public String getResolvedInId() {
		if (!projectPage.supports53()) {
			return null;
		}

		String resolvedInId = null;
		StringBuffer resolvedInIdBuffer = new StringBuffer();
		IStructuredSelection selection = (IStructuredSelection) resolvedInReleaseViewer
				.getSelection();
		Object[] releases = selection.toArray();
		for (int i = 0; i < releases.length; i++) {
			if (releases[i]
					.equals(IApplicationFolderConstants.WildCards.ANY)) {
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
	 * Works like getResolvedInId, but joins release titles, so two selected titles A and B give
	 * "A_%B".
	 */
	public String getResolvedInText() {
		if (!projectPage.supports53()) {
			return null;
		}

		String resolvedInText = null;
		StringBuffer resolvedInTextBuffer = new StringBuffer();
		IStructuredSelection selection = (IStructuredSelection) resolvedInReleaseViewer
				.getSelection();
		Object[] releases = selection.toArray();
		for (int i = 0; i < releases.length; i++) {
			if (releases[i]
					.equals(IApplicationFolderConstants.WildCards.ANY)) {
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
	 * Joins the toString() of each selected customer with "_%", so a and b give "a_%b". An item
	 * whose text equals "Any" makes the whole result null, and an empty selection gives "".
	 */
	public String getCustomer() {
		String customer = null;
		StringBuffer customerBuffer = new StringBuffer();
		IStructuredSelection selection = (IStructuredSelection) customerViewer
				.getSelection();
		Object[] customers = selection.toArray();
		for (int i = 0; i < customers.length; i++) {
			if (customers[i].toString().equals("Any")) {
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
	 * Works like getCustomer for the group list, including the "Any" and empty-selection rules.
	 */
	public String getGroup() {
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
	 * Clears the old items, sets the new collection as input and selects the first row, so a
	 * freshly filled list starts with a default selection. On an empty list, select(0) selects
	 * nothing.
	 */
	private void updateList(ListViewer listViewer, Collection content) {
		listViewer.getList().removeAll();
		listViewer.setInput(content);
		listViewer.getList().select(0);
	}

	/**
	 * Ignored when supports53() is false, because the viewer is null then.
	 */
	public void updateReportedInReleaseList(Collection content) {
		if (!projectPage.supports53()) {
			return;
		}

		updateList(reportedInReleaseViewer, content);
	}

	@SuppressWarnings("unchecked")
	public void updateResolvedInReleaseList(Collection content) {
		if (!projectPage.supports53()) {
			return;
		}

		// Never reached for a null viewer, since the supports53() check above returns first.
		updateList(resolvedInReleaseViewer, content);
	}

	@SuppressWarnings("unchecked")
	public void updateCustomerList(Collection content) {
		updateList(customerViewer, content);
	}

	@SuppressWarnings("unchecked")
	public void updateGroupList(Collection content) {
		updateList(groupViewer, content);
	}

	/**
	 * Sets the table's rows. The group is hidden only when supports53() is true and fields is null
	 * or empty. Without supports53() it always stays visible, even with no fields.
	 */
	public void updateFields(FlexFieldQueryCriteria[] fields) {
		flexFieldTable.setInput(fields);
		flexFieldsGroup.setVisible(!projectPage.supports53()
				|| (fields != null && fields.length > 0));
	}
	

	/**
	 * Hands back whatever the flex-field table reports as its criteria.
	 */
	public FlexFieldQueryCriteria[] getFlexFieldCriteria() {
		return flexFieldTable.getFlexFieldQueryCriteria();
	}

	/**
	 * Setting this to true before the controls are built makes addQueryBuilderArea skip its
	 * initial loading of lists and flex fields.
	 */
	public void setValuesUpdated(boolean valuesUpdated) {
		this.valuesUpdated = valuesUpdated;
	}

	public boolean isValuesUpdated() {
		return valuesUpdated;
	}
}
