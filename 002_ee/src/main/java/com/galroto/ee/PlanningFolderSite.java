/*
 * Represents one planning folder as a node in the navigator tree. It pairs an id given at
 * construction with a PlanningFolder model set later through setPlanningFolder. Children are
 * fetched over SOAP on demand and filtered for hidden or frozen folders. The node also supplies
 * its icon, label and property-sheet values, opens a board when double-clicked, and moves dropped
 * planning folders under itself. Most methods read the model, so setPlanningFolder must be called
 * before getImage, getText, compareTo, toString, drop or getPropertyValue.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeletePlanningFolderAction;
import com.galroto.ee.actions.KanbanBoardAction;
import com.galroto.ee.actions.PlanningBoardAction;
import com.galroto.ee.actions.TaskBoardAction;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;
import com.galroto.teamforge.api.planning.PlanningFolderSummaryDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class PlanningFolderSite extends AbstractSourceForgeSite implements
	IPlanningFolder {
    /**
     * Built once by the static block below and shared by every instance: the inherited descriptors
     * first, then ten folder-specific ones in the order added.
     */
    public static List customDescriptors = new ArrayList();

    private PlanningFolder planningFolder;
    /**
     * Null means the per-project dialog setting decides whether hidden folders are listed; any
     * non-null value takes precedence over that setting.
     */
    private Boolean showHiddenOverride;
    
    /**
     * Set only by the constructor and used for the SOAP child query and toString;
     * getPlanningFolderId reads the model's id instead.
     */
    private String id;

    /**
     * Each P_ID_ key is matched in getPropertyValue, and its P_ partner is the label shown in the
     * property sheet; P_FOLDER_TYPE is a literal rather than a Messages entry.
     */
    public static String P_ID_ID = "id"; //$NON-NLS-1$
    public static String P_ID = Messages.ForumSite_fileId;
    public static String P_ID_TITLE = "title"; //$NON-NLS-1$
    public static String P_TITLE = Messages.ForumSite_title;
    public static String P_ID_START_DATE = "startDate"; //$NON-NLS-1$
    public static String P_START_DATE = Messages.PlanningFolderSite_startDate;
    public static String P_ID_END_DATE = "endDate"; //$NON-NLS-1$
    public static String P_END_DATE = Messages.PlanningFolderSite_endDate;
    public static String P_ID_STATUS = "status"; //$NON-NLS-1$
    public static String P_STATUS = Messages.PlanningFolderSite_0;
    public static String P_ID_RELEASE = "release"; //$NON-NLS-1$
    public static String P_RELEASE = Messages.PlanningFolderSite_1;
    public static String P_ID_CAPACITY = "capacity"; //$NON-NLS-1$
    public static String P_CAPACITY = Messages.PlanningFolderSite_2;
    public static String P_ID_POINTS_CAPACITY = "pointsCapacity"; //$NON-NLS-1$
    public static String P_POINTS_CAPACITY = Messages.PlanningFolderSite_3;
    public static String P_ID_BURNDOWN_VIEW_MODE = "burndownViewMode"; //$NON-NLS-1$
    public static String P_BURNDOWN_VIEW_MODE = Messages.PlanningFolderSite_4;
    public static String P_ID_FOLDER_TYPE = "folderType"; //$NON-NLS-1$
    public static String P_FOLDER_TYPE = "Folder Type"; //$NON-NLS-1$

    /**
     * LAST_OPEN_WITH is the dialog-settings key whose stored value, one of the four constants
     * below, picks what doubleClick opens.
     */
    public static final String LAST_OPEN_WITH = "planningFolder_openWith"; //$NON-NLS-1$
    public static final String BROWSER = "browser"; //$NON-NLS-1$
    public static final String TASK_BOARD = "taskboard"; //$NON-NLS-1$
    public static final String PLANNING_BOARD = "planningboard"; //$NON-NLS-1$
    public static final String KANBAN_BOARD = "kanbanboard"; //$NON-NLS-1$

    static {
	customDescriptors.addAll(descriptors);
	customDescriptors.add(new PropertyDescriptor(P_ID_ID,
		P_ID));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_TITLE, P_TITLE));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_START_DATE, P_START_DATE));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_END_DATE, P_END_DATE));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_STATUS, P_STATUS));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_CAPACITY, P_CAPACITY));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_POINTS_CAPACITY, P_POINTS_CAPACITY));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_RELEASE, P_RELEASE));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_BURNDOWN_VIEW_MODE, P_BURNDOWN_VIEW_MODE));
	customDescriptors.add(new PropertyDescriptor(
		P_ID_FOLDER_TYPE, P_FOLDER_TYPE));
    }

    /**
     * Leaves planningFolder null, so the caller must follow up with setPlanningFolder.
     */
    public PlanningFolderSite(String planningFolderId, String title, String path) {
	id = planningFolderId;
	super.setSiteUrl(path);
	super.setText(title);
    }

    @Override
    public Image getImage() {
	boolean isHidden = planningFolder.isHidden();
        String pfType = planningFolder.getFolderType();
	String imgKey = isHidden ? "planning_folder_hidden.gif" : "planning_folder.gif";  //$NON-NLS-1$//$NON-NLS-2$
	// The type check ignores case, and a null or unknown type keeps the generic image; for example
	// a hidden folder of type "Release" gets "inactiverelease16.png".
	if ("iteration".equalsIgnoreCase(pfType)) {  //$NON-NLS-1$
	    imgKey = isHidden ? "inactiveiteration16.png" : "activeiteration16.png"; //$NON-NLS-1$//$NON-NLS-2$
	} else if ("release".equalsIgnoreCase(pfType)) { //$NON-NLS-1$
	    imgKey = isHidden ? "inactiverelease16.png" : "activerelease16.png"; //$NON-NLS-1$//$NON-NLS-2$
	}
	Image image = Activator.getDefault().getImageRegistry().get(imgKey);
	// The registry image is passed through the decorator together with the model, so overlays can
	// depend on the folder's state.
	return Activator.getDefault().getDecorator().getImage(image, planningFolder);
    }

    @Override
    public IActionDelegate getDeleteAction() {
	DeletePlanningFolderAction deleteAction = new DeletePlanningFolderAction();
	// The delete action is primed with the whole current selection of the site view, not just this
	// node, so it may act on several folders.
	deleteAction.selectionChanged(null, GalroToSiteView
		.getView().getSelection());
	return deleteAction;
    }
    
    public Boolean getShowHiddenOverride() {
	return showHiddenOverride;
    }
    
    public void setShowHiddenOverride(Boolean showHiddenOverride) {
	this.showHiddenOverride = showHiddenOverride;
   }

    public PlanningFolder getPlanningFolder() {
	return planningFolder;
    }

    public void setPlanningFolder(PlanningFolder planningFolder) {
	this.planningFolder = planningFolder;
    }

    public String getId() {
	return id;
    }
    
    public String getObjectId() {
        return getId();
    }

    public boolean hasChildren() {
	// Always true, so the tree shows an expand control without fetching; children are fetched only
	// when getChildSites runs.
	return true;
    }

    public int compareTo(Object compareToObject) {
	if (compareToObject instanceof PlanningFolderSite) {
	    PlanningFolderSite compareTo = (PlanningFolderSite) compareToObject;
	    // Two planning folder sites are ordered by their models; any other object falls back to
	    // the inherited ordering.
	    return planningFolder.compareTo(compareTo.getPlanningFolder());
	}
	return super.compareTo(compareToObject);
    }

    protected IGalroToSite[] getChildSites() {
	// Stays true if reading the setting throws, so a failed lookup shows every folder.
	boolean showHidden = true;
	if (showHiddenOverride == null) {
		try {
			showHidden = Activator.getDefault().getDialogSettings().getBoolean(getProjectId()
					+ ".showHidden");
		} catch (Exception x ) {}
	} else {
		showHidden = showHiddenOverride.booleanValue();
	}
	final List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
	IGalroToSite[] planningFolders = getPlanningFolders();

	for (IGalroToSite planningFolder : planningFolders) {
		boolean include;
		// Non-folder children, such as the error node getPlanningFolders returns on failure, are
		// always kept so the problem stays visible.
		if (!(planningFolder instanceof PlanningFolderSite)) {
			include = true;
		} else {
			PlanningFolderSite planningFolderSite = (PlanningFolderSite)planningFolder;
			// A hidden or frozen folder is dropped only when hidden folders are not being shown.
			include = showHidden || !planningFolderSite.getPlanningFolder().isHiddenOrFrozen();
		}
		if (include) {
			// Each kept child is re-parented to this node before being returned.
			planningFolder.setParent(this);
			childSites.add(planningFolder);
		}
	}
	
	IGalroToSite[] childSiteArray = new IGalroToSite[childSites.size()];
	childSites.toArray(childSiteArray);
	return childSiteArray;
    }
    
    @Override
    public String getText() {
    	// With a summary the label becomes, for example, "Sprint 1 (40/12/30)": estimated,
    	// remaining and actual effort, in that order.
    	if (planningFolder.getSummary() != null) {
    	    PlanningFolderSummaryDO summary = planningFolder.getSummary();
    	    return super.getText() + " (" + summary.getEstimatedEffortSummary() + "/" + summary.getRemainingEffortSummary() + "/" + summary.getActualEffortSummary() + ")";
    	}
    	return super.getText();
    }

    public IGalroToSite[] getPlanningFolders() {
	final SoapClient connector = SoapClient
		.getSoapClient(getSourceForgeSite());
	Collection<IGalroToSite> planningFolders = null;
	try {
	    boolean includeSummary = false;
	    // Queries by this site's own id within its project, with the summary flag off.
	    planningFolders = connector.getPlanningFolders(getId(), false, includeSummary, getProjectId());
	} catch (final RemoteException e) {
	    // The error is reported and a single ExceptionSite carrying its message is returned, so
	    // the tree shows one error child instead of an empty folder.
	    com.galroto.desktop.Activator.handleError(e);
	    ExceptionSite exceptionSite = new ExceptionSite(e);
	    exceptionSite.setText(e.getMessage());
	    exceptionSite.setParent(this);
	    return new IGalroToSite[] { exceptionSite };
	}
	// A null result from the client yields an empty array.
	if (planningFolders != null) {
	    return new ArrayList<IGalroToSite>(
			planningFolders)
		.toArray(new IGalroToSite[0]);
	}
	return new IGalroToSite[0];
    }
    
    @Override
    public void doubleClick(StructuredViewer viewer) {
	String lastOpenWith = Activator.getDefault().getDialogSettings().get(
	    LAST_OPEN_WITH);
	// With nothing stored, the planning board is the default; any stored value not matched below
	// also ends up opening the planning board.
	if (lastOpenWith == null)
	    lastOpenWith = PLANNING_BOARD;
	if (lastOpenWith.equals(BROWSER))
	    super.doubleClick(viewer);
	else {
	    // A fixed one-element selection holding only this site, so the board opens for this folder
	    // whatever the viewer has selected.
	    IStructuredSelection selection = new IStructuredSelection() {
		public Object getFirstElement() {
		    return PlanningFolderSite.this;
		}

		public Iterator iterator() {
		    return toList().iterator();
		}

		public int size() {
		    return 1;
		}

		public Object[] toArray() {
		    Object[] array = { PlanningFolderSite.this };
		    return array;
		}

		public List toList() {
		    List list = new ArrayList();
		    list.add(PlanningFolderSite.this);
		    return list;
		}

		public boolean isEmpty() {
		    return false;
		}
	    };
	    ActionDelegate action;
	    if (lastOpenWith.equals(TASK_BOARD))
		action = new TaskBoardAction();
	    else if (lastOpenWith.equals(KANBAN_BOARD))
		action = new KanbanBoardAction();
	    else
		action = new PlanningBoardAction();
	    // selectionChanged must come before run so the action knows which folder to open.
	    action.selectionChanged(null, selection);
	    action.run(null);
	}
    }

    @SuppressWarnings("unchecked")
    public void drop(DropTargetEvent event) {
	// Dropped sites are recognised by their toString form "sfeeId:<id> parent:<parentId>";
	// substring(7, index) strips the seven-character "sfeeId:" prefix, so "sfeeId:plan12
	// parent:plan3" gives "plan12". Only ids starting with "plan" are collected.
	if (event.data instanceof IGalroToSite[]) {
	    IGalroToSite[] droppedSites = (IGalroToSite[]) event.data;
	    List<String> droppedPlanningFolders = new ArrayList<String>();
	    for (IGalroToSite site : droppedSites) {
		if (site.toString().startsWith("sfeeId:plan")) {  //$NON-NLS-1$
		    int index = site.toString().indexOf(" parent:");  //$NON-NLS-1$
		    droppedPlanningFolders.add(site.toString().substring(7,
			    index));
		}
	    }
	    if (droppedPlanningFolders.size() > 0) {
		// Cancelling the confirmation returns before any server call is made.
		if (!MessageDialog.openQuestion(Display.getDefault()
			.getActiveShell(),
			Messages.PlanningFolderSite_movePlanningFolder, 
			Messages.PlanningFolderSite_confirmMove + getText() + "?")) //$NON-NLS-1$
		{
		    return;
		}
		final SoapClient connector = SoapClient
			.getSoapClient(getSourceForgeSite());
		final List<String> movedPlanningFolders = new ArrayList<String>();
		// The moves run one by one on the UI thread behind a busy cursor. The first subfolder
		// conflict or exception stops the loop, and moves already done stay done and remain
		// recorded.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
		    public void run() {
			for (String droppedSite : droppedPlanningFolders) {
			    try {
				// A folder may not be moved into one of its own descendants.
				if (!connector.isSubPlanningFolder(droppedSite,
					planningFolder.getId())) 
				{
				    connector.movePlanningFolder(droppedSite,
					    planningFolder.getId());
				    movedPlanningFolders.add(droppedSite);
				} else {
				    MessageDialog.openError(Display
					    .getDefault().getActiveShell(),
					    Messages.PlanningFolderSite_movePlanningFolder,
					    Messages.Move_folderIntoSubfolderError);
				    return;
				}
			    } catch (Exception e) {
				// Rule violations are still shown to the user but are not passed to the global
				// error handler.
				if (!(e instanceof PlanningFolderRuleViolationException))
				    com.galroto.desktop.Activator.handleError(e);
				MessageDialog.openError(Display.getDefault()
					.getActiveShell(),
					Messages.PlanningFolderSite_movePlanningFolder, e
					    .getMessage());
				return;
			    }
			}
		    }
		});
		// Listeners receive only the folders that actually moved: created entries carry the new
		// parent and deleted entries the old one.
		List<PlanningFolder> created = new ArrayList<PlanningFolder>();
		List<PlanningFolder> deleted = new ArrayList<PlanningFolder>();
		for (String droppedSite : movedPlanningFolders) {
		    PlanningFolder movedFolder = new PlanningFolder();
		    movedFolder.setId(droppedSite);
		    movedFolder.setParentFolderId(planningFolder.getId());
		    created.add(movedFolder);
		}
		for (IGalroToSite site : droppedSites) {
                         if (site.toString().startsWith("sfeeId:plan")) {  //$NON-NLS-1$
                                 int index = site.toString().indexOf(" parent:");                 //$NON-NLS-1$
                                 PlanningFolder deletedFolder = new PlanningFolder();
                                 deletedFolder.setId(site.toString()
                                                 .substring(7, index));
                                 // index + 8 skips the eight characters of " parent:", so
                                 // "sfeeId:plan12 parent:plan3" yields the old parent "plan3".
                                 deletedFolder.setParentFolderId(site.toString()
                                                 .substring(index + 8));
                                 if (movedPlanningFolders.contains(deletedFolder.getId()))
                                         deleted.add(deletedFolder);
                         }
                }                
                // The deleted list is sent with code 2 before the created list is sent with code
                // 0.
                Activator.getDefault().notifyPlanningFolderListeners(deleted,
                                2);  
                Activator.getDefault().notifyPlanningFolderListeners(created,
                    	  0);		
	    }
	}
    }

    public String toString() {
	// drop parses this exact format back into an id and a parent id, so any change here must be
	// matched there; a null parent id prints as "null".
	return "sfeeId:" + getId() + " parent:" + planningFolder.getParentFolderId(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public AbstractSourceForgeSite getSite() {
	return this;
    }

    public String getPlanningFolderId() {
	return planningFolder.getId();
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
	// Returns a new array over the shared static list, so every instance exposes the same
	// descriptors.
	return (IPropertyDescriptor[]) customDescriptors
		.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    public Object getPropertyValue(Object propKey) {
	// Null model fields map to an empty string so the property sheet never shows "null"; keys not
	// handled here go to the inherited lookup.
	if (P_ID_ID.equals(propKey))
	    return getId();
	else if (P_ID_TITLE.equals(propKey))
	    return planningFolder.getTitle();
	else if (P_ID_DESCRIPTION.equals(propKey)) {
	    if (planningFolder.getDescription() == null)
		return ""; //$NON-NLS-1$
	    return planningFolder.getDescription();
	} else if (P_ID_START_DATE.equals(propKey)) {
	    if (planningFolder.getStartDate() == null)
		return ""; //$NON-NLS-1$
	    return planningFolder.getStartDate().toString();
	} else if (P_ID_END_DATE.equals(propKey)) {
	    if (planningFolder.getEndDate() == null)
		return ""; //$NON-NLS-1$
	    return planningFolder.getEndDate().toString();
	} else if (P_ID_STATUS.equals(propKey)) {
	    if (planningFolder.getStatus() == null)
		return ""; //$NON-NLS-1$
	    return planningFolder.getStatus();
	} else if (P_ID_RELEASE.equals(propKey)) {
	    // The release title is preferred, then the release id, then an empty string.
	    if (planningFolder.getReleaseTitle() != null)
		return planningFolder.getReleaseTitle();
	    else if (planningFolder.getReleaseId() != null)
		return planningFolder.getReleaseId();
	    else
		return ""; //$NON-NLS-1$
	} else if (P_ID_CAPACITY.equals(propKey)) {
	    // A negative capacity is treated as unset and shown as an empty string; zero is shown as
	    // "0".
	    if (planningFolder.getCapacity() < 0)
		return ""; //$NON-NLS-1$
	    return Integer.toString(planningFolder.getCapacity());
	} else if (P_ID_POINTS_CAPACITY.equals(propKey)) {
	    if (planningFolder.getPointsCapacity() < 0)
		return ""; //$NON-NLS-1$
	    return Integer.toString(planningFolder.getPointsCapacity());
	} else if (P_ID_BURNDOWN_VIEW_MODE.equals(propKey)) {
	    // "points" in any letter case shows as "Points", and any other non-null mode shows as
	    // "Effort".
	    if (planningFolder.getBurndownViewMode() == null)
		return ""; //$NON-NLS-1$
	    else if (planningFolder.getBurndownViewMode().toLowerCase().equals(
		    "points")) //$NON-NLS-1$
		return "Points"; //$NON-NLS-1$
	    else
		return "Effort"; //$NON-NLS-1$
	} else if (P_ID_FOLDER_TYPE.equals(propKey)) {
        String folderType = planningFolder.getFolderType();
        return folderType == null ? "" : folderType;//$NON-NLS-1$
    }
    return super.getPropertyValue(propKey);
    }
}
