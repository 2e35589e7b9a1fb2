/*
 * Represents a project's planning-folder root in the site tree. It loads the project's planning
 * folders over SOAP as child nodes, and may leave out hidden or frozen ones. On double-click it
 * opens the board the user chose last. It also accepts dropped planning folders and moves them
 * under the project. A per-project dialog setting decides whether hidden folders show, unless
 * showHiddenOverride is set, and a failed fetch becomes a single error child instead of an
 * exception.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.KanbanBoardAction;
import com.galroto.ee.actions.PlanningBoardAction;
import com.galroto.ee.actions.TaskBoardAction;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class PlanningFoldersSite extends AbstractSourceForgeSite implements
	IPlanningFolder {

	/**
	 * When non-null, this replaces the per-project dialog setting that decides whether hidden or
	 * frozen folders are listed.
	 */
	private Boolean showHiddenOverride;
	
    public boolean hasChildren() {
	return true;
    }

    protected IGalroToSite[] getChildSites() {
	return getPlanningFolders();
    }

    public String getText() {
	return Messages.PlanningFoldersSite_text;
    }

    public Image getImage() {
	ImageRegistry reg = Activator.getDefault().getImageRegistry();
	return reg.get("planning_folders.gif");   //$NON-NLS-1$
    }

    public IGalroToSite[] getPlanningFolders() {
	boolean showHidden = true;
	if (showHiddenOverride == null) {
		try {
			// The key is the project id plus .showHidden; if reading it throws, the exception is
			// swallowed and showHidden stays true.
			showHidden = Activator.getDefault().getDialogSettings().getBoolean(getProjectId()
					+ ".showHidden");
		} catch (Exception x ) {}
	} else {
		showHidden = showHiddenOverride.booleanValue();
	}

	final SoapClient connector = SoapClient
		.getSoapClient(getSourceForgeSite());
	Collection<IGalroToSite> planningFolders = null;
	final List shownPlanningFoldersList = new ArrayList();
	try {
	    boolean includeSummary = false;
	    planningFolders = connector.getPlanningFolders(getProjectId(), false, includeSummary, getProjectId());
	    for (IGalroToSite planningFolderBase: planningFolders) {
	    	// The cast assumes every returned site is a PlanningFolderSite; only folders that pass
	    	// the filter get this node as parent.
	    	PlanningFolderSite planningFolder = (PlanningFolderSite)planningFolderBase;
	    	if (showHidden || !planningFolder.getPlanningFolder().isHiddenOrFrozen()) {
	    		planningFolderBase.setParent(this);
	    		shownPlanningFoldersList.add(planningFolderBase);
	    	}
	    }	    
	} catch (final RemoteException e) {
	    // A RemoteException is reported, then returned as a lone ExceptionSite child carrying its
	    // message, so the tree shows the error in place of folders.
	    com.galroto.desktop.Activator.handleError(e);
	    ExceptionSite exceptionSite = new ExceptionSite(e);
	    exceptionSite.setText(e.getMessage());
	    exceptionSite.setParent(this);
	    return new IGalroToSite[] { exceptionSite };
	}
	// planningFolders stays null only if the connector returned null, which yields an empty array.
	if (planningFolders != null) {
	    return new ArrayList<IGalroToSite>(shownPlanningFoldersList)
		.toArray(new IGalroToSite[0]);
	}
	return new IGalroToSite[0];
    }

    public void doubleClick(StructuredViewer viewer) {

	String lastOpenWith = Activator.getDefault().getDialogSettings().get(
		PlanningFolderSite.LAST_OPEN_WITH);
	// With no stored choice the planning board opens; BROWSER hands off to the inherited
	// double-click behaviour.
	if (lastOpenWith == null)
	    lastOpenWith = PlanningFolderSite.PLANNING_BOARD;
	if (lastOpenWith.equals(PlanningFolderSite.BROWSER))
	    super.doubleClick(viewer);
	else {
	    // One-element selection wrapping this node, so the board actions treat the project root as
	    // the chosen planning folder.
	    IStructuredSelection selection = new IStructuredSelection() {
		public Object getFirstElement() {
		    return PlanningFoldersSite.this;
		}

		public Iterator iterator() {
		    return toList().iterator();
		}

		public int size() {
		    return 1;
		}

		public Object[] toArray() {
		    Object[] array = { PlanningFoldersSite.this };
		    return array;
		}

		public List toList() {
		    List list = new ArrayList();
		    list.add(PlanningFoldersSite.this);
		    return list;
		}

		public boolean isEmpty() {
		    return false;
		}
	    };
	    ActionDelegate action;
	    if (lastOpenWith.equals(PlanningFolderSite.TASK_BOARD))
		action = new TaskBoardAction();
	    else if (lastOpenWith.equals(PlanningFolderSite.KANBAN_BOARD))
		action = new KanbanBoardAction();
	    else
		action = new PlanningBoardAction();
	    // The action receives its target only through this selection, so it must be set before
	    // run, which gets null.
	    action.selectionChanged(null, selection);
	    action.run(null);
	}
    }

    public AbstractSourceForgeSite getSite() {
	return this;
    }

    /**
     * The project root acts as a planning folder, so its id is the project id.
     */
    public String getPlanningFolderId() {
	return getProjectId();
    }

    public Boolean getShowHiddenOverride() {
	return showHiddenOverride;
    }
    
    public void setShowHiddenOverride(Boolean showHiddenOverride) {
	this.showHiddenOverride = showHiddenOverride;
   }
    
    @SuppressWarnings("unchecked")
    public void drop(DropTargetEvent event) {
	if (event.data instanceof IGalroToSite[]) {
	    IGalroToSite[] droppedSites = (IGalroToSite[]) event.data;
	    List<String> droppedPlanningFolders = new ArrayList<String>();
	    for (IGalroToSite site : droppedSites) {
		// The id is cut from index 7 up to " parent:", so a site whose text is sfeeId:plan12
		// parent:x yields plan12.
		if (site.toString().startsWith("sfeeId:plan")) {  //$NON-NLS-1$
		    int index = site.toString().indexOf(" parent:");  //$NON-NLS-1$
		    droppedPlanningFolders.add(site.toString().substring(7,
			    index));
		}
	    }
	    // Nothing is moved if no dropped item is a planning folder or the user declines the
	    // confirmation.
	    if (droppedPlanningFolders.size() > 0) {
		if (!MessageDialog.openQuestion(Display.getDefault()
			.getActiveShell(),
			Messages.PlanningFoldersSite_movePlanningFolder,
			Messages.PlanningFoldersSite_confirmMove))
		{
		    return;
		}
		final SoapClient connector = SoapClient
			.getSoapClient(getSourceForgeSite());
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
		    public void run() {
			for (String droppedSite : droppedPlanningFolders) {
			    try {

				connector.movePlanningFolder(droppedSite,
					getProjectId());
			    } catch (Exception e) {
				// Rule violations are shown without being logged; any failure ends the loop,
				// leaving earlier moves in place.
				if (!(e instanceof PlanningFolderRuleViolationException))
				    com.galroto.desktop.Activator.handleError(e);
				MessageDialog.openError(Display.getDefault()
					.getActiveShell(),
					Messages.PlanningFoldersSite_movePlanningFolder, e
					    .getMessage());
				return;
			    }
			}
		    }
		});
		// Children are reloaded and redrawn only when the site view is open.
		if (GalroToSiteView.getView() != null) {
		    refresh();
		    GalroToSiteView.getView().refresh(this);
		}
	    }
	}
    }
}
