/*
 * Shows a resizable dialog with a checkable tree of teams so the user can pick favourites, then
 * stores the picks in the teams site. The content provider builds the tree from the team set
 * passed in, placing teams whose parent id is null or "team-root" at the top and each other team
 * under the team whose id matches its parent id. After the tree is built and expanded, each item
 * is checked if its id is in the site's stored favourite list. On OK the checked ids are joined
 * into one string and saved with the site settings, and the site and its view are refreshed when
 * the site shows only favourites.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.TeamSite;
import com.galroto.ee.TeamsSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.widgets.TreeItem;

public class FavoriteTeamsDialog extends Dialog {

	/**
	 * Source of the stored favourite ids and the show-teams preference, and the object okPressed
	 * writes back to.
	 */
	private TeamsSite teamsSite;
	/**
	 * Every team the tree can show; the content provider reads it on each call, and null yields an
	 * empty tree.
	 */
	private Set<TeamSite> allTeams;
	private TreeViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;
	/**
	 * Created only when the preference is not "favorite", so it stays null otherwise, which
	 * okPressed checks before reading it.
	 */
	private Button showFavoriteTeamsButton;
	
	public FavoriteTeamsDialog(Shell parentShell, TeamsSite teamsSite, Set<TeamSite> allTeams,
							   Set<TeamSite> myTeams) {
		super(parentShell);
		this.teamsSite = teamsSite;
		this.allTeams = allTeams;
		int shellStyle = getShellStyle();
		// Adds SWT.RESIZE to the default shell style so the user can resize the dialog.
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.FavoriteTeamsDialog_1);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		
		viewer = new TreeViewer(composite, SWT.CHECK | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		viewer.getTree().setLayoutData(gd);
		viewer.setContentProvider(new TeamsContentProvider());
		viewer.setLabelProvider(new TeamsLabelProvider());
		// The input is the dialog itself; since it is not a TeamSite, getChildren treats it as the
		// root and returns the top-level teams.
		viewer.setInput(this);
		
		Composite buttonGroup = new Composite(composite, SWT.NONE);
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
		deselectAllButton.setText(Messages.NewGalroToSiteWizardProjectsPage_5);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectAllButton.setLayoutData(gd);
		
		// One listener serves both buttons; any source other than selectAllButton clears all
		// checks.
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

		// The checkbox starts checked, so pressing OK switches the preference to "favorite" unless
		// the user unticks it.
		if (isShowFavoriteTeamsButtonNeeded()) {
			showFavoriteTeamsButton = new Button(composite, SWT.CHECK);
			showFavoriteTeamsButton.setText(Messages.FavoriteTeamsDialog_3);
			showFavoriteTeamsButton.setSelection(true);
		}

		// Must run before collecting items, because getItems walks only TreeItems that already
		// exist and the viewer creates child items as nodes expand; without it nested teams would
		// not get their checks.
		viewer.expandAll();
		
		List<TreeItem> items = getItems(null, new ArrayList<TreeItem>());
		for (TreeItem item : items) {
			TeamSite team = (TeamSite)item.getData();
			item.setChecked(showTeam(team));
		}
		return composite;
	}
		
	/**
	 * Linear search of the stored favourite ids for the team's id; returns false when the stored
	 * list is null or has no match.
	 */
	private boolean showTeam(TeamSite team) {
		String[] favoriteTeams = teamsSite.getFavoriteTeams();
		if (favoriteTeams != null) {
			for (String teamId : favoriteTeams) {
				if (teamId.equals(team.getId())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	private boolean isShowFavoriteTeamsButtonNeeded() {
		String currentPreference = teamsSite.getShowTeams();
		return !("favorite".equals(currentPreference)); //$NON-NLS-1$
	}

	private void selectAll() {
		List<TreeItem> items = getItems(null, new ArrayList<TreeItem>());
		for (TreeItem item : items) {
			item.setChecked(true);
		}
	}

	private void deselectAll() {
		List<TreeItem> items = getItems(null, new ArrayList<TreeItem>());
		for (TreeItem item : items) {
			item.setChecked(false);
		}
	}

	/**
	 * The favourite string is set before saveSettings so that it is persisted, and the refresh
	 * follows the save and runs only when the preference, possibly just changed above, is
	 * "favorite".
	 */
	protected void okPressed() {
		String favoriteTeams = getFavoriteTeams();
		teamsSite.setFavoriteTeams(favoriteTeams);
		if (showFavoriteTeamsButton != null
				&& showFavoriteTeamsButton.getSelection()) {
			teamsSite.setShowTeams("favorite"); //$NON-NLS-1$
		}

		teamsSite.saveSettings();
		if (teamsSite.getShowTeams().equals("favorite")) { //$NON-NLS-1$
			teamsSite.refresh();
			GalroToSiteView.getView().refresh(teamsSite);
		}
		super.okPressed();
	}

	/**
	 * Joins the ids of checked items in tree pre-order with "_%" between them, so checking ids a
	 * and b gives "a_%b" and checking none gives an empty string.
	 */
	private String getFavoriteTeams() {
		StringBuffer teams = new StringBuffer();
		List<TreeItem> items = getItems(null, new ArrayList<TreeItem>());
		for (TreeItem item : items) {
			if (item.getChecked()) {
				TeamSite team = (TeamSite)item.getData();
				if (teams.length() > 0) {
					teams.append("_%"); //$NON-NLS-1$
				}
				teams.append(team.getId());
			}
		}
		return teams.toString();
	}

	/**
	 * Recursive pre-order walk: a null item starts at the tree's top-level items, and each item is
	 * added before its children, all into the one list that is returned.
	 */
	private List<TreeItem> getItems(TreeItem item, List<TreeItem> itemList) {
		TreeItem[] items;
		if (item == null) {
			items = viewer.getTree().getItems();
		}
		else {
			items = item.getItems();
		}
		for (TreeItem childItem : items) {
			itemList.add(childItem);
			getItems(childItem, itemList);
		}
		return itemList;
	}
	
	static class TeamsLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			// Every element gets the same icon.
			return Activator.getDefault().getImage("team16.png"); //$NON-NLS-1$
		}

		@Override
		public String getText(Object element) {
			TeamSite team = (TeamSite)element;
			return team.getText();
		}

	}
	
	class TeamsContentProvider implements ITreeContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * Scans the whole team set on each call. For a TeamSite parent it keeps teams whose parent
		 * id equals that parent's id; for any other parent, such as the dialog input, it keeps
		 * teams with no parent id or with parent id "team-root".
		 */
		public Object[] getChildren(Object parentElement) {
			Set<TeamSite> teamSites = allTeams;
			if (teamSites == null) {
				return new TeamSite[0];
			}
			else {
				List<TeamSite> teamList = new ArrayList<TeamSite>();
				for (TeamSite teamSite : teamSites) {
					if (parentElement instanceof TeamSite) {
						TeamSite checkTeam = (TeamSite)parentElement;
						if (teamSite.getTeam().getParentTeamId() != null &&
								teamSite.getTeam().getParentTeamId().equals(checkTeam.getId())) {
							teamList.add(teamSite);
						}
					}
					else  {
						if (teamSite.getTeam().getParentTeamId() == null ||
								teamSite.getTeam().getParentTeamId().equals("team-root")) { //$NON-NLS-1$
							teamList.add(teamSite);
						}
					}
				}
				TeamSite[] teamArray = new TeamSite[teamList.size()];
				teamList.toArray(teamArray);
				return teamArray;
			}
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return true;
		}
		
	}
	
}
