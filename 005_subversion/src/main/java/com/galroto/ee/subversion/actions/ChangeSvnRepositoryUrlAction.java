/*
 * Lets the user change the stored Subversion URL for selected repository sites. selectionChanged
 * keeps the selection and enables the action only when its first element is a
 * SourceForgeSubversionRepositorySite whose parent is not a
 * DummySourceForgeSubversionRepositorySite. run opens a wizard for each matching site. On OK it
 * either stores the new URL or removes the stored entry, flushes the preferences, and refreshes
 * the site, its parent and the site view.
 */
package com.galroto.ee.subversion.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.subversion.DummySourceForgeSubversionRepositorySite;
import com.galroto.ee.subversion.SourceForgeSubversionRepositorySite;
import com.galroto.ee.subversion.wizards.ChangeSvnRepositoryUrlWizard;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;
import org.osgi.service.prefs.Preferences;

public class ChangeSvnRepositoryUrlAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
	@Override
	@SuppressWarnings("unchecked")
	public void run(IAction action) {
		// selectionChanged must already have stored a structured selection. Each matching site
		// gets its own wizard in turn, and other elements are skipped.
		final Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (site instanceof SourceForgeSubversionRepositorySite) {
				final SourceForgeSubversionRepositorySite sfeeSubversionRepositorySite = (SourceForgeSubversionRepositorySite) site;
				ChangeSvnRepositoryUrlWizard wizard = new ChangeSvnRepositoryUrlWizard(sfeeSubversionRepositorySite);
				WizardDialog dialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
				if (dialog.open() == Window.OK) {
					try {
						// The preference child node is named by the wizard's default URL, so each
						// repository's override sits under its own node.
						Preferences node = sfeeSubversionRepositorySite.getSourceForgeSite().getSvnRepositoryPreferences().node(wizard.getDefaultUrl());
						// A null URL from the wizard means the override is dropped by removing the
						// node. Any other value is stored under the key "url".
						if (wizard.getSvnRepositoryUrl() == null) {
							if (node != null) {
								node.removeNode();
							}
						} else {
							node.put("url", wizard.getSvnRepositoryUrl());
						}
						// Flushing writes the change to the backing store before the site, its
						// parent and the view are refreshed.
						sfeeSubversionRepositorySite.getSourceForgeSite().getSvnRepositoryPreferences().flush();
						sfeeSubversionRepositorySite.refresh();
						sfeeSubversionRepositorySite.getParent().refresh();
						GalroToSiteView.getView().refresh(sfeeSubversionRepositorySite.getParent());
					} catch (Exception e) {
						// Failures are logged and also shown with the exception message. Because
						// the catch is inside the loop, the remaining selected sites are still
						// processed.
						Activator.handleError(Messages.ChangeSvnRepositoryUrlAction_changeRepositoryUrlError, e);
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ChangeSvnRepositoryUrlAction_changeRepositoryUrl, e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				// Only the first element decides enablement. For example, selecting a matching
				// site and then an unrelated item still enables the action, and run skips the
				// unrelated item.
				Object selectedItem = fSelection.getFirstElement();
				boolean enabled = selectedItem instanceof SourceForgeSubversionRepositorySite && 
					!(((SourceForgeSubversionRepositorySite )selectedItem).getParent() instanceof DummySourceForgeSubversionRepositorySite);
				action.setEnabled(enabled);
			}
		}
	}
}
