/*
 * Fetches the project sites visible to a user from a server through SoapClient and lets the user
 * check favourites in a one-column checkbox table. The user, password and timeout come from the
 * wizard's "sfee" page, and the URL comes from the wizard. setVisible triggers a new fetch
 * whenever those settings differ from the cached ones. getProjects fills allProjects and
 * myProjects. The content provider then serves one of the two sets, depending on the "my projects
 * only" checkbox. Check marks drive page completion through canFinish, and getProperties exports
 * the checked ids as the "favoriteProjects" property.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.wizards.NewGalroToSiteWizard;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.ui.dialogs.KeystoreDialog;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Page of the NewGalroToSite Wizard. This page allows the user to select
 * the preferred projects on the galroto site.
 */
public class NewGalroToSiteWizardProjectsPage extends
		NewGalroToSiteWizardPage {

	/**
	 * url, user, password and timeout cache the settings of the last fetch, so setVisible can tell
	 * whether the projects must be retrieved again.
	 */
	private String url;

	private String user;

	private String password;

	/**
	 * Keeps the keystore from the last KeystoreDialog; it becomes the dialog's starting value next
	 * time and is handed to SoapClient.
	 */
	private Keystore keystore;

	/**
	 * Zero means no fetch has happened yet, and setVisible treats it as unset.
	 */
	private int timeout;

	/**
	 * Read by ProjectsContentProvider; starts true to match the checkbox's initial selection.
	 */
	private boolean myProjectsOnly = true;

	private Set<ProjectSite> allProjects;

	private Set<ProjectSite> myProjects;

	/**
	 * Holds either the RemoteException from a server call or any failure thrown by the container
	 * while running the fetch.
	 */
	private Exception getProjectsError;

	/**
	 * Snapshot of checked projects, taken before the filter toggle refreshes the viewer.
	 */
	private List<ProjectSite> selectedProjects;

	private Button myProjectsOnlyButton;

	private Table table;

	private TableViewer viewer;

	private Button selectAllButton;

	private Button deselectAllButton;

	/**
	 * columnHeaders and columnLayouts are parallel arrays read with the same index in
	 * createControl.
	 */
	private String[] columnHeaders = new String[] { Messages.NewGalroToSiteWizardProjectsPage_0 };

	private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(
			450, 450, true) };

	public NewGalroToSiteWizardProjectsPage(String pageName, String title,
			ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/**
	 * Requires createControl to have run, since table must exist. Checked ids are joined with
	 * "_%", so ids a and b give "a_%b", and nothing checked gives an empty string.
	 */
	public Properties getProperties() {
		Properties properties = new Properties();

		// Build a string of favorite project ids
		StringBuffer projects = new StringBuffer();
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				ProjectSite project = (ProjectSite) item.getData();
				if (projects.length() > 0) {
					projects.append("_%");
				}
				projects.append(project.getId());
			}
		}
		properties.setProperty("favoriteProjects", projects.toString());

		return properties;
	}

	/**
	 * Create the control.
	 */
	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NULL);

		outerContainer.setLayout(new GridLayout());
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// A button for whether to only show projects in which the user
		// is a member
		myProjectsOnlyButton = new Button(outerContainer, SWT.CHECK);
		myProjectsOnlyButton
				.setText(Messages.NewGalroToSiteWizardProjectsPage_3);
		myProjectsOnlyButton.setSelection(true);
		// Checks are captured per project before the flag flips and the viewer refreshes onto the
		// other set, then re-applied afterwards, so choices survive the switch for projects
		// present in both sets.
		myProjectsOnlyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getSelectedProjects();
				myProjectsOnly = myProjectsOnlyButton.getSelection();
				viewer.refresh();
				setSelectedProjects();
			}
		});

		// Create the table
		table = new Table(outerContainer, SWT.CHECK | SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		table.setLayoutData(gd);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);

		// Set up the viewer
		viewer = new TableViewer(table);
		viewer.setContentProvider(new ProjectsContentProvider());
		viewer.setLabelProvider(new ProjectsLabelProvider());

		// Create the table columns
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}
		// The input is the page itself; the content provider ignores it and reads the page's
		// fields instead.
		viewer.setInput(this);
		// Checking a row in an SWT.CHECK table raises a selection event, so completion is
		// re-evaluated on each toggle.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(canFinish());
			}
		});

		// Create the select and deselect buttons
		Composite buttonGroup = new Composite(outerContainer, SWT.NULL);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonLayout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(buttonLayout);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(gd);
		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.NewGalroToSiteWizardProjectsPage_4);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		selectAllButton.setLayoutData(gd);
		deselectAllButton = new Button(buttonGroup, SWT.PUSH);
		deselectAllButton
				.setText(Messages.NewGalroToSiteWizardProjectsPage_5);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectAllButton.setLayoutData(gd);
		// One listener serves both buttons; onSelectButtonClicked tells them apart by the event
		// source.
		SelectionListener buttonListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				onSelectButtonClicked(e.getSource());
			}
		};
		selectAllButton.addSelectionListener(buttonListener);
		deselectAllButton.addSelectionListener(buttonListener);

		setControl(outerContainer);
	}

	/**
	 * Return true if the settings on this page are sufficient to create a
	 * connector.
	 */
	public boolean canFinish() {
		// Stays false until a fetch has succeeded at least once, because allProjects is only
		// assigned by a successful server call.
		if (allProjects == null) {
			return false;
		}
		if (table == null) {
			return false;
		}

		// Validate that at least one project is selected
		boolean itemsChecked = false;
		// Only rows currently shown count, so switching the filter can change the result.
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				itemsChecked = true;
				break;
			}
		}
		return itemsChecked;
	}

	/**
	 * Before we display this page, make sure the URL, user, and password are
	 * set.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// If the user, password, and URL and timeout have not changed, we
			// don't need to revalidate
			NewGalroToSiteWizard wizard = (NewGalroToSiteWizard) getWizard();
			NewGalroToSiteWizardSfeePage sfeePage = (NewGalroToSiteWizardSfeePage) wizard
					.getPage("sfee");
			// Refetches on the first visit, when any cached value is null or timeout is 0, and
			// whenever the URL, user, password or timeout differ. The keystore is not compared.
			// The cache is updated before the fetch, so a failed fetch is not repeated on a later
			// visit with unchanged settings.
			if (url == null || user == null || password == null
					|| timeout == 0 || !url.equals(wizard.getUrl())
					|| timeout != sfeePage.getTimeout()
					|| !user.equals(sfeePage.getUser())
					|| !password.equals(sfeePage.getPassword())) {
				// The user, password, or URL have changed, so we need
				// to retrieve the projects
				url = wizard.getUrl();
				user = sfeePage.getUser();
				password = sfeePage.getPassword();
				timeout = sfeePage.getTimeout();
				if (sfeePage.isUseClientCertificate()) {
					KeystoreDialog dialog = new KeystoreDialog(getShell(), url,
							user, keystore);
					// If the dialog is cancelled, the previous keystore, possibly null, is used.
					if (dialog.open() == Dialog.OK) {
						keystore = dialog.getKeystore();
					}
				}

				getProjects();
			}
		}
	}

	/**
	 * Save the selected projects as an ArrayList.
	 */
	private void getSelectedProjects() {
		// Build a list of the selected projects
		selectedProjects = new ArrayList<ProjectSite>();
		// Stores the ProjectSite data object of each checked row, replacing any earlier snapshot.
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				ProjectSite project = (ProjectSite) item.getData();
				selectedProjects.add(project);
			}
		}
	}

	/**
	 * Set the current list of selected items.
	 */
	private void setSelectedProjects() {
		// Pre-select projects
		TableItem[] items = table.getItems();
		// Only adds checks and never clears any; matching relies on ProjectSite equality through
		// contains.
		for (TableItem item : items) {
			ProjectSite project = (ProjectSite) item.getData();
			if (selectedProjects.contains(project)) {
				item.setChecked(true);
			}
		}
	}

	/**
	 * Obtains the project sites from the server.
	 */
	private void getProjects() {
		// getProjectsError is reset so that a failure from an earlier attempt does not hide a
		// success.
		setMessage(Messages.NewGalroToSiteWizardProjectsPage_7);
		getProjectsError = null;

		final SoapClient connector = SoapClient.getSoapClient(url, user,
				password, null, null, null, false, keystore, timeout);
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				String taskName = Messages.NewGalroToSiteWizardProjectsPage_8;
				monitor.setTaskName(taskName);
				// Two units of work, one for each server call.
				monitor.beginTask(taskName, 2);
				monitor.subTask("");
				// Only RemoteException is caught here; anything else leaves run and reaches the
				// outer catch, wrapped by the container.
				try {
					// Get all projects
					allProjects = connector.getProjects(false);
					monitor.worked(1);

					// Get my projects
					myProjects = connector.getProjects(true);
					monitor.worked(1);
				} catch (RemoteException e) {
					getProjectsError = e;
				}
				monitor.done();
			}
		};

		try {
			// Runs the runnable in a separate thread (fork true), and the user cannot cancel it
			// (cancelable false); this call returns once it finishes, so the result checks below
			// see the final state.
			getContainer().run(true, false, runnable);
		} catch (Exception e) {
			getProjectsError = e;
		}

		// On failure the checkbox and table are hidden, leaving only the error message; on success
		// they are shown again and refilled.
		if (getProjectsError != null) {
			setErrorMessage(getProjectsError.getMessage());
			myProjectsOnlyButton.setVisible(false);
			table.setVisible(false);
		} else {
			myProjectsOnlyButton.setVisible(true);
			table.setVisible(true);
			viewer.refresh();
			setErrorMessage(null);
			setMessage("Select the projects to be shown when filtering by favorite projects");
		}
	}

	/**
	 * Select or deselect all the items in the table.
	 * 
	 * @param source
	 *            the button that was clicked
	 */
	private void onSelectButtonClicked(Object source) {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			// Every row is checked when the source is the select-all button; any other source
			// unchecks every row.
			item.setChecked(source == selectAllButton);
		}
		// Programmatic setChecked raises no selection event, so completion must be recomputed
		// here.
		setPageComplete(canFinish());
	}

	/**
	 * A label provider for projects sites.
	 */
	static class ProjectsLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			ProjectSite project = (ProjectSite) element;
			// The table has a single column, so only index 0 yields the project title; any other
			// index gives an empty string.
			switch (columnIndex) {
			case 0:
				return project.getTitle();
			}
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * A content provider for project sites.
	 */
	class ProjectsContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object obj) {
			Set<ProjectSite> projectSites;
			if (myProjectsOnly) {
				projectSites = myProjects;
			} else {
				projectSites = allProjects;
			}
			// The chosen set is null before any successful fetch, and the table then shows no
			// rows.
			if (projectSites == null) {
				return new ProjectSite[0];
			}

			// Sort the projects by their natural order
			ProjectSite[] projects = new ProjectSite[projectSites.size()];
			projectSites.toArray(projects);
			// Sorting a copied array leaves the set itself untouched. Arrays.sort relies on
			// ProjectSite's natural ordering, so the elements must be mutually Comparable.
			Arrays.sort(projects);
			return projects;
		}
	}

}
