/*
 * Wraps the association wizard in a dialog so callers can open it and then read the new
 * association back, which stays null until the wizard's performFinish has run.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.tracker.core.model.Association;

import java.util.Set;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class NewAssociationWizardDialog extends WizardDialog {

	public NewAssociationWizardDialog(Shell parentShell, String fromTaskId, Set<Association> currentAssociations) {
		super(parentShell, new NewAssociationWizard(fromTaskId,currentAssociations));
	}

	public Association getNewAssociation() {
		return ((NewAssociationWizard) getWizard()).getNewAssociation();
	}
}
