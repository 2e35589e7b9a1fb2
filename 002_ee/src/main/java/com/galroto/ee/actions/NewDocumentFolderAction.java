/*
 * Creates a document folder on the server for the first selected documents node or document folder
 * node, using a name and description entered in a dialog. The workbench calls selectionChanged to
 * store the selection, and run later reads that stored selection. The remote call runs inside a
 * busy indicator and reports any failure through a shared flag, which decides whether the site and
 * the site view are refreshed afterwards.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.CreateDocumentFolderDialog;
import com.galroto.ee.webclient.SoapClient;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Action to create a new document folder.
 */
public class NewDocumentFolderAction extends ActionDelegate {
    /**
     * Set inside the busy-indicator runnable and read after it returns, so a failed remote call
     * skips the refresh.
     */
    private boolean error;
    
    /**
     * Constructor for the action.
     */
    public NewDocumentFolderAction() {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
	public void run(IAction action) {
        // Cleared on every run so that a failure from an earlier run does not block the refresh
        // this time.
        error = false;
        Iterator iter = fSelection.iterator();
        while (iter.hasNext()) {
            Object site = iter.next();
            // Any other kind of selected element is skipped.
            if (site instanceof DocumentsSite || site instanceof DocumentFolderSite){
                final AbstractSourceForgeSite sfeeSite = (AbstractSourceForgeSite) site;
                CreateDocumentFolderDialog dialog = new CreateDocumentFolderDialog(Display.getDefault().getActiveShell());
                // If the dialog is cancelled, nothing is created, and the method still returns at
                // the end of this branch.
                if(dialog.open() == Window.OK){
                    // showWhile runs the runnable synchronously on the display thread, so the
                    // error flag is final before the check below.
                    BusyIndicator.showWhile(Display.getDefault(), new Runnable() { public void run() {

                    try {
                        SoapClient connector = SoapClient.getSoapClient(sfeeSite.getSourceForgeSite());
                        String folderId = null;
                        // For a folder node, the new folder is created inside that folder; for a
                        // documents node, it is created under the project's root folder, which is
                        // fetched from the server.
                        if(site instanceof DocumentFolderSite){
                            folderId = ((DocumentFolderSite)site).getId();
                        }
                        if(site instanceof DocumentsSite){
                            String projectId = ((DocumentsSite)site).getProjectId();
                            folderId = connector.getProjectRootFolderId(projectId);
                        }

                        connector.createDocumentFolder(
                                folderId, dialog.getFolderName(), dialog.getDescription());
                    } catch (Exception e) {
                        Activator.handleError(Messages.NewDocumentFolderAction_newDocumentFolderError, e);
                        MessageDialog
                                .openError(Display.getDefault().getActiveShell(),
                                        Messages.NewDocumentFolderAction_title, e.getMessage());
                        // Any exception, whether in the lookup or in creation, is logged and shown
                        // to the user, and the refresh is suppressed.
                        error = true;
                    }
                }});
                    if (!error) {
                        GalroToSiteView view = GalroToSiteView.getView();
                        if (view != null){
                            // The model node is refreshed before the viewer so that the view
                            // redraws the updated children.
                            sfeeSite.refresh();
                            view.refresh(sfeeSite);
                        }
                    }
                }
                return; // only one document folder is created
            }
        }

    }

    /**
     * Keeps the last structured selection; selections of other kinds are ignored and leave the
     * previous value unchanged.
     */
    private IStructuredSelection  fSelection;
    @Override
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection){
            fSelection = ((IStructuredSelection)sel);
        }
    }
    
}
