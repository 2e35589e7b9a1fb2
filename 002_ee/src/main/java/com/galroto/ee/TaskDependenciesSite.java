/*
 * Shows a task's predecessor or successor tasks as a tree node, fetched from the web service
 * through the SOAP client of the owning source forge site. The type fixed at construction picks
 * which service call getDependencies makes, and also the label and icon; any value other than
 * PARENT behaves as CHILD. Each returned task becomes a TaskDependencySite whose parent is this
 * node. A RemoteException is reported and replaced by a single ExceptionSite child. Dropping an
 * array of sites onto the node hands the array and this node to createTaskDependencies.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Task;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;

/**
 * Site holding the dependencies of a task
 *
 */
public class TaskDependenciesSite extends AbstractSourceForgeSite implements ISfeeTask {

    /** Used to identify a child dependency */
    public static final int CHILD = 0;

    /** Used to identify a parent dependency */
    public static final int PARENT = 1;

    /**
     * Id of the task whose dependencies are listed; getId and toString return or show it as well.
     */
    private String taskId;

    /**
     * CHILD or PARENT; every switch in this class sends unknown values down the CHILD path.
     */
    private int type;

    /**
     * Create a new site
     * 
     * @param taskId
     *            of the task whose dependencies are in this site
     * @param type
     *            of dependencies
     */
    public TaskDependenciesSite(String taskId, int type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    /**
     * No caching here: each call goes through getDependencies, which contacts the web service
     * again.
     */
    protected IGalroToSite[] getChildSites() {
        return getDependencies();
    }

    /**
     * Fill list with dependent tasks (from the CSFE web service)
     */
    public IGalroToSite[] getDependencies() {
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        Collection<IGalroToSite> dependencies = null;
        Task[] taskDependencies = null;
        try {
            // PARENT asks for predecessors; CHILD and any other value fall through to the
            // successor call.
            switch (type) {
                case PARENT:
                    taskDependencies = connector.getParentTaskDependencies(taskId);
                    break;
                case CHILD:
                default:
                    taskDependencies = connector.getChildTaskDependencies(taskId);
            }
            // For a connection URL U and task id T, each child links to U + "/sf/go/" + T.
            String urlBase = getConnectionUrl() + "/sf/go/";
            dependencies = new ArrayList<IGalroToSite>();
            for (Task taskDependency : taskDependencies) {
                TaskDependencySite taskSite = new TaskDependencySite(taskDependency.getId(), taskDependency.getTitle(),
                        urlBase + taskDependency.getId());
                taskSite.setSiteUrl(getConnectionUrl() + "/sf/go/" + taskDependency.getId());
                // Links the child back to this node, as is done for the ExceptionSite below.
                taskSite.setParent(this);
                dependencies.add(taskSite);
            }
        } catch (RemoteException e) {
            // The error is reported, then shown in the tree as one child whose text is the
            // exception message.
            com.galroto.desktop.Activator.handleError(e);
            ExceptionSite exceptionSite = new ExceptionSite(e);
            exceptionSite.setText(e.getMessage());
            exceptionSite.setParent(this);
            return new IGalroToSite[] { exceptionSite };
        }
        if (dependencies != null) {
            // Children keep the order in which the service returned the tasks.
            return new ArrayList<IGalroToSite>(dependencies).toArray(new IGalroToSite[0]);
        }
        return new IGalroToSite[0];
    }

    @Override
    public String getText() {
        // PARENT nodes are labelled as predecessors, all others as successors.
        switch (type) {
            case PARENT:
                return Messages.TaskDependenciesSite_predecessors;
            case CHILD:
            default:
                return Messages.TaskDependenciesSite_successors;
        }
    }

    @Override
    public Image getImage() {
        switch (type) {
            case PARENT:
                return Activator.getDefault().getImageRegistry().get("dependencies_parent.gif");
            case CHILD:
            default:
                return Activator.getDefault().getImageRegistry().get("dependencies_child.gif");
        }
    }

    /**
     * Sort by type with PARENT first, CHILD second
     */
    @Override
    public int compareTo(Object compareToObject) {
        // Anything that is not a dependencies site compares as smaller, so this node sorts after
        // it.
        if (!(compareToObject instanceof TaskDependenciesSite)) {
            return 1;
        }
        TaskDependenciesSite compareToSite = (TaskDependenciesSite) compareToObject;
        // Subtracts this type from the other's. With PARENT = 1 and CHILD = 0, a CHILD node
        // compared with a PARENT node gives 1 - 0 = 1, so the PARENT node sorts first.
        return compareToSite.getType() - type;
    }

    /**
     * @return the task id
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "sfeeId:" + getTaskId();
    }

    /**
     * @return always true, any sites may be dropped here
     * 
     *         see AbstractSourceForgeSite.createTaskDependencies()
     */
    public boolean canDrop(DropTargetEvent event) {
        return true;
    }

    public void drop(DropTargetEvent event) {
        // Only an array of sites is acted on; any other drop payload is ignored without notice.
        if (event.data instanceof IGalroToSite[]) {
            AbstractSourceForgeSite.createTaskDependencies((IGalroToSite[]) event.data, this);
        }
    }

    /**
     * Same value as getTaskId.
     */
    public String getId() {
        return taskId;
    }
}
