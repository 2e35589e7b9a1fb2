/*
 * Represents a single task as a node in the site tree, built from an id, title and connection URL,
 * with the Task model attached later through setTask. Expanding the node gives three new children:
 * an associations site and one dependency site for each direction. The property sheet uses
 * customDescriptors, built once from the parent descriptors plus the task fields. getPropertyValue
 * turns each Task field into display text and falls back to the parent for other keys or when no
 * Task is set. The monitoring URL is fetched over SOAP once and cached, and closed tasks get their
 * own colour and, if a preference is set, a strikethrough font.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteTaskAction;
import com.galroto.ee.model.Task;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.task.TaskDO;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TaskSite extends AbstractSourceForgeSite implements IMonitorable,
        IAssociatable, ISfeeTask {

    /**
     * The P_ID_* keys name properties both in the descriptors and in getPropertyValue; each P_*
     * value further down is the matching localized display name.
     */
    public static String P_ID_ID = "id"; //$NON-NLS-1$

    public static String P_ID_FOLDER = "folder"; //$NON-NLS-1$

    public static String P_ID_TITLE = "title"; //$NON-NLS-1$

    public static String P_ID_STATUS = "status"; //$NON-NLS-1$

    public static String P_ID_ASSIGNED_TO = "assignedTo"; //$NON-NLS-1$

    public static String P_ID_PROJECT = "project"; //$NON-NLS-1$

    public static String P_ID_PRIORITY = "priority"; //$NON-NLS-1$

    public static String P_ID_START_DATE = "startDate"; //$NON-NLS-1$

    public static String P_ID_END_DATE = "endDate"; //$NON-NLS-1$

    public static String P_ID_ESTIMATED_HOURS = "estimated"; //$NON-NLS-1$

    public static String P_ID_ACTUAL_HOURS = "actual"; //$NON-NLS-1$

    public static String P_ID_CALENDAR = "calendar"; //$NON-NLS-1$

    public static String P_ID_CREATED_BY = "createdBy"; //$NON-NLS-1$

    public static String P_ID_ACCOMPLISHED = "accomplished"; //$NON-NLS-1$

    public static String P_ID_PLANNED = "planned"; //$NON-NLS-1$

    public static String P_ID_ISSUES = "issues"; //$NON-NLS-1$

    public static String P_ID = Messages.TaskSite_taskId;

    public static String P_FOLDER = Messages.TaskSite_taskGroup;

    public static String P_TITLE = Messages.TaskSite_title;

    public static String P_STATUS = Messages.TaskSite_status;

    public static String P_PROJECT = Messages.TaskSite_project;

    public static String P_ASSIGNED_TO = Messages.TaskSite_assignedTo;

    public static String P_PRIORITY = Messages.TaskSite_priority;

    public static String P_START_DATE = Messages.TaskSite_startDate;

    public static String P_END_DATE = Messages.TaskSite_endDate;

    public static String P_ESTIMATED_HOURS = Messages.TaskSite_estimatedHours;

    public static String P_ACTUAL_HOURS = Messages.TaskSite_actualHours;

    public static String P_CALENDAR = Messages.TaskSite_calendar;

    public static String P_CREATED_BY = Messages.TaskSite_createdBy;

    public static String P_ACCOMPLISHED = Messages.TaskSite_accomplished;

    public static String P_PLANNED = Messages.TaskSite_planned;

    public static String P_ISSUES = Messages.TaskSite_issues;

    /**
     * Static and shared by every instance; it is filled once in the static block and copied into a
     * new array by each getPropertyDescriptors call.
     */
    public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

    static {
        // add the parent descriptors
        customDescriptors.addAll(descriptors);

        // The parent descriptors come first because addAll runs before these adds, and the
        // returned array keeps this order.
        customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
        customDescriptors.add(new PropertyDescriptor(P_ID_TITLE, P_TITLE));
        customDescriptors.add(new PropertyDescriptor(P_ID_FOLDER, P_FOLDER));
        customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
        customDescriptors.add(new PropertyDescriptor(P_ID_ASSIGNED_TO,
                P_ASSIGNED_TO));
        customDescriptors
                .add(new PropertyDescriptor(P_ID_PROJECT, P_PROJECT));
        customDescriptors
                .add(new PropertyDescriptor(P_ID_PRIORITY, P_PRIORITY));
        customDescriptors
                .add(new PropertyDescriptor(P_ID_START_DATE, P_START_DATE));
        customDescriptors
                .add(new PropertyDescriptor(P_ID_END_DATE, P_END_DATE));
        customDescriptors.add(new PropertyDescriptor(P_ID_ESTIMATED_HOURS,
                P_ESTIMATED_HOURS));
        customDescriptors.add(new PropertyDescriptor(P_ID_ACTUAL_HOURS,
                P_ACTUAL_HOURS));
        customDescriptors
                .add(new PropertyDescriptor(P_ID_CALENDAR, P_CALENDAR));
        customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_BY,
                P_CREATED_BY));
        customDescriptors.add(new PropertyDescriptor(P_ID_ACCOMPLISHED,
                P_ACCOMPLISHED));
        customDescriptors.add(new PropertyDescriptor(P_ID_PLANNED, P_PLANNED));
        customDescriptors.add(new PropertyDescriptor(P_ID_ISSUES, P_ISSUES));
    }

    /**
     * getPropertyValue indexes this array by priority minus one, so priority 1 reads element 0 and
     * priority 5 reads element 4.
     */
    public static final String[] PRIORITIES = { "1 - Highest", "2 - High", "3 - Medium", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "4 - Low", "5 - Lowest" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The calendar property returns one of these two labels, chosen by Task.isIncludeWeekends.
     */
    public static final String CALENDAR_5_DAY = "5 Day"; //$NON-NLS-1$

    public static final String CALENDAR_7_DAY = "7 Day (Includes Weekends)"; //$NON-NLS-1$

    /**
     * Null until setTask is called; while it is null, getPropertyValue defers to the parent and
     * the closed-task colour and font are not applied.
     */
    private Task task;

    private String id;

    /**
     * Built and cached by getMonitoringUrl; it stays null when the lookup fails or the task has no
     * path, so the next call tries again.
     */
    private String monitoringUrl;

    public TaskSite(String id, String title, String connectionUrl) {
        this.id = id;
        super.setSiteUrl(connectionUrl);
        // The label joins id and title, so id "t1" with title "Fix" shows as "t1: Fix".
        super.setText(id + ": " + title); //$NON-NLS-1$ 
    }

    public boolean hasChildren() {
        // Children are reported without any remote check, because getChildSites always returns the
        // same three local sites.
        return true;
    }

    protected IGalroToSite[] getChildSites() {
        // New child sites are created on every call, each keyed by this task's id and linked back
        // to this site as its parent.
        AssociationsSite assoc = new AssociationsSite(getId());
        assoc.setParent(this);

        // 1: tasks this task depends on
        TaskDependenciesSite deps = new TaskDependenciesSite(getId(), 1);
        deps.setParent(this);

        // 0: tasks depending on this task
        TaskDependenciesSite depsOf = new TaskDependenciesSite(getId(), 0);
        depsOf.setParent(this);

        IGalroToSite[] children = { assoc, deps, depsOf };
        return children;
    }

    public Image getImage() {
        ImageRegistry registry = Activator.getDefault().getImageRegistry();

        return registry.get("obj16/task.gif"); //$NON-NLS-1$
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task ticket) {
        this.task = ticket;
    }

    public String getId() {
        return id;
    }

    public String getMonitoringUrl() {
        // Remote work happens only until a URL has been built; after that the cached value is
        // returned.
        if (monitoringUrl == null) {
            SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
            try {
                TaskDO result = connector.getTask(id);
                // A task with no path produces no URL, so the caller gets null.
                if (result != null && result.getPath() != null) {
                    StringBuffer buffer = new StringBuffer(getConnectionUrl());
                    // A slash is appended only when the base lacks one, so the fixed path segment
                    // always follows exactly one slash.
                    if (!getConnectionUrl().endsWith("/")) { //$NON-NLS-1$
                        buffer.append("/"); //$NON-NLS-1$
                    }
                    buffer
                            .append("sf/sfmain/do/listMonitoringUsers/" //$NON-NLS-1$
                                    + result.getPath());
                    monitoringUrl = buffer.toString();
                }
            } catch (RemoteException e) {
                // A remote failure is reported through the desktop activator, and the method then
                // returns null instead of throwing.
                com.galroto.desktop.Activator.handleError(e);
            }
        }
        return monitoringUrl;
    }

    public int compareTo(Object compareToObject) {
        if (compareToObject instanceof TaskGroupSite) {
            // task group should be on top of task within a CTF site
            return 1;
        }
        // Every comparison with something other than a task group uses the parent's ordering.
        return super.compareTo(compareToObject);
    }

    public void doubleClick(StructuredViewer viewer) {
        // Opens the task at the site URL that the constructor set from connectionUrl.
        SourceForgeSiteProvider.getInstance().openTask(getSourceForgeSite(),
                getSiteUrl());
    }

    public IActionDelegate getDeleteAction() {
        // A new action is made on each call and given the view's current selection, so it works on
        // whatever is selected, not only on this site.
        IActionDelegate deleteAction = new DeleteTaskAction();
        deleteAction.selectionChanged(null, GalroToSiteView.getView()
                .getSelection());
        return deleteAction;
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Passing a correctly sized array lets toArray fill it directly instead of allocating
        // another.
        return customDescriptors
                .toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    public Object getPropertyValue(Object propKey) {
        // Null text fields and zero numeric fields become empty strings, so the sheet shows a
        // blank instead of "null" or "0". Unmatched keys, and every key while task is null, fall
        // through to the parent.
        if (task != null) {
            if (P_ID_PROJECT.equals(propKey)) {
                if (task.getProjectTitle() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getProjectTitle();
                }
            } else if (P_ID_ID.equals(propKey)) {
                if (task.getId() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getId();
                }
            } else if (P_ID_FOLDER.equals(propKey)) {
                if (task.getFolderTitle() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getFolderTitle();
                }
            } else if (P_ID_TITLE.equals(propKey)) {
                if (task.getTitle() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getTitle();
                }
            } else if (P_ID_DESCRIPTION.equals(propKey)) {
                if (task.getDescription() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getDescription();
                }
            } else if (P_ID_STATUS.equals(propKey)) {
                if (task.getStatus() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getStatus();
                }
            } else if (P_ID_ASSIGNED_TO.equals(propKey)) {
                if (task.getAssignedToFullName() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getAssignedToFullName();
                }
            } else if (P_ID_PRIORITY.equals(propKey)) {
                // Priority 0 means unset and shows blank. Values above 5 have no label and show as
                // the bare number, so 7 gives "7". Values 1 to 5 pick a PRIORITIES label, so 3
                // gives "3 - Medium".
                if (task.getPriority() == 0) {
                    return ""; //$NON-NLS-1$
                } else if (task.getPriority() > 5) {
                    return Integer.toString(task.getPriority());
                } else {
                    return PRIORITIES[task.getPriority() - 1];
                }
            } else if (P_ID_START_DATE.equals(propKey)) {
                if (task.getStartDate() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    String formatted = DateFormat.getInstance().format(
                            task.getStartDate());
                    // The default date-and-time format is cut at its first space to keep only the
                    // leading date part; text with no space is returned whole.
                    int index = formatted.indexOf(" "); //$NON-NLS-1$
                    if (index == -1) {
                        return formatted;
                    } else {
                        return formatted.substring(0, index);
                    }
                }
            } else if (P_ID_END_DATE.equals(propKey)) {
                if (task.getEndDate() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    // The end date is cut at its first space in the same way as the start date.
                    String formatted = DateFormat.getInstance().format(
                            task.getEndDate());
                    int index = formatted.indexOf(" "); //$NON-NLS-1$
                    if (index == -1) {
                        return formatted;
                    } else {
                        return formatted.substring(0, index);
                    }
                }
            } else if (P_ID_ESTIMATED_HOURS.equals(propKey)) {
                if (task.getEstimatedHours() == 0) {
                    return ""; //$NON-NLS-1$
                } else {
                    return Integer.toString(task.getEstimatedHours());
                }
            } else if (P_ID_ACTUAL_HOURS.equals(propKey)) {
                // The actual-hours property is read from getRequiredHours.
                if (task.getRequiredHours() == 0) {
                    return ""; //$NON-NLS-1$
                } else {
                    return Integer.toString(task.getRequiredHours());
                }
            } else if (P_ID_CALENDAR.equals(propKey)) {
                // The calendar has no empty case: a task that does not include weekends always
                // shows the 5-day label.
                if (task.isIncludeWeekends()) {
                    return CALENDAR_7_DAY;
                } else {
                    return CALENDAR_5_DAY;
                }
            } else if (P_ID_CREATED_BY.equals(propKey)) {
                if (task.getCreatedByFullName() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getCreatedByFullName();
                }
            } else if (P_ID_ACCOMPLISHED.equals(propKey)) {
                if (task.getAccomplished() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getAccomplished();
                }
            } else if (P_ID_PLANNED.equals(propKey)) {
                if (task.getPlanned() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getPlanned();
                }
            } else if (P_ID_ISSUES.equals(propKey)) {
                if (task.getIssues() == null) {
                    return ""; //$NON-NLS-1$
                } else {
                    return task.getIssues();
                }
            }
        }

        return super.getPropertyValue(propKey);
    }

    /**
     * This id is used both when creating associations on drop and in toString.
     */
    public String getObjectId() {
        return id;
    }

    public String toString() {
        return "sfeeId:" + getObjectId(); //$NON-NLS-1$
    }

    public boolean canDrop(DropTargetEvent selection) {
        // Every drop is accepted here; drop itself ignores data that is not an array of sites.
        return true;
    }

    public void drop(DropTargetEvent event) {
        if (event.data instanceof IGalroToSite[]) {
            // Each dropped site is associated with this task's id, and this site is passed along
            // as the third argument.
            createAssociations(getObjectId(), (IGalroToSite[]) event.data,
                    this);
        }
    }

    public Color getForeground() {
        // A closed task gets a fixed system colour; open tasks, and sites with no Task set, keep
        // the parent's colour.
        if (task != null && task.isClosed()) {
            return Display.getDefault().getSystemColor(17);
        } else {
            return super.getForeground();
        }
    }

    public Font getFont() {
        // Strikethrough needs the preference to be on and a Task that is set and closed. The
        // preference is read on every call.
        if (Activator.getDefault().getPreferenceStore().getBoolean(
                "pref_strikeout_closed_artifacts") //$NON-NLS-1$
                && task != null && task.isClosed()) {
            return com.galroto.desktop.Activator.getDefault()
                    .getStrikethroughFont();
        } else {
            return super.getFont();
        }
    }
}
