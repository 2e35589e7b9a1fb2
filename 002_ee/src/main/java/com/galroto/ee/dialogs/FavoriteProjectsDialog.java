/*
 * Shows a dialog where the user ticks which projects of a site are favorites. createDialogArea
 * builds a checkbox table, which the content provider fills with either the user's own projects or
 * all projects, depending on a "my projects only" checkbox. Rows whose id is in the site's stored
 * favorites start ticked. Toggling that checkbox saves the ticked projects, refreshes the table
 * and re-ticks them. On OK, the ticked ids are joined into one string and written to the site's
 * properties, the site provider and the site itself, and the site view is refreshed when the site
 * shows favorites.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FavoriteProjectsDialog extends Dialog {
	private SourceForgeSite sourceForgeSite;
	private Set<ProjectSite> allProjects;
	private Set<ProjectSite> myProjects;
	private Button myProjectsOnlyButton;
	private Table table;
	private TableViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;
	private Button showFavoriteProjectsButton;
	private List<ProjectSite> selectedProjects;
	/**
	 * Parallel to columnLayouts: createDialogArea indexes both arrays by the same position, so
	 * they must keep the same length. Only column 0 gets text from the label provider.
	 */
	private String[] columnHeaders = new String[] {
			Messages.NewGalroToSiteWizardProjectsPage_0
	};
	
	/**
	 * Weight 450 with a 450-pixel minimum width, and the column is resizable.
	 */
	private ColumnLayoutData[] columnLayouts = {
			new ColumnWeightData(450, 450, true),
	};

	public FavoriteProjectsDialog(Shell parentShell, SourceForgeSite sourceForgeSite,
			Set<ProjectSite> allProjects, Set<ProjectSite> myProjects) {
		super(parentShell);
		this.sourceForgeSite = sourceForgeSite;
		this.allProjects = allProjects;
		this.myProjects = myProjects;
		// The shell style is read when the shell is created, so RESIZE has to be added here in the
		// constructor to make the dialog resizable.
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	protected Control createDialogArea(Composite parent) {		
		getShell().setText(Messages.FavoriteProjectsDialog_0);
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		
		myProjectsOnlyButton = new Button(composite, SWT.CHECK);
		myProjectsOnlyButton.setText(Messages.NewGalroToSiteWizardProjectsPage_3);
		// This is set before viewer.setInput because the content provider reads this button's
		// state to choose which project set to list.
		myProjectsOnlyButton.setSelection(calculateMyProjectsOnlyButtonState());
		myProjectsOnlyButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The ticked projects are captured before the refresh and re-applied by project
				// rather than by row. A project filtered out when the box is toggled is not
				// captured, so it comes back unticked.
				getSelectedProjects();
				viewer.refresh();
				setSelectedProjects();
			}});

		table = new Table(composite, SWT.FULL_SELECTION | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.CHECK);
		table.setLinesVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.widthHint = 500;
		tableData.heightHint = 200;
		table.setLayoutData(tableData);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);

		viewer = new TableViewer(table);
		viewer.setContentProvider(new ProjectsContentProvider());
		viewer.setLabelProvider(new ProjectsLabelProvider());

		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn column = new TableColumn(table, SWT.NONE, i);
			column.setResizable(columnLayouts[i].resizable);
			column.setText(columnHeaders[i]);
		}

		// The input is only a trigger: the content provider ignores it and reads the dialog's own
		// project sets.
		viewer.setInput(this);
		
		Composite buttonGroup = new Composite(composite, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonLayout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(buttonLayout);
		tableData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(tableData);

		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.NewGalroToSiteWizardProjectsPage_4);
		tableData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		selectAllButton.setLayoutData(tableData);

		deselectAllButton = new Button(buttonGroup, SWT.PUSH);
		deselectAllButton.setText(Messages.NewGalroToSiteWizardProjectsPage_5);
		tableData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectAllButton.setLayoutData(tableData);
		
		SelectionListener buttonListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == selectAllButton)
					selectAll();
				else
					deselectAll();
			}

		};

		selectAllButton.addSelectionListener(buttonListener);
		deselectAllButton.addSelectionListener(buttonListener);
		
		// The option is only offered when the site is not already set to show favorites. Otherwise
		// the field stays null, which okPressed checks.
		if (isShowFavoriteProjectsButtonNeeded()) {
			showFavoriteProjectsButton = new Button(composite, SWT.CHECK);
			showFavoriteProjectsButton.setText(Messages.FavoriteProjectsDialog_1);
			showFavoriteProjectsButton.setSelection(true);
		}
		
		// The initial ticks come from the stored favorite ids. Rows whose id is not listed start
		// unticked.
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			ProjectSite project = (ProjectSite) item.getData();
			item.setChecked(showProject(project));
		}

		return composite;
	}

	/**
	 * Linear scan of the stored ids. A null list means no project is a favorite.
	 */
	private boolean showProject(ProjectSite project) {
		String[] favoriteProjects = sourceForgeSite.getFavoriteProjects();
		if (favoriteProjects != null) {
			for (String projectId : favoriteProjects) {
				if (projectId.equals(project.getId())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private boolean isShowFavoriteProjectsButtonNeeded() {
		String currentPreference = sourceForgeSite.getShowProjects();
		return !("favorite".equals(currentPreference)); // $NON-NLS-1$
	}
	
	/**
	 * Returns true only when every stored favorite id matches one of the user's own projects. Null
	 * or empty ids count as matched, but only if myProjects is non-empty. Example: favorites
	 * ["a","b"] with my project ids {a,c}: "b" finds no match, so the result is false. A null or
	 * empty favorites list gives true.
	 */
	private boolean calculateMyProjectsOnlyButtonState() {
		if (myProjects == null) {
			return false;
		}
		String[] favoriteProjects = sourceForgeSite.getFavoriteProjects();
		if (favoriteProjects == null) {
			return true;
		}
		for (String favId : favoriteProjects) {
			boolean contains = false;
			for (ProjectSite myProject : myProjects) {
				// Using |= keeps scanning the remaining projects once a match is found; the result
				// only becomes false when no project matched.
				contains |= favId == null || favId.length() == 0
						|| favId.equals(myProject.getId());
			}
			if (!contains) {
				return false;
			}
		}
		return true;
	}

	private void getSelectedProjects() {
		selectedProjects = new ArrayList<ProjectSite>();
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				ProjectSite project = (ProjectSite) item.getData();
				selectedProjects.add(project);
			}
		}
	}

	/**
	 * Depends on selectedProjects having been filled by getSelectedProjects first. Membership uses
	 * ProjectSite equality, not row identity.
	 */
	private void setSelectedProjects() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			ProjectSite project = (ProjectSite) item.getData();
			item.setChecked(selectedProjects.contains(project));
		}
	}

	private void selectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(true);
		}
	}

	private void deselectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(false);
		}
	}

	/**
	 * The ids are read from the table before super.okPressed closes the dialog and disposes its
	 * widgets. The string is stored in the properties passed to the provider and also set directly
	 * on the site. The site and view are refreshed only when the show mode ends up "favorite",
	 * whether it was already set or was just chosen via the checkbox.
	 */
	protected void okPressed() {
		SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider.getInstance();
		Properties properties = sourceForgeSite.getProperties();
		String favoriteProjects = getFavoriteProjects();
		properties.setProperty("favoriteProjects", favoriteProjects); // $NON-NLS-1$
		siteProvider.updateSite(properties, false);
		sourceForgeSite.setFavoriteProjects(favoriteProjects);
		if ((showFavoriteProjectsButton != null) && showFavoriteProjectsButton.getSelection())
			sourceForgeSite.setShowProjects("favorite"); // $NON-NLS-1$
		if (sourceForgeSite.getShowProjects().equals("favorite")) { // $NON-NLS-1$
			sourceForgeSite.refresh();
			GalroToSiteView.getView().refresh(sourceForgeSite);
		}
		super.okPressed();
	}
	
	/**
	 * Ticked ids are joined in table order, which is sorted, with "_%" between them. Example:
	 * ticked ids a and b give "a_%b". No ticked rows give an empty string.
	 */
	private String getFavoriteProjects() {
		StringBuffer projects = new StringBuffer();
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				ProjectSite project = (ProjectSite) item.getData();
				if (projects.length() > 0) {
					projects.append("_%"); // $NON-NLS-1$
				}
				projects.append(project.getId());
			}
		}
		return projects.toString();
	}
	
	/**
	 * Static because it needs no dialog state. It shows the project title in column 0 and gives no
	 * images.
	 */
	static class ProjectsLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			ProjectSite project = (ProjectSite) element;
			switch (columnIndex) {
			case 0:
				return project.getTitle();
			default:
				return ""; //$NON-NLS-1$
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Non-static because getElements reads the dialog's checkbox and project sets.
	 */
	class ProjectsContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			Set<ProjectSite> projectSites;
			if (myProjectsOnlyButton.getSelection()) {
				projectSites= myProjects;
			} else {
				projectSites = allProjects;
			}
			// A null set, for example myProjects when the user has none loaded, yields an empty
			// table instead of failing.
			if (projectSites == null) {
				return new ProjectSite[]{};
			}
			ProjectSite[] projects = new ProjectSite[projectSites.size()];
			projectSites.toArray(projects);
			// Sorts a copied array by ProjectSite's natural ordering, so ProjectSite must be
			// Comparable. The source set is left unchanged.
			Arrays.sort(projects);

			return projects;
		}
	}
}
