/*
 * Draws one artifact as a rounded card on a task board, with an id label and a title label on the
 * first row and a row of effort and assignee labels below them. The constructor resolves the
 * tracker unit used to show effort, picks a border color and width from the editor's highlight
 * mode, and then builds the labels with dirty and closed styling. Clicking the id opens the task,
 * or the edit wizard for a new artifact. Clicking the effort opens the edit wizard on the effort
 * field, and clicking the assignee opens a user picker. An accepted edit is reported to the editor
 * through artifactUpdated, refreshGroups(true) and setDirty(true), in that order, and focus then
 * returns to the editor.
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
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.UserSelectionDialog;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.util.Iterator;
import java.util.List;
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
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ArtifactFigure extends RoundedRectangle {

    /**
     * The artifact shown on this card. It is read while the card is built, and the click handlers
     * read and change it.
     */
    private Artifact artifact;

    private Label idLabel;

    private Label titleLabel;

    /**
     * Display form of the assignee, normalized to "None" when the artifact has no real assignee.
     * The assignee click handler reads it to choose the user preselected in the picker.
     */
    private String assignedTo;

    private TaskBoardEditor editor;

    /**
     * Unit used to turn the raw effort number into display text. It stays null if neither the
     * editor nor the matching tasks tracker supplies a unit.
     */
    private TrackerUnit trackerUnit;

    /**
     * Name of the effort attribute shown on the card, also passed to the update wizard as its
     * focus field. It stays null when the configuration names none or an unrecognized field, and
     * the effort label is then hidden.
     */
    private String effortField;

    /**
     * Plugin dialog settings. In assignee highlight mode they hold per-project, per-user keys: a
     * "true" flag and an optional color.
     */
    private IDialogSettings settings = Activator.getDefault()
            .getDialogSettings();

    /**
     * The editor must supply a task board configuration and a non-null highlight mode, because
     * both are dereferenced without checks.
     */
    public ArtifactFigure(Artifact artifact, String repositoryUrl,
            final TaskBoardEditor editor2) {
        this.artifact = artifact;
        this.editor = editor2;

        // The editor's own tracker unit wins. Otherwise the unit whose id equals the tasks
        // tracker's unit id is chosen, and if no unit matches, trackerUnit stays null.
        trackerUnit = this.editor.getTrackerUnit();
        if (trackerUnit == null) {
            TrackerUnit[] units = editor.getTrackerUnits();
            if (units != null) {
                String taskTrackerUnitId = editor.getTasksTrackerSite()
                        .getTracker().getTrackerUnitId();
                for (TrackerUnit unit : units) {
                    if (unit.getId().equals(taskTrackerUnitId)) {
                        trackerUnit = unit;
                        break;
                    }
                }
            }
        }
        // White is the unselected background; setSelected switches between this and the selection
        // color.
        setBackgroundColor(ColorConstants.white);

        // Get the assignee used for highlighting
        String user;
        // Null, "No user" and "nobody" all collapse to "None", so highlight lookups use one key
        // per unassigned card. For example, an assignee of "nobody" produces a settings key ending
        // in ".None".
        if (artifact.getAssignedTo() == null
                || artifact.getAssignedTo().equals("No user")
                || artifact.getAssignedTo().equals("nobody")) {
            user = "None";
        } else {
            user = artifact.getAssignedTo();
        }

        // The mode is compared with "team", "assignee" and "priority". Any other value leaves the
        // default border. Every highlight path that fires sets the line width to 3.
        String highlightBy = editor.getHighlightBy();
        if (highlightBy.equals("team")) {
            String myTeamName = null;
            if (editor.getTeam() != null) {
                myTeamName = editor.getTeam().toString();
            }
            // With no current team on the editor, the card's own team is found by id. Teams with a
            // null id are skipped, and the border changes only if that team is flagged for
            // highlight and has a color.
            if (myTeamName == null) {
                BoardTeam team = null;
                if (artifact.getTeamId() != null
                        && artifact.getTeamId().length() > 0) {
                    List<BoardTeam> boardTeams = editor.getTeams();
                    if (boardTeams != null) {
                        for (BoardTeam checkTeam : boardTeams) {
                            if (checkTeam.getId() == null) {
                                continue;
                            }
                            if (checkTeam.getId().equals(artifact.getTeamId())) {
                                team = checkTeam;
                                break;
                            }
                        }
                    }
                    if (team != null) {
                        if (team.isHighlight()) {
                            if (team.getHighlightColor() != null) {
                                RGB color = team.getHighlightColor();
                                if (color != null) {
                                    setForegroundColor(Activator.getDefault()
                                            .getTaskBoardColor(color));
                                }
                                setLineWidth(3);
                            }
                        }
                    }
                }
            } else {
                // With a current team, the board team is matched by name against the editor team's
                // toString value, and that team decides per user whether to highlight and in which
                // color.
                BoardTeam team = null;
                List<BoardTeam> boardTeams = editor.getTeams();
                if (boardTeams != null) {
                    for (BoardTeam checkTeam : boardTeams) {
                        if (checkTeam.getName().equals(myTeamName)) {
                            team = checkTeam;
                            break;
                        }
                    }

                    if (team != null) {
                        if (team.highlightUser(user)) {
                            RGB color = team.getHighlightColor(user);
                            if (color != null) {
                                setForegroundColor(Activator.getDefault()
                                        .getTaskBoardColor(color));
                            }
                            // The border thickens even when the team returns no color for the
                            // user, leaving the default foreground.
                            setLineWidth(3);
                        }
                    }
                }
            }
        } else if (highlightBy.equals("assignee")) {
            // Check if we need to highlight, and if so, then do it
            String highlightedArtifact = null;
            try {
                // The key is built from the project id and the normalized user. For project "p1"
                // and user "None" it is "TaskBoardEditor.highlightedUsers.p1.None". Any exception
                // while reading counts as not highlighted.
                highlightedArtifact = settings
                        .get("TaskBoardEditor.highlightedUsers."
                                + editor.getTaskBoardConfiguration()
                                        .getProjectId() + "." + user);
            } catch (Exception e) {
                // Ignore
            }
            if (highlightedArtifact != null
                    && highlightedArtifact.equals("true")) {
                String color = null;
                try {
                    color = settings
                            .get("TaskBoardEditor.highlightedUsers."
                                    + editor.getTaskBoardConfiguration()
                                            .getProjectId()
                                    + "."
                                    + user + ".color");
                } catch (Exception e) {
                    // Ignore
                }
                // An empty or missing color keeps the default foreground, but the flagged user's
                // card still gets the thick border.
                if (color != null && color.length() > 0) {
                    setForegroundColor(Activator.getDefault().getTaskBoardColor(
                            color));
                }
                setLineWidth(3);
            }
        } else if (highlightBy.equals("priority")) {
            Color color = null;
            // Priorities 0 to 5 map to plugin colors. Any other value leaves color null, so the
            // card gets no highlight.
            switch (artifact.getPriority()) {
            case 0:
                color = Activator.getDefault().getPriority0Color();
                break;
            case 1:
                color = Activator.getDefault().getPriority1Color();
                break;
            case 2:
                color = Activator.getDefault().getPriority2Color();
                break;
            case 3:
                color = Activator.getDefault().getPriority3Color();
                break;
            case 4:
                color = Activator.getDefault().getPriority4Color();
                break;
            case 5:
                color = Activator.getDefault().getPriority5Color();
                break;
            }

            if (color != null) {
                setForegroundColor(color);
                setLineWidth(3);
            }
        }

        // Create the layout
        GridLayout gridLayout = new GridLayout();
        // Two columns: the id and title share the first row, and the effort figure spans both
        // columns on the second.
        gridLayout.numColumns = 2;
        setLayoutManager(gridLayout);

        // Create the id label
        String artifactId;
        // A new artifact shows a message text in place of an id.
        if (artifact.isNew()) {
            artifactId = Messages.ArtifactFigure_0;
        } else {
            artifactId = artifact.getId();
        }

        // Unsaved changes show a "*" prefix and the dirty font; closed artifacts use a
        // strike-through label. For example, a dirty, closed artifact with id "artf12" becomes a
        // strike-through label reading "*artf12". The strikethrough font is applied only on the
        // non-dirty path, when the editor judges the status closed.
        if (artifact.isDirty()) {
            if (artifact.isClosed()) {
                idLabel = new StrikeThroughLabel("*" + artifactId);
            } else {
                idLabel = new Label("*" + artifactId);
            }
            idLabel
                    .setFont(com.galroto.desktop.Activator.getDefault()
                            .getDirtyFont());
        } else {
            if (artifact.isClosed()) {
                idLabel = new StrikeThroughLabel(artifactId);
            } else {
                idLabel = new Label(artifactId);
            }
            if (editor.isClosed(artifact.getStatus())) {
                idLabel
                        .setFont(com.galroto.desktop.Activator.getDefault()
                                .getStrikethroughFont());
            }
        }
        add(idLabel);
        idLabel.setForegroundColor(editor.getHyperlinkColor());
        idLabel.addMouseListener(new MouseListener() {
            public void mouseDoubleClicked(MouseEvent evt) {
            }

            public void mousePressed(MouseEvent evt) {
                // The work is queued on the UI thread, so the dialog or task opens after the
                // current mouse event has been dispatched.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        // A new artifact has no server id, so it goes to the edit wizard with no
                        // focus field. Otherwise the task URL is the planning folder site's URL
                        // followed by "/sf/go/" and the id, for example "/sf/go/artf5".
                        if (artifact.isNew()) {
                            // Bring up the edit page
                            updateArtifact(null);
                        } else {
                            // Open the task
                            SourceForgeSiteProvider.getInstance()
                                    .getTaskRepository(
                                            editor.getProjectSite()
                                                    .getSourceForgeSite());
                            String url = editor.getPlanningFolderSite()
                                    .getSourceForgeSite().getSiteUrl()
                                    + "/sf/go/" + artifact.getId();
                            SourceForgeSiteProvider.getInstance().openTask(
                                    editor.getPlanningFolderSite()
                                            .getSourceForgeSite(), url);
                        }
                    }
                });
            }

            public void mouseReleased(MouseEvent evt) {
            }
        });

        idLabel.setCursor(Cursors.HAND);

        // Create the title label
        titleLabel = new Label(artifact.getTitle());
        if (artifact.isDirty()) {
            titleLabel
                    .setFont(com.galroto.desktop.Activator.getDefault()
                            .getDirtyFont());
        }
        titleLabel.setForegroundColor(ColorConstants.black);

        add(titleLabel);

        // Create a figure to hold the effort and assigned to labels
        Figure efFigure = new Figure();
        GridLayout efLayout = new GridLayout();
        efLayout.numColumns = 2;
        efLayout.marginWidth = 0;
        efLayout.marginHeight = 0;
        efFigure.setLayoutManager(efLayout);
        efFigure.setForegroundColor(ColorConstants.black);

        // Create the effort label
        int effort;
        // Effort defaults to 0. Of the three recognized field names, matched case-sensitively, the
        // configured one picks both the value and its dirty flag, while "none" is matched ignoring
        // case.
        boolean isEffortDirty = false;
        effort = 0;

        if (editor.getTaskBoardConfiguration().getTaskEffortField() != null
                && !editor.getTaskBoardConfiguration().getTaskEffortField()
                        .equalsIgnoreCase("none")) {
            if (editor.getTaskBoardConfiguration().getTaskEffortField().equals(
                    "estimatedEffort")) {
                if (artifact.isEstimatedEffortDirty()) {
                    isEffortDirty = true;
                }
                effort = artifact.getEstimatedEffort();
                effortField = "estimatedEffort";
            } else if (editor.getTaskBoardConfiguration().getTaskEffortField()
                    .equals("actualEffort")) {
                if (artifact.isActualEffortDirty()) {
                    isEffortDirty = true;
                }
                effort = artifact.getActualEffort();
                effortField = "actualEffort";
            } else if (editor.getTaskBoardConfiguration().getTaskEffortField()
                    .equals("remainingEffort")) {
                if (artifact.isRemainingEffortDirty()) {
                    isEffortDirty = true;
                }
                effort = artifact.getRemainingEffort();
                effortField = "remainingEffort";
            }
        }

        Label effortLabel;
        // effortField is non-null only when one of the three names matched, so this check decides
        // whether an effort label is shown.
        if (effortField != null && !effortField.equalsIgnoreCase("none")) {
            // The raw effort is converted to text using the resolved tracker unit.
            String units = TrackerCorePlugin.getConvertedUnits(effort,
                    trackerUnit);

            if (isEffortDirty) {
                if (artifact.isClosed()) {
                    effortLabel = new StrikeThroughLabel("*" + units);
                } else {
                    effortLabel = new Label("*" + units);
                }
            } else {
                if (artifact.isClosed()) {
                    effortLabel = new StrikeThroughLabel("" + units);
                } else {
                    effortLabel = new Label("" + units);
                }
            }
            if (editor.isClosed(artifact.getStatus())) {
                effortLabel
                        .setFont(com.galroto.desktop.Activator.getDefault()
                                .getStrikethroughFont());
            }

            effortLabel.setForegroundColor(editor.getHyperlinkColor());
            effortLabel.setCursor(Cursors.HAND);

            // Add a mouse listener to bring up a dialog that lets the user
            // change the effort
            effortLabel.addMouseListener(new MouseListener() {
                public void mouseReleased(MouseEvent me) {
                }

                public void mousePressed(MouseEvent me) {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            updateArtifact(effortField);
                        }
                    });
                }

                public void mouseDoubleClicked(MouseEvent me) {
                }
            });
        } else {
            // A hidden placeholder keeps the effort cell filled, so the assignee label stays in
            // the second column of the grid.
            effortLabel = new Label("");
            effortLabel.setVisible(false);
        }
        efFigure.add(effortLabel);

        // Create the assigned to label
        if (artifact.getAssignedTo() == null
                || artifact.getAssignedTo().trim().length() == 0
                || artifact.getAssignedTo().equals("No user")
                || artifact.getAssignedTo().equals("nobody")) {
            assignedTo = "None";
        } else {
            assignedTo = artifact.getAssignedTo();
        }
        Label assignedToLabel;
        if (artifact.isAssignedToDirty()) {
            if (artifact.isClosed()) {
                assignedToLabel = new StrikeThroughLabel("*" + assignedTo);
            } else {
                assignedToLabel = new Label("*" + assignedTo);
            }
        } else {
            if (artifact.isClosed()) {
                assignedToLabel = new StrikeThroughLabel(assignedTo);
            } else {
                assignedToLabel = new Label(assignedTo);
            }
        }
        if (editor.isClosed(artifact.getStatus())) {
            assignedToLabel
                    .setFont(com.galroto.desktop.Activator.getDefault()
                            .getStrikethroughFont());
        }
        assignedToLabel.setForegroundColor(editor.getHyperlinkColor());
        assignedToLabel.addMouseListener(new MouseListener() {

            public void mouseReleased(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        // The picker shows users by their full name; other entries fall back to
                        // the default text.
                        LabelProvider labelProvider = new LabelProvider() {
                            @Override
                            public String getText(Object user) {
                                if (user instanceof User) {
                                    return ((User) user).getFullName();
                                }
                                return super.getText(user);
                            }
                        };

                        User currentUser;
                        // The "None" display value maps to the shared NONE_USER entry. Any other
                        // name is looked up through the editor.
                        if (assignedTo == "None") {
                            currentUser = IApplicationFolderConstants.NONE_USER;
                        } else {
                            currentUser = editor.getUser(assignedTo);
                        }

                        UserSelectionDialog dialog = new UserSelectionDialog(
                                Display.getDefault().getActiveShell(), editor
                                        .getUserProvider(currentUser),
                                labelProvider);

                        User toUser = null;
                        // Only OK with a User as the first result can change the artifact. A null
                        // or "No user" assignee is compared as "None", so picking the same full
                        // name again changes nothing.
                        if (dialog.open() == Window.OK) {
                            Object[] result = dialog.getResult();
                            if (result.length > 0) {
                                if (result[0] instanceof User) {
                                    toUser = (User) result[0];
                                }
                            }
                            String currentAssignedTo = artifact
                                    .getAssignedTo();
                            if (currentAssignedTo == null
                                    || currentAssignedTo.equals("No user")) {
                                currentAssignedTo = "None";
                            }
                            if (toUser != null
                                    && !currentAssignedTo.equals(toUser
                                            .getFullName())) {
                                // New artifacts are not flagged assignedTo-dirty, but their
                                // assignee value is still set.
                                if (!artifact.isNew()) {
                                    artifact.setAssignedToDirty(true);
                                }
                                artifact.setAssignedTo(toUser.getFullName());
                                // Same notification order as updateArtifact: update the model
                                // entry, regroup, mark the editor dirty, then return focus.
                                editor.artifactUpdated(artifact);
                                editor.refreshGroups(true);
                                editor.setDirty(true);

                                editor.setFocus();
                            }
                        }
                    }
                });
            }

            public void mouseDoubleClicked(MouseEvent me) {
            }
        });
        assignedToLabel.setCursor(Cursors.HAND);

        efFigure.add(assignedToLabel);

        add(efFigure);

        // Align the assigned to label to the right of the available space
        GridData gridData;
        // The assignee label is right-aligned and takes the spare width, so the effort label stays
        // at the left.
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_END
                | GridData.GRAB_HORIZONTAL);
        efFigure.setConstraint(assignedToLabel, gridData);

        // Span both columns with the effort figure
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        gridData.horizontalIndent = 0;
        setConstraint(efFigure, gridData);

        // The tooltip is built once, here, from the artifact's values at construction time.
        setToolTip(getToolTipFigure());

        // Set the preferred size
        setPreferredSize(270, 50);

    }

    /**
     * Only the background changes; the highlight border chosen in the constructor is kept.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            setBackgroundColor(ColorConstants.menuBackgroundSelected);
        } else {
            setBackgroundColor(ColorConstants.white);
        }
    }

    public Label getIdLabel() {
        return idLabel;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    /**
     * Stacks a wrapping text block in a vertical toolbar layout without stretching it. The text is
     * "id: title", a blank line, then "*" when the description is unsaved, and then the
     * description. It uses the raw id even for new artifacts.
     */
    private Figure getToolTipFigure() {
        Figure f = new Figure();

        ToolbarLayout fl = new ToolbarLayout();
        fl.setStretchMinorAxis(false);
        fl.setSpacing(5);

        f.setLayoutManager(fl);
        f.setOpaque(true);
        StringBuffer sb = new StringBuffer(artifact.getId() + ": "
                + artifact.getTitle() + "\n\n");
        if (artifact.isDescriptionDirty()) {
            sb.append("*");
        }
        sb.append(artifact.getDescription());

        TextFlow content = new TextFlow(sb.toString());
        FlowPage fp = new FlowPage();
        fp.add(content);
        f.add(fp);

        // Set the preferred size
        f.setPreferredSize(220, 270);
        return f;
    }

    /**
     * Opens the artifact update wizard, focusing the named field when one is given; null means no
     * focus field.
     */
    private void updateArtifact(String selectedTab) {
        TrackerSite trackerSite = null;
        Set<IGalroToSite> sites = editor.getTrackers();
        for (Iterator<IGalroToSite> i = sites.iterator(); i.hasNext();) {
            // Every tracker site is cast to TrackerSite, and the one whose id equals the
            // artifact's folder id is chosen.
            TrackerSite checkSite = (TrackerSite) i.next();
            if (checkSite.getId().equals(artifact.getFolderId())) {
                trackerSite = checkSite;
                break;
            }
        }
        // Without a matching tracker site, nothing opens and the editor is left untouched.
        if (trackerSite == null) {
            return;
        }

        TaskBoardArtifactUpdatePage page = new TaskBoardArtifactUpdatePage(
                null, trackerSite, artifact, editor, false);
        page.setFocusField(selectedTab);

        GalroToWizard wizard = new GalroToWizard(page);
        GalroToWizardDialog dialog = new GalroToWizardDialog(Display
                .getDefault().getActiveShell(), wizard);
        // The wizard is told its dialog before the dialog is opened.
        wizard.setParentDialog(dialog);

        // A cancelled wizard skips all editor notifications, leaving the board's dirty state
        // unchanged.
        if (dialog.open() != Window.OK) {
            return;
        }

        editor.artifactUpdated(artifact);
        editor.refreshGroups(true);
        editor.setDirty(true);

        editor.setFocus();
    }

}
