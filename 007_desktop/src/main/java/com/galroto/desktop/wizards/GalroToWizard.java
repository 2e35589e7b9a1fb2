/*
 * Turns a single page into a whole wizard: the page supplies the window title and decides
 * completion, finish and cancel, and its settings are saved only after its finish succeeds. The
 * dialog showing the wizard is recorded here so that it can be reached later.
 */
package com.galroto.desktop.wizards;

import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard of one {@link GalroToWizardDialogPage}, shown in a
 * {@link GalroToWizardDialog}.
 */
public class GalroToWizard extends Wizard {

	private GalroToWizardDialogPage page;

	private GalroToWizardDialog parentDialog;

	public GalroToWizard(GalroToWizardDialogPage page) {
		this.page = page;
		// Makes the dialog create a progress monitor for operations run in it.
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		addPage(page);
	}

	public String getWindowTitle() {
		return page.getWindowTitle();
	}

	public GalroToWizardDialogPage getPage() {
		return page;
	}

	public boolean canFinish() {
		return page.isPageComplete();
	}

	public boolean performFinish() {
		if (!page.performFinish()) {
			return false;
		}
		page.saveSettings();
		return true;
	}

	public boolean performCancel() {
		return page.performCancel();
	}

	/**
	 * Set the dialog that shows this wizard.
	 */
	public void setParentDialog(GalroToWizardDialog parentDialog) {
		this.parentDialog = parentDialog;
	}

	public GalroToWizardDialog getParentDialog() {
		return parentDialog;
	}
}
