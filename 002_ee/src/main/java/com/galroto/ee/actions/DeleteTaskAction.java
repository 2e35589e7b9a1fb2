/*
 * Deletes the task nodes in the tree selection after one confirmation, then refreshes the nodes
 * that held them. selectionChanged keeps the latest structured selection and run reads it: items
 * that are not tasks are dropped, the user confirms the whole set, the server deletions run under
 * a busy cursor, and each distinct parent of a deleted task is refreshed in the model and then in
 * the view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.TaskSite;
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
 * Deletes the selected tasks.
 */
public class DeleteTaskAction extends ActionDelegate {

  /**
   * Set by selectionChanged; run reads it and expects it to be set before the action is invoked.
   */
  private IStructuredSelection fSelection;

  public void run(IAction action) {
    // Final so the busy-cursor runnable can add to it; each parent is held once, in the order
    // first met.
    final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
    final List<TaskSite> taskSites = new ArrayList<TaskSite>();
    Iterator iter = fSelection.iterator();
    while (iter.hasNext()) {
      Object site = iter.next();
      if (site instanceof TaskSite) {
        taskSites.add((TaskSite)site);
      }
    }
    String message;
    // A single task is named in the question; any other count, zero included, uses the count form.
    if (taskSites.size() == 1) {
      message = Messages.DeleteTaskAction_confirm+taskSites.get(0).getText()+"?"; //$NON-NLS-1$
    }
    else {
      message = Messages.DeleteTaskAction_confirmMultiple+ 
        taskSites.size()+ Messages.DeleteTaskAction_confirmMultiple2; 
    }
    
    if (!MessageDialog.openQuestion(
        Display.getDefault().getActiveShell(), 
        Messages.DeleteTaskAction_title, 
        message)) {
      return;
    }
    // Final so the anonymous runnable can walk it.
    final Iterator deleteIter = taskSites.iterator();
    
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        while (deleteIter.hasNext()) {
          TaskSite taskSite = (TaskSite)deleteIter.next();
          SoapClient connector = SoapClient.getSoapClient(taskSite.getSourceForgeSite());
          try {
            // The parent is recorded only after the server deletion returns, so only parents of
            // deleted tasks get refreshed.
            connector.deleteTask(taskSite.getId());
            if (!parents.contains(taskSite.getParent())) {
              parents.add(taskSite.getParent());
            }
          } catch (RemoteException e) {
            Activator.handleError(Messages.DeleteTaskAction_deleteTaskError, e);
            MessageDialog.openError(
              Display.getDefault().getActiveShell(), 
              Messages.DeleteTaskAction_title, e.getMessage());
            // The first failure is reported and ends the loop, leaving later tasks in place;
            // parents collected so far are still refreshed below.
            return;
          }
        }
      }
    });
    iter = parents.iterator();
    while( iter.hasNext() ) {
      IGalroToSite parent = (IGalroToSite)iter.next();
      // The model node is refreshed before the view so the view redraws from the new children.
      parent.refresh();
      GalroToSiteView.getView().refresh(parent);
    }
  }

  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection)
      fSelection = (IStructuredSelection)sel;
  }
}
