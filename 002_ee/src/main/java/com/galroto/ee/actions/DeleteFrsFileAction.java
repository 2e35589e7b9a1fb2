/*
 * Deletes the selected FRS files on the server after confirmation and refreshes the nodes that
 * held them. run filters the stored selection and asks the user. It then sends one SOAP delete per
 * file, by site id, under a busy cursor. Each distinct parent is gathered, and once the loop ends
 * it is refreshed in the model and in the site view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FrsFileSite;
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

public class DeleteFrsFileAction extends ActionDelegate {

  private IStructuredSelection fSelection;

  public void run(IAction action) {
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<FrsFileSite> frsFileSites = new ArrayList<FrsFileSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof FrsFileSite) {
        frsFileSites.add((FrsFileSite)site);
      }
    }
    String message;
    // A single file is named by its text. Any other count, even zero, takes the count message.
    if (frsFileSites.size() == 1) {
      message = Messages.DeleteFrsFileAction_confirm+frsFileSites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.DeleteFrsFileAction_confirmMultiple+ 
        frsFileSites.size()+ Messages.DeleteFrsFileAction_confirmMultiple2; 
    }
    
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteFrsFileAction_title, 
        message)) {
      return;
    }
    final Iterator deleteIter = frsFileSites.iterator();
    
    // showWhile runs the body synchronously with a busy cursor, so parents is filled before the
    // refresh loop below reads it.
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          FrsFileSite frsFileSite = (FrsFileSite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(frsFileSite.getSourceForgeSite());
          try {
            connector.deleteFrsFile(frsFileSite.getId());
            // contains uses equals, keeping each parent once so that it is refreshed once.
            if (!parents.contains(frsFileSite.getParent())) {
              parents.add(frsFileSite.getParent());
            }
          } catch (RemoteException e) {
            Activator.handleError(Messages.DeleteFrsFileAction_deleteFileError, e);
            MessageDialog.openError(
              Display.getDefault().getActiveShell(), 
              Messages.DeleteFrsFileAction_title, e.getMessage());
            // Exits only the runnable. Files after the failed one are not tried, while files
            // already deleted stay deleted and their parents are still refreshed.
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
    if (sel instanceof IStructuredSelection)
      fSelection = (IStructuredSelection)sel;
  }
}
