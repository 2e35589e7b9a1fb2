/*
 * For each selected replica repository site, opens its replica status URL through the
 * single-sign-on browser helper, using that site's SourceForge site. Other selected elements are
 * ignored. run depends on selectionChanged having stored a structured selection.
 */
package com.galroto.ee.subversion.actions;

import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.subversion.SourceForgeReplicaRepositorySite;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionDelegate;

public class ShowReplicaStatusAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	@Override
	@SuppressWarnings("unchecked")
	public void run(IAction action) {
		// There is no break, so every replica in a multi-selection opens its own status page.
		final Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof SourceForgeReplicaRepositorySite) {
				SourceForgeReplicaRepositorySite replicaSite = (SourceForgeReplicaRepositorySite) obj;
				OpenWithWebBrowserAction.OpenSsoUrl(replicaSite.getSourceForgeSite(), replicaSite.getReplicaStatusUrl());
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// A selection that is not structured leaves the previously stored selection in place.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
