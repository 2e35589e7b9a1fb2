/*
 * Lets the user choose which of a project's repositories are shown: all of them, only masters
 * (offered only when a master set is passed in), or a hand-checked subset. The constructor reads
 * the saved choice from the repositories site. createDialogArea builds the radio buttons and a
 * check table, then picks a radio from the first saved entry. setChecks derives each row's check
 * mark through showRepository. On OK, getFavoriteRepositories encodes the choice as a marker
 * string or as "_%"-joined ids. That string is stored on the site and in the provider properties,
 * and then the site and view are refreshed.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.IReplicaRepository;
import com.galroto.ee.ISourceForgeObjectSite;
import com.galroto.ee.ISourceForgeSubversionRepositorySite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.ReplicatedGitRepositorySite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.SourceForgeSiteProvider;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FavoriteRepositoriesDialog extends Dialog {

	private RepositoriesSite repositoriesSite;
	/**
	 * Rows of the table; the content provider returns this set as an array, so it must be non-null
	 * by the time the viewer input is set.
	 */
	private Set<IGalroToSite> projectRepositories;
	/**
	 * Only its nullness matters here: when null, no master radio is created and
	 * masterRepositoriesButton stays null, so every use of that button checks for null first.
	 */
	private Set<IGalroToSite> masterRepositories;
	/**
	 * Saved choice: either a marker in the first element or a list of repository keys; null means
	 * nothing was saved and is treated as showing all.
	 */
	private String[] favoriteRepositories;
	private Button allRepositoriesButton;
	private Button masterRepositoriesButton;
	private Button selectedRepositoriesButton;
	private Table table;
	private TableViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;

	public FavoriteRepositoriesDialog(Shell parentShell,
			RepositoriesSite repositoriesSite,
			Set<IGalroToSite> projectRepositories,
			Set<IGalroToSite> masterRepositories) {
		super(parentShell);
		this.repositoriesSite = repositoriesSite;
		this.projectRepositories = projectRepositories;
		this.masterRepositories = masterRepositories;
		int shellStyle = getShellStyle();
		// Adds resizing so the FILL_BOTH table can grow with the shell.
		setShellStyle(shellStyle | SWT.RESIZE);
		this.favoriteRepositories = repositoriesSite.getFavoriteRepositories();
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.FavoriteRepositoriesDialog_0);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		Group showGroup = new Group(composite, SWT.NONE);
		showGroup.setText(Messages.RepositoryPreferencesDialog_3);
		GridLayout showLayout = new GridLayout();
		showLayout.numColumns = 1;
		showGroup.setLayout(showLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		showGroup.setLayoutData(data);
		allRepositoriesButton = new Button(showGroup, SWT.RADIO);
		allRepositoriesButton.setText(Messages.RepositoryPreferencesDialog_4);
		if (masterRepositories != null) {
			masterRepositoriesButton = new Button(showGroup, SWT.RADIO);
			masterRepositoriesButton.setText(Messages.RepositoryPreferencesDialog_5);
		}
		selectedRepositoriesButton = new Button(showGroup, SWT.RADIO);
		selectedRepositoriesButton.setText(Messages.RepositoryPreferencesDialog_6);

		// Shared by every radio: recomputes the check marks for the new mode and enables
		// select/deselect all only in the custom mode.
		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setChecks();
				selectAllButton.setEnabled(selectedRepositoriesButton.getSelection());
				deselectAllButton.setEnabled(selectedRepositoriesButton.getSelection());
			}
		};
		allRepositoriesButton.addSelectionListener(selectionListener);
		if (masterRepositoriesButton != null) {
			masterRepositoriesButton.addSelectionListener(selectionListener);
		}
		selectedRepositoriesButton.addSelectionListener(selectionListener);
		// The check state of each row is what getFavoriteRepositories reads in custom mode.
		table = new Table(composite, SWT.CHECK | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 600;
		gd.heightHint = 300;
		table.setLayoutData(gd);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);
		viewer = new TableViewer(table);
		viewer.setSorter(new SiteViewSorter());
		viewer.setContentProvider(new RepositoriesContentProvider());
		viewer.setLabelProvider(new RepositoriesLabelProvider());

		// columnHeaders and columnLayouts are parallel arrays indexed together; as field
		// initializers they are already set when this runs.
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}

		// The content provider ignores this input object and reads projectRepositories instead.
		viewer.setInput(this);

		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// In the all and master modes the checks are derived, so a user toggle is undone
				// by recomputing them; only custom mode keeps user checks.
				if (!selectedRepositoriesButton.getSelection()) {
					setChecks();
				}
			}
		});

		Composite buttonGroup = new Composite(composite, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonLayout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(buttonLayout);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(gd);			
		
		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.RepositoryPreferencesDialog_selectAll);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		selectAllButton.setLayoutData(gd);

		deselectAllButton = new Button(buttonGroup, SWT.PUSH);
		deselectAllButton.setText(Messages.RepositoryPreferencesDialog_deselectAll);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectAllButton.setLayoutData(gd);

		// One listener serves both push buttons, told apart by the event source.
		SelectionListener buttonListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == selectAllButton) {
					selectAll();
				}
				else {
					deselectAll();
				}
			}
		};
		
		selectAllButton.addSelectionListener(buttonListener);
		deselectAllButton.addSelectionListener(buttonListener);

		// The first saved entry picks the radio: "_allRepositories_" selects all,
		// "_masterRepositoriesOnly_" selects master or falls back to all when that radio is
		// absent, and anything else, including an empty array, selects custom.
		if (favoriteRepositories != null) {
			if (favoriteRepositories.length > 0
					&& favoriteRepositories[0].equals("_allRepositories_")) { //$NON-NLS-1$
				allRepositoriesButton.setSelection(true);
			} else if (favoriteRepositories.length > 0
					&& favoriteRepositories[0]
							.equals("_masterRepositoriesOnly_")) { //$NON-NLS-1$
				if (masterRepositoriesButton != null) {
					masterRepositoriesButton.setSelection(true);
				} else {
					allRepositoriesButton.setSelection(true);
				}
			} else {
				// either all have been unselected, or the user did
				// customize his selection
				selectedRepositoriesButton.setSelection(true);
			}
		} else {
			// if there's no list defined, show all repositories
			allRepositoriesButton.setSelection(true);
		}
		// Must come after a radio is selected, because showRepository reads the radios to decide
		// each check.
		selectAllButton.setEnabled(selectedRepositoriesButton.getSelection());
		deselectAllButton.setEnabled(selectedRepositoriesButton.getSelection());
		setChecks();
		return composite;
	}

	private void setChecks() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			Object repoObj = item.getData();
			// Rows whose data is not an ISourceForgeObjectSite keep their current check state.
			if (repoObj instanceof ISourceForgeObjectSite) {
				item.setChecked(showRepository((ISourceForgeObjectSite) repoObj));
			}
		}
	}

	protected void okPressed() {

		SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider
				.getInstance();
		Properties properties = repositoriesSite.getSourceForgeSite()
				.getProperties();
		ProjectSite projectSite = (ProjectSite) repositoriesSite.getParent();
		// For example, custom mode with rows "a" and replicated "b" of master "m" checked gives
		// "a_%b-m".
		String favoriteRepositories = getFavoriteRepositories();
		// update repositories site
		repositoriesSite.setFavoriteRepositories(favoriteRepositories
				.split("_%")); //$NON-NLS-1$
		// Stored under the project id plus a suffix; calling getFavoriteRepositories again yields
		// the same string since the widgets are unchanged.
		properties.setProperty(projectSite.getId() + "_favoriteRepositories", getFavoriteRepositories()); //$NON-NLS-1$

		siteProvider.updateSite(properties, false);
		repositoriesSite.refresh();
		GalroToSiteView.getView().refresh(repositoriesSite);
		// Closes the dialog last, because the encoding above reads widgets that closing disposes.
		super.okPressed();

	}
	/**
	 * Checked in order: all mode shows everything; master mode hides Subversion replicas and
	 * replicated Git sites; with no saved list everything shows; otherwise the row's key must
	 * appear in the saved list.
	 */
	private boolean showRepository(ISourceForgeObjectSite repository) {
		if (allRepositoriesButton.getSelection()) {
			return true;
		}
		else if (masterRepositoriesButton != null && masterRepositoriesButton.getSelection()) {
			if (repository instanceof ISourceForgeSubversionRepositorySite) {
				return !(repository instanceof IReplicaRepository);
			}
			else {
				return !(repository instanceof ReplicatedGitRepositorySite);
			}
		}
		else if (favoriteRepositories == null) {
			return true;
		}
		else {
			String favoriteRepositoryCheck;
			if (repository instanceof ReplicatedGitRepositorySite) {
				// support naming convention for replicated Git repositories
				ReplicatedGitRepositorySite replicaSite =
					(ReplicatedGitRepositorySite) repository;
				
				// The saved form written by getFavoriteRepositories uses a literal "-" separator,
				// so a replicated Git row matches only when this message text equals "-".
				favoriteRepositoryCheck = repository.getObjectId() + Messages.FavoriteRepositoriesDialog_1 +
					replicaSite.getMasterRepository().getId();
			} else {
				favoriteRepositoryCheck = repository.getObjectId();
			}
			
			// Exact, case-sensitive match against each saved key; first hit wins.
			for (String favoriteRepository : favoriteRepositories) {
				if (favoriteRepository.equals(favoriteRepositoryCheck)) {
					return true;
				}
			}
			return false;
		}
	}

	private String getFavoriteRepositories() {
		// The radios are exclusive, so at most one of these two branches applies; master is tested
		// first.
		if (masterRepositoriesButton != null && masterRepositoriesButton.getSelection()) {
			// this indicates that repositories should only display master repositories
			return "_masterRepositoriesOnly_"; //$NON-NLS-1$
		}
		else if (allRepositoriesButton.getSelection()) {
			// this indicates that all repositories should be displayed
			return "_allRepositories_"; //$NON-NLS-1$
		}
		
		// Custom mode: every checked row's data is cast to ISourceForgeObjectSite, and ids are
		// joined with "_%", so an id containing "_%" would split wrongly when read back.
		StringBuffer repositories = new StringBuffer();
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				ISourceForgeObjectSite repository = (ISourceForgeObjectSite)item.getData();
				if (repositories.length() > 0) {
					repositories.append("_%"); //$NON-NLS-1$
				}
				repositories.append(repository.getObjectId());
				if (repository instanceof ReplicatedGitRepositorySite) {
					// support naming convention for replicated Git repositories
					ReplicatedGitRepositorySite replicaSite =
						(ReplicatedGitRepositorySite) repository;
					
					// Replicated Git entries carry their master id so the same id under different
					// masters stays distinct.
					repositories.append("-" + replicaSite.getMasterRepository().getId());
				}
			}
		}
		return repositories.toString();
	}

	private String[] columnHeaders = { Messages.RepositoryPreferencesDialog_0 };
	/**
	 * Weight 400, minimum width 400, resizable; with one column it takes the full table width.
	 */
	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(400,
			400, true) };

	/**
	 * Static because it uses no dialog state; elements must be IGalroToSite or the cast fails.
	 */
	static class RepositoriesLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			IGalroToSite repository = (IGalroToSite) element;

			switch (columnIndex) {
			case 0: // Repository Name
				return repository.getText();
			default:
				// Only column 0 exists, so this branch is never reached with the current headers.
				return ""; //$NON-NLS-1$
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return ((IGalroToSite) element).getImage();
			}
			return null;
		}

	}

	/**
	 * An inner class rather than static because it reads the dialog's projectRepositories.
	 */
	class RepositoriesContentProvider implements IStructuredContentProvider {

		public void dispose() {
			// nothing to dispose

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// do nothing

		}

		/**
		 * The argument is ignored; the set is copied into an array sized to it, so order follows
		 * the set until the sorter reorders rows.
		 */
		public Object[] getElements(Object obj) {
			IGalroToSite[] repositories = new IGalroToSite[projectRepositories
					.size()];
			projectRepositories.toArray(repositories);

			return repositories;
		}

	}

	/**
	 * Changes checks without firing the table listener; the button is enabled only in custom mode,
	 * so these checks are what okPressed saves.
	 */
	private void selectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(true);
		}
		
	}

	/**
	 * Unchecking everything and pressing OK saves an empty string, which reopens in custom mode
	 * with nothing checked.
	 */
	private void deselectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(false);
		}
	}

}
