/*
 * Deletes the selected document folders on the server after a yes/no question and refreshes the
 * nodes above them. The steps run in a fixed order: selection filtering, the confirmation text,
 * the per-folder SOAP call under a busy cursor, and then the refresh of each distinct parent. As a
 * result, the tree is reloaded only after every call has returned or the first one has failed.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.DocumentFolderSite;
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

public class DeleteFolderAction extends ActionDelegate {
    
  /**
   * Updated by selectionChanged. run reads it and needs it to be set beforehand.
   */
  private IStructuredSelection fSelection;

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<DocumentFolderSite> documentFolderSites = new ArrayList<DocumentFolderSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof DocumentFolderSite) {
        documentFolderSites.add((DocumentFolderSite)site);
      }
    }
    String message;
    // One folder is named directly. Other counts, zero included, use the count form, so 4 folders
    // give confirmMultiple + 4 + confirmMultiple2.
    if (documentFolderSites.size() == 1) {
      message = Messages.DeleteFolderAction_confirm+documentFolderSites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.DeleteFolderAction_confirmMultiple+
        documentFolderSites.size()+Messages.DeleteFolderAction_confirmMultiple2;
    }
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteFolderAction_title, 
        message)) {
      return;
    }
    // Final so the anonymous Runnable may capture it, and parents is final for the same reason.
    final Iterator deleteIter = documentFolderSites.iterator();
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          DocumentFolderSite documentFolderSite = (DocumentFolderSite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(documentFolderSite.getSourceForgeSite());
          try {
            connector.deleteDocumentFolder(
                documentFolderSite.getId());
            // Each parent is kept once, so sibling folders cause a single refresh.
            if (!parents.contains(documentFolderSite.getParent())) {
              parents.add(documentFolderSite.getParent());
            }
          }
          catch (RemoteException e) {
            Activator.handleError(Messages.DeleteFolderAction_deleteAction, e);
            MessageDialog.openError(Display.getDefault().getActiveShell(), 
                Messages.DeleteFolderAction_title, e.getMessage());
            // Only leaves the runnable. Remaining folders are skipped, and parents of folders
            // already deleted are still refreshed below.
            return;
          }
        }
      }
    });
    iter = parents.iterator();
    while (iter.hasNext()) {
      IGalroToSite parent = (IGalroToSite)iter.next();
      // The model node reloads first, and then the view redraws that node.
      parent.refresh();
      GalroToSiteView.getView().refresh(parent);
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection)
      fSelection = (IStructuredSelection)sel;
  }
}
