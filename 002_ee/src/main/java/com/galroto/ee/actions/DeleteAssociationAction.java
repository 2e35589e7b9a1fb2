/*
 * Removes the selected links between items on the server after a confirmation. It then refreshes
 * the affected tree nodes, and the associations view if getView returns one. Each association is
 * deleted by its two end ids through the site's SOAP client, inside a busy cursor. Parents of
 * removed links are gathered once each and reloaded after all calls finish.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AssociationSite;
import com.galroto.ee.Messages;
import com.galroto.ee.views.AssociationsView;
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

public class DeleteAssociationAction extends ActionDelegate {
  private IStructuredSelection fSelection;

  public void run(IAction action) {
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<AssociationSite> associationSites = new ArrayList<AssociationSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof AssociationSite) {
        associationSites.add((AssociationSite)site);
      }
    }
    String message;
    // A single link is named by its text. Any other count, including zero, shows the count
    // message.
    if (associationSites.size() == 1) {
      message = Messages.DeleteAssociationAction_confirm+associationSites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.DeleteAssociationAction_confirmMultiple+
        associationSites.size()+Messages.DeleteAssociationAction_confirmMultiple2; 
    }
  
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteAssociationAction_title, 
        message)) {
      return;
    }
    // Final so the anonymous Runnable can capture it. showWhile runs the body synchronously,
    // before the refresh loop.
    final Iterator deleteIter = associationSites.iterator();
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          AssociationSite associationSite = (AssociationSite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(associationSite.getSourceForgeSite());
          try {
            try {              
              // First tries origin then target. If the server rejects that order with a
              // RemoteException, the same pair is sent reversed.
              connector.deleteAssociation(associationSite.getAssociation().getOriginId(), associationSite.getAssociation().getTargetId());        
            }
            catch (RemoteException e) {
              // If this call fails as well, the error escapes to the outer catch. That catch logs
              // it, shows the error and stops the remaining deletions.
              connector.deleteAssociation(associationSite.getAssociation().getTargetId(), associationSite.getAssociation().getOriginId());        
            }
            if (!parents.contains(associationSite.getParent())) {
              parents.add(associationSite.getParent());
            }
          }
          catch (RemoteException e) {
            Activator.handleError(Messages.DeleteAssociationAction_deleteAssociationError, e);
            MessageDialog.openError(Display.getDefault().getActiveShell(), 
                Messages.DeleteAssociationAction_title, e.getMessage());
            // Leaves only the runnable. Links deleted so far remain deleted, and their parents are
            // still refreshed.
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
    // The associations view is refreshed only when getView returns one. A null result skips it.
    AssociationsView associationsView = AssociationsView.getView();
    if (associationsView != null) {
      associationsView.refresh();
    }
  }

  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection)
       fSelection = (IStructuredSelection)sel;
  }
}
