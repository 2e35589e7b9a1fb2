/*
 * Turns an Artifact model into a kanban card and opens an update wizard when the card receives an
 * open request. createFigure builds the card and takes the team name from a parent group-state
 * edit part when there is one. It hides cards whose ID is null or empty. refreshVisuals also runs
 * on every selection change: it shortens the title and dependency titles with an ellipsis until
 * they fit a 270-pixel card, fixes the dependency list height at 80 and the card width at 270, and
 * mirrors the selection state. performRequest matches the artifact's folder ID to a project
 * tracker before opening the wizard, then marks the editor dirty and redraws the board.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.model.Artifact;

import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class KanbanArtifactEditPart extends AbstractGraphicalEditPart {
    private KanbanBoardEditor editor;
    private PlanningFolderSite planningFolderSite;
    /**
     * Set by createFigure; refreshVisuals dereferences it, so refreshVisuals can only run after
     * the figure exists.
     */
    private KanbanArtifactFigure artifactFigure;

    public KanbanArtifactEditPart(KanbanBoardEditor editor,
            PlanningFolderSite planningFolderSite) {
        this.editor = editor;
        this.planningFolderSite = planningFolderSite;
    }

    @Override
    protected IFigure createFigure() {
        String teamName = null;
        // Take the team name from the containing group state, if any
        EditPart parent = getParent();
        // The team name stays null when the card's parent is not a group-state edit part or its
        // model is not a KanbanGroupState.
        if (parent instanceof KanbanGroupStateEditPart) {
            Object model = parent.getModel();
            if (model instanceof KanbanGroupState) {
                teamName = ((KanbanGroupState) model).getTeamName();
            }
        }

        Artifact artifact = (Artifact) getModel();
        artifactFigure = new KanbanArtifactFigure(artifact, planningFolderSite
                .getConnectionUrl(), editor, false, teamName);
        // Hide cards without an ID
        if (artifact.getId() == null || artifact.getId().isEmpty()) {
            // An invisible figure is still created and returned, so the artifact keeps its edit
            // part and figure.
            artifactFigure.setVisible(false);
        }
        return artifactFigure;
    }

    @Override
    protected void createEditPolicies() {
        // Both selection callbacks only redraw, leaving refreshVisuals to push the selected state
        // into the figure; no separate feedback figure is drawn.
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
                new SelectionEditPolicy() {

                    @Override
                    protected void hideSelection() {
                        refreshVisuals();
                    }

                    @Override
                    protected void showSelection() {
                        refreshVisuals();
                    }

                });
    }

    @Override
    protected void refreshVisuals() {
        // Deal with long title text
        Label titleLabel = artifactFigure.getTitleLabel();
        GridLayout layout = (GridLayout) artifactFigure.getLayoutManager();
        // The width left for the title is the fixed card width minus both grid margins; with a
        // margin of 5 that is 270 - 10 = 260 pixels.
        int maxWidth = 270 - layout.marginWidth * 2;
        int titleLabelWidth = FigureUtilities.getTextExtents(
                titleLabel.getText(), titleLabel.getFont()).width;
        if (titleLabelWidth > maxWidth) {
            String labelText = titleLabel.getText();
            // Starts by dropping 4 characters and drops one more on each pass, measuring the
            // shortened text plus "..." until it fits; a 30-character title first tries 26
            // characters plus the ellipsis, then 25. Because the shortened text is written back
            // into the label, later refreshes measure it, find that it fits and leave it alone.
            int truncate = 4;
            while (titleLabelWidth > maxWidth) {
                String newTitleText = labelText.substring(0, labelText.length()
                        - truncate)
                        + "...";
                titleLabelWidth = FigureUtilities.getTextExtents(newTitleText,
                        titleLabel.getFont()).width;
                if (titleLabelWidth <= maxWidth) {
                    titleLabel.setText(newTitleText);
                    break;
                }
                truncate++;
            }
        }

        // Deal with long dependency title text
        int scrollbarWidth = 0;
        if (artifactFigure.getScrollPane() != null) {
            scrollbarWidth = artifactFigure.getScrollPane()
                    .getVerticalScrollBar().getSize().width;
        }
        // Dependency rows lose a further 10 and 16 pixels, plus the vertical scrollbar width when
        // the scroll pane exists; with a margin of 5 and a 15-pixel scrollbar this gives 270 - 10
        // - 10 - 15 - 16 = 219.
        maxWidth = 270 - layout.marginWidth * 2
                - 10 - scrollbarWidth
                - 16;
        List<Label> dependencyTitles = artifactFigure.getDependencyTitles();
        if (dependencyTitles != null) {
            for (Label dependencyTitle : dependencyTitles) {
                final Label idLabel = artifactFigure
                        .getDependencyIdForTitle(dependencyTitle);
                final int idLabelWidth = FigureUtilities.getTextExtents(
                        idLabel.getText(), idLabel.getFont()).width;
                // Each dependency title shares its row with its ID label, so the title's own limit
                // is the row width minus the measured ID width.
                int maxTitleLabelWidth = maxWidth - idLabelWidth;
                titleLabelWidth = FigureUtilities.getTextExtents(
                        dependencyTitle.getText(), dependencyTitle.getFont()).width;
                if (titleLabelWidth > maxTitleLabelWidth) {
                    String labelText = dependencyTitle.getText();
                    int truncate = 4;
                    while (titleLabelWidth > maxTitleLabelWidth) {
                        String newTitleText = labelText.substring(0, labelText
                                .length()
                                - truncate)
                                + "...";
                        titleLabelWidth = FigureUtilities.getTextExtents(
                                newTitleText, dependencyTitle.getFont()).width;
                        if (titleLabelWidth <= maxTitleLabelWidth) {
                            dependencyTitle.setText(newTitleText);
                            break;
                        }
                        truncate++;
                    }
                }
            }
        }

        // Set a fixed preferred height for the dependencies scrollpane
        if (artifactFigure.getScrollPane() != null) {
            Dimension preferredSize = artifactFigure.getDependenciesFigure()
                    .getPreferredSize();
            // Keeps the dependency list's natural width but pins the scroll pane's preferred
            // height at 80, whatever the number of dependencies.
            preferredSize = new Dimension(preferredSize.width,
                    80);
            artifactFigure.getScrollPane().setPreferredSize(preferredSize);
        }

        // Set a fixed preferred width for the overall artifact
        Dimension size = artifactFigure.getPreferredSize();
        // Only the width is fixed; the height follows the figure's own preferred height.
        artifactFigure.setPreferredSize(270,
                size.height);

        // Any selection, primary or not, marks the card as selected; only SELECTED_NONE clears it.
        artifactFigure.setSelected(getSelected() != SELECTED_NONE);
        super.refreshVisuals();
    }

    @Override
    public void performRequest(Request req) {
        // Open the update wizard
        if (req.getType().equals(RequestConstants.REQ_OPEN)) {
            // Each project tracker is cast to TrackerSite and its ID is compared with the
            // artifact's folder ID. When none matches, the request returns early without reaching
            // super.
            Set<IGalroToSite> trackers = editor.getProjectTrackers();
            Artifact artifact = (Artifact) getModel();
            TrackerSite trackerSite = null;

            // Find the tracker site for this artifact
            for (IGalroToSite site : trackers) {
                TrackerSite checkSite = (TrackerSite) site;
                if (checkSite.getId().equals(artifact.getFolderId())) {
                    trackerSite = checkSite;
                    break;
                }
            }
            if (trackerSite == null) {
                return;
            }

            final KanbanBoardArtifactUpdatePage kanbanArtifactUpdatePage = new KanbanBoardArtifactUpdatePage(
                    null, trackerSite, artifact, editor, false);
            final GalroToWizard wizard = new GalroToWizard(
                    kanbanArtifactUpdatePage);
            final GalroToWizardDialog dialog = new GalroToWizardDialog(
                    Display.getDefault().getActiveShell(), wizard);
            wizard.setParentDialog(dialog);
            // Any result other than OK returns before the editor is notified, so the board is
            // neither redrawn nor marked dirty.
            if (dialog.open() != Window.OK) {
                return;
            }

            // After a confirmed update, the editor records the artifact as changed, redraws, flags
            // unsaved changes and takes focus back from the closed dialog.
            editor.artifactUpdated(artifact);
            editor.refreshBoard();
            editor.setDirty(true);
            editor.setFocus();
        }
        // Reached for non-open requests and after a confirmed update, but not after either early
        // return.
        super.performRequest(req);
    }

}
