/*
 * Builds and drives one artifact card in a GEF viewer. createFigure makes the figure from the
 * artifact model, the connection URL, the editor and the parent column's number, and
 * refreshVisuals sizes it again each time the selection changes. A double-click (an open request)
 * runs the update wizard for the artifact's tracker. When that dialog ends with OK, the changed
 * artifact goes back to the editor as a local, unsaved change.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoardColumn;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Edit part for an artifact card on the planning board (cards or columns
 * view). Double-clicking the card opens its update page.
 */
public class PlanningBoardArtifactEditPart extends AbstractGraphicalEditPart {

	private PlanningBoardEditor editor;

	private PlanningFolderSite planningFolderSite;

	private PlanningBoardArtifactFigure artifactFigure;

	public PlanningBoardArtifactEditPart(PlanningBoardEditor editor,
			PlanningFolderSite planningFolderSite) {
		this.editor = editor;
		this.planningFolderSite = planningFolderSite;
	}

	@Override
	protected IFigure createFigure() {
		// Stays 0 when the parent is not a column part, as in the cards view. In the columns view
		// it is the column's own number, read from the parent's model.
		int column = 0;
		if (getParent() != null && getParent().getModel() instanceof PlanningBoardColumn) {
			column = ((PlanningBoardColumn) getParent().getModel()).getColumn();
		}
		artifactFigure = new PlanningBoardArtifactFigure((Artifact) getModel(),
				planningFolderSite.getConnectionUrl(), editor, column);
		return artifactFigure;
	}

	@Override
	protected void createEditPolicies() {
		// Selecting and deselecting both only redraw the card, because refreshVisuals reads the
		// selected state itself.
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
				new SelectionEditPolicy() {
					protected void hideSelection() {
						refreshVisuals();
					}

					protected void showSelection() {
						refreshVisuals();
					}
				});
	}

	@Override
	protected void refreshVisuals() {
		// Fields are wrapped before measuring, so the height asked for at the fixed card width (-1
		// leaves the height free) fits the wrapped text. The width is then pinned so all cards
		// share it.
		artifactFigure.wrapFields();
		Dimension size = artifactFigure.getPreferredSize(PlanningBoardEditor.CARD_WIDTH, -1);
		artifactFigure.setPreferredSize(PlanningBoardEditor.CARD_WIDTH, size.height);
		artifactFigure.setSelected(getSelected() != SELECTED_NONE);
		super.refreshVisuals();
	}

	@Override
	public void performRequest(Request req) {
		if (req.getType().equals(RequestConstants.REQ_OPEN)) {
			Artifact artifact = (Artifact) getModel();
			TrackerSite trackerSite = editor.getTrackerSite(artifact.getTrackerId());
			// None of the configured tracker sites holds this artifact's tracker, so nothing
			// opens.
			if (trackerSite == null) {
				return;
			}
			PlanningBoardArtifactUpdatePage updatePage = new PlanningBoardArtifactUpdatePage(
					null, trackerSite, artifact, editor, false);
			GalroToWizard wizard = new GalroToWizard(updatePage);
			GalroToWizardDialog dialog = new GalroToWizardDialog(Display
					.getDefault().getActiveShell(), wizard);
			wizard.setParentDialog(dialog);
			// Cancelling leaves the artifact and the editor untouched.
			if (dialog.open() != Window.OK) {
				return;
			}
			// The change is only recorded locally and redrawn here; it reaches the server when the
			// editor is saved.
			editor.artifactUpdated(artifact);
			editor.showPlanningBoard();
			editor.setDirty(true);
			editor.setFocus();
			return;
		}
		super.performRequest(req);
	}
}
