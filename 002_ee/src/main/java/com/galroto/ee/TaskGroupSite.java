/*
 * Represents one task group as a tree node whose children, tasks and nested groups, are fetched
 * from the web service by project id and group id. Its property sheet uses a static descriptor
 * list shared by every instance, built once at class load from the inherited descriptors plus four
 * task-group keys. getPropertyValue answers those four keys from the TaskGroup passed to
 * setTaskGroup and hands any other key to the superclass. Dropping an array of sites creates
 * associations from this group's id to those sites.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteTaskGroupAction;
import com.galroto.ee.model.TaskGroup;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Site representing a Task Group.
 * 
 */
public class TaskGroupSite extends AbstractSourceForgeSite implements IAssociatable {
    /**
     * Task group id, set once in the constructor; getId, getObjectId and toString all return or
     * show it.
     */
    private String id;

    /**
     * Each P_ID_* key pairs with the P_* label after it to form one property descriptor, and
     * getPropertyValue matches requests on these keys.
     */
    public static String P_ID_ID = "id";

    public static String P_ID = Messages.General_taskId;

    public static String P_ID_STATUS = "status";

    public static String P_STATUS = Messages.General_status;

    public static String P_ID_PROJECT = "project";

    public static String P_PROJECT = Messages.General_project;

    public static String P_ID_OVERDUE = "overDue";

    public static String P_OVERDUE = Messages.TaskGroupSite_overdueTaks;

    /**
     * Shared by all instances. The superclass's static fields are set up before this block runs,
     * so the inherited descriptors are copied in first and the four task-group entries follow
     * them.
     */
    public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();
    static {
        customDescriptors.addAll(descriptors);
        customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
        customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
        customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT, P_PROJECT));
        customDescriptors.add(new PropertyDescriptor(P_ID_OVERDUE, P_OVERDUE));
    }

    /**
     * Must be set through setTaskGroup before the property sheet asks for any of the four
     * task-group keys, since getPropertyValue reads it without a null check.
     */
    private TaskGroup taskGroup;

    /**
     * Constructor, sets SFEE URL and label
     * 
     * @param taskGrpId
     * @param title
     * @param path
     */
    public TaskGroupSite(String taskGrpId, String title, String path) {
        // The title becomes the display text and the path becomes the site URL.
        id = taskGrpId;
        super.setSiteUrl(path);
        super.setText(title);
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    protected IGalroToSite[] getChildSites() {
        return getTaskGroupChildren();
    }

    /**
     * Get site/task group ID
     * 
     * @return ID
     */
    public String getId() {
        return id;
    }

    @Override
    public Image getImage() {
        return Activator.getDefault().getImageRegistry().get("obj16/taskgrp.gif");
    }

    public TaskGroup getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(TaskGroup taskGroup) {
        this.taskGroup = taskGroup;
    }

    public IActionDelegate getDeleteAction() {
        DeleteTaskGroupAction deleteAction = new DeleteTaskGroupAction();
        // The action is given the site view's current selection, not this site itself, so it acts
        // on whatever is selected in that view.
        deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
        return deleteAction;
    }

    /**
     * Fill list with children (tasks) of this task group
     */
    public IGalroToSite[] getTaskGroupChildren() {
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        Set<IGalroToSite> taskGroupChildren = null;
        try {
            // The children come back as a set, so their order in the returned array follows that
            // set's iteration order.
            taskGroupChildren = connector.getTaskGroupChildren(getProjectId(), getId(), true, true);
        } catch (RemoteException e) {
            // The error is reported, then shown as the only child, carrying the exception message.
            com.galroto.desktop.Activator.handleError(e);
            ExceptionSite exceptionSite = new ExceptionSite(e);
            exceptionSite.setText(e.getMessage());
            exceptionSite.setParent(this);
            return new IGalroToSite[] { exceptionSite };
        }
        // A null result from the service gives an empty array.
        if (taskGroupChildren != null) {
            return new ArrayList<IGalroToSite>(taskGroupChildren).toArray(new IGalroToSite[0]);
        }
        return new IGalroToSite[0];
    }

    /**
     * Show tasks after the task groups
     */
    @Override
    public int compareTo(Object compareToObject) {
        // comparison for {TaskGroup,Task}Site is instanceof-dependent
        if (compareToObject instanceof TaskSite) {
            // Any TaskSite compares as larger, so task groups are listed before tasks; every other
            // comparison is left to the superclass.
            return -1;
        }
        return super.compareTo(compareToObject);
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Builds a new array on each call from the shared list.
        return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    @Override
    public Object getPropertyValue(Object propKey) {
        if (P_ID_PROJECT.equals(propKey)) {
            // Null fields are shown as empty strings rather than null.
            if (taskGroup.getProjectId() == null) {
                return "";
            } else {
                return taskGroup.getProjectId();
            }
        } else if (P_ID_ID.equals(propKey)) {
            if (taskGroup.getId() == null) {
                return "";
            } else {
                return taskGroup.getId();
            }
        } else if (P_ID_STATUS.equals(propKey)) {
            if (taskGroup.getStatusRollup() == null) {
                return "";
            } else {
                return taskGroup.getStatusRollup();
            }
        } else if (P_ID_OVERDUE.equals(propKey)) {
            // The overdue flag is rendered as the text "true" or "false".
            if (taskGroup.isOverDueTasks()) {
                return "true";
            } else {
                return "false";
            }
        }
        return super.getPropertyValue(propKey);
    }

    /**
     * Id used as the source when sites dropped here are associated with this group.
     */
    public String getObjectId() {
        return getId();
    }

    @Override
    public String toString() {
        return "sfeeId:" + getObjectId();
    }

    public boolean canDrop(DropTargetEvent event) {
        return true;
    }

    public void drop(DropTargetEvent event) {
        if (event.data instanceof IGalroToSite[]) {
            AbstractSourceForgeSite.createAssociations(getObjectId(), (IGalroToSite[]) event.data, this);

        }
    }
}
