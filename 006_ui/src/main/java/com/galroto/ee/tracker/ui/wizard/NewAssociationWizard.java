/*
 * Runs a one-page wizard that builds a new association from the given source and the associations
 * already present, and keeps the page's result after Finish. The page is created in addPages and
 * read in performFinish, so the result stays null if no page was added.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.ui.Messages;

import java.util.Set;

import org.eclipse.jface.wizard.Wizard;

public class NewAssociationWizard extends Wizard {

	// wizard state
	private NewAssociationWizardPage newPage = null;
	// wizard result
	private Association association = null;
	private String from;
	private Set<Association> currentAssoications;

	public NewAssociationWizard(String from, Set<Association> currentAssoications) {
		super.setWindowTitle(Messages.NewAssociationWizard_Title);
		this.from = from;
		this.currentAssoications = currentAssoications;
	}

	@Override
	public void addPages() {
		super.addPages();
		// Keeps the page reference so performFinish can read the new association from it.
		addPage(newPage = new NewAssociationWizardPage(from,currentAssoications));

	}

	public boolean performFinish() {
		association = newPage == null ? null : newPage.getNewAssociation();
		return true;
	}

	public Association getNewAssociation() {
		return this.association;
	}
}
