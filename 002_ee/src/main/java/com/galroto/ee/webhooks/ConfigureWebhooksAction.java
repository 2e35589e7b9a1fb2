/*
 * Lets a user edit the list of webhooks stored for a selected repository. run gets the server
 * connection, the repository object id and the project id from the current selection. initialize
 * then checks edit permission, finds or registers the webhooks integration-data namespace and
 * loads the stored JSON configuration, all under a cancellable progress dialog. The wizard edits
 * that configuration; when it closes with OK, setWebhooksConfiguration writes it back as JSON and,
 * for Git repositories, also re-saves the repository data. The steps share instance fields
 * (connection, ids, namespace id and loaded configuration), and each background step reports back
 * through the exception and canceled flags, which run checks afterwards.
 */
package com.galroto.ee.webhooks;

import com.galroto.desktop.Activator;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.IReplicaRepository;
import com.galroto.ee.ISourceForgeObjectSite;
import com.galroto.ee.ISourceForgeSiteChild;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that loads the webhooks configuration of the selected repository,
 * opens the configuration wizard and saves the result.
 */
public class ConfigureWebhooksAction extends Action implements
        IObjectActionDelegate, IActionDelegate {

    /**
     * Set by selectionChanged. With an empty selection, getFirstElement returns null and the site
     * lookup in run throws; the outer catch passes that to Activator.handleError.
     */
    private StructuredSelection currentSelection = StructuredSelection.EMPTY;
    private Connection connection;
    /**
     * Object id under which the configuration is stored; for a replica repository, run stores the
     * master's id here instead.
     */
    private String integrationDataObjectId;
    private String projectId;
    /**
     * Set only by initialize and reused when saving, so a save depends on initialize having run
     * earlier in the same run call.
     */
    private String webhooksNamespaceId;
    
    /**
     * Background steps store their failures here instead of throwing, and run checks it after each
     * progress dialog.
     */
    private Exception exception;
    private WebhooksConfiguration webhooksConfiguration;
    /**
     * Set when the user lacks edit permission or cancels the progress monitor; run then returns
     * without opening the wizard.
     */
    private boolean canceled;

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
	public void run(final IAction action) {
        // Cleared so that an error or cancel left over from an earlier invocation does not stop
        // this one.
        exception = null;
        canceled = false;
        try {
        	IGalroToSite selection = (IGalroToSite) currentSelection.getFirstElement();
        	webhooksConfiguration = null;
        	integrationDataObjectId = null;

        	// A child site returns its owning site directly; any other selection is cast to
        	// AbstractSourceForgeSite, so a selection of neither kind throws a ClassCastException
        	// that ends in the catch below.
        	SourceForgeSite teamForgeSite = selection instanceof ISourceForgeSiteChild ? ((ISourceForgeSiteChild)selection).getSourceForgeSite() :
        			((AbstractSourceForgeSite)selection).getSourceForgeSite();
        	SoapClient connector = SoapClient.getSoapClient(teamForgeSite);
        	connection = connector.getConnection();
        	
        	if (selection instanceof GerritRepositorySite) {
        		GerritRepositorySite gerritRepositorySite = (GerritRepositorySite)selection;
        		integrationDataObjectId = gerritRepositorySite.getObjectId();
        		projectId = gerritRepositorySite.getProjectId();
        	} else if (selection instanceof ISourceForgeObjectSite) {
        		ISourceForgeObjectSite subversionRepositorySite = (ISourceForgeObjectSite)selection;
        		
        		//if replica repository, get master ID instead
        		if (subversionRepositorySite instanceof IReplicaRepository) {
        			if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), IWebhooksConstants.CONFIGURATION_WIZARD_TITLE,
        					"You have selected a replica repository.  Do you wish to configure webhooks for the master repository?")) {
        				// Keeps the id up to where ".replica" starts, so an id such as
        				// "repoA.replica1" becomes "repoA".
        				integrationDataObjectId = 
        					subversionRepositorySite.getObjectId().substring(0, subversionRepositorySite.getObjectId().indexOf(".replica"));
        			} else {
        				// Declining ends the action before anything is loaded from the server.
        				return;
        			}
        		} else {
            		integrationDataObjectId = subversionRepositorySite.getObjectId();
        		}
        		// The casts assume that each object site is a GalroToSite whose parent is the site
        		// holding the project id.
        		GalroToSite galroToSite = (GalroToSite)subversionRepositorySite;
        		projectId = ((AbstractSourceForgeSite)galroToSite.getParent()).getProjectId();
        	}

        	// The progress dialog is modal, so this blocks until loading ends; results come back
        	// only through the fields.
        	initialize();
            if (exception != null) {
            	Activator.handleError(exception);
                MessageDialog.openError(Display.getDefault().getActiveShell(), IWebhooksConstants.CONFIGURATION_WIZARD_TITLE, exception.getMessage());
                return;
            }
            
            // A permission denial has already shown its own error dialog from the worker, so
            // nothing more is shown here.
            if (canceled) {
            	return;
            }
            
            // No stored data, a missing key and a JSON body without a webhooks array all end up
            // here as an empty configuration, so the wizard always receives a non-null object.
            if (this.webhooksConfiguration == null) {
            	this.webhooksConfiguration = new WebhooksConfiguration(new Webhook[0]);
            }
            
        	WebhooksConfigurationWizard wizard = new WebhooksConfigurationWizard(webhooksConfiguration, selection);
            WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
            // The wizard keeps the dialog so that finishAndClose can close it.
            wizard.setWizardDialog(wizardDialog);
            if (wizardDialog.open() == Window.OK) {
                // The wizard edited the same object it was given, and getWebhooksConfiguration
                // returns it. Save failures come back in exception, not as thrown errors.
                setWebhooksConfiguration(wizard.getWebhooksConfiguration(), wizard.getAdapterType());
                if (exception != null) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(), IWebhooksConstants.CONFIGURATION_WIZARD_TITLE, exception.getMessage());
                } else {
                    MessageDialog.openInformation(Display.getDefault().getActiveShell(), IWebhooksConstants.CONFIGURATION_WIZARD_TITLE,
                    		"Webhooks configuration has been saved.");
                }
            }
        } catch (Exception e) {
        	// Catches failures outside the background steps, such as selection casts or the
        	// connection lookup; these go only to handleError, and no dialog is shown.
        	Activator.handleError(e);
        }
    }

    /**
     * Runs three loading steps on a worker thread under a cancellable progress dialog. Results are
     * reported through exception, canceled, webhooksNamespaceId and webhooksConfiguration, not
     * through a return value.
     */
    private void initialize() {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {

            public void run(final IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
            	// Three units, one for each step: permission check, namespace lookup and
            	// configuration fetch.
            	monitor
                        .beginTask(
                                "Initialize Webhooks Configuration Wizard", 3); //$NON-NLS-1$

                try {
                	
                	monitor.subTask("Checking permission...");

                	if (!connection.getTeamForgeClient().hasPermission(projectId, IWebhooksConstants.OPERATION_EDIT_REPOSITORY, integrationDataObjectId)) {
                		canceled = true;
                		// The worker is not on the UI thread, so the error dialog has to be opened
                		// through syncExec.
                		Display.getDefault().syncExec(new Runnable() {
                			public void run() {
                                MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        IWebhooksConstants.CONFIGURATION_WIZARD_TITLE,
                                        "You must have edit permission for repository in order to configure webhooks.");                			
                			}
                		});
                	}

                	// The remaining units are reported so the progress bar completes; setting
                	// canceled makes run stop.
                	if (monitor.isCanceled() || canceled) {
                		canceled = true;
                        monitor.worked(3);
                        monitor.done();
                        return;
                	}

                	monitor.worked(1);
                	monitor.subTask("Getting webhooks integration data namespace id...");
                	
          		 	// If the namespace lookup throws for any reason, the namespace is registered
          		 	// instead; a failure during registration goes to the outer catch.
          		 	try {
        			 	webhooksNamespaceId = connection.getIntegrationDataClient().getNamespaceId(IWebhooksConstants.INTEGRATION_DATA_NAMESPACE);
          		 	} catch (Exception e) {
          		 		//fall back to registering the namespace
            		 	webhooksNamespaceId = connection.getIntegrationDataClient().registerNamespace(IWebhooksConstants.INTEGRATION_DATA_NAMESPACE);
          		 	}
          			
                	if (monitor.isCanceled()) {
                		canceled = true;
                        monitor.worked(2);
                        monitor.done();
                        return;
                	}

                	monitor.worked(1);
                	monitor.subTask("Getting webhooks configuration...");

      		 		String integrationData = null;
        			try {
        				integrationData = connection.getIntegrationDataClient().getDataByKey(webhooksNamespaceId, integrationDataObjectId, IWebhooksConstants.INTEGRATION_DATA_KEY_CONFIGURATION);
        			} catch (Exception e) {
        				// A key that has never been written is reported as an exception whose
        				// message starts with "No such object". That case leaves integrationData
        				// null, while any other error is rethrown.
        				if (!e.getMessage().startsWith("No such object")) {
        					throw e;
        				}
        			}

        			if (integrationData != null) {
        				Gson gson = new Gson();
        				webhooksConfiguration = gson.fromJson(integrationData, WebhooksConfiguration.class);

        				// sanity check
        				if (webhooksConfiguration != null && webhooksConfiguration.getWebhooks() == null) {
        	    	    	// JSON with no webhooks field deserializes with a null array; the
        	    	    	// configuration is dropped so run substitutes an empty one.
        	    	    	webhooksConfiguration = null;
        				}
        	        }

                	if (monitor.isCanceled()) {
                		canceled = true;
                        monitor.worked(1);
                        monitor.done();
                        return;
                	}

                	monitor.worked(1);
                } catch (Exception e) {
                    // Recorded for run to report; the runnable returns normally so the dialog
                    // closes.
                    exception = e;
                }
                monitor.done();
            }

        };
        // Both fork and cancelable are true; errors from the dialog itself, including
        // InvocationTargetException and InterruptedException, are also stored in exception.
        try {
            new ProgressMonitorDialog(Display.getDefault().getActiveShell())
                    .run(true, true, runnable);
        } catch (Exception e) {
            exception = e;
        }
    }

	/**
	 * Writes the configuration as JSON under the configuration key, using the namespace id and
	 * object id found earlier. For Git, it also reads the repository data and stores it back
	 * unchanged. RemoteException is caught inside; any other failure arrives at the dialog call.
	 */
	private void setWebhooksConfiguration(final WebhooksConfiguration webhooksConfiguration, final String adapterType) {
        // For example, "Git" gives 3 units (put, get, set) and "Subversion" gives 1 (put only).
        int workUnits = IWebhooksConstants.ADAPTER_TYPE_GIT.equals(adapterType) ? 3 : 1;
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

            public void run(final IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
            	monitor
                        .beginTask(
                                "Saving Webhooks Configuration", workUnits); //$NON-NLS-1$

                try {
                	Gson gson = new Gson();
                	// With Gson's default settings, null fields of each Webhook are left out of
                	// the JSON.
                	String integrationData = gson.toJson(webhooksConfiguration);
                	connection.getIntegrationDataClient().putDataByKey(
                		webhooksNamespaceId, integrationDataObjectId, IWebhooksConstants.INTEGRATION_DATA_KEY_CONFIGURATION, integrationData);
                	monitor.worked(1);
                	
                	//for git, also re-save the repository data
                	if (IWebhooksConstants.ADAPTER_TYPE_GIT.equals(adapterType)) {
                		RepositoryDO repositoryDO = connection.getScmClient().getRepositoryData(integrationDataObjectId);
                    	monitor.worked(1);
                		connection.getScmClient().setRepositoryData(repositoryDO);
                    	monitor.worked(1);
                	}
                } catch (RemoteException e) {
                	ConfigureWebhooksAction.this.exception = e;
                }
                monitor.done();
            }

        };
        try {
            new ProgressMonitorDialog(Display.getDefault().getActiveShell())
                    .run(true, true, runnable);
        } catch (Exception e) {
        	ConfigureWebhooksAction.this.exception = e;
        }
	}

	/* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    @Override
	public void selectionChanged(final IAction action,
            final ISelection selection) {
        // Any selection that is not a StructuredSelection is replaced by the empty selection.
        currentSelection = (selection instanceof StructuredSelection) ? (StructuredSelection) selection
                : StructuredSelection.EMPTY;

    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    @Override
	public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
        action.isEnabled();
    }
}
