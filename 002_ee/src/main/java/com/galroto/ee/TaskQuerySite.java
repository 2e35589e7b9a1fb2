/*
 * A saved task query shown as a tree node: expanding it runs the query through the SOAP client and
 * lists the matching tasks. Its property sheet shows only the criteria the query sets. storeQuery
 * writes those criteria into a child of the server's task-query preferences, named from the site
 * text plus the project id, flushes them, and records that node on the site so discard can later
 * remove it. The descriptor list is rebuilt at construction and on every refresh, so it follows
 * changes to the TaskQuery. Query sites sort among themselves by sequence number.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.TaskQuery;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Site representing a query. On selection, the query is executed and the results are displayed as sites in this site.
 * 
 * 
 */
public class TaskQuerySite extends AbstractSourceForgeSite implements IQuerySite {

    /** Parent node for all query nodes stored in preferences */
    public static final String PREF_SFEE_TASK_QUERIES_NODE = "sfeeTaskQueries";

    /**
     * Preference node holding this query. It stays null until storeQuery or setNode sets it, and
     * while it is null discard does nothing and returns false.
     */
    private Preferences node;

    /**
     * Must not be null: the constructor calls setDescriptors, which reads every criterion from it.
     */
    private TaskQuery query;

    /**
     * Used only as the sort key in compareTo.
     */
    private int sequence;

    /**
     * Each P_ID_* key pairs with the P_* label after it to form one descriptor; getPropertyValue
     * answers on the keys.
     */
    public static String P_ID_PRIORITY = "priority";

    public static String P_PRIORITY = Messages.General_priority;

    public static String P_ID_STATUS = "status";

    public static String P_STATUS = Messages.General_status;

    public static String P_ID_ASSIGNED_TO = "assignedTo";

    public static String P_ASSIGNED_TO = Messages.General_assignedTo;

    public static String P_ID_CREATED_BY = "createdBy";

    public static String P_CREATED_BY = Messages.General_createdBy;

    public static String P_ID_PROJECT = "project";

    public static String P_PROJECT = Messages.General_project;

    public static String P_ID_PROJECT_ID = "projectId";

    public static String P_PROJECT_ID = Messages.General_projectId;

    /**
     * Replaced by a new list each time setDescriptors runs, never edited in place.
     */
    public List<PropertyDescriptor> customDescriptors;

    /**
     * Get the node of the internal preference store for SF.NET tasks
     * 
     * @return parent node
     */
    public static Preferences getParentPreferences() {
        // storeQuery and discard do not use this node; they work under the source forge site's own
        // task-query preferences.
        return Activator.getDefault().getInstancePreferences().node(PREF_SFEE_TASK_QUERIES_NODE);
    }

    /**
     * Store query in internal preference store. Also fixes the node of the query site.
     * 
     * @param querySite
     * @param sourceForgeSite
     * @return node in preference store where query was stored.
     */
    public static Preferences storeQuery(TaskQuerySite querySite, SourceForgeSite sourceForgeSite) {
        // The node name is the text followed by the project id: text "Open tasks" with project id
        // "p1" gives "Open tasksp1", and a null project id appends "null". Storing a second query
        // with the same text and project reuses that node, and keys the new query leaves out keep
        // their old values.
        Preferences prefs = sourceForgeSite.getTaskQueryPreferences().node(
                querySite.getText() + querySite.getQuery().getProjectId());
        // The description is always written. The other criteria are written only when non-null,
        // because Preferences.put rejects null values.
        prefs.put("description", querySite.getText());
        if (querySite.getQuery().getAssignedTo() != null) {
            prefs.put("assignedTo", querySite.getQuery().getAssignedTo());
        }
        if (querySite.getQuery().getPriority() != null) {
            prefs.put("priority", querySite.getQuery().getPriority());
        }
        if (querySite.getQuery().getProjectId() != null) {
            prefs.put("projectId", querySite.getQuery().getProjectId());
        }
        if (querySite.getQuery().getProject() != null) {
            // Project text is stored under "projectText" and the submitter under "submittedBy",
            // not under the property keys used elsewhere in this class.
            prefs.put("projectText", querySite.getQuery().getProject());
        }
        if (querySite.getQuery().getStatus() != null) {
            prefs.put("status", querySite.getQuery().getStatus());
        }
        if (querySite.getQuery().getSubmittedBy() != null) {
            prefs.put("submittedBy", querySite.getQuery().getSubmittedBy());
        }
        try {
            // Flushing the parent node persists the new child. On failure the error is only
            // reported, and the node is still set on the site and returned.
            sourceForgeSite.getTaskQueryPreferences().flush();
        } catch (BackingStoreException e) {
            com.galroto.desktop.Activator.handleError(e);
        }
        // Recording the node is what later lets discard remove this query.
        querySite.setNode(prefs);
        return prefs;
    }

    /**
     * Remove the node from the preference store so it won't show up on next startup.
     * 
     * @return success/failure
     */
    public boolean discard() {
        Preferences queryPreferences = getSourceForgeSite().getTaskQueryPreferences();
        if (node != null) {
            try {
                // The node is removed first, then the parent is flushed so the removal persists;
                // true is returned only when both succeed.
                node.removeNode();
                queryPreferences.flush();
                return true;
            } catch (BackingStoreException e) {
                com.galroto.desktop.Activator.handleError(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Create a new query site
     */
    public TaskQuerySite(String text, TaskQuery query, int sequence) {
        setText(text);
        this.query = query;
        this.sequence = sequence;
        // Must come after the query is assigned, because it reads every criterion from it.
        setDescriptors();
    }

    /**
     * Update descriptors before refreshing
     */
    @Override
    public void refresh() {
        // Rebuilt before the superclass refresh so the property sheet matches the query's current
        // criteria.
        setDescriptors();
        super.refresh();
    }

    @Override
    public Image getImage() {
        return Activator.getDefault().getImageRegistry().get("task_query.gif");
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    /**
     * Fill list by executing the query (from the CSFE web service)
     * 
     * @return all query results
     */
    protected IGalroToSite[] getChildSites() {
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        Collection<IGalroToSite> tasks = null;
        try {
            // The project id comes from the query itself and null is passed as the second
            // argument; the array keeps the collection's iteration order.
            tasks = connector.getTasks(query.getProjectId(), null, query);
            return tasks.toArray(new IGalroToSite[tasks.size()]);
        } catch (RemoteException e) {
            com.galroto.desktop.Activator.handleError(e);
            ExceptionSite exceptionSite = new ExceptionSite(e);
            exceptionSite.setText(e.getMessage());
            exceptionSite.setParent(this);
            return new IGalroToSite[] { exceptionSite };
        }

    }

    /**
     * (Re-)assign descriptors depending on what details are available, only creates the description descriptor if
     * nothing else is available.
     */
    public void setDescriptors() {
        customDescriptors = new ArrayList<PropertyDescriptor>();
        // The description entry is always present and comes first. The others follow in this fixed
        // order, each only when its criterion is non-null.
        customDescriptors.add(new PropertyDescriptor(P_ID_DESCRIPTION, P_DESCRIPTION));
        if (query.getPriority() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PRIORITY, P_PRIORITY));
        }
        if (query.getStatus() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
        }
        if (query.getAssignedTo() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_ASSIGNED_TO, P_ASSIGNED_TO));
        }
        if (query.getSubmittedBy() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_BY, P_CREATED_BY));
        }
        if (query.getProject() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT, P_PROJECT));
        }
        if (query.getProjectId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_ID, P_PROJECT_ID));
        }
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    @Override
    public Object getPropertyValue(Object propKey) {
        // Each criterion is returned as-is, or as an empty string when it is null; any unmatched
        // key, description included, goes to the superclass.
        if (P_ID_PROJECT.equals(propKey)) {
            if (query.getProject() == null) {
                return "";
            } else {
                return query.getProject();
            }
        } else if (P_ID_PROJECT_ID.equals(propKey)) {
            if (query.getProjectId() == null) {
                return "";
            } else {
                return query.getProjectId();
            }
        } else if (P_ID_PRIORITY.equals(propKey)) {
            if (query.getPriority() == null) {
                return "";
            } else {
                return query.getPriority();
            }
        } else if (P_ID_STATUS.equals(propKey)) {
            if (query.getStatus() == null) {
                return "";
            } else {
                String status = query.getStatus();
                // The check ignores case. "All Open" maps to the all-open label, while "all" or
                // "All Closed" maps to the all-closed label. A status without "all", such as
                // "Open", is returned unchanged.
                if (status.toLowerCase().contains("all")) {
                    if (status.toLowerCase().contains("open")) {
                        return Messages.TaskQuerySite_allOpen;
                    } else {
                        return Messages.TaskQuerySite_allClosed;
                    }
                }
                return status;
            }
        } else if (P_ID_ASSIGNED_TO.equals(propKey)) {
            if (query.getAssignedTo() == null) {
                return "";
            } else {
                return query.getAssignedTo();
            }
        } else if (P_ID_CREATED_BY.equals(propKey)) {
            if (query.getSubmittedBy() == null) {
                return "";
            } else {
                return query.getSubmittedBy();
            }
        }
        return super.getPropertyValue(propKey);
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public int compareTo(Object compareToObject) {
        // Non-query objects compare as smaller, so this site sorts after them.
        if (!(compareToObject instanceof IQuerySite)) {
            return 1;
        }
        // A lower sequence sorts first: 2 against 5 gives -1 and 5 against 2 gives 1. Equal
        // sequences also give -1.
        if (sequence > ((IQuerySite) compareToObject).getSequence()) {
            return 1;
        } else {
            return -1;
        }
    }

    public Preferences getNode() {
        return node;
    }

    /**
     * Set by storeQuery after it writes the criteria.
     */
    public void setNode(Preferences node) {
        this.node = node;
    }

    public TaskQuery getQuery() {
        return query;
    }
}
