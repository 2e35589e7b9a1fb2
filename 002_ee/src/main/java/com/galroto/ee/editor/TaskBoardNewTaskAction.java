/*
 * Adds a new story or task to a task board editor through a wizard dialog, then stages the result
 * in the editor's in-memory artifact map. run chooses the tracker site: with no parent artifact it
 * uses the editor's story tracker sites, and with a parent it uses the editor's task tracker site.
 * It checks create permission, then either gathers a list of plain task titles or shows a full
 * artifact page, and hands the outcome to one of the two createArtifact overloads. Both overloads
 * fill required custom fields with defaults, give new artifacts temporary ids from a shared
 * counter, mark the editor dirty and redraw the board.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.wizard.NewTaskBoardStoryWizard;
import com.galroto.teamforge.api.FieldValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.widgets.Display;

public class TaskBoardNewTaskAction extends Action {
    private TaskBoardEditor editor;
    /**
     * Null means the action creates a story; non-null means it creates a task under this artifact,
     * which the title-based createArtifact relies on.
     */
    private Artifact parentArtifact;

    public TaskBoardNewTaskAction(TaskBoardEditor editor, Artifact parentArtifact) {
        this.editor = editor;
        this.parentArtifact = parentArtifact;
    }

    @Override
    public void run() {
        TrackerSite trackerSite = null;
        if (parentArtifact == null) {
            List<TrackerSite> trackerSites = editor.getStoriesTrackerSites();
            // Any count other than exactly one, zero included, opens a wizard so the user can pick
            // the site; for example, two story sites lead here.
            if (trackerSites.size() != 1) {
                NewTaskBoardStoryWizard wizard = new NewTaskBoardStoryWizard(editor, trackerSites);
                WizardDialog dialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
                if (dialog.open() != Window.OK) {
                    return;
                }
                trackerSite = wizard.getTrackerSite();
                // The repository is looked up by connector kind and the chosen site's connection
                // URL, unlike the path below, which resolves it through SourceForgeSiteProvider.
                TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository(
                        "galroto.tracker", trackerSite.getConnectionUrl());
                TrackerClientManager trackerClientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
                try {
                    TrackerClientData trackerClient = trackerClientManager.getClient(repository).getRepositoryData();
                    createArtifact(trackerClient, wizard.getUpdatePage());
                } catch (Exception e) {
                    // Any failure while fetching client data or creating the story is reported in
                    // a dialog, and nothing else happens.
                    MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TaskBoardNewTaskAction_0, e.getMessage());
                }
                return;
            } else {
                // With exactly one story site, the wizard is skipped and that site is used
                // directly.
                trackerSite = editor.getStoriesTrackerSites().get(0);
            }
        } else {
            trackerSite = editor.getTasksTrackerSite();
        }
        TaskRepository repository = SourceForgeSiteProvider.getInstance().getTaskRepository(trackerSite.getSourceForgeSite());
        String trackerId = trackerSite.getId();
        IApplicationFolder taskTracker = null;
        TrackerClientManager trackerClientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
        try {
            TrackerClientData trackerClient = trackerClientManager.getClient(repository).getRepositoryData();
            taskTracker = trackerClient.getApplicationFolder(trackerId);
            // Permission is checked for the folder's project and tracker id; if it is denied, the
            // tracker title is appended to the message and nothing is created.
            if (!trackerClientManager.getClient(repository).hasCreatePermission(taskTracker.getProjectId(), trackerId)) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewTaskAction_title, Messages.NewTaskAction_noPermission + taskTracker.getTitle() + ".");
                return;
            }
            // Only Tracker folders carry the fields the update page needs; any other folder type
            // throws, and the catch below reports it.
            if (taskTracker instanceof Tracker) {
                // Simple mode applies only to tasks under a parent and only when the preference is
                // enabled; stories always get the full page.
                if ((parentArtifact != null) && Activator.getDefault().getPreferenceStore().getBoolean("pref_taskboard_simple_tasks")) {
                    TaskBoardSimpleTaskPage updatePage = new TaskBoardSimpleTaskPage(trackerSite);
                    GalroToWizard wizard = new GalroToWizard(updatePage);
                    GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
                    // The wizard is given its dialog before open is called.
                    wizard.setParentDialog(dialog);
                    if (dialog.open() != Window.OK) {
                        return;
                    }
                    String[] simpleTasks = updatePage.getSimpleTasks();
                    // Each title becomes its own task; three titles give three artifacts with
                    // consecutive temporary ids, and each one redraws the board.
                    for (String title : simpleTasks) {
                        createArtifact(trackerClient, title);
                    }
                    return;
                } else {
                    TaskBoardArtifactUpdatePage updatePage = new TaskBoardArtifactUpdatePage((Tracker) taskTracker, trackerSite, parentArtifact, editor, true);
                    GalroToWizard wizard = new GalroToWizard(updatePage);
                    GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
                    wizard.setParentDialog(dialog);
                    // Cancelling the dialog leaves the board unchanged.
                    if (dialog.open() == Window.OK) {
                        createArtifact(trackerClient, updatePage);
                    }
                }
            } else {
                throw new Exception("Expected Tracker for applicationFolder but got " + taskTracker.getClass().getName() + ".");
            }
        } catch (Exception e) {
            // Any exception in the block above is passed to the shared error handler and also
            // shown to the user.
            com.galroto.desktop.Activator.handleError(e);
            MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewTaskAction_title, e.getMessage());
            return;
        }
    }

    /**
     * Builds one task under parentArtifact from a bare title, with the title also used as its
     * description, estimated and remaining effort of 1, the first configured task status, assignee
     * "None" and priority 4.
     */
    private void createArtifact(TrackerClientData trackerClient, String title) {
        List<Artifact> newArtifacts = new ArrayList<Artifact>();
        // The fields come from the task tracker id in the board configuration, not from the chosen
        // site, and the cast assumes that folder is a Tracker.
        IApplicationFolder applicationFolder = trackerClient.getApplicationFolder(editor.getTaskBoardConfiguration().getTasksTrackerId());
        Tracker taskTracker = (Tracker) applicationFolder;
        // prepopulate any required fields with default values
        Set<Field> fields = taskTracker.getFields();
        List<String> namesList = new ArrayList<String>();
        List<String> typesList = new ArrayList<String>();
        List<String> valuesList = new ArrayList<String>();
        for (Field field : fields) {
            // Only required user-defined fields are prefilled. The default is the text default, or
            // else the first listed value flagged as default, or else null, which is still added.
            // For example, a required field with no text default and the values Low, Medium
            // (default), High gets "Medium".
            if ((field.getName() != null) && field.isUserDefined() && field.isRequired()) {
                // field must have a value -- has a default value ?
                String defaultValue = field.getDefaultTextValue();
                if (defaultValue == null) {
                    if (field.getValues() != null) {
                        for (Field.FieldValue value : field.getValues()) {
                            if (value.isDefault()) {
                                defaultValue = value.getValue();
                                break;
                            }
                        }
                    }                    
                }
                namesList.add(field.getName());
                // Every prefilled field is typed as "String", whatever its tracker type.
                typesList.add("String");
                valuesList.add(defaultValue);
            }
        }
        // The three arrays are parallel, so index i of names, types and values describes the same
        // field.
        String[] fieldNames = new String[namesList.size()];
        namesList.toArray(fieldNames);
        String[] fieldTypes = new String[typesList.size()];
        typesList.toArray(fieldTypes);
        String[] fieldValues = new String[valuesList.size()];
        valuesList.toArray(fieldValues);
        FieldValues flexFields = new FieldValues();
        flexFields.setNames(fieldNames);
        flexFields.setTypes(fieldTypes);
        flexFields.setValues(fieldValues);
        Artifact artifact = new Artifact(null, title, null, null);
        artifact.setDescription(title);
        artifact.setEstimatedEffort(1);
        artifact.setRemainingEffort(1);
        // set the parent
        artifact.setParentArtifact(parentArtifact);
        artifact.setParentId(parentArtifact.getId());
        artifact.setPlanningFolderId(parentArtifact.getPlanningFolderId());
        artifact.setTrackerId(editor.getTaskBoardConfiguration().getTasksTrackerId());
        artifact.setFolderId(artifact.getTrackerId());
        // The first configured task status is used as the starting status, so the configuration
        // must list at least one.
        artifact.setStatus(editor.getTaskBoardConfiguration().getTasksStatuses()[0]);
        artifact.setAssignedTo("None");
        artifact.setPriority(4);
        // The counter is a static field shared with the update page and the other overload, so
        // each new artifact gets a distinct id; a counter of 5 gives "new5" and leaves the counter
        // at 6.
        artifact.setId("new" + TaskBoardArtifactUpdatePage.newArtifactCount++);
        artifact.setFlexFields(flexFields);
        artifact.setParentArtifactDirty(true);
        // sync model with editor
        editor.artifactUpdated(artifact);
        newArtifacts.add(artifact);
        // The parent records the child id as well, so the link is held on both sides.
        parentArtifact.addChildId(artifact.getId());
        // mark editor as dirty
        editor.setDirty(true);
        // sync model with editor
        Map<String, Artifact[]> artifactMap = editor.getArtifactMap();
        // The map is keyed by planning folder id and holds fixed arrays, so a longer copy is built
        // and put back. If the folder has no entry, the map and board are left as they are,
        // although the editor is already dirty.
        Artifact[] planningFolderArtifacts = artifactMap.get(parentArtifact.getPlanningFolderId());
        if (planningFolderArtifacts != null) {
            List<Artifact> storyArtifacts = new ArrayList<Artifact>();
            for (Artifact storyArtifact : planningFolderArtifacts) {
                storyArtifacts.add(storyArtifact);
            }
            for (Artifact storyArtifact : newArtifacts) {
                storyArtifacts.add(storyArtifact);
            }
            Artifact[] array = new Artifact[storyArtifacts.size()];
            storyArtifacts.toArray(array);
            artifactMap.put(parentArtifact.getPlanningFolderId(), array);
            // The board is redrawn with the current selection kept.
            editor.showTaskBoard(editor.getSelectedId(), false);
        }
    }

    /**
     * Applies the full page's result: the page's artifact is registered with the editor unless it
     * is the parent itself, and if a story template was chosen, each template task is created as a
     * child of that artifact.
     */
    private void createArtifact(TrackerClientData trackerClient, TaskBoardArtifactUpdatePage updatePage) {
        Artifact artifact = updatePage.getArtifact();
        if (artifact != null) {
            // The artifact is expanded so any template tasks created below are visible under it.
            artifact.setExpanded(true);
            if ((parentArtifact == null) || !parentArtifact.getId().equals(artifact.getId())) {
                editor.artifactUpdated(artifact);
            }
        }
        List<Artifact> newArtifacts = new ArrayList<Artifact>();
        // create any tasks for the selected template
        if (updatePage.getStoryTemplate() != null) {
            IApplicationFolder applicationFolder = trackerClient.getApplicationFolder(editor.getTaskBoardConfiguration().getTasksTrackerId());
            Tracker taskTracker = (Tracker) applicationFolder;
            // prepopulate any required fields with default values
            Set<Field> fields = taskTracker.getFields();
            List<String> namesList = new ArrayList<String>();
            List<String> typesList = new ArrayList<String>();
            List<String> valuesList = new ArrayList<String>();
            // The same defaulting rules as the title overload apply, and one FieldValues object is
            // built and set on every template task.
            for (Field field : fields) {
                if ((field.getName() != null) && field.isUserDefined() && field.isRequired()) {
                    // field must have a value -- has a default value ?
                    String defaultValue = field.getDefaultTextValue();
                    if (defaultValue == null) {
                        if (field.getValues() != null) {
                            for (Field.FieldValue value : field.getValues()) {
                                if (value.isDefault()) {
                                    defaultValue = value.getValue();
                                    break;
                                }
                            }
                        }                    
                    }
                    namesList.add(field.getName());
                    typesList.add("String");
                    valuesList.add(defaultValue);
                }
            }
            String[] fieldNames = new String[namesList.size()];
            namesList.toArray(fieldNames);
            String[] fieldTypes = new String[typesList.size()];
            typesList.toArray(fieldTypes);
            String[] fieldValues = new String[valuesList.size()];
            valuesList.toArray(fieldValues);
            FieldValues flexFields = new FieldValues();
            flexFields.setNames(fieldNames);
            flexFields.setTypes(fieldTypes);
            flexFields.setValues(fieldValues);
            List<Artifact> taskArtifacts = updatePage.getStoryTemplate().getTasks();
            for (Artifact taskArtifact : taskArtifacts) {
                Artifact artifact2 = new Artifact(null, taskArtifact.getTitle(), null, null);
                // The description falls back to the title when it is null, empty or only
                // whitespace; a description of "  " yields the title.
                if ((taskArtifact.getDescription() != null) && (taskArtifact.getDescription().trim().length() != 0)) {
                    artifact2.setDescription(taskArtifact.getDescription());
                } else {
                    artifact2.setDescription(taskArtifact.getTitle());
                }
                // set the parent
                artifact2.setParentArtifact(artifact);
                artifact2.setParentId(artifact.getId());
                artifact2.setPlanningFolderId(artifact.getPlanningFolderId());
                artifact2.setTrackerId(editor.getTaskBoardConfiguration().getTasksTrackerId());
                artifact2.setFolderId(artifact2.getTrackerId());
                artifact2.setStatus(editor.getTaskBoardConfiguration().getTasksStatuses()[0]);
                artifact2.setAssignedTo("None");
                artifact2.setPriority(4);
                artifact2.setId("new" + TaskBoardArtifactUpdatePage.newArtifactCount++);
                artifact2.setFlexFields(flexFields);
                artifact2.setParentArtifactDirty(true);
                // sync model with editor
                editor.artifactUpdated(artifact2);
                newArtifacts.add(artifact2);
                artifact.addChildId(artifact2.getId());
            }
        }
        // mark editor as dirty
        editor.setDirty(true);
        // sync model with editor
        Map<String, Artifact[]> artifactMap = editor.getArtifactMap();
        // The folder looked up here is that of the page's artifact, which may differ from the
        // parent's.
        Artifact[] planningFolderArtifacts = artifactMap.get(artifact.getPlanningFolderId());
        if (planningFolderArtifacts != null) {
            List<Artifact> storyArtifacts = new ArrayList<Artifact>();
            for (Artifact storyArtifact : planningFolderArtifacts) {
                storyArtifacts.add(storyArtifact);
            }
            // The new list keeps existing entries first, then the page's artifact unless it is the
            // parent already present, then the template tasks in template order.
            if ((artifact != null) && ((parentArtifact == null) || !parentArtifact.getId().equals(artifact.getId()))) {
                storyArtifacts.add(artifact);
            }
            for (Artifact storyArtifact : newArtifacts) {
                storyArtifacts.add(storyArtifact);
            }
            Artifact[] array = new Artifact[storyArtifacts.size()];
            storyArtifacts.toArray(array);
            artifactMap.put(artifact.getPlanningFolderId(), array);
            editor.showTaskBoard(editor.getSelectedId(), false);
        }
    }
}
