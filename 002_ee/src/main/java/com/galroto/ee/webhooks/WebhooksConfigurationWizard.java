/*
 * Single-page wizard that edits a WebhooksConfiguration in place. On finish, it can first add a
 * URL that was typed but not added, then copies the page's webhooks into the object passed to the
 * constructor, which the caller reads back through getWebhooksConfiguration. On cancel, it asks
 * for confirmation if the page has unsaved changes. getAdapterType tells the caller whether the
 * selection is a Git repository.
 */
package com.galroto.ee.webhooks;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.GerritRepositorySite;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

public class WebhooksConfigurationWizard extends Wizard {

	private WebhooksConfiguration webhooksConfiguration;
	private IGalroToSite selection;
	private WebhooksConfigurationWizardWebhooksPage webhooksPage;
	private WizardDialog wizardDialog;
	
	public WebhooksConfigurationWizard(WebhooksConfiguration webhooksConfiguration, IGalroToSite selection) {
		super();
		this.webhooksConfiguration = webhooksConfiguration;
		this.selection = selection;
		setWindowTitle("Configure SCM Webhooks");
	}

	public void addPages() {
		// The page is created here, so performCancel and performFinish depend on addPages having
		// run first.
		webhooksPage = new WebhooksConfigurationWizardWebhooksPage(Activator.getDefault().getImageDescriptor("webhook_wizban.png"));
		addPage(webhooksPage);
	}

    public boolean performCancel() {

    	if (webhooksPage.isDirty()) {
            if (!MessageDialog.openQuestion(Display.getDefault().getActiveShell(), IWebhooksConstants.CONFIGURATION_WIZARD_TITLE, 
            		"Your webhooks configuration changes have not been saved.  Are you sure you want to cancel without saving your changes?")) {
            	// Returning false keeps the wizard open with its changes.
            	return false;
            }
    	}
    	
    	return super.performCancel();
	}

	public boolean performFinish() {
		
		String unaddedUrl = webhooksPage.getUnaddedWebhookUrl();
		
		if (unaddedUrl != null) {
            if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), IWebhooksConstants.CONFIGURATION_WIZARD_TITLE, 
            		"Do you want to add webhook " + unaddedUrl + " before saving your changes?")) {
            	// If the user declines, the typed URL stays out of the saved list.
            	webhooksPage.addWebhook();
            }
		}
		
		// Replaces the whole array on the shared configuration object, which the caller then
		// saves.
		webhooksConfiguration.setWebhooks(webhooksPage.getWebhooks());
		return true;
	}
	
	public void finishAndClose() {
		// Lets the page finish without the Finish button; setWizardDialog must be called before
		// this, because wizardDialog starts out null.
		if (performFinish()) {
			wizardDialog.close();
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// data access methods
	///////////////////////////////////////////////////////////////////////////////

	public void setWizardDialog(WizardDialog wizardDialog) {
		this.wizardDialog = wizardDialog;
	}

	public WebhooksConfiguration getWebhooksConfiguration() {
		return webhooksConfiguration;
	}

	public String getAdapterType() {
		// Any selection that is not a Git repository site is treated as Subversion.
		return (selection instanceof GerritRepositorySite) ? IWebhooksConstants.ADAPTER_TYPE_GIT : IWebhooksConstants.ADAPTER_TYPE_SUBVERSION;
	}

	public String getRepositoryName() {
		return selection.getText();
	}
}
