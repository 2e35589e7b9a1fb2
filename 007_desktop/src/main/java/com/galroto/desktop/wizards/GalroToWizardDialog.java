package com.galroto.desktop.wizards;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of a {@link GalroToWizard}: its page may add buttons to the
 * button bar.
 */
public class GalroToWizardDialog extends ClosableWizardDialog {

	private GalroToWizard wizard;

	public GalroToWizardDialog(Shell parentShell, GalroToWizard wizard) {
		super(parentShell, wizard);
		this.wizard = wizard;
		if (wizard.getParentDialog() == null) {
			wizard.setParentDialog(this);
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		wizard.getPage().createButtonsForButtonBar(parent, this);
		super.createButtonsForButtonBar(parent);
	}
}
