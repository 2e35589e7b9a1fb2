/*
 * Creates associations from a set of origin objects to a set of target objects through the SOAP
 * client, then refreshes the affected association views. Origins come from setOrigin or, when none
 * were set, from the IAssociatable items in the current selection. Targets come from setTarget and
 * may be changed in CreateAssociationDialog. After the user confirms, every origin is associated
 * with every target under a busy indicator, and each collected AssociationsSite is refreshed in
 * the site view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.AssociationsSite;
import com.galroto.ee.IAssociatable;
import com.galroto.ee.ISourceForgeSiteChild;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.dialogs.CreateAssociationDialog;
import com.galroto.ee.views.AssociationsView;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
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

public class CreateAssociationAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * These are optional presets from setOrigin and setTarget, and run never clears them, so they
	 * still apply to later runs of the same action.
	 */
	private String[] origin;
	private String[] target;
	private AbstractSourceForgeSite sfeeSite;
	private SourceForgeSite sourceForgeSite;

	@Override
	public void run(IAction action) {
		List<AssociationsSite> associationsSites = new ArrayList<AssociationsSite>();
		// A preset site that is itself an AssociationsSite is collected so it gets refreshed after
		// the associations are created.
		if (sfeeSite != null) {
			if (sfeeSite instanceof AssociationsSite) {
				associationsSites.add((AssociationsSite) sfeeSite);
			}
		}
		String[] originArray = null;
		if (origin == null) {
			List<String> originIds = new ArrayList<String>();
			// Clearing sfeeSite makes the check below true for every item, so sourceForgeSite is
			// taken from each ISourceForgeSiteChild in turn and the last one decides.
			sfeeSite = null;
			for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
				Object site = iter.next();
				if (site instanceof IAssociatable) {
					if (sfeeSite == null) {
						if (site instanceof ISourceForgeSiteChild) {
							sourceForgeSite = ((ISourceForgeSiteChild) site).getSourceForgeSite();
						}
					}
					// An associatable item is collected only once some site is known, whether from
					// this loop, setSfeeSite or an earlier run.
					if (sourceForgeSite != null) {
						IAssociatable associatable = (IAssociatable) site;
						originIds.add(associatable.getObjectId());
						if (site instanceof AssociationsSite) {
							associationsSites.add((AssociationsSite) site);
						}
					}
				}
			}
			originArray = new String[originIds.size()];
			originIds.toArray(originArray);
			// The origin ids are sorted before they reach the dialog, so {"b","a"} becomes
			// {"a","b"}.
			Arrays.sort(originArray);
		} else {
			originArray = origin;
		}

		CreateAssociationDialog dialog = new CreateAssociationDialog(Display.getDefault().getActiveShell(), sourceForgeSite);
		dialog.setOriginIds(originArray);
		dialog.setTargetIds(target);
		if (dialog.open() == Dialog.OK) {
			final String[] targets = dialog.getTargetIds();
			final String[] origins = dialog.getOriginIds();
			final String comment = dialog.getComment();
			final SoapClient connector = SoapClient.getSoapClient(sourceForgeSite);
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						// Each origin is paired with each target, so 2 origins and 3 targets make
						// 6 calls. The first RemoteException stops the remaining calls, but the
						// views below are still refreshed.
						for (int i = 0; i < origins.length; i++) {
							for (int j = 0; j < targets.length; j++) {
								connector.createAssociation(origins[i], targets[j], comment);
							}
						}
					} catch (RemoteException e) {
						Activator.handleError(Messages.CreateAssociationAction_createAssociationError, e);
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.CreateAssociationAction_title, e
								.getMessage());
						return;
					}
				}
			});

			for (AssociationsSite site : associationsSites) {
				site.refresh();
				GalroToSiteView.getView().refresh(site);
			}
			// update origin items (effects the AssociationsView table)
			AssociationsView associationsView = AssociationsView.getView();
			if (associationsView != null)
				associationsView.refresh();
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

	public void setOrigin(String[] origin) {
		this.origin = origin;
	}

	public void setTarget(String[] target) {
		this.target = target;
	}

	public void setSfeeSite(AbstractSourceForgeSite sfeeSite) {
		this.sfeeSite = sfeeSite;
		this.sourceForgeSite = sfeeSite.getSourceForgeSite();
	}

}
