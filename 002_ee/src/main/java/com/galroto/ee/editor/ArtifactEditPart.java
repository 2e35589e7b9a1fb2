/*
 * A GEF edit part that shows one Artifact as a card on the task board and opens an edit wizard for
 * it. createFigure picks the card type from the artifact's folder id: the configured tasks tracker
 * gets an ArtifactFigure, and a story tracker gets a StoriesArtifactFigure that fills its cell in
 * the parent's layout. refreshVisuals sizes the card, shortens task titles to fit the card width,
 * and shows the selection state. An open request finds the artifact's tracker among the editor's
 * trackers, shows the update wizard, and on OK refreshes the editor and marks it dirty.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.model.Artifact;

import java.util.Set;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

public class ArtifactEditPart extends AbstractGraphicalEditPart {

    private TaskBoardEditor editor = null;

    private PlanningFolderSite planningFolderSite = null;

    private IFigure artifactFigure = null;

    public ArtifactEditPart(TaskBoardEditor editor, PlanningFolderSite planningFolderSite) {
        this.editor = editor;
        this.planningFolderSite = planningFolderSite;
    }

    protected IFigure createFigure() {
        Artifact artifact = (Artifact) getModel();

        // The tasks tracker is checked first, so a folder id that is both the tasks tracker and a
        // story tracker gets a plain ArtifactFigure.
        if (artifact.getFolderId().equals(editor.getTaskBoardConfiguration().getTasksTrackerId())) {
            artifactFigure = new ArtifactFigure(artifact, planningFolderSite.getConnectionUrl(), editor);
        } else if (editor.getTaskBoardConfiguration().isStoryTracker(artifact.getFolderId())) {

            artifactFigure = new StoriesArtifactFigure(artifact, planningFolderSite.getConnectionUrl(), editor);
            GridData gd = new GridData(GridData.FILL_BOTH);
            ((TaskBoardStoryEditPart) getParent()).getLayout().setConstraint(artifactFigure, gd);
        }

        return artifactFigure;
    }

    protected void createEditPolicies() {
        // Both hooks only call refreshVisuals, which reads getSelected() and passes it to the
        // figure's setSelected.
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {

            protected void hideSelection() {
                refreshVisuals();
            }

            protected void showSelection() {
                refreshVisuals();
            }
        });
    }

    protected void refreshVisuals() {

        if (artifactFigure instanceof ArtifactFigure) {

            Label idLabel = ((ArtifactFigure) artifactFigure).getIdLabel();
            Label titleLabel = ((ArtifactFigure) artifactFigure).getTitleLabel();

            int idLabelHeight = FigureUtilities.getTextExtents(idLabel.getText(), idLabel.getFont()).height;
            int idLabelWidth = FigureUtilities.getTextExtents(idLabel.getText(), idLabel.getFont()).width;

            // 15 pixels are kept besides the id text. With a 200-pixel card and a 40-pixel id, the
            // title may be at most 145 pixels wide.
            int maxTitleLabelWidth = editor.getCardWidth() - 15 - idLabelWidth;

            int titleLabelWidth = FigureUtilities.getTextExtents(titleLabel.getText(), titleLabel.getFont()).width;

            if (titleLabelWidth > maxTitleLabelWidth) {

                String labelText = titleLabel.getText();

                // Removal starts at four characters because the three-character "..." is appended.
                // For "Fix login bug" the first try is "Fix login...". Each pass drops one more
                // character.
                int truncate = 4;

                // The bound keeps the substring end at zero or above. If no shortened form fits,
                // the title text is left unchanged.
                while (titleLabelWidth > maxTitleLabelWidth && truncate <= labelText.length()) {
                    String newTitleText = labelText.substring(0, labelText.length() - truncate) + "...";
                    titleLabelWidth = FigureUtilities.getTextExtents(newTitleText, titleLabel.getFont()).width;
                    if (titleLabelWidth <= maxTitleLabelWidth) {
                        titleLabel.setText(newTitleText);
                        break;
                    }
                    truncate++;
                }
            }

            ((ArtifactFigure) artifactFigure).setPreferredSize(editor.getCardWidth(), idLabelHeight * 3);
            ((ArtifactFigure) artifactFigure).setSelected(getSelected() != SELECTED_NONE);
        } else if (artifactFigure instanceof StoriesArtifactFigure) {

            // Story cards keep their preferred width, but their height is capped at the user's
            // preference value.
            int maxCardHeight = Activator.getDefault().getPreferenceStore()
                    .getInt("pref_taskboard_maximum_card_height");

            if (artifactFigure.getPreferredSize().height > maxCardHeight) {
                ((StoriesArtifactFigure) artifactFigure).setPreferredSize(artifactFigure.getPreferredSize().width,
                        maxCardHeight);
            }

            ((StoriesArtifactFigure) artifactFigure).setSelected(getSelected() != SELECTED_NONE);
        }

        super.refreshVisuals();
    }

    public void performRequest(Request req) {
        if (req.getType().equals(REQ_OPEN)) {
            // Each tracker is cast to TrackerSite, so any other IGalroToSite in the set would
            // throw a ClassCastException.
            Set<IGalroToSite> trackers = editor.getTrackers();

            Artifact artifact = (Artifact) getModel();

            TrackerSite trackerSite = null;
            for (IGalroToSite site : trackers) {
                TrackerSite checkSite = (TrackerSite) site;
                if (checkSite.getId().equals(artifact.getFolderId())) {
                    trackerSite = checkSite;
                    break;
                }
            }

            // With no matching tracker the method returns early and skips super.performRequest.
            if (trackerSite == null) {
                return;
            }

            TaskBoardArtifactUpdatePage taskBoardArtifactUpdatePage = new TaskBoardArtifactUpdatePage(null,
                    trackerSite, artifact, editor, false);
            GalroToWizard wizard = new GalroToWizard(taskBoardArtifactUpdatePage);

            GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
            wizard.setParentDialog(dialog);

            // Cancelling the wizard leaves the editor untouched.
            if (dialog.open() != Dialog.OK) {
                return;
            }

            // The artifact is updated before the groups are rebuilt, so the rebuild sees the new
            // values. Only then is the editor marked dirty and focused.
            editor.artifactUpdated(artifact);
            editor.refreshGroups(true);
            editor.setDirty(true);
            editor.setFocus();

        }

        super.performRequest(req);
    }

    /**
     * Always returning this makes the card itself the target of every request over it.
     */
    public EditPart getTargetEditPart(Request request) {
        return this;
    }
}
