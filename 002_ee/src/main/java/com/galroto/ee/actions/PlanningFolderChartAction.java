package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.Utils;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;

import java.net.URL;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * An abstract class that defines the methods that chart actions can override in order to 
 * customise the type of chart.
 * 
 *
 */
public abstract class PlanningFolderChartAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
    public PlanningFolderChartAction() {
        super();
    }
    
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (site instanceof PlanningFolderSite) {
				PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
				String path = getPath(planningFolderSite);
				try {
					URL url = new URL(path);
					String title = planningFolderSite.getPlanningFolder().getTitle() + " " //$NON-NLS-1$
							+ getName(); 

					// Open browser as a view
		            Utils.createBrowser(IWorkbenchBrowserSupport.AS_VIEW, null,
		            		title, title).openURL(url);

				} catch (Exception e) {
					Activator.handleError(e);
					// Notify the user
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderChartAction_view + getName(), e.getMessage());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			  fSelection = (IStructuredSelection) sel;
	    }
		action.setEnabled(isChartEnabled(fSelection));
	}
	
	/**
	 * Subclass can return false if they want to disable the action.
	 * Otherwise default is to return true.
	 * 
	 * @param selection
	 * @return
	 */
	public boolean isChartEnabled(IStructuredSelection selection) {
		return true;
	}
	
	/**
	 * Returns the url for this chart.
	 * 
	 * @param planningFolderSite
	 * @return
	 */
	public abstract String getPath(PlanningFolderSite planningFolderSite);
	
	/**
	 * Returns the name for this chart.
	 * 
	 * @return
	 */
	public abstract String getName();
	
}
