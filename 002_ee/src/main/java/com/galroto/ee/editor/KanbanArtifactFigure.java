/*
 * Draws one kanban card as a rounded Draw2D figure and connects its labels to editing actions. The
 * constructor builds everything in a fixed order: border color from the editor's highlight mode,
 * then a four-column header of icon, id, assignee and new-task icon, then the title, the
 * description, a footer of effort and point values, and optionally a list of child rows. Clicks
 * are deferred through Display.asyncExec. Depending on the label, a click opens the task on the
 * site, opens a user chooser, runs the new-task action, toggles expansion, or calls
 * updateArtifact, whose wizard reports changes back to the editor. The child-row accessors return
 * null when no expanded child list was built.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.tracker.ui.widget.UserSelectionDialog;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Card figure. Ghost cards are built unfilled in gray, with fewer click targets and no tooltip.
 */
public class KanbanArtifactFigure extends RoundedRectangle {

	/**
	 * Gap in pixels between the icon, id and title cells of each child row.
	 */
	public static final int DEPENDENCY_HORIZONTAL_SPACING = 5;

	private Artifact artifact;
	private KanbanBoardEditor editor;
	/**
	 * Dialog settings, read only for the per-assignee highlight flags and colors.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();

	// components
	private Label idLabel;
	private Label titleLabel;
	private Figure footerFigure;
	private Figure dependenciesFigure;
	private ScrollPane scrollPane;
	/**
	 * Title labels of the child rows, in child order. Created only when the card is expanded and
	 * has children; otherwise null.
	 */
	private List<Label> dependencyTitles;
	/**
	 * Maps each child title label to the id label in the same row, so callers can reach the id
	 * from a title through getDependencyIdForTitle.
	 */
	private Map<Label, Label> dependencyIdMap;

	// colors
	private Color cardForegroundColor = ColorConstants.black;
	private Color cardBackgroundColor = ColorConstants.white;
	private Color ghostForegroundColor = ColorConstants.darkGray;
	private Color ghostBackgroundColor = ColorConstants.lightGray;

	/**
	 * Builds the whole card at once. A null teamName selects per-team card highlighting; a given
	 * teamName selects per-assignee highlighting inside that team. Every add call fills the next
	 * grid cell, so the order of the adds fixes the layout.
	 */
	public KanbanArtifactFigure(final Artifact artifact, String repositoryUrl,
			final KanbanBoardEditor editor, boolean isGhost, String teamName) {
		super();

		this.artifact = artifact;
		this.editor = editor;

		// The card's own closed state comes from the editor, while child rows and the footer
		// values ask the artifact itself.
		final boolean closed = editor.isClosed(artifact);

		// ghost cards are drawn unfilled in gray
		Color foreground;
		Color background;
		if (isGhost) {
			// Without fill only the gray outline is drawn, so a ghost marks where a card would be.
			setOpaque(false);
			setFill(false);
			foreground = ghostForegroundColor;
			background = ghostBackgroundColor;
		} else {
			foreground = cardForegroundColor;
			background = cardBackgroundColor;
		}
		setForegroundColor(foreground);
		setBackgroundColor(background);

		// highlight the card border by team, assignee or priority
		String assignedToDisplay = null;
		// Normalizes the assignee used for highlight lookups: null, "No user" and "nobody" all
		// become "None", so unassigned cards share one highlight key.
		if (artifact.getAssignedTo() == null
				|| artifact.getAssignedTo().equals("No user") //$NON-NLS-1$
				|| artifact.getAssignedTo().equals("nobody")) { //$NON-NLS-1$
			assignedToDisplay = "None"; //$NON-NLS-1$
		} else {
			assignedToDisplay = artifact.getAssignedTo();
		}

		String usersToHighlight = editor.getHighlightBy();
		// Each highlight mode may recolor the border and widen it to 3. When no rule matches, the
		// border keeps the default foreground and width.
		if (usersToHighlight.equals("team")) { //$NON-NLS-1$
			// With no team name, the card is matched to a team by its own team id. It takes that
			// team's color only if the team is highlighted and has a color.
			if (teamName == null) {
				if (artifact.getTeamId() != null
						&& artifact.getTeamId().length() > 0) {
					BoardTeam team = null;
					List<BoardTeam> teams = editor.getTeams();
					if (teams != null) {
						for (BoardTeam checkTeam : teams) {
							if (checkTeam.getId() != null
									&& checkTeam.getId().equals(
											artifact.getTeamId())) {
								team = checkTeam;
								break;
							}
						}
					}

					if (team != null && team.isHighlight()) {
						if (team.getHighlightColor() != null) {
							RGB rgb = team.getHighlightColor();
							if (rgb != null) {
								setForegroundColor(Activator.getDefault()
										.getTaskBoardColor(rgb));
							}
							setLineWidth(3);
						}
					}
				}
			} else {
				// With a team name, the team is found by name and the border follows that team's
				// per-user setting for the normalized assignee.
				BoardTeam team = null;
				List<BoardTeam> teams = editor.getTeams();
				if (teams != null) {
					for (BoardTeam checkTeam : teams) {
						if (checkTeam.getName().equals(teamName)) {
							team = checkTeam;
							break;
						}
					}
				}

				if (team != null && team.highlightUser(assignedToDisplay)) {
					RGB rgb = team.getHighlightColor(assignedToDisplay);
					if (rgb != null) {
						setForegroundColor(Activator.getDefault()
								.getTaskBoardColor(rgb));
					}
					setLineWidth(3);
				}
			}
		} else if (usersToHighlight.equals("assignee")) { //$NON-NLS-1$
			String highlight = null;
			try {
				// Keys have the form KanbanBoardEditor.highlightedUsers.<projectId>.<assignee>.
				// Any failure while reading them is ignored, so the card is still drawn, just
				// unhighlighted.
				highlight = settings
						.get("KanbanBoardEditor.highlightedUsers." + editor.getKanbanBoardConfiguration().getProjectId() + "." + assignedToDisplay); //$NON-NLS-1$
			} catch (Exception ex) {
				// do nothing since we want to proceed
			}
			if (highlight != null && highlight.equals("true")) { //$NON-NLS-1$
				String color = null;
				try {
					color = settings
							.get("KanbanBoardEditor.highlightedUsers." + editor.getKanbanBoardConfiguration().getProjectId() + "." //$NON-NLS-1$
									+ assignedToDisplay + ".color"); //$NON-NLS-1$
				} catch (Exception ex) {
					// do nothing since we want to proceed
				}
				if (color != null) {
					setForegroundColor(Activator.getDefault().getTaskBoardColor(
							color));
				}
				// The line widens even when no color was stored, so the user is still marked,
				// using the default foreground.
				setLineWidth(3);
			}
		} else if (usersToHighlight.equals("priority")) { //$NON-NLS-1$
			Color color = null;
			// Priorities 0 to 5 each map to a preference color. Any other value leaves color null
			// and the border unchanged.
			switch (artifact.getPriority()) {
			case 5:
				color = Activator.getDefault().getPriority5Color();
				break;
			case 4:
				color = Activator.getDefault().getPriority4Color();
				break;
			case 3:
				color = Activator.getDefault().getPriority3Color();
				break;
			case 2:
				color = Activator.getDefault().getPriority2Color();
				break;
			case 1:
				color = Activator.getDefault().getPriority1Color();
				break;
			case 0:
				color = Activator.getDefault().getPriority0Color();
				break;
			}
			if (color != null) {
				setForegroundColor(color);
				setLineWidth(3);
			}
		}

		GridLayout gridLayout = new GridLayout();
		// Four columns: icon, id, assignee and new-task icon. The rows added later span all four.
		gridLayout.numColumns = 4;
		setLayoutManager(gridLayout);

		// create icon
		SoapClient connector = SoapClient.getSoapClient(editor
				.getPlanningFolderSite().getSourceForgeSite());
		Keystore keystore = connector.getKeystore();
		Image image = TrackerUIPlugin.getDefault().getTrackerIcon(
				editor.getPlanningFolderSite().getSourceForgeSite()
						.getSiteUrl(), keystore, artifact.getIcon());
		if (image != null) {
			Label label = new Label(image);
			add(label);
			label.setEnabled(!isGhost);
		} else {
			// An empty label keeps the first grid cell filled when no icon is available, so the id
			// still lands in the second column.
			add(new Label());
		}

		// create artifactId label with link to tracker
		String newArtifactId = null;
		// Unsubmitted artifacts show a message text instead of an id.
		if (artifact.isNew()) {
			newArtifactId = Messages.ArtifactFigure_0;
		} else {
			newArtifactId = artifact.getId();
		}
		// A dirty card gets a leading "*" and the dirty font. A closed card uses a label that
		// strikes its text, and the strikethrough font is set only when the card is not dirty.
		if (artifact.isDirty()) {
			if (closed) {
				idLabel = new StrikeThroughLabel("*" + newArtifactId); //$NON-NLS-1$
			} else {
				idLabel = new Label("*" + newArtifactId); //$NON-NLS-1$
			}
			idLabel.setFont(com.galroto.desktop.Activator.getDefault().getDirtyFont());
		} else {
			if (closed) {
				idLabel = new StrikeThroughLabel(newArtifactId);
			} else {
				idLabel = new Label(newArtifactId);
			}
			if (closed) {
				idLabel.setFont(com.galroto.desktop.Activator.getDefault()
						.getStrikethroughFont());
			}
		}
		add(idLabel);

		if (isGhost) {
			idLabel.setForegroundColor(foreground);
		} else {
			idLabel.setForegroundColor(editor.getHyperlinkColor());
		}
		// The id stays clickable on ghost cards too, unlike the assignee and the effort values.
		idLabel.addMouseListener(new MouseListener() {
			public void mouseDoubleClicked(MouseEvent evt) {

			}

			public void mousePressed(MouseEvent evt) {

				// asyncExec runs the action later on the UI thread, after the press event has
				// finished dispatching.
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// New artifacts have no page on the site, so they open the update wizard
						// with no focus field. Others open the site URL followed by /sf/go/ and
						// the id; for example, site URL S and id A give S/sf/go/A.
						if (artifact.isNew()) {
							updateArtifact(null);
						} else {
							SourceForgeSiteProvider
									.getInstance().getTaskRepository(
											editor.getProjectSite()
													.getSourceForgeSite());
							String artifactId = artifact.getId();
							String artifactUrlString = editor
									.getPlanningFolderSite()
									.getSourceForgeSite().getSiteUrl()
									+ "/sf/go/" + artifactId; //$NON-NLS-1$
							SourceForgeSiteProvider
									.getInstance()
									.openTask(
											editor.getPlanningFolderSite()
													.getSourceForgeSite(),
											artifactUrlString);
						}
					}
				});
			}

			public void mouseReleased(MouseEvent evt) {

			}
		});
		idLabel.setCursor(Cursors.HAND);

		// create assigned to hyperlink

		String assignedTo = null;
		// The displayed assignee also treats blank text as "None". A pending assignee change shows
		// with a leading "*", for example "*None".
		if (artifact.getAssignedTo() == null
				|| artifact.getAssignedTo().trim().length() == 0) {
			assignedTo = "None"; //$NON-NLS-1$
		} else if (artifact.getAssignedTo().equals("No user") //$NON-NLS-1$
				|| artifact.getAssignedTo().equals("nobody")) { //$NON-NLS-1$
			assignedTo = "None"; //$NON-NLS-1$
		} else {
			assignedTo = artifact.getAssignedTo();
		}

		if (artifact.isAssignedToDirty()) {
			assignedTo = "*" + assignedTo; //$NON-NLS-1$
		}
		Label assignedToLabel = new Label(assignedTo);
		// Ghost cards show the assignee as plain gray text with no chooser, tooltip or hand
		// cursor.
		if (isGhost) {
			assignedToLabel.setForegroundColor(ghostForegroundColor);
		} else {
			assignedToLabel.setForegroundColor(editor.getHyperlinkColor());
			assignedToLabel.addMouseListener(new MouseListener() {

				public void mouseDoubleClicked(MouseEvent me) {

				}

				public void mouseReleased(MouseEvent me) {

				}

				public void mousePressed(MouseEvent evt) {
					Display.getDefault().asyncExec(new Runnable() {

						public void run() {
							BusyIndicator.showWhile(null, new Runnable() {

								public void run() {
									LabelProvider labelProvider = new LabelProvider() {
										@Override
										public String getText(Object element) {
											if (element instanceof User) {
												return ((User) element)
														.getFullName();
											} else {
												return super.getText(element);
											}
										}
									};

									// The chooser starts on the NONE_USER entry when the artifact
									// has no assignee, and otherwise on the editor's user for the
									// stored name.
									User assignedToUser;
									if (artifact.getAssignedTo() == null
											|| artifact.getAssignedTo().trim()
													.length() == 0) {
										assignedToUser = IApplicationFolderConstants.NONE_USER;
									} else {
										assignedToUser = editor
												.getUser(artifact
														.getAssignedTo());
									}
									UserSelectionDialog dialog = new UserSelectionDialog(Display
											.getDefault().getActiveShell(), editor
											.getUserProvider(assignedToUser),
											labelProvider);
									// Only OK applies a choice. The first selected element is
									// used; an empty or non-User result leaves assignedTo null, so
									// nothing changes.
									if (dialog.open() == IDialogConstants.OK_ID) {
										User assignedTo = null;
										Object[] result = dialog.getResult();
										if (result != null) {
											if (result.length > 0) {
												if (result[0] instanceof User) {
													assignedTo = (User) result[0];
												}
											}
										}

										// Before the comparison with the chosen user's full name,
										// a null or "No user" value counts as "None". A choice
										// whose full name equals the old value is not treated as a
										// change.
										String oldAssignedTo = artifact.getAssignedTo();
										if (oldAssignedTo == null
												|| oldAssignedTo
														.equals("No user")) //$NON-NLS-1$
											oldAssignedTo = "None"; //$NON-NLS-1$

										if (assignedTo != null
												&& !oldAssignedTo
														.equals(assignedTo
																.getFullName())) {
											// Only submitted artifacts get the assignee dirty
											// flag, which puts the "*" on the label. A new
											// artifact is pending as a whole already.
											if (!artifact.isNew()) {
												artifact.setAssignedToDirty(true);
											}
											artifact.setAssignedTo(assignedTo
													.getFullName());
											// The editor records the changed artifact, becomes
											// dirty, redraws the board and takes focus back.
											editor.artifactUpdated(artifact);
											editor.setDirty(true);
											editor.showKanbanBoard();
											editor.setFocus();
										}
									}
								}
							});
						}
					});
				}

			});
			assignedToLabel.setCursor(Cursors.HAND);
			assignedToLabel.setToolTip(new Label("Assigned To")); //$NON-NLS-1$
		}
		add(assignedToLabel);
		// Filling the spare width and aligning right pushes the assignee and the new-task icon to
		// the card's right edge.
		setConstraint(assignedToLabel, new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));

		// create new task hyperlink
		Label newTaskLabel = new Label(Activator.getDefault().getImage(
				"task-new.gif")); //$NON-NLS-1$
		newTaskLabel.setToolTip(new Label(Messages.KanbanArtifactFigure_5));
		newTaskLabel.setCursor(Cursors.HAND);
		add(newTaskLabel);
		setConstraint(newTaskLabel, new GridData(GridData.HORIZONTAL_ALIGN_END));
		newTaskLabel.addMouseListener(new MouseListener() {
			public void mouseDoubleClicked(MouseEvent evt) {

			}

			public void mousePressed(MouseEvent evt) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// The hand cursor is removed while the action runs and restored
						// afterwards.
						newTaskLabel.setCursor(null);
						BusyIndicator.showWhile(null, new Runnable() {
							public void run() {
								// Creates a task under this card's artifact through the editor's
								// new-task action.
								KanbanBoardNewTaskAction newTaskAction = new KanbanBoardNewTaskAction(
										editor, artifact, null);
								newTaskAction.run();
							}
						});
						newTaskLabel.setCursor(Cursors.HAND);
					}
				});
			}

			public void mouseReleased(MouseEvent evt) {
			}
		});

		// The title spans all four columns. The dirty font takes precedence over the strikethrough
		// font, but a closed title still uses the striking label.
		if (closed) {
			titleLabel = new StrikeThroughLabel(artifact.getTitle());
		} else {
			titleLabel = new Label(artifact.getTitle());
		}
		if (artifact.isDirty()) {
			titleLabel.setFont(com.galroto.desktop.Activator.getDefault().getDirtyFont());
		} else if (closed) {
			titleLabel.setFont(com.galroto.desktop.Activator.getDefault()
					.getStrikethroughFont());
		}
		if (isGhost) {
			titleLabel.setForegroundColor(foreground);
		} else {
			titleLabel.setForegroundColor(ColorConstants.black);
		}
		add(titleLabel);
		GridData data = new GridData();
		data.horizontalSpan = 4;
		setConstraint(titleLabel, data);

		// The description box has a fixed preferred size; see getDescriptionFigure.
		Figure descriptionFigure = getDescriptionFigure(closed, isGhost,
				foreground);
		add(descriptionFigure);
		data = new GridData();
		data.horizontalSpan = 4;
		setConstraint(descriptionFigure, data);

		// create footer
		footerFigure = new Figure();
		if (isGhost) {
			footerFigure.setOpaque(false);
		}
		footerFigure.setBackgroundColor(background);
		GridLayout footerLayout = new GridLayout();
		// Nine columns fit one row: estimate label, estimate, separator, remaining, "/", actual,
		// points label, points value, and the expand icon when the card has children.
		footerLayout.numColumns = 9;
		footerLayout.marginHeight = 0;
		footerLayout.marginWidth = 0;
		footerLayout.horizontalSpacing = 0;
		// Zero margins and spacing keep the footer values packed; the indents given to
		// createSizeLabel supply the only gaps.
		footerFigure.setLayoutManager(footerLayout);
		add(footerFigure);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 4;
		setConstraint(footerFigure, data);

		// estimated label
		Label estimateLabel = new Label(Messages.KanbanArtifactFigure_1);
		if (isGhost) {
			estimateLabel.setForegroundColor(foreground);
		} else {
			estimateLabel.setForegroundColor(ColorConstants.black);
		}
		footerFigure.add(estimateLabel);

		// estimated effort
		createSizeLabel("estimatedEffort", isGhost, 5); //$NON-NLS-1$

		// slash label
		Label slashLabel = new Label(Messages.KanbanArtifactFigure_0);
		if (isGhost) {
			slashLabel.setForegroundColor(foreground);
		} else {
			slashLabel.setForegroundColor(ColorConstants.black);
		}
		footerFigure.add(slashLabel);

		// remaining effort
		createSizeLabel("remainingEffort", isGhost, 0); //$NON-NLS-1$

		// slash label
		slashLabel = new Label("/"); //$NON-NLS-1$
		if (isGhost) {
			slashLabel.setForegroundColor(foreground);
		} else {
			slashLabel.setForegroundColor(ColorConstants.black);
		}
		footerFigure.add(slashLabel);

		// actual effort
		createSizeLabel("actualEffort", isGhost, 0); //$NON-NLS-1$

		// points
		Label pointsLabel = new Label(Messages.KanbanArtifactFigure_2);
		if (isGhost) {
			pointsLabel.setForegroundColor(foreground);
		} else {
			pointsLabel.setForegroundColor(ColorConstants.black);
		}
		footerFigure.add(pointsLabel);
		// The points label fills the free width and aligns right, pushing the points value to the
		// right end of the footer.
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
		footerFigure.setConstraint(pointsLabel, data);

		// points
		createSizeLabel("points", isGhost, 5); //$NON-NLS-1$

		// Child ids are gathered only when the show-children preference is on. Otherwise the list
		// stays empty, and neither an expand icon nor child rows are built.
		List<String> childrenIds = new ArrayList<String>();
		if (Activator.getDefault().getPreferenceStore().getBoolean(
				"pref_kanbanboard_show_children")) { //$NON-NLS-1$
			// collect children ids, including unsubmitted new children
			if (artifact.getChildrenIds() != null) {
				for (String childId : artifact.getChildrenIds()) {
					childrenIds.add(childId);
				}
			}
			// Unsubmitted children exist only in the editor's updated artifacts. Each one whose
			// parent id equals this artifact's id is added once.
			List<Artifact> updatedArtifacts = editor.getUpdatedArtifacts();
			for (Artifact updatedArtifact : updatedArtifacts) {
				if (updatedArtifact.isNew()
						&& updatedArtifact.getParentId() != null
						&& updatedArtifact.getParentId().equals(
								artifact.getId())
						&& !childrenIds.contains(updatedArtifact.getId())) {
					childrenIds.add(updatedArtifact.getId());
				}
			}
		}
		if (childrenIds.size() > 0) {
			// expanded icon and hyperlink
			Image expandedImage;
			String expandCollapseTooltip;
			// The icon shows what a click will do: collapse when expanded, expand when collapsed.
			if (artifact.isExpanded()) {
				expandedImage = Activator.getDefault().getImage(
						"collapse15.gif"); //$NON-NLS-1$
				expandCollapseTooltip = Messages.KanbanArtifactFigure_6;
			} else {
				expandedImage = Activator.getDefault().getImage("expand15.gif"); //$NON-NLS-1$
				expandCollapseTooltip = Messages.KanbanArtifactFigure_7;
			}
			final Label expandedLabel = new Label(expandedImage);
			expandedLabel.setToolTip(new Label(expandCollapseTooltip));
			expandedLabel.setCursor(Cursors.HAND);
			footerFigure.add(expandedLabel);

			expandedLabel.addMouseListener(new MouseListener() {
				public void mouseDoubleClicked(MouseEvent evt) {

				}

				public void mousePressed(MouseEvent evt) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// Flips the flag and records the new state in the editor under the
							// artifact id, then redraws the board.
							boolean expanded = artifact.isExpanded();
							artifact.setExpanded(!expanded);
							editor.setArtifactExpanded(artifact.getId(),
									artifact.isExpanded());
							editor.showKanbanBoard();
						}
					});
				}

				public void mouseReleased(MouseEvent evt) {

				}
			});
			// Child rows are built only while the card is expanded. A collapsed card leaves
			// dependenciesFigure, dependencyTitles and dependencyIdMap null.
			if (artifact.isExpanded()) {
				dependencyTitles = new ArrayList<Label>();
				dependencyIdMap = new HashMap<Label, Label>();

				// create dependencies table
				dependenciesFigure = new Figure();
				if (isGhost) {
					dependenciesFigure.setOpaque(false);
				}
				dependenciesFigure.setBackgroundColor(background);
				GridLayout dependenciesTableLayout = new GridLayout();
				dependenciesTableLayout.numColumns = 1;
				dependenciesTableLayout.marginHeight = 0;
				dependenciesTableLayout.marginWidth = 0;
				dependenciesTableLayout.horizontalSpacing = 0;
				dependenciesFigure.setLayoutManager(dependenciesTableLayout);
				for (final String childId : childrenIds) {
					Figure dependencyFigure = new Figure();
					if (isGhost) {
						dependencyFigure.setOpaque(false);
					}
					dependencyFigure.setBackgroundColor(background);
					GridLayout dependencyLayout = new GridLayout();
					// Three columns per row: icon, id and title.
					dependencyLayout.numColumns = 3;
					dependencyLayout.marginHeight = 0;
					dependencyLayout.marginWidth = 0;
					dependencyLayout.horizontalSpacing = DEPENDENCY_HORIZONTAL_SPACING;
					dependencyFigure.setLayoutManager(dependencyLayout);
					dependenciesFigure.add(dependencyFigure);
					data = new GridData(GridData.FILL_HORIZONTAL);
					dependenciesFigure.setConstraint(dependencyFigure, data);

					// new children are found among the editor's updated
					// artifacts, others come from the board
					Artifact child = null;
					// Ids starting with "new" belong to unsubmitted children and are found by id
					// among the editor's updated artifacts. Other ids are looked up through the
					// editor; either lookup may leave child null.
					if (childId.startsWith("new")) { //$NON-NLS-1$
						for (Artifact updatedArtifact : editor
								.getUpdatedArtifacts()) {
							if (updatedArtifact.getId().equals(childId)) {
								child = updatedArtifact;
								break;
							}
						}
					} else {
						child = editor.getArtifact(childId);
					}
					final Artifact childArtifact = child;

					// create icon
					if (childArtifact == null) {
						image = TrackerUIPlugin.getDefault().getTrackerIcon(
								editor.getPlanningFolderSite()
										.getSourceForgeSite().getSiteUrl(),
								keystore, artifact.getIcon());
						if (image != null) {
							Label label = new Label(image);
							dependencyFigure.add(label);
							label.setEnabled(!isGhost);
							label.setVisible(false);
						} else {
							dependencyFigure.add(new Label());
						}
					} else {
						image = TrackerUIPlugin.getDefault().getTrackerIcon(
								editor.getPlanningFolderSite()
										.getSourceForgeSite().getSiteUrl(),
								keystore, childArtifact.getIcon());
						if (image != null) {
							Label label = new Label(image);
							dependencyFigure.add(label);
							label.setEnabled(!isGhost);
						} else {
							dependencyFigure.add(new Label());
						}
					}

					String displayChildId = null;
					// Unsubmitted children show "unsubmitted" instead of their temporary id.
					if (childId.startsWith("new")) { //$NON-NLS-1$
						displayChildId = "unsubmitted"; //$NON-NLS-1$
					} else {
						displayChildId = childId;
					}
					// This assigns the idLabel field, so after an expanded card is built the field
					// holds the last child's id label rather than the card's own.
					if (childArtifact != null && childArtifact.isDirty()) {
						if (childArtifact.isClosed()) {
							idLabel = new StrikeThroughLabel(
									"*" + displayChildId); //$NON-NLS-1$
						} else {
							idLabel = new Label("*" + displayChildId); //$NON-NLS-1$
						}
						idLabel.setFont(com.galroto.desktop.Activator.getDefault()
								.getDirtyFont());
					} else {
						if (childArtifact != null && childArtifact.isClosed()) {
							idLabel = new StrikeThroughLabel(displayChildId);
						} else {
							idLabel = new Label(displayChildId);
						}
						if (childArtifact != null && childArtifact.isClosed()) {
							idLabel.setFont(com.galroto.desktop.Activator.getDefault()
									.getStrikethroughFont());
						}
					}
					dependencyFigure.add(idLabel);
					// An unresolved child gets a tooltip with its id placed between two message
					// texts.
					if (childArtifact == null) {
						idLabel.setToolTip(new Label(Messages.KanbanArtifactFigure_3 + childId + Messages.KanbanArtifactFigure_4));
					}

					if (isGhost) {
						idLabel.setForegroundColor(foreground);
					} else {
						idLabel.setForegroundColor(editor
								.getHyperlinkColor());
					}
					idLabel.addMouseListener(new MouseListener() {
						public void mouseDoubleClicked(MouseEvent evt) {

						}

						public void mousePressed(MouseEvent evt) {

							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									// Unresolved children open on the site as S/sf/go/<childId>.
									// Resolved ones open the update wizard for that child, with no
									// focus field.
									if (childArtifact == null) {
										SourceForgeSiteProvider
												.getInstance()
												.getTaskRepository(
														editor
																.getProjectSite()
																.getSourceForgeSite());
										String artifactUrlString = editor
												.getPlanningFolderSite()
												.getSourceForgeSite()
												.getSiteUrl()
												+ "/sf/go/" + childId; //$NON-NLS-1$
										SourceForgeSiteProvider
												.getInstance()
												.openTask(
														editor
																.getPlanningFolderSite()
																.getSourceForgeSite(),
														artifactUrlString);
									} else {
										updateArtifact(null, childArtifact);
									}
								}
							});
						}

						public void mouseReleased(MouseEvent evt) {

						}
					});
					idLabel.setCursor(Cursors.HAND);

					// Without a child artifact there is no title, so the id spans the remaining
					// two columns.
					if (childArtifact == null) {
						data = new GridData();
						data.horizontalSpan = 2;
						dependencyFigure.setConstraint(idLabel, data);
					} else {
						Label dependencyTitleLabel = null;
						if (childArtifact.isClosed()) {
							dependencyTitleLabel = new StrikeThroughLabel(
									childArtifact.getTitle());
						} else {
							dependencyTitleLabel = new Label(childArtifact
									.getTitle());
						}
						if (childArtifact.isDirty()) {
							dependencyTitleLabel.setFont(com.galroto.desktop.Activator
									.getDefault().getDirtyFont());
						} else if (childArtifact.isClosed()) {
							dependencyTitleLabel.setFont(com.galroto.desktop.Activator
									.getDefault().getStrikethroughFont());
						}
						if (isGhost) {
							dependencyTitleLabel
									.setForegroundColor(foreground);
						} else {
							dependencyTitleLabel
									.setForegroundColor(ColorConstants.black);
						}
						// Only resolved children are recorded in dependencyTitles and
						// dependencyIdMap.
						dependencyTitles.add(dependencyTitleLabel);
						dependencyIdMap.put(dependencyTitleLabel, idLabel);
						dependencyFigure.add(dependencyTitleLabel);
						// Each resolved row carries the child's own tooltip built by
						// getToolTipFigure.
						dependencyFigure.setToolTip(getToolTipFigure(childArtifact));
					}
				}

				// More than four children, for example five, go into a scroll pane with a
				// permanent vertical bar and no horizontal bar. Four or fewer are added directly.
				if (childrenIds.size() > 4) {
					scrollPane = new ScrollPane();
					scrollPane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);
					scrollPane.setVerticalScrollBarVisibility(ScrollPane.ALWAYS);
					scrollPane
							.setContents(dependenciesFigure);
					add(scrollPane);
					data = new GridData(GridData.FILL_HORIZONTAL);
					data.horizontalSpan = 4;
					setConstraint(scrollPane, data);
				} else {
					add(dependenciesFigure);
					data = new GridData(GridData.FILL_HORIZONTAL);
					data.horizontalSpan = 4;
					setConstraint(dependenciesFigure, data);
				}
			}
		}

		// create tooltip
		if (!isGhost) {
			setToolTip(getToolTipFigure());
		}

	}

	/**
	 * Null unless the card was built expanded with children.
	 */
	public Figure getDependenciesFigure() {
		return dependenciesFigure;
	}
	
	/**
	 * Null unless an expanded card was built with more than four child rows.
	 */
	public ScrollPane getScrollPane() {
		return scrollPane;
	}

	public Label getTitleLabel() {
		return titleLabel;
	}

	/**
	 * Null unless the card was built expanded with children.
	 */
	public List<Label> getDependencyTitles() {
		return dependencyTitles;
	}

	/**
	 * Returns the id label from the same row as the given child title. Returns null if the card
	 * has no child rows or the label is not one of their titles.
	 */
	public Label getDependencyIdForTitle(Label titleLabel) {
		Label dependencyId = null;
		if (dependencyIdMap != null) {
			dependencyId = dependencyIdMap.get(titleLabel);
		}
		return dependencyId;
	}

	/**
	 * Adds one clickable effort or points value to the footer, using indent as the left indent in
	 * pixels. fieldName picks the value, its dirty flag and its tooltip; any name other than the
	 * three effort names is treated as points.
	 */
	private void createSizeLabel(final String fieldName, boolean isGhost,
			int indent) {

		int points;
		boolean isDirty;
		String sizeLabel;
		if (fieldName.equals("remainingEffort")) { //$NON-NLS-1$
			points = artifact.getRemainingEffort();
			isDirty = artifact.isRemainingEffortDirty();
			sizeLabel = "Remaining Effort"; //$NON-NLS-1$
		} else if (fieldName.equals("estimatedEffort")) { //$NON-NLS-1$
			points = artifact.getEstimatedEffort();
			isDirty = artifact.isEstimatedEffortDirty();
			sizeLabel = "Estimated Effort"; //$NON-NLS-1$
		} else if (fieldName.equals("actualEffort")) { //$NON-NLS-1$
			points = artifact.getActualEffort();
			isDirty = artifact.isActualEffortDirty();
			sizeLabel = "Actual Effort"; //$NON-NLS-1$
		} else {
			points = artifact.getPoints();
			isDirty = artifact.isPointsDirty();
			sizeLabel = "Story Points"; //$NON-NLS-1$
		}
		String pointsLabelText;
		String convertedPoints;
		// Points are shown as a plain integer. Effort values are converted to the editor's tracker
		// unit.
		if (fieldName == "points") { //$NON-NLS-1$
			convertedPoints = Integer.toString(points);
		} else {
			convertedPoints = TrackerCorePlugin.getConvertedUnits(points,
					editor.getTrackerUnit());
		}
		if (isDirty) {
			pointsLabelText = "*" + convertedPoints; //$NON-NLS-1$
		} else {
			pointsLabelText = "" + convertedPoints; //$NON-NLS-1$
		}
		Label pointsLabel;
		// Closed artifacts show the value struck through whatever its dirty flag. Open ones use
		// the dirty font when dirty and bold otherwise.
		if (artifact.isClosed()) {
			pointsLabel = new StrikeThroughLabel(pointsLabelText);
			pointsLabel.setFont(com.galroto.desktop.Activator.getDefault()
					.getStrikethroughFont());
		} else {
			pointsLabel = new Label(pointsLabelText);
			if (isDirty) {
				pointsLabel.setFont(com.galroto.desktop.Activator.getDefault()
						.getDirtyFont());
			} else {
				pointsLabel
						.setFont(com.galroto.desktop.Activator.getDefault().getBoldFont());
			}
		}

		if (isGhost) {
			pointsLabel.setForegroundColor(ghostForegroundColor);
		} else {
			pointsLabel.setForegroundColor(editor.getHyperlinkColor());
			pointsLabel.setCursor(Cursors.HAND);
			pointsLabel.addMouseListener(new MouseListener() {

				public void mouseReleased(MouseEvent me) {
				}

				public void mousePressed(MouseEvent me) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// The field name is passed to the update page as its focus field.
							updateArtifact(fieldName);
						}
					});
				}

				public void mouseDoubleClicked(MouseEvent me) {
				}
			});
			pointsLabel.setToolTip(new Label(sizeLabel));
		}
		footerFigure.add(pointsLabel);
		GridData data;
		data = new GridData();
		data.horizontalIndent = indent;
		footerFigure.setConstraint(pointsLabel, data);
	}

	/**
	 * Selection swaps the background. Deselecting always restores white, whatever background the
	 * card was built with.
	 */
	public void setSelected(boolean value) {
		if (value) {
			setBackgroundColor(ColorConstants.menuBackgroundSelected);
		} else {
			setBackgroundColor(ColorConstants.white);
		}
	}

	/**
	 * Opens the update wizard for this card's own artifact.
	 */
	private void updateArtifact(String focusField) {
		updateArtifact(focusField, artifact);
	}

	/**
	 * The artifact's folder id must match the id of one of the editor's project trackers. If none
	 * matches, the method returns without opening anything.
	 */
	private void updateArtifact(String focusField, Artifact updatedArtifact) {
		Set<IGalroToSite> trackers = editor.getProjectTrackers();
		TrackerSite trackerSite = null;
		for (IGalroToSite trackerSiteElement : trackers) {
			// Each project tracker is cast to TrackerSite, so the set must hold only TrackerSite
			// instances or this throws.
			TrackerSite checkSite = (TrackerSite) trackerSiteElement;
			if (checkSite.getId().equals(updatedArtifact.getFolderId())) {
				trackerSite = checkSite;
				break;
			}
		}
		if (trackerSite == null) {
			return;
		}

		KanbanBoardArtifactUpdatePage artifactUpdate = new KanbanBoardArtifactUpdatePage(
				null, trackerSite, updatedArtifact, editor, false);
		artifactUpdate.setFocusField(focusField);
		GalroToWizard artifactUpdateWizard = new GalroToWizard(
				artifactUpdate);
		GalroToWizardDialog artifactUpdateWizardDialog = new GalroToWizardDialog(
				Display.getDefault().getActiveShell(), artifactUpdateWizard);
		// The wizard is given its dialog before the dialog is opened.
		artifactUpdateWizard.setParentDialog(artifactUpdateWizardDialog);

		// Cancel leaves the editor untouched. OK records the artifact, refreshes the board, marks
		// the editor dirty and restores focus.
		if (artifactUpdateWizardDialog.open() != IDialogConstants.OK_ID) {
			return;
		} else {
			editor.artifactUpdated(updatedArtifact);
			editor.refreshBoard();
			editor.setDirty(true);
			editor.setFocus();
		}
	}

	private Figure getToolTipFigure() {
		return getToolTipFigure(artifact);
	}

	/**
	 * The tooltip text is "<id>: <title>", a blank line, then the description, with a leading "*"
	 * when the description is dirty. It is wrapped in a box of preferred size 220 by 270.
	 */
	private Figure getToolTipFigure(Artifact tipArtifact) {
		Figure figure = new Figure();
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(false);
		layout.setSpacing(5);
		figure.setLayoutManager(layout);
		figure.setOpaque(true);
		StringBuffer toolBuffer = new StringBuffer(tipArtifact.getId()
				+ ": " //$NON-NLS-1$
				+ tipArtifact.getTitle() + "\n\n"); //$NON-NLS-1$
		if (tipArtifact.isDescriptionDirty()) {
			toolBuffer.append("*"); //$NON-NLS-1$
		}
		toolBuffer.append(tipArtifact.getDescription());
		TextFlow content = new TextFlow(toolBuffer.toString());
		FlowPage fp = new FlowPage();
		fp.add(content);
		figure.add(fp);
		figure.setPreferredSize(220, 270);
		return figure;
	}

	/**
	 * Builds the wrapped description box with a fixed preferred size of 240 by 45. A dirty
	 * description gets a leading "*", and a closed card gets the strikethrough font.
	 */
	private Figure getDescriptionFigure(boolean closed, boolean isGhost,
			Color foreground) {

		Figure figure = new Figure();
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(false);
		layout.setSpacing(5);
		figure.setLayoutManager(layout);
		figure.setOpaque(true);
		String displayValue = null;
		if (artifact.isDescriptionDirty()) {
			displayValue = "*" + artifact.getDescription(); //$NON-NLS-1$
		} else {
			displayValue = artifact.getDescription();
		}
		TextFlow content = new TextFlow(displayValue);
		FlowPage fp = new FlowPage();
		fp.add(content);
		figure.add(fp);

		if (closed) {
			fp.setFont(com.galroto.desktop.Activator.getDefault().getStrikethroughFont());
		}
		if (isGhost) {
			fp.setForegroundColor(foreground);
		} else {
			fp.setForegroundColor(ColorConstants.black);
		}
		figure.setPreferredSize(240, 45);
		return figure;
	}

}
