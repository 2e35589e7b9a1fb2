/*
 * Deletes the selected artifacts on the server after the user confirms, then refreshes the tree
 * nodes that held them. run filters the stored selection to artifact sites, builds a confirmation
 * text and, on approval, calls the SOAP client for each item under a busy cursor. Parents of
 * deleted items are collected without duplicates. Once all calls end, each parent is reloaded and
 * redrawn in the site view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.ArtifactSite;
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

public class DeleteArtifactAction extends ActionDelegate {

  private IStructuredSelection fSelection;

  public void run(IAction action) {
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<ArtifactSite> artifactSites = new ArrayList<ArtifactSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof ArtifactSite) {
        artifactSites.add((ArtifactSite)site);
      }
    }

    String message;
    // One item is named by its text. Any other count, zero included, uses the count form, so 3
    // items give DeleteTaskAction_confirmMultiple + 3 + DeleteArtifactAction_2.
    if (artifactSites.size() == 1) {
      message = 
        Messages.DeleteArtifactAction_0+
        artifactSites.get(0).getText()+"?"; //$NON-NLS-1$
    } else {
      message = 
        Messages.DeleteTaskAction_confirmMultiple+
        artifactSites.size()+ 
        Messages.DeleteArtifactAction_2; 
    }
  
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteArtifactAction_3, 
        message)) {
      return;
    }
    // Final so the anonymous Runnable can read it. showWhile runs the body at once on this thread,
    // so parents is complete when the refresh loop below starts.
    final Iterator deleteIter = artifactSites.iterator();
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          ArtifactSite artifactSite = (ArtifactSite)deleteIter.next();
          SoapClient connector = 
            SoapClient.getSoapClient(artifactSite.getSourceForgeSite());
          try {
            connector.deleteArtifact(
              artifactSite.getId());
            if (!parents.contains(artifactSite.getParent())) {
              parents.add(artifactSite.getParent());
            }
          } catch (RemoteException e) {
            Activator.handleError(Messages.DeleteArtifactAction_4, e);
            MessageDialog.openError(
              Display.getDefault().getActiveShell(), 
              Messages.DeleteArtifactAction_3, e.getMessage());
            // This return only leaves the runnable. Items after the failed one are not attempted,
            // those already deleted stay deleted, and their parents are still refreshed below.
            return;
          }
        }
      }
    });
    iter = parents.iterator();
    while (iter.hasNext()) {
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
