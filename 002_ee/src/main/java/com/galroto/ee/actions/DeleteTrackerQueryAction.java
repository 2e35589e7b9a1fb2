/*
 * Removes saved tracker queries chosen in the site tree without asking for confirmation. run calls
 * discard on every selected QuerySite and collects each distinct parent. When the site view is
 * open, it refreshes those parents in the model and the view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.QuerySite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class DeleteTrackerQueryAction extends Action
	implements IObjectActionDelegate, IActionDelegate {
	
	/**
	 * Starts as the empty selection, so calling run before any selection event does nothing.
	 */
	StructuredSelection currentSelection = StructuredSelection.EMPTY;
	
	public DeleteTrackerQueryAction() {
		super();
	}
		
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		if(action.isEnabled()) {};
	}
	
	public void run(IAction action) {
		List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
		IStructuredSelection selection = currentSelection;
		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object selectedItem = iter.next();
			if (selectedItem instanceof QuerySite) {
				QuerySite querySite = (QuerySite)selectedItem;
				if (!parents.contains(querySite.getParent()))
					parents.add(querySite.getParent());
				querySite.discard();
			}
		};
		// Without an open site view the queries are still discarded, but no parent is refreshed.
		if (GalroToSiteView.getView() != null) {
			for (IGalroToSite parent : parents) {
				parent.refresh();
				GalroToSiteView.getView().refresh(parent);
  		}
		}
	}

   public void selectionChanged(IAction action, ISelection selection) {
   		// Only StructuredSelection instances are kept; any other selection, or null, resets the
   		// field to the empty selection.
   		currentSelection = (selection instanceof StructuredSelection) ?
				(StructuredSelection)selection : StructuredSelection.EMPTY;
	}	
}
