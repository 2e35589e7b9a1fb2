/*
 * Collects query definitions from the selection and opens ExportQueryWizard to export them.
 * Queries come directly from selected query items, and also from the query children of any
 * selected container such as a tracker. A default file name is derived from the container or,
 * without one, from the queries. After the wizard finishes, a saved search id reported by the
 * wizard is shown to the user, together with any warnings the wizard gathered.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.IQuerySite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectQueriesSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.wizard.ExportQueryWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ExportQueryDefinitionAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		// Holds the last container seen in the selection; it is passed to the wizard and named in
		// the empty-result message.
		IGalroToSite queryContainer = null;
		String defaultFileName = null;
		// This list is not de-duplicated, so a query selected together with its container is added
		// twice.
		List<IQuerySite> querySites = new ArrayList<IQuerySite>();
		for (Iterator<?> iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof IQuerySite) {
				IQuerySite querySite = (IQuerySite) site;
				querySites.add(querySite);
			} else if (site instanceof IGalroToSite) {
				// The last container in the selection decides the name: tracker "Bugs" gives "Bugs
				// Queries.tfq". The project queries node uses its parent's name instead.
				if (site instanceof TrackerSite) {
					defaultFileName = ((IGalroToSite) site).getText()
							+ " Queries.tfq"; //$NON-NLS-1$
				} else if (site instanceof ProjectQueriesSite) {
					defaultFileName = ((IGalroToSite) site).getParent()
							.getText()
							+ " Queries.tfq"; //$NON-NLS-1$ 
				} else {
					defaultFileName = ((IGalroToSite) site).getText()
							+ ".tfq";
				}
				queryContainer = (IGalroToSite) site;
				for (IGalroToSite child : ((IGalroToSite) site)
						.getChildren()) {
					if (child instanceof IQuerySite) {
						IQuerySite querySite = (IQuerySite) child;
						querySites.add(querySite);
					}
				}
			}
		}
		try {
			// Without a container the name comes from the queries: one query named "Open" gives
			// "Open.tfq", while several give a fixed generic name.
			if (defaultFileName == null) {
				if (querySites.size() == 1) {
					IGalroToSite querySite = (IGalroToSite) querySites.get(0);
					defaultFileName = querySite.getText() + ".tfq"; //$NON-NLS-1$
				} else {
					defaultFileName = "desktop_queries.tfq"; //$NON-NLS-1$
				}
			}
			// With nothing to export, the user is informed instead of being shown an empty wizard.
			if (querySites.size() == 0) {
				MessageDialog
						.openInformation(
								Display.getDefault().getActiveShell(),
								Messages.ExportQueryDefinitionAction_0,
								Messages.ExportQueryDefinitionAction_2
										+ queryContainer.getText() + "."); //$NON-NLS-1$
				return;
			}
			// The server for the wizard is taken from the first query, which is cast to
			// AbstractSourceForgeSite.
			SourceForgeSite sourceForgeSite = ((AbstractSourceForgeSite) querySites
					.get(0)).getSourceForgeSite();
			ExportQueryWizard wizard = new ExportQueryWizard(sourceForgeSite,
					querySites, defaultFileName, queryContainer);
			WizardDialog wizardDialog = new ClosableWizardDialog(Display
					.getDefault().getActiveShell(), wizard);
			if (wizardDialog.open() == Window.OK) {
				// Only a wizard run that produced a saved search id leads to this follow-up
				// message; other successful runs close without one.
				if(wizard.getSavedSearchId() != null){
					String savedMessage = "Saved tracker search has been created on the server with id: "+
					wizard.getSavedSearchId();
					// A null warnings value gives a plain information dialog; any other value is
					// appended under a WARNING heading in a warning dialog.
					if(wizard.getWarnings() == null){
						MessageDialog
                        .openInformation(Display.getDefault()
                                .getActiveShell(), Messages.ExportQueryDefinitionAction_0,
                                savedMessage);
					}else{
						MessageDialog
                        .openWarning(Display.getDefault()
                                .getActiveShell(), Messages.ExportQueryDefinitionAction_0,
                                savedMessage + "\n\nWARNING:\n\n" + wizard.getWarnings());						
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the lookups or from building and running the wizard is logged and
			// also shown with its message.
			Activator.handleError(e);
			MessageDialog
					.openError(Display.getDefault().getActiveShell(),
							Messages.ExportQueryDefinitionAction_0, e
									.getMessage());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
