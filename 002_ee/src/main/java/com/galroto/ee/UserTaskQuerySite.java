/*
 * Holds a task query that the user saved as a tree node, passing a fixed sequence of 999 to
 * TaskQuerySite. In the ordering, it goes after any node that is not a query, sorts by label among
 * user queries, and sorts by sequence against other query sites. Two sites are equal when their
 * query project ids and their labels match. A double-click runs the edit action on a one-element
 * selection that holds only this site.
 */
package com.galroto.ee;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteTrackerQueryAction;
import com.galroto.ee.actions.EditTaskQueryAction;
import com.galroto.ee.model.TaskQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

public class UserTaskQuerySite extends TaskQuerySite {

    public UserTaskQuerySite(String text, TaskQuery query) {
        super(text, query, 999);
    }

    public Image getImage() {
        ImageRegistry registry = Activator.getDefault().getImageRegistry();
        return registry.get("user_task_query.gif"); //$NON-NLS-1$
    }

    public IActionDelegate getDeleteAction() {
        // The delete action receives the view's current selection, which may include more than
        // this site.
        IActionDelegate deleteQueryAction = new DeleteTrackerQueryAction();
        deleteQueryAction.selectionChanged(null, GalroToSiteView.getView()
                .getSelection());
        return deleteQueryAction;
    }

    public int compareTo(Object compareToObject) {
        // A result of 1 for any node that is not a query site places this site after it.
        if (!(compareToObject instanceof IQuerySite)) {
            return 1;
        }
        if (compareToObject instanceof UserQuerySite) {
            // compare only the text of the queries for case-sensitive ordering
            return getText().compareTo(
                    ((UserQuerySite) compareToObject).getText());
        }

        if (compareToObject instanceof UserTaskQuerySite) {
            // compare only the text of the queries for case-sensitive ordering
            return getText()
                    .compareTo(
                            ((UserTaskQuerySite) compareToObject).getText());
        }

        // Against other query sites the order follows getSequence, so a site with a higher
        // sequence sorts after the other one.
        if (this.getSequence() > ((QuerySite) compareToObject).getSequence()) {
            return 1;
        } else {
            return -1;
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        // The copy is built with the same label and query, then given this site's URL and node.
        UserTaskQuerySite clone = new UserTaskQuerySite(getText(), getQuery());
        clone.setSiteUrl(getSiteUrl());
        clone.setNode(getNode());
        return clone;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UserTaskQuerySite)) {
            return false;
        }
        UserTaskQuerySite compareTo = (UserTaskQuerySite) obj;

        // The project ids must both be null or be equal; null against "p1" fails in either order.
        if (compareTo.getQuery().getProjectId() == null
                && this.getQuery().getProjectId() != null) {
            return false;
        }
        if (this.getQuery().getProjectId() == null
                && compareTo.getQuery().getProjectId() != null) {
            return false;
        }
        if (this.getQuery().getProjectId() != null
                && !this.getQuery().getProjectId().equals(
                        compareTo.getQuery().getProjectId())) {
            return false;
        }

        // The label comparison is case-sensitive, and no other query settings are compared.
        if (!this.getText().equals(compareTo.getText())) {
            return false;
        }

        return true;
    }

    public void doubleClick(StructuredViewer viewer) {
        EditTaskQueryAction action = new EditTaskQueryAction();

        // This selection wraps only this site, so the edit action targets it whatever the view
        // currently has selected.
        action.selectionChanged(null, new IStructuredSelection() {
            public Object getFirstElement() {
                return UserTaskQuerySite.this;
            }

            public Iterator iterator() {
                return toList().iterator();
            }

            public int size() {
                return 1;
            }

            public Object[] toArray() {
                return new UserTaskQuerySite[] { UserTaskQuerySite.this };
            }

            public List toList() {
                List list = new ArrayList();
                list.add(UserTaskQuerySite.this);
                return list;
            }

            public boolean isEmpty() {
                return false;
            }
        });
        // selectionChanged has already given the action this site by the time run is called; the
        // action argument passed here is null.
        action.run(null);
    }

}
