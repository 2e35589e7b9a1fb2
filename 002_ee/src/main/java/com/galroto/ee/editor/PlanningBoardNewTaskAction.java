/*
 * Creates a new planning-board artifact and adds it to the editor's cached board contents. run
 * picks the tracker site: the one fixed at construction, the editor's only site, or one chosen in
 * NewPlanningBoardTaskWizard. On the direct path it checks create permission and opens an update
 * page. createArtifact then notifies the editor, marks it dirty and calls updateArtifactMap, which
 * rewrites entries of the editor's artifact map (keyed by folder id plus two flags) before the
 * board is redrawn.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.wizard.NewPlanningBoardTaskWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

public class PlanningBoardNewTaskAction extends Action {

    /**
     * Editor that supplies the tracker sites, the selected folder id, the view name and the
     * artifact cache, and that receives the created artifact.
     */
    private PlanningBoardEditor editor;

    /**
     * Artifact the new one is created under; may be null. A result with the same id as this parent
     * is neither reported to the editor nor added to the cache.
     */
    private Artifact parentArtifact;

    private TrackerSite trackerSite;

    /**
     * Set only by the first constructor; when it is null, createArtifact falls back to the
     * editor's selected folder id.
     */
    private String planningFolderId;

    public PlanningBoardNewTaskAction(PlanningBoardEditor editor,
            String planningFolderId) {
        // Passing a null site skips the label and icon setup, so this variant carries no site text
        // or image.
        this(editor, null, null);
        this.planningFolderId = planningFolderId;
    }

    public PlanningBoardNewTaskAction(PlanningBoardEditor editor,
            Artifact parentArtifact, TrackerSite trackerSite) {
        this.editor = editor;
        this.parentArtifact = parentArtifact;
        this.trackerSite = trackerSite;

        // An action bound to one site takes its label and icon from that site.
        if (trackerSite != null) {
            setText(trackerSite.getText());
            setImageDescriptor(ImageDescriptor.createFromImage(trackerSite.getImage()));
        }
    }

    @Override
    public void run() {
        TrackerSite selectedTrackerSite = trackerSite;
        if (selectedTrackerSite == null) {
            List<TrackerSite> trackerSites = editor.getTrackerSites();
            // With exactly one site there is nothing to choose, so the wizard is skipped; zero
            // sites or several sites both lead to the selection wizard.
            if (trackerSites.size() == 1) {
                selectedTrackerSite = trackerSites.get(0);
            } else {
                NewPlanningBoardTaskWizard wizard;
                // The wizard is seeded with the folder id when one was given at construction,
                // otherwise with the parent artifact.
                if (planningFolderId == null) {
                    wizard = new NewPlanningBoardTaskWizard(editor,
                            trackerSites, parentArtifact);
                } else {
                    wizard = new NewPlanningBoardTaskWizard(editor,
                            trackerSites, planningFolderId);
                }
                WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(),
                        wizard);
                if (wizardDialog.open() != Window.OK) {
                    return;
                }
                selectedTrackerSite = wizard.getTrackerSite();
                // The wizard's own update page holds the created artifact, and this path returns
                // here without the permission check below.
                createArtifact(wizard.getUpdatePage());
                return;
            }
        }

        try {
            // Without create permission the user gets an error naming the tracker, and no page is
            // opened.
            if (!selectedTrackerSite.getSourceForgeSite().hasCreatePermission(selectedTrackerSite)) {
                MessageDialog.openError(Display.getDefault().getActiveShell(),
                        Messages.NewTaskAction_title,
                        Messages.NewTaskAction_noPermission
                                + selectedTrackerSite.getTracker().getTitle()
                                + "."); //$NON-NLS-1$
                return;
            }
            PlanningBoardArtifactUpdatePage newArtifactPage = new PlanningBoardArtifactUpdatePage(
                    selectedTrackerSite.getTracker(), selectedTrackerSite,
                    parentArtifact, editor, true);
            GalroToWizard wizard = new GalroToWizard(newArtifactPage);
            GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(),
                    wizard);
            wizard.setParentDialog(dialog);
            if (dialog.open() != Window.OK) {
                return;
            }
            createArtifact(newArtifactPage);
        } catch (Exception e) {
            Activator.handleError(e);
        }
    }

    /**
     * Runs only after a dialog closed with OK, but the artifact may still be null; in that case
     * the editor is only marked dirty, the cache entries are re-copied unchanged and the board is
     * redrawn.
     */
    private void createArtifact(PlanningBoardArtifactUpdatePage newArtifactPage) {
        Artifact artifact = newArtifactPage.getArtifact();
        if (artifact != null) {
            if (parentArtifact == null
                    || !parentArtifact.getId().equals(artifact.getId())) {
                editor.artifactUpdated(artifact);
            }
        }
        editor.setDirty(true);
        String pfId = planningFolderId;
        if (planningFolderId == null) {
            pfId = editor.getSelectedId();
        }
        // Outside the Columns view the recursive cache entry for the folder is updated as well;
        // the non-recursive entry is updated in every view.
        if (!editor.getView().equals("Columns")) {
            updateArtifactMap(artifact, pfId, true, false);
        }
        updateArtifactMap(artifact, pfId, false, false);

        editor.showPlanningBoard();
    }

    /**
     * Only an existing cache entry is changed, so nothing is added under a key that was never
     * filled.
     */
    private void updateArtifactMap(Artifact artifact, String planningFolderId,
            boolean recursive, boolean includeAliens) {
        Map<String, Artifact[]> artifactMap = editor.getArtifactMap();
        // The key is plain string concatenation: folder id pf1 with recursive true and aliens
        // false gives pf1truefalse, and a null folder id becomes the text null.
        String key = planningFolderId + recursive + includeAliens;
        Artifact[] planningFolderArtifacts = artifactMap.get(key);
        if (planningFolderArtifacts == null) {
            return;
        } else {
            // The array is copied into a list so the new artifact can be appended, and a fresh
            // array then replaces the map entry instead of the old array being changed.
            List<Artifact> planningFolderArtifactList = new ArrayList<Artifact>();
            for (Artifact planningFolderArtifact : planningFolderArtifacts) {
                planningFolderArtifactList.add(planningFolderArtifact);
            }
            // Same parent-id filter as in createArtifact, so the parent itself is never listed
            // under its own folder.
            if (artifact != null
                    && (parentArtifact == null || !parentArtifact.getId().equals(
                            artifact.getId()))) {
                planningFolderArtifactList.add(artifact);
            }
            Artifact[] planningFolderArtifactArray = new Artifact[planningFolderArtifactList.size()];
            planningFolderArtifactList.toArray(planningFolderArtifactArray);
            artifactMap.put(key, planningFolderArtifactArray);
        }
    }

}
