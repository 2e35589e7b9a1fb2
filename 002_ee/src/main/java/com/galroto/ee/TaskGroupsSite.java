/*
 * Lists the task groups of the enclosing project as children, fetched through the SOAP client on
 * every call to getTaskSites. A RemoteException is reported and becomes a single ExceptionSite
 * child, and a null result gives no children. The label and icon do not change.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

/**
 * Site holding task group children
 * 
 */
public class TaskGroupsSite extends AbstractSourceForgeSite {

    public TaskGroupsSite() {
        super();
    }

    protected IGalroToSite[] getChildSites() {
        return getTaskSites();
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public String getText() {
        return Messages.TaskGroupsSite_text;
    }

    @Override
    public Image getImage() {
        return Activator.getDefault().getImageRegistry().get("project-tasks.gif");
    }

    /**
     * @return site representations of the task groups of this site
     */
    public IGalroToSite[] getTaskSites() {
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        Set<IGalroToSite> taskGroups = null;
        try {
            // The project id is passed as both arguments. The returned set's iteration order
            // decides the order of the children.
            taskGroups = connector.getTaskGroups(getProjectId(), getProjectId());
        } catch (RemoteException e) {
            com.galroto.desktop.Activator.handleError(e);
            ExceptionSite exceptionSite = new ExceptionSite(e);
            exceptionSite.setText(e.getMessage());
            exceptionSite.setParent(this);
            return new IGalroToSite[] { exceptionSite };
        }
        if (taskGroups != null) {
            return new ArrayList<IGalroToSite>(taskGroups).toArray(new IGalroToSite[0]);
        }
        return new IGalroToSite[0];
    }

}
