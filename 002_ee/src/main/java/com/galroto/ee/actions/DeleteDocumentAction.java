/*
 * Deletes the selected document files on the server once the user agrees, then reloads the nodes
 * that contained them. run keeps only document file sites from the stored selection and asks for
 * confirmation. It deletes each file by its document id under a busy cursor and records each
 * distinct parent. After the loop, those parents are refreshed in the model and then in the site
 * view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class DeleteDocumentAction extends ActionDelegate {

  private IStructuredSelection fSelection;

  public void run(IAction action) {      
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<DocumentFileSite> documentFileSites = new ArrayList<DocumentFileSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof DocumentFileSite) {
        documentFileSites.add((DocumentFileSite)site);
      }
    }
    String message;
    // Exactly one file is named in the question. For zero or several, the count is spliced between
    // two message parts, so 2 files yield confirmMultiple + 2 + confirmMultiple2.
    if (documentFileSites.size() == 1) {
      message = Messages.DeleteDocumentAction_confirm+documentFileSites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.DeleteDocumentAction_confirmMultiple+
        documentFileSites.size()+Messages.DeleteDocumentAction_confirmMultiple2; 
    }
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteDocumentAction_title, 
        message)) {
      return;
    }
    final Iterator deleteIter = documentFileSites.iterator();
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          DocumentFileSite documentFileSite = (DocumentFileSite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(documentFileSite.getSourceForgeSite());
          try {
            // The id comes from the wrapped document object returned by getDocument().
            connector.deleteDocument(documentFileSite.getDocument().getId());
            // contains relies on equals, so a folder holding several deleted files is refreshed
            // only once.
            if (!parents.contains(documentFileSite.getParent())) {
              parents.add(documentFileSite.getParent());
            }
          }
          catch (RemoteException e) {
            Activator.handleError(Messages.DeleteDocumentAction_deleteDocumentError, e);
            MessageDialog.openError(Display.getDefault().getActiveShell(), 
                Messages.DeleteDocumentAction_title, e.getMessage());
            // Ends the runnable only. Later files are skipped, earlier deletions stand, and their
            // parents are still refreshed.
            return;
          }
        }
      }
    });
    iter = parents.iterator();
    while( iter.hasNext() ) {
      IGalroToSite parent = (IGalroToSite)iter.next();
      parent.refresh();
      GalroToSiteView.getView().refresh(parent);
    }
  }

  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection) {
      fSelection = (IStructuredSelection)sel;
    }
  }
}
