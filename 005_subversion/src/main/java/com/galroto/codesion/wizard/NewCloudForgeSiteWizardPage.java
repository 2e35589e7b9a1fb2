/*
 * Collects the organization, user and password of a new CloudForge site on one wizard page and
 * hands them on as Properties under the keys of CodesionSiteProvider; the page counts as complete
 * only once organization and user hold non-blank text.
 */
package com.galroto.codesion.wizard;

import com.galroto.codesion.CodesionSiteProvider;
import com.galroto.codesion.Messages;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The organization and account of a new CloudForge site.
 */
public class NewCloudForgeSiteWizardPage extends NewGalroToSiteWizardPage {

	private Text organizationText;

	private Text userText;

	private Text passwordText;

	private Button savePasswordButton;

	public NewCloudForgeSiteWizardPage(String pageName, String title) {
		super(pageName, title, null);
		// Starts incomplete so the wizard cannot move on or finish before the modify listener set
		// up in createControl sees an organization and a user.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText(Messages.NewCloudForgeSiteWizardPage_organization);
		organizationText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Gives the field a preferred width of 300 pixels, which widens the shared second column
		// and so the user and password fields too.
		data.widthHint = 300;
		organizationText.setLayoutData(data);
		new Label(composite, SWT.NONE).setText(Messages.NewCloudForgeSiteWizardPage_user);
		userText = new Text(composite, SWT.BORDER);
		userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(composite, SWT.NONE).setText(Messages.NewCloudForgeSiteWizardPage_password);
		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		savePasswordButton = new Button(composite, SWT.CHECK);
		savePasswordButton.setText(Messages.NewCloudForgeSiteWizardPage_savePassword);
		savePasswordButton.setSelection(true);
		data = new GridData();
		// Spans both columns so the check box gets a row of its own instead of sitting in the
		// label column.
		data.horizontalSpan = 2;
		savePasswordButton.setLayoutData(data);

		// Trimmed text must be non-empty: an organization of only spaces keeps the page
		// incomplete, while the password may stay empty.
		ModifyListener modifyListener = e -> setPageComplete(organizationText.getText().trim().length() > 0
				&& userText.getText().trim().length() > 0);
		organizationText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		setMessage(Messages.NewCloudForgeSiteWizardPage_message);
		setControl(composite);
	}

	/**
	 * Reads the widgets, so createControl must have run first; organization and user are trimmed,
	 * and the password is kept exactly as typed.
	 */
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty(CodesionSiteProvider.ORGANIZATION, organizationText.getText().trim());
		properties.setProperty(CodesionSiteProvider.USER, userText.getText().trim());
		properties.setProperty(CodesionSiteProvider.PASSWORD, passwordText.getText());
		properties.setProperty("savePassword", Boolean.toString(savePasswordButton.getSelection())); //$NON-NLS-1$
		return properties;
	}

}
