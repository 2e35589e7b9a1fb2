/*
 * Lets the user pick which repositories of a project appear in the site tree: all of them, only
 * non-replica ones when a master set is supplied, or a hand-checked subset. createDialogArea
 * builds the radio buttons, a checkable two-column table fed from the project repository set, and
 * the Select All, Deselect All and Change Root URL buttons. The radio choice and the stored
 * favorites drive the check marks through setChecks and showRepository. okPressed encodes the
 * choice as one string, either a marker or object ids joined by "_%", then stores it on the
 * repositories site and in the site properties. Double-clicking a row, or the Change button, runs
 * a wizard for a Subversion repository and saves the chosen root URL in the Subversion
 * preferences.
 */
package com.galroto.ee.subversion.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IReplicaRepository;
import com.galroto.ee.ISourceForgeObjectSite;
import com.galroto.ee.ISourceForgeSubversionRepositorySite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.subversion.SourceForgeSubversionRepositorySite;
import com.galroto.ee.subversion.wizards.ChangeSvnRepositoryUrlWizard;

import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.service.prefs.Preferences;

public class RepositoryPreferencesDialog extends Dialog {
	
	/**
	 * Supplies the stored favorites at construction, receives the new favorites on OK, and becomes
	 * the parent of any site handed to the URL wizard.
	 */
	private RepositoriesSite repositoriesSite;
	/**
	 * Rows of the table; the content provider reads this set each time the viewer asks for
	 * elements.
	 */
	private Set<IGalroToSite> projectRepositories;
	/**
	 * Only its nullness is tested: when null, no master radio button is created, so every later
	 * use of masterRepositoriesButton must check for null.
	 */
	private Set<IGalroToSite> masterRepositories;
	/**
	 * Read once in the constructor and not changed by ticking rows, so returning to the selected
	 * mode restores the stored checks rather than unsaved ones.
	 */
	private String[] favoriteRepositories;
	private Button allRepositoriesButton;
	private Button masterRepositoriesButton;
	private Button selectedRepositoriesButton;
	private Button changeUrlButton;
	private Table table;
	private TableViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;
	/**
	 * Parallel to columnLayouts; the column loop runs over columnHeaders.length and indexes both
	 * arrays, so they must have the same length.
	 */
	private String[] columnHeaders = { 
			Messages.RepositoryPreferencesDialog_0,
			"Root URL(s)" //$NON-NLS-1$ 
	};    
	private ColumnLayoutData[] columnLayouts = {
			new ColumnWeightData(100, 100,true),
			new ColumnWeightData(300, 300,true)
	};

	/**
	 * Column 0 shows the site text and image, column 1 the site URL; any other column index gets
	 * empty text and no image.
	 */
	static class RepositoriesLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			IGalroToSite repository = (IGalroToSite) element;
			switch (columnIndex){
				case 0:
					return repository.getText();
				case 1:
					return repository.getSiteUrl();
			}
			return ""; //$NON-NLS-1$
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return ((IGalroToSite)element).getImage();
			}
			return null;
		}
	}
	
	/**
	 * Ignores the viewer input and returns a fresh array copied from projectRepositories.
	 */
	class RepositoriesContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public Object[] getElements(Object obj) {
			IGalroToSite[] repositories = new IGalroToSite[projectRepositories.size()];
			projectRepositories.toArray(repositories);
			return repositories;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {			
		}
	}
	
	/**
	 * Adds SWT.RESIZE to the default shell style and reads the favorites once, before any widget
	 * exists.
	 */
	public RepositoryPreferencesDialog(Shell parentShell, RepositoriesSite repositoriesSite, Set<IGalroToSite> projectRepositories, Set<IGalroToSite> masterRepositories) {
		super(parentShell);
		this.repositoriesSite = repositoriesSite;
		this.projectRepositories = projectRepositories;
		this.masterRepositories = masterRepositories;
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
        favoriteRepositories = repositoriesSite.getFavoriteRepositories();
	}
	
	/**
	 * Builds the widgets, then picks the initial radio button from the stored favorites; the
	 * enabling and setChecks calls at the end depend on that choice, so they must stay last.
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.RepositoryPreferencesDialog_2);
        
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
	    
	    // Shared by the radio buttons: recomputes the checks for the new mode and enables Select
	    // All and Deselect All only while the selected mode is on.
	    SelectionListener selectionListener = new SelectionAdapter() {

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
	    
	    // SWT.CHECK gives each row a check box; clicking one also raises a table selection event,
	    // handled below.
	    table = new Table(composite, SWT.CHECK	| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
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
	    
        for (int i = 0; i < columnHeaders.length; i++) {
            tableLayout.addColumnData(columnLayouts[i]);
            TableColumn column = new TableColumn(table, SWT.NONE, i);
            column.setResizable(columnLayouts[i].resizable);
            column.setText(columnHeaders[i]);
        }
        
        // The content provider ignores this input object; setting it just makes the viewer fetch
        // and show the rows.
        viewer.setInput(this);
        
        // Outside the selected mode, setChecks puts back any check the user toggled, so only the
        // selected mode accepts manual checks. Change URL is enabled only when the first selected
        // row is a SourceForgeSubversionRepositorySite.
        table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!selectedRepositoriesButton.getSelection()) {
					setChecks();
				}
				changeUrlButton.setEnabled(((IStructuredSelection)viewer.getSelection()).getFirstElement() instanceof SourceForgeSubversionRepositorySite);
			}			
		}); 

	    /* Select All, Deselect All and Change URL buttons */
	    Composite buttonGroup = new Composite(composite, SWT.NONE);
	    GridLayout buttonLayout = new GridLayout();
	    buttonLayout.numColumns = 3;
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
	    
	    changeUrlButton = new Button(buttonGroup, SWT.PUSH);
	    changeUrlButton.setText("Change Root URL(s)..."); //$NON-NLS-1$
	    gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    gd.horizontalIndent = 10;
	    changeUrlButton.setLayoutData(gd);
	    changeUrlButton.setEnabled(false);
	    
	    SelectionListener buttonListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == changeUrlButton) {
					changeUrl();
				}
				else if (e.getSource() == selectAllButton)
					selectAll();
				else
					deselectAll();					
			}						
		};
		
		selectAllButton.addSelectionListener(buttonListener);
		deselectAllButton.addSelectionListener(buttonListener);
		changeUrlButton.addSelectionListener(buttonListener);
	    
		// "_allRepositories_" in slot 0 selects All; "_masterRepositoriesOnly_" selects Master, or
		// All when that button is absent; any other non-null array, including an empty one,
		// selects the hand-picked mode; null selects All.
		if (favoriteRepositories != null) {
			if (favoriteRepositories.length > 0 && favoriteRepositories[0].equals("_allRepositories_")) { //$NON-NLS-1$
				allRepositoriesButton.setSelection(true);
			}
			else if (favoriteRepositories.length > 0 && favoriteRepositories[0].equals("_masterRepositoriesOnly_")) { //$NON-NLS-1$
				(masterRepositoriesButton != null ? masterRepositoriesButton : allRepositoriesButton).setSelection(true);
			}
			else
				selectedRepositoriesButton.setSelection(true);
		} else {
			allRepositoriesButton.setSelection(true);
		}
		
		// A double-click runs the same URL change as the button; changeUrl does nothing for rows
		// that are not Subversion sites.
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				changeUrl();
			}
		});
		
		selectAllButton.setEnabled(selectedRepositoriesButton.getSelection());
		deselectAllButton.setEnabled(selectedRepositoriesButton.getSelection());
		setChecks();
	    
		return composite;
	}
	
	/**
	 * Only rows whose data is an ISourceForgeObjectSite are updated; other rows keep their current
	 * check state.
	 */
	private void setChecks() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			Object repoObj = item.getData();
			if (repoObj instanceof ISourceForgeObjectSite) {
				item.setChecked(showRepository((ISourceForgeObjectSite)repoObj));
			}
		}		
	}

	/**
	 * Splitting on "_%" turns "a_%b" into ["a","b"], and a marker string into a one-element array
	 * holding the marker, which is the form createDialogArea tests. With nothing checked the
	 * string is empty and the split yields one empty string. The same string is saved under the
	 * project id plus "_favoriteRepositories".
	 */
	protected void okPressed() {
		SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider.getInstance();
		Properties properties = repositoriesSite.getSourceForgeSite().getProperties();
		ProjectSite projectSite = (ProjectSite)repositoriesSite.getParent();
		String favoriteRepositories = getFavoriteRepositories();
		repositoriesSite.setFavoriteRepositories(favoriteRepositories.split("_%")); //$NON-NLS-1$
		// Save the preferences explicitly.
		properties.setProperty(projectSite.getId() + "_favoriteRepositories", getFavoriteRepositories());  //$NON-NLS-1$
		siteProvider.updateSite(properties, false);
		repositoriesSite.refresh();
		GalroToSiteView.getView().refresh(repositoriesSite);
	    super.okPressed();
	}
	
	/**
	 * The order of tests sets precedence: All shows everything. Master shows each Subversion site
	 * that is not a replica and every other object type. Otherwise a null favorites array shows
	 * everything, and a row is shown only if its object id equals one of the favorites.
	 */
	private boolean showRepository(ISourceForgeObjectSite repository) {
		if (allRepositoriesButton.getSelection())
			return true;
		if (masterRepositoriesButton != null && masterRepositoriesButton.getSelection()) {
			if (repository instanceof ISourceForgeSubversionRepositorySite)
				return !(repository instanceof IReplicaRepository);
			else
				return true;
		}
		if (favoriteRepositories == null)
			return true;
		for (String favoriteRepository : favoriteRepositories) {
			if (repository.getObjectId().equals(favoriteRepository))
				return true;
		}	
		return false;
	}
	
	/**
	 * Master is tested before All; in the selected mode the checked rows' object ids are joined in
	 * table order with "_%" between them, for example "a_%b". Every checked row's data must be an
	 * ISourceForgeObjectSite, since it is cast.
	 */
	private String getFavoriteRepositories() {
		if (masterRepositoriesButton != null && masterRepositoriesButton.getSelection())
			return "_masterRepositoriesOnly_"; //$NON-NLS-1$
		if (allRepositoriesButton.getSelection()) 
			return "_allRepositories_"; //$NON-NLS-1$
		StringBuffer repositories = new StringBuffer();
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				ISourceForgeObjectSite repository = (ISourceForgeObjectSite)item.getData();
				if (repositories.length() > 0)
					repositories.append("_%"); //$NON-NLS-1$
				repositories.append(repository.getObjectId());
			}
		}
		return repositories.toString();
	}

	/**
	 * Checks every row, whatever its data type.
	 */
	private void selectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(true);
		}
	}
	
	/**
	 * Unchecks every row, whatever its data type.
	 */
	private void deselectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(false);
		}
	}
	
	/**
	 * Acts only on a selected SourceForgeSubversionRepositorySite. Its parent is set to this
	 * dialog's repositories site before the wizard is built from it, and nothing happens unless
	 * the wizard ends with OK.
	 */
	private void changeUrl() {
		Object selectedElement = ((IStructuredSelection)viewer.getSelection()).getFirstElement();
		if (selectedElement instanceof SourceForgeSubversionRepositorySite) {
			SourceForgeSubversionRepositorySite site = (SourceForgeSubversionRepositorySite)selectedElement;
			site.setParent(repositoriesSite);
			ChangeSvnRepositoryUrlWizard wizard = new ChangeSvnRepositoryUrlWizard(site);
			WizardDialog dialog = new ClosableWizardDialog(getShell(), wizard);
			if (dialog.open() == WizardDialog.OK) {	
				try {
					// Set the user chosen Url as the override URL in preferences.
					Preferences rNode = site.getSourceForgeSite().getSvnRepositoryPreferences().node(wizard.getDefaultUrl());
					
					// A null URL from the wizard means go back to the default: the override node
					// is removed and the site takes the wizard's default URL.
					if (wizard.getSvnRepositoryUrl() == null) {
						if (rNode != null) {
							rNode.removeNode();  // Use default URL.
						}
						site.setSiteUrl(wizard.getDefaultUrl());
					}
					else {
						// Otherwise the chosen URL is stored as "url" under the node named by the
						// default URL and becomes the site URL.
						rNode.put("url", wizard.getSvnRepositoryUrl()); //$NON-NLS-1$ // User chose a non-default URL.
						site.setSiteUrl(wizard.getSvnRepositoryUrl());
					}
					
					// Flushing persists either the removal or the new value; the site and the
					// table are then refreshed so the Root URL column shows the change.
					site.getSourceForgeSite().getSvnRepositoryPreferences().flush();					
					site.refresh();
					viewer.refresh();
				}
				catch (Exception exc) {
					// Any failure while saving is both logged and shown to the user, and the
					// dialog stays open.
					Activator.handleError(Messages.ChangeSvnRepositoryUrlAction_changeRepositoryUrlError, exc);
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ChangeSvnRepositoryUrlAction_changeRepositoryUrl, exc.getMessage());
				}
                    
			}
		}		
	}

}
