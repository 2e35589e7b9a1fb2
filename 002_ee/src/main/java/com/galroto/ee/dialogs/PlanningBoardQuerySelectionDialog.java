/*
 * Lets the user pick a saved tracker query for a planning board from a tree, or create one, and
 * hands the chosen Query back through getQuery after the dialog closes. The tree's hidden root is
 * the dialog itself. Under it QueryContentProvider lists "None", an "All tracker queries" group,
 * and each project tracker the configuration includes, which getTrackerSites fetches over SOAP.
 * The OK button is captured and disabled in createButton, and the selection listener enables it.
 * okPressed then stores the selected query. "New Query..." runs the tracker query wizard, stores
 * the result, refreshes the tree and selects the new query.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.UserQuerySite;
import com.galroto.ee.model.Query;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardTracker;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.TrackerQueryWizard;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * This dialog is used to select or create a planning board filter or highlight
 * query.
 */
public class PlanningBoardQuerySelectionDialog extends Dialog {

	private ProjectSite projectSite;

	private PlanningBoardConfiguration planningBoardConfiguration;

	/**
	 * Either TYPE_FILTER or TYPE_HIGHLIGHT; it only picks the shell title, and any other value
	 * gets a generic title.
	 */
	private int type;

	private TreeViewer treeViewer;

	/**
	 * Null until okPressed runs with a QuerySite selected; choosing "None" leaves it null.
	 */
	private Query query;

	/**
	 * Assigned in createButton, which runs after createDialogArea, so listeners added there must
	 * allow it to be null.
	 */
	private Button okButton;

	public static final int TYPE_FILTER = 0;

	public static final int TYPE_HIGHLIGHT = 1;

	/**
	 * Used both as a tree node and as its label; nodes are matched with equals, not identity.
	 */
	private static final String ALL_TRACKER_QUERIES = "All tracker queries"; //$NON-NLS-1$

	public PlanningBoardQuerySelectionDialog(Shell parentShell, ProjectSite projectSite,
			PlanningBoardConfiguration planningBoardConfiguration, int type) {
		super(parentShell);
		this.projectSite = projectSite;
		this.planningBoardConfiguration = planningBoardConfiguration;
		this.type = type;
		this.setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		switch (type) {
		case TYPE_FILTER:
			getShell().setText("Select Planning Board Filter Query");
			break;
		case TYPE_HIGHLIGHT:
			getShell().setText("Select Planning Board Highlight Query");
			break;
		default:
			getShell().setText("Select Planning Board Query");
		}
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer = new TreeViewer(composite);
		treeViewer.setLabelProvider(new QueryLabelProvider());
		treeViewer.setContentProvider(new QueryContentProvider());
		// The dialog instance is the input, and the content provider recognises it by identity as
		// the invisible root.
		treeViewer.setInput(this);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 500;
		data.heightHint = 500;
		treeViewer.getControl().setLayoutData(data);
		// Expanding everything asks for the children of every node, so tracker queries are loaded
		// up front rather than on demand.
		treeViewer.expandAll();
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Selection events can arrive while the tree is built, before the button bar
				// exists.
				if (okButton != null) {
					IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
					// OK is enabled for any saved query and for the "None" string, but not for
					// tracker nodes or the group label.
					okButton.setEnabled(
						selection.getFirstElement() instanceof QuerySite
							|| (selection.getFirstElement() instanceof String
								&& !ALL_TRACKER_QUERIES.equals(selection.getFirstElement())));
				}
			}
		}
		);
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent e) {
				// A double-click only accepts the dialog when OK itself would be allowed.
				if (okButton.isEnabled()) {
					okPressed();
				}
			}
		}
		);
		Button addButton = new Button(composite, SWT.PUSH);
		addButton.setText("New Query...");
		addButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TrackerQueryWizard wizard = new TrackerQueryWizard(null, projectSite, projectSite.getSourceForgeSite());
				// Passes the IDs of the planning board's trackers to the wizard, which is meant to
				// offer only those trackers.
				List<String> trackerIds = new ArrayList<String>();
				for (PlanningBoardTracker tracker : planningBoardConfiguration.getTrackers()) {
					trackerIds.add(tracker.getTrackerId());
				}
				wizard.setTrackerIds(trackerIds);
				WizardDialog wizardDialog = new ClosableWizardDialog(getShell(), wizard);
				// Nothing is created if the wizard is cancelled.
				if (wizardDialog.open() == IDialogConstants.OK_ID) {
					// Copies every criterion from the wizard into a fresh Query; the wizard title
					// becomes both its description and the site's name.
					Query query = new Query();
					query.setDescription(wizard.getTitle());
					query.setAssignedTo(wizard.getAssignedTo());
					query.setCategory(wizard.getCategory());
					query.setCustomer(wizard.getCustomer());
					query.setGroup(wizard.getGroup());
					query.setPriority(wizard.getPriority());
					query.setProjectId(wizard.getProjectId());
					query.setProjectText(wizard.getProject());
					query.setStatus(wizard.getStatus());
					query.setPlanningFolderQuery(wizard.isPlanningFolderQuery());
					query.setPlanningFolderId(wizard.getPlanningFolderId());
					query.setPlanningFolderText(wizard.getPlanningFolder());
					query.setReportedInReleaseId(wizard.getReportedInReleaseId());
					query.setReportedInReleaseText(wizard.getReportedInReleaseText());
					query.setResolvedInReleaseId(wizard.getResolvedInReleaseId());
					query.setResolvedInReleaseText(wizard.getResolvedInReleaseText());
					query.setSubmittedBy(wizard.getSubmittedBy());
					query.setTrackerId(wizard.getTrackerId());
					query.setTrackerText(wizard.getTracker());
					query.setModifiedAfter(wizard.getModifiedAfter());
					query.setModifiedBefore(wizard.getModifiedBefore());
					query.setSubmittedAfter(wizard.getSubmittedAfter());
					query.setSubmittedBefore(wizard.getSubmittedBefore());
					query.setMaximumDaysSinceModified(wizard.getModifiedDays());
					query.setMaximumDaysSinceSubmitted(wizard.getSubmittedDays());
					query.setFlexFieldCriteria(wizard.getFlexFieldCriteria());
					UserQuerySite querySite = new UserQuerySite(wizard.getTitle(), query);
					// The query must be stored before the refresh so the content provider can find
					// it among the project's or tracker's queries.
					QuerySite.storeQuery(querySite, projectSite);
					treeViewer.refresh();
					treeViewer.expandAll();
					selectQuery(querySite);
					// make sure the ok button is enabled for the new query
					okButton.setEnabled(true);
					okButton.setFocus();
				}
			}
		}
		);
		return composite;
	}

	@Override
	protected void okPressed() {
		// Only a QuerySite selection sets the result; a "None" selection closes the dialog with
		// query unchanged.
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection.getFirstElement() instanceof QuerySite) {
			query = ((QuerySite) selection.getFirstElement()).getQuery();
		}
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Hooks the superclass's button creation to keep the OK button and start it disabled until
		// a suitable node is selected.
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(false);
		}
		return button;
	}

	/**
	 * Builds a one-element selection by hand around the given site; every call to toList returns a
	 * fresh single-item list.
	 */
	private void selectQuery(final QuerySite querySite) {
		IStructuredSelection selection = new IStructuredSelection() {
			public boolean isEmpty() {
				return false;
			}

			public Object getFirstElement() {
				return toList().get(0);
			}

			@SuppressWarnings("unchecked")
			public Iterator iterator() {
				return toList().iterator();
			}

			public int size() {
				return 1;
			}

			public Object[] toArray() {
				return toList().toArray();
			}

			@SuppressWarnings("unchecked")
			public List toList() {
				List<QuerySite> queryList = new ArrayList<QuerySite>();
				queryList.add(querySite);
				return queryList;
			}
		};
		treeViewer.setSelection(selection);
	}

	public Query getQuery() {
		return query;
	}

	/**
	 * Asks the project's SOAP client for its trackers. On RemoteException the error is reported
	 * and a single ExceptionSite carrying the message is returned instead. The root's getChildren
	 * keeps only TrackerSite entries, so in this tree the error node does not appear.
	 */
	public IGalroToSite[] getTrackerSites() {
		SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
		Collection<IGalroToSite> trackers = null;
		try {
			trackers = connector.getProjectTrackers(projectSite.getId());
		}
		catch (RemoteException e) {
			Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setText(e.getMessage());
			return new IGalroToSite[] { exceptionSite };
		}
		// A null result from the client is treated as no trackers.
		if (trackers != null) {
			return new ArrayList<IGalroToSite>(trackers).toArray(new IGalroToSite[0]);
		}
		else {
			return new IGalroToSite[0];
		}
	}

	/**
	 * Sites supply their own image; tracker nodes get " queries" appended, and string and other
	 * nodes fall back to LabelProvider's text.
	 */
	class QueryLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			if (element instanceof IGalroToSite) {
				return ((IGalroToSite) element).getImage();
			}
			else {
				return null;
			}
		}

		@Override
		public String getText(Object element) {
			if (element instanceof TrackerSite) {
				return ((IGalroToSite) element).getText() + " queries"; //$NON-NLS-1$
			}
			else {
				return super.getText(element);
			}
		}
	}

	/**
	 * Tree shape: root, then "None", the all-queries group and included trackers; under the group,
	 * queries with no tracker; under each tracker, its own queries.
	 */
	class QueryContentProvider extends WorkbenchContentProvider {
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public boolean hasChildren(Object element) {
			// Only the root, trackers and the group label can expand; "None" and query sites are
			// leaves.
			if (element == PlanningBoardQuerySelectionDialog.this || element instanceof TrackerSite || element.equals(ALL_TRACKER_QUERIES)) {
				return true;
			}
			return false;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement == PlanningBoardQuerySelectionDialog.this) {
				List<Object> children = new ArrayList<Object>();
				children.add("None"); //$NON-NLS-1$
				children.add(ALL_TRACKER_QUERIES);
				IGalroToSite[] trackerSites = getTrackerSites();
				for (IGalroToSite site : trackerSites) {
					if (site instanceof TrackerSite) {
						TrackerSite trackerSite = ((TrackerSite) site);
						// Trackers the planning board configuration excludes are left out of the
						// tree.
						if (planningBoardConfiguration
							.includeTracker(((TrackerSite) site).getTracker())) {
							trackerSite.setParent(projectSite);
							children.add(trackerSite);
						}
					}
				}
				Object[] childArray = new Object[children.size()];
				children.toArray(childArray);
				return childArray;
			}
			else if (parentElement instanceof TrackerSite) {
				// A tracker's children are the queries it returns itself.
				return ((TrackerSite) parentElement).getQueries();
			}
			else if (parentElement.equals(ALL_TRACKER_QUERIES)) {
				List<Object> children = new ArrayList<Object>();
				// Gathers project queries whose tracker ID is null, meaning they are not tied to a
				// single tracker.
				for (QuerySite query : projectSite.getQueries()) {
					if (query.getQuery().getTrackerId() == null) {
						children.add(query);
					}
				}
				return children.toArray();
			}
			else {
				// Leaf nodes such as "None" and query sites have no children.
				return new Object[] {};
			}
		}
	}

}
