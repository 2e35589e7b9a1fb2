/*
 * Builds a draw2d story card for one tracker artifact on the task board. The card has three parts:
 * a top-left row with an expand/collapse toggle, the tracker icon and a clickable ID; a
 * right-aligned row with a clickable size value and a new-task button; and a scrolling
 * title/description area spanning both grid columns. Clicks are deferred through Display.asyncExec
 * and call back into the owning TaskBoardEditor, which also supplies the tracker unit,
 * configuration, sites and card width. Clicking the ID of a new artifact or the size value opens
 * an update wizard through updateArtifact. When that wizard ends with OK, the editor is notified,
 * refreshed and marked dirty.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.HyperlinkSettings;

public class StoriesArtifactFigure extends RectangleFigure {

	private Artifact artifact;

	/**
	 * We need a reference to the parent editor to be able to update the
	 * artifact details.
	 */
	private TaskBoardEditor editor;

	/**
	 * Used to hold the tracker-specific field name for points
	 */
	private String pointsField;

	/**
	 * The tracker unit of the tracker for which the artifact represented by
	 * this figure belongs.
	 */
	private TrackerUnit trackerUnit;

	/**
	 * Stores hyperlink settings for editor
	 */
	private static HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(
			Display.getDefault());

	/**
	 * Creates a new story card figure
	 * 
	 * @param artifact
	 *            artifact to be represented
	 * @param repositoryUrl
	 *            the repository url
	 */
	public StoriesArtifactFigure(Artifact artifact, String repositoryUrl,
			TaskBoardEditor editor) {
		super();
		this.artifact = artifact;
		this.editor = editor;
		// The editor's single tracker unit is preferred. Only when it has none is a unit searched
		// for, by matching the story tracker's unit ID against the editor's unit list. If nothing
		// matches, trackerUnit stays null and is passed as is to the unit conversion of the size
		// value.
		trackerUnit = editor.getTrackerUnit();
		if (trackerUnit == null) {
			TrackerUnit[] trackerUnits = editor.getTrackerUnits();
			if (trackerUnits != null) {
				TrackerSite storiesTrackerSite = editor.getStoriesTrackerSite(artifact.getTrackerId());
				if (storiesTrackerSite != null) {
					String trackerUnitId = storiesTrackerSite.getTracker().getTrackerUnitId();
					// find the tracker unit associated with the story's tracker
					for (TrackerUnit unit: trackerUnits) {
						// The first unit with a matching ID wins; each unit ID must be non-null or
						// equals throws.
						if (unit.getId().equals(trackerUnitId)) {
							trackerUnit = unit;
							break;
						}
					}
				}
			}
		}
		setBackgroundColor(ColorConstants.white);
		LineBorder border = new LineBorder(1);
		setBorder(border);

		GridLayout gridLayout = new GridLayout();
		// Two columns: the ID row sits on the left, the size row on the right (aligned to the end
		// below), and the text area spans both underneath.
		gridLayout.numColumns = 2;
		setLayoutManager(gridLayout);

		// ID Figure

		String id;
		// A new artifact has no server ID yet, so a placeholder message is shown in its place.
		if (artifact.isNew()) {
			id = Messages.StoriesArtifactFigure_0;
		} else {
			id = artifact.getId();
		}

		Figure idFigure = new Figure();
		GridLayout idLayout = new GridLayout();
		idLayout.numColumns = 3;
		idLayout.marginHeight = 0;
		idLayout.marginWidth = 0;
		idFigure.setLayoutManager(idLayout);

		// Expand/collapse image

		Image expandCollapseImage;
		String expandCollapseTooltip;
		// The icon shows what a click will do: collapse when the card is expanded, expand when it
		// is collapsed.
		if (artifact.isExpanded()) {
			expandCollapseImage = Activator.getDefault().getImage(
					"collapse15.gif"); //$NON-NLS-1$
			expandCollapseTooltip = Messages.StoriesArtifactFigure_3;
		} else {
			expandCollapseImage = Activator.getDefault().getImage(
					"expand15.gif"); //$NON-NLS-1$
			expandCollapseTooltip = Messages.StoriesArtifactFigure_4;
		}
		Label expandCollapseLabel = new Label(expandCollapseImage);
		expandCollapseLabel.setToolTip(new Label(expandCollapseTooltip));
		expandCollapseLabel.setCursor(Cursors.HAND);
		idFigure.add(expandCollapseLabel);

		expandCollapseLabel.addMouseListener(new MouseListener() {

			public void mouseDoubleClicked(MouseEvent evt) {
				// nothing to do
			}

			public void mousePressed(MouseEvent evt) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// Only the model flag and the editor's per-ID collapsed record change
						// here. The image, tooltip and text of this card are chosen at
						// construction, so the new state appears only when the editor recreates
						// the card.
						boolean expanded = artifact.isExpanded();
						artifact.setExpanded(!expanded);
						editor.setArtifactCollapsed(artifact.getId(), !artifact
								.isExpanded());
						editor.refreshGroups(false);
					}
				});
			}

			public void mouseReleased(MouseEvent evt) {
				// nothing to do
			}
		});

		// Keystore

		SoapClient connector = SoapClient.getSoapClient(editor.getPlanningFolderSite().getSourceForgeSite());
		// The keystore from the planning folder site's SOAP client is needed to fetch the tracker
		// icon. If no image comes back, the icon is left out and the ID row holds two items
		// instead of three.
		Keystore keystore = connector.getKeystore();

		Image image = TrackerUIPlugin.getDefault().getTrackerIcon(
				editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl(),
				keystore, artifact.getIcon());
		if (image != null) {
			Label imageLabel = new Label(image);
			idFigure.add(imageLabel);
		}

		Label idLabel;
		// There are four label variants. A dirty artifact gets a leading "*" and the dirty font,
		// and a closed artifact gets a StrikeThroughLabel. For example, a dirty, closed artifact
		// with ID X shows "*X" struck through.
		if (artifact.isDirty()) {
			// A dirty label is marked with an asterisk and the dirty font
			if (artifact.isClosed()) {
				idLabel = new StrikeThroughLabel("*" + id); //$NON-NLS-1$
			} else {
				idLabel = new Label("*" + id); //$NON-NLS-1$
			}
			idLabel.setFont(com.galroto.desktop.Activator.getDefault().getDirtyFont());
		} else {
			// This is a normal label
			if (artifact.isClosed()) {
				idLabel = new StrikeThroughLabel(id);
			} else {
				idLabel = new Label(id);
			}
			// Strike through if closed status
			if (editor.isClosed(artifact.getStatus())) {
				idLabel
						.setFont(com.galroto.desktop.Activator.getDefault()
								.getStrikethroughFont());
			}
		}

		idFigure.add(idLabel);
		add(idFigure);

		// The hyperlink foreground colour together with the hand cursor set below make the ID read
		// as a link.
		idLabel
				.setForegroundColor(StoriesArtifactFigure.hyperlinkSettings
						.getActiveForeground());
		idLabel.addMouseListener(new MouseListener() {

			public void mouseDoubleClicked(MouseEvent evt) {
				// do nothing
			}

			public void mousePressed(MouseEvent evt) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// A click on a new artifact opens the update wizard with no focus field.
						// Any other artifact is opened as a task at the site URL + "/sf/go/" +
						// artifact ID.
						if (StoriesArtifactFigure.this.artifact.isNew()) {
							// For a new artifact we cannot show the corresponding page
							updateArtifact(null);
						} else {
							SourceForgeSiteProvider taskProvider = SourceForgeSiteProvider.getInstance();
							taskProvider.getTaskRepository(StoriesArtifactFigure.this.editor.getProjectSite().getSourceForgeSite());
							String url = StoriesArtifactFigure.this.editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl()
								+ "/sf/go/" + StoriesArtifactFigure.this.artifact.getId();
							taskProvider.openTask(StoriesArtifactFigure.this.editor.getPlanningFolderSite().getSourceForgeSite(), url);
						}
					}
				});
			}

			public void mouseReleased(MouseEvent evt) {
				// do nothing
			}
		});
		idLabel.setCursor(Cursors.HAND);

		// Points Figure

		Figure pointsFigure = new Figure();
		GridLayout pointsLayout = new GridLayout();
		pointsLayout.numColumns = 3;
		pointsLayout.marginHeight = 0;
		pointsLayout.marginWidth = 0;
		pointsFigure.setLayoutManager(pointsLayout);

		String pointsText = null;
		int points;
		boolean pointsDirty;
		// The per-tracker story size setting decides which artifact value and which dirty flag are
		// shown. Any value other than the two effort names falls back to points. The setting must
		// be non-null, or equals throws.
		String storySizeField = editor.getTaskBoardConfiguration().getStorySizeField(artifact.getTrackerId());
		if (storySizeField.equals("remainingEffort")) {
			points = artifact.getRemainingEffort();
			pointsDirty = artifact.isRemainingEffortDirty();
			pointsField = "remainingEffort";
		} else if (storySizeField.equals("estimatedEffort")) {
			points = artifact.getEstimatedEffort();
			pointsDirty = artifact.isEstimatedEffortDirty();
			pointsField = "estimatedEffort";
		} else {
			pointsText = Messages.StoriesArtifactFigure_1;
			points = artifact.getPoints();
			pointsDirty = artifact.isPointsDirty();
			pointsField = "points";
		}

		// Only the points branch sets its own caption; both effort branches share the
		// StoriesArtifactFigure_2 caption.
		if (pointsText == null) {
			pointsText = Messages.StoriesArtifactFigure_2;
		}

		Label pointsTextLabel = new Label(pointsText);
		pointsFigure.add(pointsTextLabel);

		String convertedPoints;
		// The comparison is true only when the fallback branch above assigned "points". Points are
		// then shown as a plain integer, while effort values are formatted through the tracker
		// unit.
		if (pointsField == "points") {
			convertedPoints = Integer.toString(points);
		} else {
			convertedPoints = TrackerCorePlugin.getConvertedUnits(points, trackerUnit);
		}
		
		Label pointsLabel;
		if (pointsDirty) {
			// A dirty label is marked with an asterisk
			if (artifact.isClosed()) {
				pointsLabel = new StrikeThroughLabel("*"
						+ convertedPoints);
			} else {
				pointsLabel = new Label("*" + convertedPoints);
			}
		} else {
			if (artifact.isClosed()) {
				pointsLabel = new StrikeThroughLabel(""
						+ convertedPoints);
			} else {
				pointsLabel = new Label("" + convertedPoints);
			}
		}
		// Font precedence is dirty first, then a closed status (strikethrough), then bold as the
		// default.
		if (pointsDirty) {
			pointsLabel.setFont(com.galroto.desktop.Activator.getDefault().getDirtyFont());
		} else if (editor.isClosed(artifact.getStatus())) {
			pointsLabel
					.setFont(com.galroto.desktop.Activator.getDefault().getStrikethroughFont());
		} else {
			pointsLabel.setFont(com.galroto.desktop.Activator.getDefault().getBoldFont());
		}
		pointsLabel
				.setForegroundColor(StoriesArtifactFigure.hyperlinkSettings
						.getActiveForeground());
		pointsLabel.setCursor(Cursors.HAND);
		pointsLabel.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent me) {
				// do nothing
			}

			public void mousePressed(MouseEvent me) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// pointsField tells the update page which field to focus, so clicking the
						// value opens the wizard straight on the field being shown.
						StoriesArtifactFigure.this.updateArtifact(StoriesArtifactFigure.this.pointsField);
					}
				});
			}

			public void mouseDoubleClicked(MouseEvent me) {
				// do nothing
			}
		});
		pointsFigure.add(pointsLabel);

		// New Task Image

		final Label addTaskLabel = new Label(Activator.getDefault().getImage(
				"task-new.gif")); //$NON-NLS-1$
		addTaskLabel.setToolTip(new Label(Messages.StoriesArtifactFigure_5));
		addTaskLabel.setCursor(Cursors.HAND);
		pointsFigure.add(addTaskLabel);

		addTaskLabel.addMouseListener(new MouseListener() {
			public void mouseDoubleClicked(MouseEvent evt) {
				// nothing to do
			}

			public void mousePressed(MouseEvent evt) {
				Display display = Display.getDefault();
				display.asyncExec(new Runnable() {

					public void run() {

						// The hand cursor is cleared and later restored around
						// BusyIndicator.showWhile so it does not mask the busy cursor. The
						// new-task action runs synchronously on the UI thread in between.
						addTaskLabel.setCursor(null);

						// While the new task action is performed show an hour
						// glass cursor
						BusyIndicator.showWhile(null, new Runnable() {
							public void run() {
								TaskBoardNewTaskAction newTaskAction = new TaskBoardNewTaskAction(
										StoriesArtifactFigure.this.editor, StoriesArtifactFigure.this.artifact);
								newTaskAction.run();
							}
						});

						addTaskLabel.setCursor(Cursors.HAND);
					}
				});
			}

			public void mouseReleased(MouseEvent evt) {
				// nothing to do
			}
		});

		// Closed stories offer no new-task button on the card.
		if (artifact.isClosed()) {
			addTaskLabel.setVisible(false);
		}
		add(pointsFigure);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		setConstraint(pointsFigure, gd);

		// The story data

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setOpaque(true);

		String cardText;
		if (artifact.isExpanded()) {
			// An expanded card shows the title, a blank line and the description; a collapsed card
			// shows the title only.
			cardText = artifact.getTitle() + "\n\n" + artifact.getDescription(); //$NON-NLS-1$
		} else {
			cardText = artifact.getTitle();
		}
		TextFlow content = new TextFlow(cardText);

		FlowPage fp = new FlowPage();
		fp.add(content);

		Figure fpFigure = new Figure();
		GridLayout fpLayout = new GridLayout();
		fpLayout.marginHeight = 0;
		fpLayout.marginWidth = 0;
		fpFigure.setLayoutManager(fpLayout);
		fpFigure.add(fp);
		GridData data = new GridData(GridData.FILL_VERTICAL);
		// The width hint from the editor fixes the wrap width of the text flow, so long text wraps
		// at the card width instead of widening the card.
		data.widthHint = editor.getCardWidth();
		fpFigure.setConstraint(fp, data);

		scrollPane.setContents(fpFigure);
		add(scrollPane);

		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		// FILL_BOTH with a span of 2 lets the text area take the full card width and all the
		// height left below the header rows.
		setConstraint(scrollPane, data);

	}

	/**
	 * Selection is shown only through the background colour; white matches the colour set in the
	 * constructor.
	 */
	public void setSelected(boolean selected) {
		if (selected) {
			setBackgroundColor(ColorConstants.menuBackgroundSelected);
		} else {
			setBackgroundColor(ColorConstants.white);
		}
	}

	/**
	 * Finds the tracker site whose ID equals the artifact's folder ID, casting every site from the
	 * editor to TrackerSite. If none matches, nothing opens. Otherwise it opens a modal wizard,
	 * and only when the dialog returns OK (0) does it notify the editor, refresh the groups, mark
	 * the editor dirty and give it focus. Cancelling leaves the editor untouched.
	 */
	private void updateArtifact(String focusField) {
		Set<IGalroToSite> trackers = editor.getTrackers();
		TrackerSite trackerSite = null;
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

		TaskBoardArtifactUpdatePage taskBoardArtifactUpdatePage = new TaskBoardArtifactUpdatePage(
				null, trackerSite, artifact, editor, false);
		taskBoardArtifactUpdatePage.setFocusField(focusField);
		GalroToWizard wizard = new GalroToWizard(
				taskBoardArtifactUpdatePage);
		GalroToWizardDialog dialog = new GalroToWizardDialog(Display
				.getDefault().getActiveShell(), wizard);
		// The wizard keeps a back reference to its dialog, so this must be set before open.
		wizard.setParentDialog(dialog);
		if (dialog.open() != 0) {
			return;
		}

		editor.artifactUpdated(artifact);
		editor.refreshGroups(true);
		editor.setDirty(true);
		editor.setFocus();
	}
}
