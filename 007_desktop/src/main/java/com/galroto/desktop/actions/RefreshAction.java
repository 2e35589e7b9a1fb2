package com.galroto.desktop.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * "Refresh": fetches the children of the selected sites again; in the Sites
 * view's menu with no site selected, reads all root sites again.
 */
public class RefreshAction implements IViewActionDelegate, IObjectActionDelegate {

	private IStructuredSelection selection;

	public void init(IViewPart viewPart) {
		// the Sites view is found when run
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// the Sites view is found when run
	}

	public void run(IAction action) {
		GalroToSiteView view = GalroToSiteView.getView();
		boolean siteSelected = false;
		if (selection != null) {
			for (Object element : selection.toList()) {
				if (element instanceof IGalroToSite) {
					IGalroToSite site = (IGalroToSite) element;
					site.refresh();
					if (view != null) {
						view.refresh(site);
					}
					siteSelected = true;
				}
			}
		}
		if (!siteSelected && view != null) {
			for (TreeItem root : view.getTreeViewer().getTree().getItems()) {
				Object data = root.getData();
				if (data instanceof IGalroToSite) {
					((IGalroToSite) data).refresh();
				}
			}
			view.refresh();
		}
	}

	public void selectionChanged(IAction action, ISelection newSelection) {
		selection = newSelection instanceof IStructuredSelection ? (IStructuredSelection) newSelection : null;
	}
}
