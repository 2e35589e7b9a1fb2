/*
 * Creates artifact dependencies from one parent artifact to one or more child artifacts through
 * the SOAP client. The parent and children come from setParentId and setChildIds, and any that are
 * missing are filled from the IArtifact items in the selection. The user confirms or edits them in
 * CreateDependencyDialog, which also receives the enclosing ProjectSite found by getProjectSite.
 * Afterwards every collected DependenciesSite is refreshed, and run clears parentId, childIds and
 * sfeeSite so the presets apply to one run only.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.DependenciesSite;
import com.galroto.ee.IArtifact;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.dialogs.CreateDependencyDialog;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class CreateDependencyAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	private String parentId;
	private String[] childIds;
	private AbstractSourceForgeSite sfeeSite;

	@Override
	public void run(IAction action) {
		List<DependenciesSite> dependenciesSites = new ArrayList<DependenciesSite>();
		if (sfeeSite != null) {
			if (sfeeSite instanceof DependenciesSite) {
				dependenciesSites.add((DependenciesSite) sfeeSite);
			}
		}

		if (parentId == null || childIds == null) {
			List<String> childList = new ArrayList<String>();
			// With sfeeSite reset, the first selected IArtifact becomes the site whose SourceForge
			// site the dialog and connector use. Selected IArtifact items are expected to be
			// AbstractSourceForgeSite instances, since they are cast to it.
			sfeeSite = null;

			for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
				Object site = iter.next();
				if (site instanceof IArtifact) {
					if (sfeeSite == null) {
						sfeeSite = (AbstractSourceForgeSite) site;
					}
					IArtifact artifact = (IArtifact) site;
					// A DependenciesSite of type 0 supplies the parent, and the first one wins.
					// Type 1 sites and any ArtifactSite supply children. Preset values are never
					// overwritten here.
					if (parentId == null && artifact instanceof DependenciesSite && ((DependenciesSite) artifact).getType() == 0) {
						parentId = artifact.getId();
					}
					if (childIds == null && artifact instanceof DependenciesSite && ((DependenciesSite) artifact).getType() == 1) {
						childList.add(artifact.getId());
					}
					if (childIds == null && artifact instanceof ArtifactSite) {
						childList.add(artifact.getId());
					}
					if (site instanceof DependenciesSite) {
						dependenciesSites.add((DependenciesSite) site);
					}
				}
			}
			if (childIds == null) {
				childIds = new String[childList.size()];
				childList.toArray(childIds);
				Arrays.sort(childIds);
			}
		}
		// sfeeSite must be non-null at this point, either preset by setSfeeSite or taken from the
		// selection.
		CreateDependencyDialog dialog = new CreateDependencyDialog(Display.getDefault().getActiveShell(), sfeeSite.getSourceForgeSite());
		dialog.setParentId(parentId);
		dialog.setChildIds(childIds);

		dialog.setProjectSite(getProjectSite());

		if (dialog.open() == Dialog.OK) {
			// The dialog's values replace the fields because the user may have edited them, and
			// the Runnable below reads these fields.
			parentId = dialog.getParentId();
			childIds = dialog.getChildIds();
			final String comment = dialog.getComment();
			final SoapClient connector = SoapClient.getSoapClient(sfeeSite.getSourceForgeSite());

			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						// There is one call per child, each with the same parent and comment. A
						// failure stops the remaining children, but the sites are still refreshed
						// afterwards.
						for (int i = 0; i < childIds.length; i++) {
							connector.createArtifactDependency(parentId, childIds[i], comment);
						}
					} catch (Exception e) {
						Activator.handleError(Messages.CreateDependencyAction_createDependencyError, e);
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.CreateDependencyAction_title, e.getMessage());
					}
				}
			});

			for (DependenciesSite site : dependenciesSites) {
				site.refresh();
				GalroToSiteView.getView().refresh(site);
			}
		}
		//cleanup
		parentId = null;
		childIds = null;
		sfeeSite = null;
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setChildIds(String[] childIds) {
		this.childIds = childIds;
	}

	public void setSfeeSite(AbstractSourceForgeSite sfeeSite) {
		this.sfeeSite = sfeeSite;
	}

	/**
	 * Walks up from sfeeSite's parent and returns the nearest ProjectSite ancestor without testing
	 * sfeeSite itself. It returns null when sfeeSite is null or no ancestor is a ProjectSite.
	 */
	private ProjectSite getProjectSite() {
		ProjectSite projectSite = null;
		if (sfeeSite != null) {
			IGalroToSite parentSite = sfeeSite;
			while (parentSite.getParent() != null) {
				parentSite = parentSite.getParent();
				if (parentSite instanceof ProjectSite) {
					projectSite = (ProjectSite) parentSite;
					break;
				}
			}
		}
		return projectSite;
	}

}
