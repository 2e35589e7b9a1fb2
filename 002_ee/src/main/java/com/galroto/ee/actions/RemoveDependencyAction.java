/*
 * Removes the artifact dependency nodes in the tree selection after one confirmation, then
 * refreshes the nodes that held them. selectionChanged keeps the latest structured selection; run
 * keeps only dependency items, asks once for the whole set, removes each link on the server under
 * a busy cursor, and refreshes each distinct parent of a removed link, first in the model and then
 * in the view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.ArtifactDependencySite;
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

/**
 * Removes the selected artifact dependencies (the artifacts stay).
 */
public class RemoveDependencyAction extends ActionDelegate {

  /**
   * Stored by selectionChanged; run reads it and expects it to have been set first.
   */
  private IStructuredSelection fSelection;

  public void run(IAction action) {
    // Final so the busy-cursor runnable can fill it; a parent holding several removed links
    // appears once.
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<ArtifactDependencySite> dependencySites = new ArrayList<ArtifactDependencySite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof ArtifactDependencySite) {
        dependencySites.add((ArtifactDependencySite)site);
      }
    }
    String message;
    // One dependency is named in the question; zero or several use the count form, e.g. two links
    // put 2 between the message parts.
    if (dependencySites.size() == 1) {
      message = Messages.RemoveDependencyAction_confirm+dependencySites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.RemoveDependencyAction_confirmMultiple+ 
        dependencySites.size()+ Messages.RemoveDependencyAction_confirmMultiple2; 
    }
    
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.RemoveDependencyAction_title, 
        message)) {
      return;
    }
    // Final so the anonymous runnable can iterate it.
    final Iterator deleteIter = dependencySites.iterator();
    
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          ArtifactDependencySite dependencySite = (ArtifactDependencySite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(dependencySite.getSourceForgeSite());
          try {
            // A link is identified by the pair of its parent and child artifact ids, and the
            // parent is recorded only once the server call returns.
            connector.removeArtifactDependency(dependencySite.getParentId(), dependencySite.getChildId());
            if (!parents.contains(dependencySite.getParent())) {
              parents.add(dependencySite.getParent());
            }
          } catch (RemoteException e) {
            Activator.handleError(Messages.RemoveDependencyAction_removeDependencyError, e);
            MessageDialog.openError(
              Display.getDefault().getActiveShell(), 
              Messages.RemoveDependencyAction_title, e.getMessage());
            // Stops at the first failure after reporting it; links not yet reached remain, while
            // parents already collected are still refreshed.
            return;
          }
        }
      }
    });
    iter = parents.iterator();
    while( iter.hasNext() ) {
      IGalroToSite parent = (IGalroToSite)iter.next();
      // The model node is refreshed before the view so the view redraws from its new children.
      parent.refresh();
      GalroToSiteView.getView().refresh(parent);
    }
  }

  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection)
      fSelection = (IStructuredSelection)sel;
  }
}
