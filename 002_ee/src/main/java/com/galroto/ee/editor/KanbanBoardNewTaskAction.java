package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.wizard.NewKanbanBoardTaskWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Action to create a new artifact from the Kanban board editor.
 */
public class KanbanBoardNewTaskAction extends Action {
    private KanbanBoardEditor editor;

    private Artifact parentArtifact;

    private TrackerSite trackerSite;

    private String planningFolderId;

    /**
     * Constructs a new KanbanBoardNewTaskAction for a particular Planning Folder.
     * 
     * @param editor
     *            the plannning editor to create new artifacts for
     * @param planningFolderId
     *            the planning folder id where the new task will be located
     */
    public KanbanBoardNewTaskAction(KanbanBoardEditor editor, String planningFolderId) {
        this(editor, null, null);

        this.planningFolderId = planningFolderId;
    }

    /**
     * Constructs a new KanbanBoardNewTaskAction with the current artifact as the parent.
     * 
     * @param editor
     *            editor the plannning editor to create new artifacts for
     * @param parentArtifact
     *            parent of the new artifact
     * @param trackerSite
     *            the tracker site to create the new task on
     */
    public KanbanBoardNewTaskAction(KanbanBoardEditor editor, Artifact parentArtifact, TrackerSite trackerSite) {
        this.editor = editor;
        this.parentArtifact = parentArtifact;
        this.trackerSite = trackerSite;
        if (trackerSite != null) {
            setText(trackerSite.getText());
            setImageDescriptor(ImageDescriptor.createFromImage(trackerSite.getImage()));
        }
    }

    /*
     * Overrides method from IAction
     */
    @Override
    public void run() {
        TrackerSite selectedTrackerSite = trackerSite;

        if (selectedTrackerSite == null) {
            /* Get a list of available trackers */
            List<TrackerSite> trackerSites = editor.getTrackerSites();

            if (trackerSites.size() == 1) {
                selectedTrackerSite = trackerSites.get(0);
            } else {

                /* Create wizard */
                NewKanbanBoardTaskWizard wizard;
                if (planningFolderId == null) {
                    wizard = new NewKanbanBoardTaskWizard(editor, trackerSites, parentArtifact);
                } else {
                    wizard = new NewKanbanBoardTaskWizard(editor, trackerSites, planningFolderId);
                }

                /* Open wizard */
                WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
                /* Check if it was cancelled */
                if (wizardDialog.open() != Window.OK) {
                    return;
                }
                selectedTrackerSite = wizard.getTrackerSite();
                createArtifact(wizard.getUpdatePage());
                return;
            }
        }
        try {
            /* Check for valid create permissions */
            if (selectedTrackerSite.getSourceForgeSite().hasCreatePermission(selectedTrackerSite) == false) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewTaskAction_title,
                    Messages.NewTaskAction_noPermission + selectedTrackerSite.getTracker().getTitle() + "."); // $NON-NLS-1$
                return;
            }

            /* Create the artifact update page */
            KanbanBoardArtifactUpdatePage newArtifactPage = new KanbanBoardArtifactUpdatePage(selectedTrackerSite
                .getTracker(), selectedTrackerSite, parentArtifact, editor, true);

            /* Create the wizard */
            GalroToWizard wizard = new GalroToWizard(newArtifactPage);

            /* Create dialog */
            GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
            wizard.setParentDialog(dialog);

            /* Check if it was cancelled */
            if (dialog.open() != Window.OK) {
                return;
            }
            createArtifact(newArtifactPage);
        } catch (Exception e) {
            Activator.handleError(e);
        }
    }

    private void createArtifact(KanbanBoardArtifactUpdatePage newArtifactPage) {

        /* Get the new artifact */
        Artifact artifact = newArtifactPage.getArtifact();

        /* If the artifact was created, notify the editor */
        if ((artifact != null) && ((parentArtifact == null) || (parentArtifact.getId().equals(artifact.getId()) == false))) {
            editor.artifactUpdated(artifact);
        }

        editor.setDirty(true);

        /* Add the artifact to the artifact map */
        String pfId = planningFolderId;
        if (pfId == null) {
            pfId = editor.getSelectedId();
        }
        updateArtifactMap(artifact, pfId, false, false);

        /* Refresh the board so that the new artifact shows up */
        editor.refreshBoard();
    }

    /**
     * Updates the artifact map with the specified artifact
     * 
     * @param artifact
     *            the artifact to add
     * @param pfId
     *            the id of the planning folder to add it to
     * @param recursive
     *            <code>true</code> if it is a recursive search
     * @param includeAliens
     *            <code>true</code> if alien artifacts are included
     */
    private void updateArtifactMap(Artifact artifact, String pfId, boolean recursive, boolean includeAliens) {
        Map<String, Artifact[]> artifactMap = editor.getArtifactMap();

        Artifact[] planningFolderArtifacts = artifactMap.get(pfId + recursive + includeAliens);

        if (planningFolderArtifacts != null) {
            List<Artifact> planningFolderArtifactList = new ArrayList<Artifact>();
            for (Artifact planningFolderArtifact : planningFolderArtifacts) {
                planningFolderArtifactList.add(planningFolderArtifact);
            }
            if ((artifact != null) && ((parentArtifact == null) || (parentArtifact.getId().equals(artifact.getId()) == false))) {
                planningFolderArtifactList.add(artifact);
            }
            planningFolderArtifacts = new Artifact[planningFolderArtifactList.size()];
            planningFolderArtifactList.toArray(planningFolderArtifacts);

            artifactMap.put(pfId + recursive + includeAliens, planningFolderArtifacts);
        }
    }
}
