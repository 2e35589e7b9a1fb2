/*
 * Applies a tools display choice to selected tree nodes, with subclasses supplying the values. For
 * a SourceForge site the favorites-only flag is set from showFavorites, and for a project the
 * showProjectFavorites text is stored under the project id in its parent site's map. Either way
 * the parent site's properties go to the provider and the affected tree nodes are refreshed.
 * selectionChanged ticks the action by comparing the first selected node against the same values.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;

import java.util.Iterator;
import java.util.Properties;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.actions.ActionDelegate;

abstract public class ShowToolsAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();

			if (obj instanceof SourceForgeSite) {
				SourceForgeSite sfeeSite = (SourceForgeSite) obj;

				// update SourceForge site
				sfeeSite.setShowFavoriteToolsOnly(showFavorites());

				SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider
						.getInstance();
				Properties properties = sfeeSite.getProperties();
				siteProvider.updateSite(properties);

				// Passing no project refreshes every project shown under this site.
				refreshView(sfeeSite, null);
			}

			if (obj instanceof ProjectSite) {
				ProjectSite projectSite = (ProjectSite) obj;
				SourceForgeSite sfeeSite = projectSite.getSourceForgeSite();

				// update Project site
				sfeeSite.getShowProjectTools().put(projectSite.getId(),
						showProjectFavorites());

				SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider
						.getInstance();
				Properties properties = sfeeSite.getProperties();
				siteProvider.updateSite(properties);

				refreshView(sfeeSite, projectSite);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			Object obj = fSelection.getFirstElement();

			if (obj instanceof SourceForgeSite) {
				SourceForgeSite sfeeSite = (SourceForgeSite) obj;
				action.setChecked(sfeeSite.isShowFavoriteToolsOnly() == showFavorites());
			}

			if (obj instanceof ProjectSite) {
				ProjectSite projectSite = (ProjectSite) obj;
				SourceForgeSite sfeeSite = projectSite.getSourceForgeSite();
				String showProjects = (String) sfeeSite.getShowProjectTools().get(projectSite.getId());
				// A project with no entry counts as "site", so the site-tools action is ticked for
				// it by default.
				if (showProjects == null)
					showProjects = "site";
				action.setChecked(showProjects.equals(showProjectFavorites()));
			}
		}
	}

	private void refreshView(SourceForgeSite sourceForgeSite, ProjectSite projectSite) {
		// refresh the actual Tree for GalroTo
		if (projectSite != null) {
			// refresh one project
			projectSite.refresh();
			GalroToSiteView.getView().refresh(projectSite);
		} else {
			// refresh entire site
			Tree tree = GalroToSiteView.getView().getTreeViewer().getTree();
			for (TreeItem item : tree.getItems()) {
				if (item.getData() == sourceForgeSite) {
					for (TreeItem projectItem : item.getItems()) {
						if (projectItem.getData() instanceof ProjectSite) {
							ProjectSite project = (ProjectSite) projectItem.getData();
							if (projectSite == null || project == projectSite) {
								project.refresh();
								GalroToSiteView.getView().refresh(project);
							}
						}
					}
					// The search stops at the first item holding this site.
					break;
				}
			}
		}
	}

	/**
	 * Whether this action shows only favorite tools for a site.
	 */
	abstract public boolean showFavorites();

	/**
	 * The tools setting this action applies to a project.
	 */
	abstract public String showProjectFavorites();
}
