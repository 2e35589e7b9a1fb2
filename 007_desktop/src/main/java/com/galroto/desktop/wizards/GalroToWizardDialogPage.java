package com.galroto.desktop.wizards;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The one page of a {@link GalroToWizard}: the page gives the wizard its
 * title, its finish and cancel behaviour and may add buttons to the dialog.
 */
public abstract class GalroToWizardDialogPage extends WizardPage {

	protected GalroToWizardDialogPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/**
	 * Add buttons of the page to the dialog's button bar (before the Finish
	 * and Cancel buttons).
	 */
	public abstract void createButtonsForButtonBar(Composite parent, GalroToWizardDialog wizardDialog);

	/**
	 * Create the controls of the page in the composite.
	 */
	public abstract void createControls(Composite parent);

	/**
	 * The title of the dialog window.
	 */
	public abstract String getWindowTitle();

	/**
	 * @return whether the dialog may close
	 */
	public abstract boolean performCancel();

	/**
	 * @return whether the dialog may close
	 */
	public abstract boolean performFinish();

	/**
	 * Keep the settings of the page; called when the wizard finished.
	 */
	public abstract void saveSettings();

	/**
	 * Show the page's message.
	 */
	public abstract void setMessage();

	/**
	 * A composite for {@link #createControls(Composite)}, then the page's
	 * message.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createControls(composite);
		setMessage();
		setControl(composite);
	}
}
