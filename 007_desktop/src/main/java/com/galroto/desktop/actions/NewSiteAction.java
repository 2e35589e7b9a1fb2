/*
 * Opens the New Site wizard in a dialog; init keeps the view, whose site supplies both the
 * workbench for the wizard and the parent shell, so run needs init to have been called first.
 */
package com.galroto.desktop.actions;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * "New Site..." of the Sites view's menu: opens the New Site wizard.
 */
public class NewSiteAction implements IViewActionDelegate {

	private IViewPart view;

	public void init(IViewPart viewPart) {
		this.view = viewPart;
	}

	public void run(IAction action) {
		NewGalroToSiteWizard wizard = new NewGalroToSiteWizard();
		// The wizard is given an empty selection, whatever is selected in the view.
		wizard.init(view.getSite().getWorkbenchWindow().getWorkbench(), StructuredSelection.EMPTY);
		new ClosableWizardDialog(view.getSite().getShell(), wizard).open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// always enabled
	}
}
