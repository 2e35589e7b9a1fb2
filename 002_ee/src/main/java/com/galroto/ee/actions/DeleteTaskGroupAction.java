/*
 * Deletes the task group nodes in the tree selection after one confirmation and refreshes their
 * parents. selectionChanged stores the latest structured selection; run filters it to task groups,
 * asks once for the whole set, deletes each group on its own site's server while a busy cursor
 * shows, and then refreshes every distinct parent of a deleted group in the model and in the view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.TaskGroupSite;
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
 * Deletes the selected task groups.
 */
public class DeleteTaskGroupAction extends ActionDelegate {

  /**
   * Written by selectionChanged and read by run, which expects a selection to have been stored
   * first.
   */
  private IStructuredSelection fSelection;

  public void run(IAction action) {
    // Final because the busy-cursor runnable fills it; a parent shared by several groups is listed
    // only once.
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<TaskGroupSite> taskGroupSites = new ArrayList<TaskGroupSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof TaskGroupSite) {
        taskGroupSites.add((TaskGroupSite)site);
      }
    }
    String message;
    // Exactly one group is named in the question; zero or several use the count form, e.g. three
    // groups put 3 between the two message parts.
    if (taskGroupSites.size() == 1) {
      message = Messages.DeleteTaskGroupAction_confirm+taskGroupSites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.DeleteTaskGroupAction_confirmMultiple+ 
        taskGroupSites.size()+ Messages.DeleteTaskGroupAction_confirmMultiple2; 
    }
    
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteTaskGroupAction_title, 
        message)) {
      return;
    }
    // Final so the anonymous runnable can step through it.
    final Iterator deleteIter = taskGroupSites.iterator();
    
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          TaskGroupSite taskGroupSite = (TaskGroupSite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(taskGroupSite.getSourceForgeSite());
          try {
            // Each group's own site supplies the connection, so groups from different sites can be
            // deleted in one run.
            connector.deleteTaskGroup(taskGroupSite.getId());
            if (!parents.contains(taskGroupSite.getParent())) {
              parents.add(taskGroupSite.getParent());
            }
          } catch (RemoteException e) {
            Activator.handleError(Messages.DeleteTaskGroupAction_deleteTaskGroupError, e);
            MessageDialog.openError(
              Display.getDefault().getActiveShell(), 
              Messages.DeleteTaskGroupAction_title, e.getMessage());
            // Stops at the first failure after reporting it; groups not yet reached stay, and
            // parents of groups already deleted are refreshed.
            return;
          }
        }
      }
    });
    iter = parents.iterator();
    while( iter.hasNext() ) {
      IGalroToSite parent = (IGalroToSite)iter.next();
      // The model node is refreshed first so the view shows its updated children.
      parent.refresh();
      GalroToSiteView.getView().refresh(parent);
    }
  }

  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection)
      fSelection = (IStructuredSelection)sel;
  }
}
