/*
 * Builds one draw2d card that shows a planning-board artifact and wires its labels to editing
 * dialogs. The constructor resolves the artifact's tracker unit and picks a border colour from the
 * editor's highlight mode. It then lays out a header row (optional expand toggle, tracker icon,
 * id, owner and size), an optional parent/child row, and a caption/value pair for each configured
 * card field. Mouse presses are deferred through asyncExec and open team, user, planning-folder or
 * artifact-update dialogs. After an accepted change, the handlers call the editor's
 * artifactUpdated, setDirty and showPlanningBoard so the board is redrawn. wrapFields re-spans
 * long field rows, and setSelected recolours the card and its nested figures.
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
import com.galroto.ee.dialogs.PlanningFolderSelectionDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.tracker.ui.editor.TeamSelectionDialog;
import com.galroto.ee.tracker.ui.widget.UserSelectionDialog;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.HyperlinkSettings;

/**
 * Class to draw an artifact on the planning board.
 */
public class PlanningBoardArtifactFigure extends RoundedRectangle {
    /**
     * Model shown by the card. The click handlers change its fields, such as team, assignee and
     * planning folder, directly before telling the editor.
     */
    private Artifact artifact;

    /**
     * Index of the board column holding the card. The constructor uses it to look up the tracker
     * unit, and the expand toggle uses it to record expand state with the editor.
     */
    private int column;

    private PlanningBoardEditor editor;

    /**
     * Name of the effort or points attribute behind the size label, set in the constructor. It is
     * passed to updateArtifact as the field to focus. It stays null when the tracker has no size
     * field configured.
     */
    private String pointsField;

    /**
     * Right-aligned cell inside the header that holds the owner label and the size label side by
     * side.
     */
    private Figure topFigure;

    /**
     * First row of the card. It spans both columns of the card's grid and holds the toggle, icon,
     * id and topFigure cells.
     */
    private Figure headerFigure;

    /**
     * Created only when "Parent/Child Information" is among the card fields, so setSelected must
     * check it for null.
     */
    private Figure parentChildFigure;

    /**
     * Created only when the artifact has a parent id.
     */
    private Figure parentFigure;

    /**
     * Created only when the artifact has at least one child id.
     */
    private Figure childFigure;

    /**
     * Always created together with parentChildFigure, which is why setSelected does not null-check
     * it inside that branch.
     */
    private Figure addChildFigure;

    /**
     * Kept as a field so the deferred click handler can switch its cursor to WAIT and back to HAND
     * while the task opens.
     */
    private Label idLabel;

    /**
     * Kept as a field so the deferred parent-link handler can toggle its cursor while the parent
     * opens.
     */
    private Label parentValueLabel;

    /**
     * Normal cards use the black/white pair, and ghost cards use the grey pair. setSelected always
     * restores cardBackgroundColor on deselect.
     */
    private Color cardForegroundColor = ColorConstants.black;

    private Color cardBackgroundColor = ColorConstants.white;

    private Color ghostForegroundColor = ColorConstants.darkGray;

    private Color ghostBackgroundColor = ColorConstants.lightGray;

    /**
     * Used to convert effort values for display. It remains null when neither the column nor the
     * artifact's tracker site yields a matching unit, and effort values are then shown as raw
     * integers.
     */
    private TrackerUnit trackerUnit;

    /**
     * Plugin dialog settings that store per-user highlight flags and colours under keys of the
     * form PlanningBoardEditor.highlightedUsers.<projectId>.<user>[.color].
     */
    private IDialogSettings settings = Activator.getDefault()
            .getDialogSettings();

    /**
     * Links each clickable value page to its caption label, or to null when the field has no
     * caption, so wrapFields can measure both widths together.
     */
    private Map<FlowPage, Label> fieldToLabelMap = new HashMap<FlowPage, Label>();

    /**
     * Shared by all cards and built once on the default display. Its active foreground colour
     * styles the id and size labels as links.
     */
    private static HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(
            Display.getDefault());

    /**
     * Shared formatter for the submitted and modified timestamps, with a medium date and a short
     * time.
     */
    private static DateFormat dateFormatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT);

    /**
     * Returns the column this artifact is in
     * 
     * @return int - the column
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the column this artifact is in.
     * 
     * @param column
     *            int - the column
     */
    public void setColumn(int column) {
        // Only stores the index. The tracker unit and highlight chosen in the constructor for the
        // old column are not recomputed.
        this.column = column;
    }

    /**
     * Returns the artifact for the card figure.
     * 
     * @return Artifact.
     */
    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Constructor.
     * 
     * @param artifact -
     *            the artifact that this figure will represent
     * @param repositoryUrl -
     *            the repository url for the artifact
     * @param editor -
     *            the planning board editor
     * @param column -
     *            the index of the column of the artifact
     */
    public PlanningBoardArtifactFigure(Artifact artifact,
            final String repositoryUrl, PlanningBoardEditor editor, int column) {
        // Delegates with isGhost set to false, giving a normal, clickable, filled card.
        this(artifact, repositoryUrl, editor, false, column);
    }

    /**
     * Constructor.
     * 
     * @param artifact -
     *            the artifact that this figure will represent
     * @param repositoryUrl -
     *            the repository url for the artifact
     * @param editor -
     *            the planning board editor
     * @param isGhost -
     *            the artifact is to be drawn as a ghost
     * @param column -
     *            the index of the column of the artifact
     */
    public PlanningBoardArtifactFigure(Artifact artifact,
            final String repositoryUrl, PlanningBoardEditor editor,
            boolean isGhost, int column) {
        super();
        this.artifact = artifact;
        this.editor = editor;
        this.column = column;
        // A ghost card is drawn without fill or opacity, so only its outline and text show over
        // what lies beneath.
        if (isGhost) {
            setOpaque(false);
            setFill(false);
        }
        // Picks the palette once. Every child figure below reuses these two colours, so ghost and
        // normal cards differ consistently.
        Color foregroundColor;
        Color backgroundColor;
        if (isGhost) {
            foregroundColor = ghostForegroundColor;
            backgroundColor = ghostBackgroundColor;
        } else {
            foregroundColor = cardForegroundColor;
            backgroundColor = cardBackgroundColor;
        }
        // Gives the card rounded corners with a 24 by 24 pixel arc.
        setCornerDimensions(new Dimension(24, 24));
        // First tries the unit configured for the column. If there is none, it finds the
        // artifact's tracker site and takes the editor's unit whose id equals that tracker's unit
        // id. The loop stops at the first match.
        trackerUnit = editor.getTrackerUnit(column);
        if (trackerUnit == null) {
            TrackerUnit[] trackerUnits = editor.getTrackerUnits();
            if (trackerUnits != null) {
                TrackerSite trackerSite = editor.getTrackerSite(artifact
                        .getTrackerId());
                if (trackerSite != null) {
                    String trackerUnitId = trackerSite.getTracker()
                            .getTrackerUnitId();
                    for (TrackerUnit unit : trackerUnits) {
                        if (unit.getId().equals(trackerUnitId)) {
                            trackerUnit = unit;
                            break;
                        }
                    }
                }
            }
        }
        // Chooses a highlight colour according to the editor's highlight mode. A non-null colour
        // later gives a thick border, and null leaves the normal border.
        try {
            Color color = null;
            String highlightBy = editor.getHighlightBy();
            if (highlightBy.equals("team")) {
                color = editor.getTeamHighlightColor(artifact);
            } else if (highlightBy
                    .equals("assignee")) {
                // Null, "No user" and "nobody" all collapse to "None", so every unassigned
                // artifact shares one settings key for its highlight flag and colour.
                String user;
                if (artifact.getAssignedTo() == null
                        || artifact.getAssignedTo().equals("No user")
                        || artifact.getAssignedTo().equals("nobody")) {
                    user = "None";
                } else {
                    user = artifact.getAssignedTo();
                }
                String highlight = null;
                // Any failure reading the setting leaves highlight null, and the card is then
                // drawn unhighlighted.
                try {
                    highlight = settings.get("PlanningBoardEditor.highlightedUsers."
                            + editor.getPlanningBoardConfiguration()
                                    .getProjectId()
                            + "."
                            + user);
                } catch (Exception e) {
                    // the setting stays unset
                }
                // Only the exact string "true" turns the highlight on. The colour comes from the
                // companion key ending in ".color" under the same project and user.
                if (highlight != null && highlight.equals("true")) {
                    String rgb = null;
                    try {
                        rgb = settings.get("PlanningBoardEditor.highlightedUsers."
                                + editor.getPlanningBoardConfiguration()
                                        .getProjectId()
                                + "."
                                + user
                                + ".color");
                    } catch (Exception e) {
                        // the setting stays unset
                    }
                    // An empty or missing colour string leaves color null, so the user is flagged
                    // but the card still gets the normal border.
                    if (rgb != null && rgb.length() > 0) {
                        color = Activator.getDefault().getTaskBoardColor(rgb);
                    }
                }
            } else if (highlightBy
                    .equals("priority")) {
                // Priorities 0 through 5 each map to their own plugin colour. Any other value hits
                // default, leaves color null and gives the normal border.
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
                default:
                    break;
                }
            } else if (highlightBy
                    .equals("query")) {
                // Query highlighting never applies to ghost cards. Otherwise the editor's context
                // decides whether this artifact matches, and the check is skipped when no context
                // exists.
                if (!isGhost && editor.getContext() != null
                        && editor.getContext().highlightArtifact(editor,
                                artifact)) {
                    color = Activator.getDefault().getPlanningBoardHighlightColor();
                }
            }
            // A highlighted card gets a 3-pixel border in the highlight colour. Every other card
            // gets a 1-pixel border in the palette foreground.
            if (color != null) {
                setForegroundColor(color);
                setLineWidth(3);
            } else {
                setForegroundColor(foregroundColor);
                setLineWidth(1);
            }
        } catch (RemoteException e) {
            com.galroto.desktop.Activator.handleError(e);
        }
        // The card body is a two-column grid: captions go on the left and values on the right.
        // Rows that should use the full width span both columns.
        setBackgroundColor(backgroundColor);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        setLayoutManager(gridLayout);
        // The header is transparent on ghosts but still gets the palette background for when it is
        // opaque.
        headerFigure = new Figure();
        if (isGhost) {
            headerFigure.setOpaque(false);
        }
        headerFigure.setBackgroundColor(backgroundColor);
        GridLayout headerLayout = new GridLayout();
        // Holds up to four cells in order: expand toggle, icon, id and topFigure. When the toggle
        // is absent, the other cells move one place left.
        headerLayout.numColumns = 4;
        headerLayout.marginHeight = 0;
        headerLayout.marginWidth = 0;
        headerFigure.setLayoutManager(headerLayout);
        add(headerFigure);
        // Makes the header fill the card's width across both grid columns.
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        setConstraint(headerFigure, gd);

        // The toggle appears only in the Columns view and only when the editor reports children of
        // this artifact in the same planning folder.
        if (editor.getView().equals("Columns")
                && editor.hasChildrenInSamePlanningFolder(artifact)) {
            Label expandCollapseLabel;
            if (artifact.isExpanded()) {
                expandCollapseLabel = new Label(Activator.getDefault()
                        .getImage("collapse.gif")); //$NON-NLS-1$
                expandCollapseLabel.setToolTip(new Label(
                        Messages.PlanningBoardArtifactFigure_0));
            } else {
                expandCollapseLabel = new Label(Activator.getDefault()
                        .getImage("expand.gif")); //$NON-NLS-1$
                expandCollapseLabel.setToolTip(new Label(
                        Messages.PlanningBoardArtifactFigure_1));
            }
            expandCollapseLabel.setCursor(Cursors.HAND);
            headerFigure.add(expandCollapseLabel);
            expandCollapseLabel.addMouseListener(new MouseListener() {

                @Override
                public void mouseDoubleClicked(MouseEvent evt) {
                }

                // Flips the expanded flag, stores it with the editor under this column and
                // artifact id, and asks the editor to redraw the board instead of changing this
                // figure in place.
                @Override
                public void mousePressed(MouseEvent evt) {
                    boolean expanded = artifact.isExpanded();
                    artifact.setExpanded(!expanded);
                    editor.setArtifactExpanded(column, artifact.getId(),
                            artifact.isExpanded());
                    editor.showPlanningBoard();
                }

                @Override
                public void mouseReleased(MouseEvent evt) {
                }
            });
        }
        // New, unsaved artifacts have no server id yet, so a message placeholder is shown instead.
        String id;
        if (artifact.isNew()) {
            id = Messages.StoriesArtifactFigure_0;
        } else {
            id = artifact.getId();
        }
        // Looks up the tracker icon for this artifact through the site's SOAP client keystore and
        // the site URL.
        SoapClient connector = SoapClient.getSoapClient(editor
                .getPlanningFolderSite().getSourceForgeSite());
        Keystore keystore = connector.getKeystore();
        Image image = TrackerUIPlugin.getDefault().getTrackerIcon(
                editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl(), keystore, artifact.getIcon());
        // When there is no icon, an empty Label still fills the icon cell, so the id stays in the
        // same header position.
        if (image != null) {
            Label imageLabel = new Label(image);
            headerFigure.add(imageLabel);
            imageLabel.setEnabled(!isGhost);
        } else {
            headerFigure.add(new Label());
        }
        // A leading "*" marks local, unsaved changes. The same prefix is used for every dirty
        // value on the card.
        String labelText;
        if (artifact.isDirty()) {
            labelText = "*" + id; //$NON-NLS-1$
        } else {
            labelText = id;
        }
        // Closed artifacts show their id with strike-through, using both a StrikeThroughLabel and
        // the strike-through font.
        if (artifact.isClosed()) {
            idLabel = new StrikeThroughLabel(labelText);
            idLabel.setFont(com.galroto.desktop.Activator.getDefault()
                    .getStrikethroughFont());
        } else {
            idLabel = new Label(labelText);
        }
        // The description, when present, appears as the id label's tooltip.
        if (artifact.getDescription() != null) {
            idLabel.setToolTip(new Label(artifact.getDescription()));
        }
        headerFigure.add(idLabel);
        // Ghost ids are grey and get no listener, so only real cards open the task.
        if (isGhost) {
            idLabel.setForegroundColor(ghostForegroundColor);
        } else {
            idLabel.setForegroundColor(hyperlinkSettings
                    .getActiveForeground());
            idLabel.addMouseListener(new MouseListener() {

                @Override
                public void mouseDoubleClicked(MouseEvent evt) {
                }

                // The press is handled later via asyncExec so the dialog or editor opens after the
                // mouse event finishes. The cursor shows WAIT until openTask returns. openTask
                // opens the update wizard for new artifacts and the task editor for saved ones.
                @Override
                public void mousePressed(MouseEvent evt) {
                    Display.getDefault().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            idLabel.setCursor(Cursors.WAIT);
                            SourceForgeSiteProvider.getInstance()
                                    .getTaskRepository(editor.getProjectSite().getSourceForgeSite());
                            openTask(artifact.getId(), artifact.isNew());
                            idLabel.setCursor(Cursors.HAND);
                        }
                    });
                }

                @Override
                public void mouseReleased(MouseEvent evt) {
                }
            });
            idLabel.setCursor(Cursors.HAND);
        }
        // Two-column cell placed at the end of the header, holding the owner label and then the
        // size label, 10 pixels apart.
        topFigure = new Figure();
        topFigure.setBackgroundColor(backgroundColor);
        if (isGhost) {
            topFigure.setOpaque(false);
        }
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 2;
        topLayout.marginHeight = 0;
        topLayout.horizontalSpacing = 10;
        topFigure.setLayoutManager(topLayout);
        headerFigure.add(topFigure);
        // Aligning to the end while filling horizontally pushes the owner and size labels to the
        // card's right edge.
        gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
        headerFigure.setConstraint(topFigure, gd);
        topFigure.setForegroundColor(foregroundColor);
        // The owner field is configured per tracker. When it is "team", the header shows the team;
        // otherwise it shows the assignee.
        String ownerField = editor.getPlanningBoardConfiguration()
                .getOwnerField(artifact.getTrackerId());
        String userText;
        if ("team".equals(ownerField)) {
            if (artifact.getTeamTitle() == null
                    || artifact.getTeamTitle().trim().length() == 0) {
                userText = "None";
            } else {
                String teamTitle = artifact.getTeamTitle();
                // Only the last segment of a nested team path is shown. For example, "Dev > Web >
                // UI" gives index 9, and substring(12) yields "UI".
                int index = teamTitle
                        .lastIndexOf(" > ");
                if (index != -1) {
                    teamTitle = teamTitle.substring(index
                            + 3);
                }
                userText = teamTitle;
            }
            // Marks an unsaved team change with "*".
            if (artifact.isTeamIdDirty()) {
                userText = "*" + userText;
            }
        } else {
            // Blank, "No user" and "nobody" assignees all display as "None".
            if (artifact.getAssignedTo() == null
                    || artifact.getAssignedTo().trim().length() == 0
                    || artifact.getAssignedTo().equals("No user")
                    || artifact.getAssignedTo().equals("nobody")) { //$NON-NLS-1$ //$NON-NLS-2$
                userText = "None"; //$NON-NLS-1$
            } else {
                userText = artifact.getAssignedTo();
            }
            if (artifact.isAssignedToDirty()) {
                userText = "*" + userText; //$NON-NLS-1$
            }
        }
        Label userLabel = new Label(userText);
        if (isGhost) {
            userLabel.setForegroundColor(ghostForegroundColor);
        } else {
            userLabel.setForegroundColor(editor.getHyperlinkColor());
            // A press opens either a team picker or a user picker, depending on ownerField. It
            // runs asynchronously and under a busy cursor, because building the choices may take
            // time.
            userLabel.addMouseListener(new MouseListener() {

                @Override
                public void mouseReleased(MouseEvent me) {
                }

                @Override
                public void mousePressed(MouseEvent me) {
                    Display.getDefault().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            BusyIndicator.showWhile(null, new Runnable() {

                                @Override
                                public void run() {
                                    // Converts the editor's board teams into Team objects keyed by
                                    // id, so the selection dialog can show a hierarchy.
                                    if ("team"
                                            .equals(ownerField)) {
                                        Set<Team> teams = new HashSet<Team>();
                                        List<BoardTeam> boardTeams = editor.getTeams();
                                        Map<String, Team> teamMap = new HashMap<String, Team>();
                                        for (BoardTeam boardTeam : boardTeams) {
                                            Team team = new Team();
                                            team.setId(boardTeam.getId());
                                            team.setProjectId(editor.getProjectId());
                                            team.setTitle(boardTeam.getName());
                                            team.setParentTeamId(boardTeam.getParentId());
                                            teamMap.put(team.getId(), team);
                                            teams.add(team);
                                        }
                                        // Parents are linked in a second pass, once every team is
                                        // in the map. A parent id of "team-root" is left unlinked,
                                        // so those teams appear at the top level. An unknown
                                        // parent id yields a null parent.
                                        for (Team team : teams) {
                                            if (team.getParentTeamId() != null
                                                    && !team.getParentTeamId().equals(
                                                            "team-root")) {
                                                team.setParentTeam(teamMap.get(team.getParentTeamId()));
                                            }
                                        }
                                        TeamSelectionDialog dialog = new TeamSelectionDialog(
                                                Display.getDefault()
                                                        .getActiveShell(),
                                                teams);
                                        // Preselects the artifact's current team in the dialog.
                                        dialog.setTeam(artifact.getTeamId());
                                        if (dialog.open() == Dialog.OK) {
                                            String selectedTeam = dialog
                                                    .getSelected();
                                            String oldTeamTitle = artifact
                                                    .getTeamTitle();
                                            // An empty or null old title becomes "None", so
                                            // choosing "None" for a team-less artifact counts as
                                            // no change.
                                            if (oldTeamTitle == null || oldTeamTitle.length() == 0) {
                                                    oldTeamTitle = "None";
                                            }
                                            // The dialog returns a display string, which is
                                            // compared with the stored title. An identical string
                                            // leaves the artifact and the editor untouched.
                                            if (!selectedTeam
                                                            .equals(oldTeamTitle)) {
                                                // Only artifacts already saved get the team dirty
                                                // flag; new artifacts skip it.
                                                if (!artifact.isNew()) {
                                                    artifact.setTeamIdDirty(true);
                                                }
                                                String newTeamId = null;
                                                String newTeamTitle = null;
                                                // Finds the team whose toString equals the
                                                // selection. Choosing "None", or a string with no
                                                // match, leaves both the id and the title null.
                                                if (!selectedTeam.equals("None")) {
                                                    for (Team team : teams) {
                                                        if (team.toString()
                                                                .equals(selectedTeam)) {
                                                            newTeamId = team.getId();
                                                            newTeamTitle = team.toString();
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    newTeamId = null;
                                                }
                                                artifact.setTeamId(newTeamId);
                                                artifact.setTeamTitle(newTeamTitle);
                                                // Tells the editor the artifact changed, marks the
                                                // editor dirty, redraws the board and returns
                                                // keyboard focus to the editor.
                                                editor.artifactUpdated(artifact);
                                                editor.setDirty(true);
                                                editor.showPlanningBoard();
                                                editor.setFocus();
                                            }
                                        }
                                    } else {
                                        // Shows users by full name in the dialog, and falls back
                                        // to the default text for any other element.
                                        LabelProvider labelProvider = new LabelProvider() {
                                            @Override
                                            public String getText(Object element) {
                                                return element instanceof User ? ((User) element).getFullName()
                                                        : super.getText(element);
                                            }
                                        };
                                        // The current assignee is looked up by the stored name. A
                                        // blank assignee uses the shared NONE_USER constant, so
                                        // the dialog starts with "none" selected.
                                        User currentUser;
                                        if (artifact.getAssignedTo() != null
                                                && artifact.getAssignedTo().trim().length() != 0) {
                                            currentUser = editor.getUser(artifact.getAssignedTo());
                                        } else {
                                            currentUser = IApplicationFolderConstants.NONE_USER;
                                        }
                                        UserSelectionDialog dialog = new UserSelectionDialog(
                                                Display.getDefault().getActiveShell(),
                                                editor.getUserProvider(currentUser),
                                                labelProvider);
                                        if (dialog.open() == Dialog.OK) {
                                            User selectedUser = null;
                                            Object[] result = dialog.getResult();
                                            // Only the first result is used, and only when it is a
                                            // User. Otherwise selectedUser stays null and nothing
                                            // changes.
                                            if (result != null && result.length > 0 && result[0] instanceof User) {
                                                selectedUser = (User) result[0];
                                            }
                                            String oldAssignedTo = artifact.getAssignedTo();
                                            if (oldAssignedTo == null || oldAssignedTo.equals("No user")) {
                                                oldAssignedTo = "None";
                                            }
                                            // The assignee is stored as the selected user's full
                                            // name, and the update runs only when that name
                                            // differs from the current value.
                                            if (selectedUser != null && !oldAssignedTo.equals(selectedUser.getFullName())) {
                                                if (!artifact.isNew()) {
                                                    artifact.setAssignedToDirty(true);
                                                }
                                                artifact.setAssignedTo(selectedUser.getFullName());
                                                editor.artifactUpdated(artifact);
                                                editor.setDirty(true);
                                                editor
                                                        .showPlanningBoard();
                                                editor.setFocus();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void mouseDoubleClicked(MouseEvent me) {
                }
            });
            userLabel.setCursor(Cursors.HAND);
            // For a nested team, the tooltip shows the full team path that the label trimmed. A
            // top-level team shows just "Team".
            if ("team".equals(ownerField)) {
                String tooltip;
                if (artifact.getTeamTitle() != null && artifact.getTeamTitle().indexOf(" > ") != -1) {
                    tooltip = "Team (" + artifact.getTeamTitle() + ")";
                } else {
                    tooltip = "Team";
                }
                userLabel.setToolTip(new Label(tooltip));
            } else {
                userLabel.setToolTip(new Label(
                        "Assigned To")); //$NON-NLS-1$
            }
        }
        topFigure.add(userLabel);
        // A tracker with no size field still gets a hidden, empty label, so topFigure keeps the
        // same two cells.
        String storySizeField = editor.getPlanningBoardConfiguration()
                .getSizeField(artifact.getTrackerId());
        Label pointsLabel;
        if (storySizeField == null) {
            pointsLabel = new Label(""); //$NON-NLS-1$
            topFigure.add(pointsLabel);
            pointsLabel.setVisible(false);
        } else {
            int points;
            boolean pointsDirty;
            String pointsTooltip;
            // Maps the configured size field to its value, dirty flag and tooltip. Any name other
            // than the three effort names falls back to story points.
            if (storySizeField
                    .equals("remainingEffort")) {
                points = artifact.getRemainingEffort();
                pointsDirty = artifact.isRemainingEffortDirty();
                pointsField = "remainingEffort";
                pointsTooltip = "Remaining Effort";
            } else if (storySizeField
                    .equals("estimatedEffort")) {
                points = artifact.getEstimatedEffort();
                pointsDirty = artifact.isEstimatedEffortDirty();
                pointsField = "estimatedEffort";
                pointsTooltip = "Estimated Effort";
            } else if (storySizeField
                    .equals("actualEffort")) {
                points = artifact.getActualEffort();
                pointsDirty = artifact.isActualEffortDirty();
                pointsField = "actualEffort";
                pointsTooltip = "Actual Effort";
            } else {
                points = artifact.getPoints();
                pointsDirty = artifact.isPointsDirty();
                pointsField = "points";
                pointsTooltip = "Story Points";
            }
            String convertedPoints;
            // Story points are shown as a plain integer, while the effort fields go through the
            // tracker unit conversion. pointsField holds the literal assigned just above, so
            // reference equality matches only the points branch.
            if (pointsField == "points") {
                convertedPoints = Integer.toString(points);
            } else {
                convertedPoints = TrackerCorePlugin.getConvertedUnits(points, trackerUnit);
            }
            String pointsText;
            if (pointsDirty) {
                pointsText = "*" + convertedPoints;
            } else {
                pointsText = "" + convertedPoints;
            }
            // Closed artifacts use strike-through. Open ones use the dirty font when unsaved and
            // bold otherwise.
            if (artifact.isClosed()) {
                pointsLabel = new StrikeThroughLabel(pointsText);
                pointsLabel.setFont(com.galroto.desktop.Activator
                        .getDefault().getStrikethroughFont());
            } else {
                pointsLabel = new Label(pointsText);
                if (pointsDirty) {
                    pointsLabel.setFont(com.galroto.desktop.Activator
                            .getDefault().getDirtyFont());
                } else {
                    pointsLabel.setFont(com.galroto.desktop.Activator
                            .getDefault().getBoldFont());
                }
            }
            if (isGhost) {
                pointsLabel.setForegroundColor(ghostForegroundColor);
            } else {
                pointsLabel.setForegroundColor(hyperlinkSettings
                        .getActiveForeground());
                pointsLabel.setCursor(Cursors.HAND);
                // A press opens the update wizard with focus on the size field behind this label.
                pointsLabel.addMouseListener(new MouseListener() {

                    @Override
                    public void mouseReleased(MouseEvent me) {
                    }

                    @Override
                    public void mousePressed(MouseEvent me) {
                        Display.getDefault().asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                updateArtifact(pointsField);
                            }
                        });
                    }

                    @Override
                    public void mouseDoubleClicked(MouseEvent me) {
                    }
                });
                pointsLabel.setToolTip(new Label(pointsTooltip));
            }
            topFigure.add(pointsLabel);
        }

        // With card details on, the editor's per-tracker field list is used. If details are off or
        // no list exists, the card shows summary, planning folder and parent/child info.
        String[] cardFields = null;
        if (editor.isShowCardDetails()) {
            cardFields = editor.getPlanningBoardConfiguration()
                    .getFieldsForTracker(artifact.getTrackerId());
        }
        if (cardFields == null) {
            cardFields = new String[] { "Summary",
                    "planningFolder",
                    "Parent/Child Information" };
        }
        for (String cardField : cardFields) {

            String value = null;
            String label = null;
            // The owner field is skipped because the header already shows it.
            if (!cardField.equals(ownerField)) {
                if (cardField
                        .equals("Parent/Child Information")) {
                    // The parent/child row spans both card columns and has three cells: parent,
                    // child count, and the add-task icon.
                    parentChildFigure = new Figure();
                    parentChildFigure.setBackgroundColor(backgroundColor);
                    if (isGhost) {
                        parentChildFigure.setOpaque(false);
                    }
                    GridLayout parentChildLayout = new GridLayout();
                    parentChildLayout.numColumns = 3;
                    parentChildLayout.marginHeight = 0;
                    parentChildLayout.marginWidth = 0;
                    parentChildFigure.setLayoutManager(parentChildLayout);
                    add(parentChildFigure);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 2;
                    setConstraint(parentChildFigure, gd);
                    // The add-task cell spans the columns the parent and child cells leave free.
                    // With a parent but no children, the span is 3 - 1 = 2.
                    int addChildSpan = 3;

                    if (artifact.getParentId() != null) {
                        addChildSpan--;
                        parentFigure = new Figure();
                        parentFigure.setBackgroundColor(backgroundColor);
                        if (isGhost) {
                            parentFigure.setOpaque(false);
                        }
                        GridLayout parentLayout = new GridLayout();
                        parentLayout.numColumns = 2;
                        parentLayout.marginHeight = 0;
                        parentLayout.marginWidth = 0;
                        parentFigure.setLayoutManager(parentLayout);
                        parentChildFigure.add(parentFigure);
                        Label parentLabel = new Label(
                                Messages.PlanningBoardArtifactFigure_6);
                        parentLabel.setForegroundColor(foregroundColor);
                        parentFigure.add(parentLabel);
                        String parentId;
                        // Parent ids starting with "new" belong to unsaved artifacts and are shown
                        // as "unsubmitted".
                        if (artifact.getParentId().startsWith("new")) { //$NON-NLS-1$
                            parentId = "unsubmitted"; //$NON-NLS-1$
                        } else {
                            parentId = artifact.getParentId();
                        }
                        // Marks an unsaved parent change with "*" and the dirty font.
                        if (artifact.isParentArtifactDirty()) {
                            parentValueLabel = new Label("*" + parentId); //$NON-NLS-1$
                            parentValueLabel.setFont(com.galroto.desktop.Activator.getDefault().getDirtyFont());
                        } else {
                            parentValueLabel = new Label(parentId);
                        }
                        if (isGhost) {
                            parentValueLabel.setForegroundColor(ghostForegroundColor);
                        } else {
                            parentValueLabel.setForegroundColor(editor.getHyperlinkColor());
                            parentValueLabel.setCursor(Cursors.HAND);
                            parentValueLabel.addMouseListener(new MouseListener() {

                                        @Override
                                        public void mouseDoubleClicked(MouseEvent evt) {
                                        }

                                        @Override
                                        public void mousePressed(MouseEvent evt) {
                                            Display.getDefault().asyncExec(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BusyIndicator.showWhile(null, new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // An unsaved parent cannot be opened by URL, so it
                                                                    // is edited in the update wizard. A saved parent
                                                                    // opens in the task editor while the cursor shows
                                                                    // WAIT.
                                                                    if (artifact.getParentId().startsWith("new")) { //$NON-NLS-1$
                                                                        editUnsavedParent();
                                                                    } else {
                                                                        parentValueLabel.setCursor(Cursors.WAIT);
                                                                        openTask(artifact.getParentId(), false);
                                                                        parentValueLabel.setCursor(Cursors.HAND);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void mouseReleased(MouseEvent evt) {
                                        }
                                    });
                        }
                        parentFigure.add(parentValueLabel);
                    }
                    if (artifact.getChildrenIds() != null
                            && artifact.getChildrenIds().length > 0) {
                        addChildSpan--;
                        childFigure = new Figure();
                        childFigure.setBackgroundColor(backgroundColor);
                        if (isGhost) {
                            childFigure.setOpaque(false);
                        }
                        GridLayout childLayout = new GridLayout();
                        childLayout.numColumns = 2;
                        childLayout.marginHeight = 0;
                        childLayout.marginWidth = 0;
                        childFigure.setLayoutManager(childLayout);
                        parentChildFigure.add(childFigure);
                        Label childLabel = new Label(
                                Messages.PlanningBoardArtifactFigure_10);
                        childLabel.setForegroundColor(foregroundColor);
                        childFigure.add(childLabel);
                        // Shows how many child ids the artifact has, not their ids.
                        Label childCountLabel = new Label(Integer
                                .toString(artifact.getChildrenIds().length));
                        if (isGhost) {
                            childCountLabel.setForegroundColor(ghostForegroundColor);
                        } else {
                            childCountLabel.setForegroundColor(editor
                                    .getHyperlinkColor());
                        }
                        childFigure.add(childCountLabel);
                    }
                    addChildFigure = new Figure();
                    addChildFigure.setBackgroundColor(backgroundColor);
                    if (isGhost) {
                        addChildFigure.setOpaque(false);
                    }
                    GridLayout addChildLayout = new GridLayout();
                    addChildLayout.numColumns = 1;
                    addChildLayout.marginHeight = 0;
                    addChildFigure.setLayoutManager(addChildLayout);
                    parentChildFigure.add(addChildFigure);
                    gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = addChildSpan;
                    parentChildFigure.setConstraint(addChildFigure, gd);
                    // The add-task icon is disabled on ghost cards. On normal cards a press
                    // creates a new task via PlanningBoardNewTaskAction for this artifact.
                    final Label addTaskLabel = new Label(Activator.getDefault()
                            .getImage("task-new.gif")); //$NON-NLS-1$
                    if (isGhost) {
                        addTaskLabel.setEnabled(false);
                    } else {
                        addTaskLabel.setToolTip(new Label(
                                Messages.PlanningBoardArtifactFigure_11));
                        addTaskLabel.setCursor(Cursors.HAND);
                        final MouseListener newTaskListener = new MouseListener() {

                            @Override
                            public void mouseDoubleClicked(MouseEvent evt) {
                            }

                            @Override
                            public void mousePressed(MouseEvent evt) {
                                Display.getDefault().asyncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the cursor while the action runs under the busy
                                        // indicator, then restores HAND.
                                        addTaskLabel.setCursor(null);
                                        BusyIndicator.showWhile(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                PlanningBoardNewTaskAction newTaskAction = new PlanningBoardNewTaskAction(editor, artifact, null);
                                                newTaskAction.run();
                                            }
                                        });
                                        addTaskLabel.setCursor(Cursors.HAND);
                                    }
                                });
                            }

                            @Override
                            public void mouseReleased(MouseEvent evt) {
                            }
                        };
                        addTaskLabel.addMouseListener(newTaskListener);
                    }
                    addChildFigure.add(addTaskLabel);
                    // The icon is hidden on closed artifacts and when the editor's current folder
                    // has the status class "Freeze".
                    if (artifact.isClosed() || (editor.getCurrentFolder() != null &&  editor.getCurrentFolder().getStatusClass().equals("Freeze"))) {
                        addTaskLabel.setVisible(false);    
                    }
                } else {
                    // Each branch sets the display value and, optionally, a caption. Summary,
                    // Description and planningFolder get no caption and span the full width.
                    if (cardField
                            .equals("Summary")) {
                        if (artifact.isTitleDirty()) {
                            value = "*" + artifact.getTitle(); //$NON-NLS-1$
                        } else {
                            value = artifact.getTitle();
                        }
                    } else if (cardField
                            .equals("Description")) {
                        if (artifact.isDescriptionDirty()) {
                            value = "*" + artifact.getDescription(); //$NON-NLS-1$
                        } else {
                            value = artifact.getDescription();
                        }
                    } else if (cardField
                            .equals("planningFolder")) {
                        // An artifact without a planning folder shows an empty string, which still
                        // creates a row.
                        PlanningFolder planningFolder = artifact.getPlanningFolder();
                        if (planningFolder == null) {
                            value = "";
                        } else {
                            PlanningFolder editorPlanningFolder = editor.getCurrentFolder();
                            // The Columns view and artifacts in the current folder show the folder
                            // title. Other artifacts show their path relative to the current
                            // folder. For example, with current folder "R1" and artifact folder
                            // "R1 > Sprint 2", substring(5) yields "Sprint 2".
                            if (editor.getView().equals("Columns")
                                    || editorPlanningFolder.toString().equals(planningFolder.toString())) {
                                value = planningFolder.getTitle();
                            } else {
                                // strip the current folder path and the " > " delimiter
                                value = planningFolder.toString().substring(editorPlanningFolder.toString().length() + 3);
                            }
                            if (artifact.isPlanningFolderIdDirty()) {
                                value = "*" + value;
                            }
                        }
                    } else if (cardField
                            .equals("points")) {
                        value = Integer.toString(artifact.getPoints());
                        if (artifact.isPointsDirty()) {
                            value = "*" + value; //$NON-NLS-1$
                        }
                        label = "Story Points";
                    } else if (cardField
                            .equals("estimatedEffort")) {
                        // With a known unit and a non-zero value, the converted amount is followed
                        // by the unit's name. Zero, or a missing unit, shows the raw integer.
                        if (trackerUnit != null && artifact.getEstimatedEffort() != 0) {
                            value = TrackerCorePlugin.getConvertedUnits(artifact.getEstimatedEffort(), trackerUnit) + " " + trackerUnit.getName(); //$NON-NLS-1$
                        } else {
                            value = Integer.toString(artifact
                                    .getEstimatedEffort());
                        }
                        if (artifact.isEstimatedEffortDirty()) {
                            value = "*" + value; //$NON-NLS-1$
                        }
                        label = "Estimated Effort";
                    } else if (cardField
                            .equals("remainingEffort")) {
                        if (trackerUnit != null && artifact.getRemainingEffort() != 0) {
                            value = TrackerCorePlugin.getConvertedUnits(artifact.getRemainingEffort(), trackerUnit) + " " + trackerUnit.getName(); //$NON-NLS-1$
                        } else {
                            value = Integer.toString(artifact
                                    .getRemainingEffort());
                        }
                        if (artifact.isRemainingEffortDirty()) {
                            value = "*" + value; //$NON-NLS-1$
                        }
                        label = "Remaining Effort";
                    } else if (cardField
                            .equals("actualEffort")) {
                        if (trackerUnit != null && artifact.getActualEffort() != 0) {
                            value = TrackerCorePlugin.getConvertedUnits(artifact.getActualEffort(), trackerUnit) + " " + trackerUnit.getName(); //$NON-NLS-1$
                        } else {
                            value = Integer.toString(artifact.getActualEffort());
                        }
                        if (artifact.isActualEffortDirty()) {
                            value = "*" + value; //$NON-NLS-1$
                        }
                        label = "Actual Effort";
                    } else if (cardField
                            .equals("category")) {
                        if (artifact.isCategoryDirty()) {
                            value = "*" + artifact.getCategory(); //$NON-NLS-1$
                        } else {
                            value = artifact.getCategory();
                        }
                        label = "Category";
                    } else if (cardField
                            .equals("team")) {
                        // Resolves the team title through the editor's team map. An unknown or
                        // null team id gives an empty title.
                        String teamTitle = null;
                        if (artifact.getTeamId() != null) {
                            PlanningBoardTeam team = (PlanningBoardTeam) editor
                                    .getPlanningBoardTeamMap().get(
                                            artifact.getTeamId());
                            if (team != null) {
                                teamTitle = team.getTeam().getTitle();
                            }
                        }
                        if (teamTitle == null) {
                            teamTitle = ""; //$NON-NLS-1$
                        }
                        if (artifact.isTeamIdDirty()) {
                            value = "*" + teamTitle; //$NON-NLS-1$
                        } else {
                            value = teamTitle;
                        }
                        label = "Team";
                    } else if (cardField
                            .equals("assignedTo")) {
                        // Assignee normalisation here matches the header: blank, "No user" and
                        // "nobody" show as "None".
                        if (artifact.getAssignedTo() == null
                                || artifact.getAssignedTo().trim().length() == 0
                                || artifact.getAssignedTo().equals("No user")
                                || artifact.getAssignedTo().equals("nobody")) { //$NON-NLS-1$ //$NON-NLS-2$
                            userText = "None"; //$NON-NLS-1$
                        } else {
                            userText = artifact.getAssignedTo();
                        }
                        if (artifact.isAssignedToDirty()) {
                            value = "*" + userText; //$NON-NLS-1$
                        } else {
                            value = userText;
                        }
                        label = "Assigned To";
                    } else if (cardField
                            .equals("customer")) {
                        if (artifact.isCustomerDirty()) {
                            value = "*" + artifact.getCustomer(); //$NON-NLS-1$
                        } else {
                            value = artifact.getCustomer();
                        }
                        label = "Customer";
                    } else if (cardField
                            .equals("reportedInRelease")) {
                        value = artifact.getReportedInReleaseTitle();
                        label = "Reported in Release";
                    } else if (cardField
                            .equals("resolvedInRelease")) {
                        value = artifact.getResolvedInReleaseTitle();
                        label = "Resolved in Release";
                    } else if (cardField
                            .equals("autosumming")) {
                        if (artifact.isAutosumEffortsDirty()) {
                            value = "*" + Boolean.toString(artifact.isAutosumEfforts()); //$NON-NLS-1$
                        } else {
                            value = Boolean
                                    .toString(artifact.isAutosumEfforts());
                        }
                        label = "Calculate Effort";
                    } else if (cardField
                            .equals("autoSummingPoints")) {
                        if (artifact.isAutosumPointsDirty()) {
                            value = "*" + Boolean.toString(artifact.isAutosumPoints()); //$NON-NLS-1$
                        } else {
                            value = Boolean
                                    .toString(artifact.isAutosumPoints());
                        }
                        label = "Calculate Points";
                    } else if (cardField
                            .equals("Submitted by")) {
                        value = artifact.getSubmittedBy();
                        label = "Submitted by";
                    } else if (cardField
                            .equals("Submitted on")) {
                        // Both timestamps use the shared medium-date, short-time formatter.
                        value = dateFormatter.format(artifact.getSubmittedOn());
                        label = "Submitted on";
                    } else if (cardField
                            .equals("Modified on")) {
                        value = dateFormatter.format(artifact.getLastModified());
                        label = "Modified on";
                    } else if (cardField
                            .equals("status")) {
                        if (artifact.isStatusDirty()) {
                            value = "*" + artifact.getStatus(); //$NON-NLS-1$
                        } else {
                            value = artifact.getStatus();
                        }
                        label = "Status";
                    } else if (cardField
                            .equals("priority")) {
                        // Priorities 1 through 5 map to message strings. Any other value,
                        // including 0, is shown as its number.
                        switch (artifact.getPriority()) {
                        case 1:
                            value = Messages.PlanningBoardArtifactFigure_30;
                            break;
                        case 2:
                            value = Messages.PlanningBoardArtifactFigure_31;
                            break;
                        case 3:
                            value = Messages.PlanningBoardArtifactFigure_32;
                            break;
                        case 4:
                            value = Messages.PlanningBoardArtifactFigure_33;
                            break;
                        case 5:
                            value = Messages.PlanningBoardArtifactFigure_34;
                            break;
                        default:
                            value = Integer.toString(artifact.getPriority());
                            break;
                        }
                        if (artifact.isPriorityDirty()) {
                            value = "*" + value; //$NON-NLS-1$
                        }
                        label = "Priority";
                    } else {
                        // Any other field name is treated as a flexible field and used as its own
                        // caption. The value comes from the matching name, with the last match
                        // winning. A missing field leaves value null, so no row is added.
                        label = cardField;
                        FieldValues fieldValues = artifact.getFlexFields();
                        if (fieldValues != null) {
                            String[] fieldNames = fieldValues.getNames();
                            Object[] values = fieldValues.getValues();
                            for (int j = 0; j < fieldNames.length; j++) {
                                if (fieldNames[j].equals(cardField)) {
                                    value = values[j].toString();
                                }
                            }
                        }
                    }
                    // A null value adds nothing at all, not even the caption.
                    if (value != null) {
                        Label fieldLabel = null;
                        // The caption sits in the left column, aligned to the top, so it stays
                        // level with the first line of a wrapped value.
                        if (label != null) {
                            fieldLabel = new Label(label +":");
                            add(fieldLabel);
                            fieldLabel.setForegroundColor(foregroundColor);
                            setConstraint(fieldLabel, new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
                        }
                        // All captioned fields get a clickable value in the right column beside
                        // the caption. Summary, Description and planningFolder instead span the
                        // full width below.
                        if (!(cardField.equals("planningFolder")) && 
                                !(cardField.equals("Summary")) &&
                                    !(cardField.equals("Description"))) {
                            // The value is wrapped in a TextFlow inside a FlowPage, so long text
                            // can wrap once wrapFields gives it a width.
                            final TextFlow content = new TextFlow(value);
                            if (isGhost) {
                                content.setOpaque(false);                                
                                content.setForegroundColor(ghostForegroundColor);
                            }
                            else {
                                content.setForegroundColor(editor
                                        .getHyperlinkColor());
                                content.setCursor(Cursors.HAND);                                
                            }
                            FlowPage fp = new FlowPage();
                            if (isGhost) {
                               fp.setForegroundColor(ghostForegroundColor);
                               fp.setOpaque(false);
                            }
                            else {
                                fp.setForegroundColor(editor.getHyperlinkColor());
                                fp.setCursor(Cursors.HAND);
                            }
                            fp.add(content);
                            add(fp);
                            if (!isGhost) {
                                content.addMouseListener(new MouseListener() {

                                            @Override
                                            public void mouseDoubleClicked(
                                                    MouseEvent evt) {
                                            }

                                            @Override
                                            public void mousePressed(
                                                    MouseEvent evt) {
                                                Display.getDefault()
                                                        .asyncExec(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // A press opens the update wizard with focus on this
                                                                        // card field.
                                                                        updateArtifact(cardField);
                                                                    }
                                                                });
                                            }

                                            @Override
                                            public void mouseReleased(
                                                    MouseEvent evt) {
                                            }

                                        });
                            }
                            // Recorded for wrapFields. fieldLabel is null only when the field has
                            // no caption.
                            fieldToLabelMap.put(fp, fieldLabel);
                        }
                        else {
                            final TextFlow content = new TextFlow(value);
                            if (isGhost) {
                                content.setOpaque(false);
                            }
                            FlowPage fp = new FlowPage();
                            if (isGhost) {
                                fp.setOpaque(false);
                            }
                            // Only the planning folder on a normal card is a link. Summary and
                            // Description, and every ghost value, use the plain foreground.
                            if (isGhost || !cardField.equals("planningFolder")) {
                                content.setForegroundColor(foregroundColor);
                                fp.setForegroundColor(foregroundColor);                                
                            }    
                            else {
                                content.setForegroundColor(editor.getHyperlinkColor());
                                fp.setForegroundColor(editor.getHyperlinkColor());
                                content.setCursor(Cursors.HAND);
                                fp.setCursor(Cursors.HAND);
                                // Empty folder values get no tooltip. Otherwise one of two message
                                // tooltips is chosen, depending on whether the value equals either
                                // of two message strings.
                                if (value.length() > 0) {
                                    if (value.equals(Messages.PlanningBoardArtifactFigure_37) || value.equals(Messages.PlanningBoardArtifactFigure_38)) {
                                        content.setToolTip(new Label(Messages.PlanningBoardArtifactFigure_39));                                        
                                    }
                                    else {
                                        content.setToolTip(new Label(Messages.PlanningBoardArtifactFigure_40));
                                    }
                                }
                                content.addMouseListener(new MouseListener() {

                                    @Override
                                    public void mouseDoubleClicked(
                                            MouseEvent evt) {
                                    }

                                    @Override
                                    public void mousePressed(
                                            MouseEvent evt) {
                                        Display.getDefault()
                                                .asyncExec(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                BusyIndicator.showWhile(null, new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Opens the planning-folder picker under a busy
                                                                        // cursor.
                                                                        changePlanningFolder();
                                                                    }
                                                                });
                                                            }
                                                        });
                                    }

                                    @Override
                                    public void mouseReleased(
                                            MouseEvent evt) {
                                    }

                                });
                            }                            
                            fp.add(content);
                            add(fp);      
                            // Full-width rows span both columns with a 265-pixel width hint, so
                            // the text wraps inside the card.
                            gd = new GridData(GridData.FILL_VERTICAL);
                            gd.horizontalSpan = 2;
                            gd.widthHint = 265;
                            setConstraint(fp, gd);
                            
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves long caption/value pairs onto their own line. For each registered value page with a
     * caption, it measures the caption text and the value text in their fonts. If the sum exceeds
     * 260 pixels, the value spans both columns with a 265-pixel width hint. For example, 120 + 150
     * = 270 moves the value down. It then reapplies the header's full-width constraint.
     */
    public void wrapFields() {
        @SuppressWarnings("unchecked")
        List<Figure> children = this.getChildren();
        for (Figure child : children) {
            if (child instanceof FlowPage) {
                FlowPage flowPage = (FlowPage) child;
                Label label = fieldToLabelMap.get(flowPage);
                if (label != null) {
                    int fieldLabelWidth = FigureUtilities.getTextExtents(
                            label.getText(), label.getFont()).width;
                    // The first child is the TextFlow added to the page in the constructor.
                    TextFlow content = (TextFlow) flowPage.getChildren().get(0);
                    int valueLabelWidth = FigureUtilities.getTextExtents(
                            content.getText(), content.getFont()).width;
                    if (fieldLabelWidth + valueLabelWidth > 260) {
                        GridData gd = new GridData(GridData.FILL_VERTICAL);
                        gd.horizontalSpan = 2;
                        gd.widthHint = 265;
                        setConstraint(flowPage, gd);
                    }
                }
            }
        }
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        setConstraint(headerFigure, gd);
    }

    /**
     * Selection paints the card and every nested container in the menu selection colour, so no
     * white patches show through. Deselecting restores cardBackgroundColor. The parent and child
     * cells are checked for null because they exist only for matching artifacts.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            setBackgroundColor(ColorConstants.menuBackgroundSelected);
            topFigure.setBackgroundColor(ColorConstants.menuBackgroundSelected);
            headerFigure
                    .setBackgroundColor(ColorConstants.menuBackgroundSelected);
            if (parentChildFigure != null) {
                parentChildFigure
                        .setBackgroundColor(ColorConstants.menuBackgroundSelected);
                if (parentFigure != null) {
                    parentFigure
                            .setBackgroundColor(ColorConstants.menuBackgroundSelected);
                }
                if (childFigure != null) {
                    childFigure
                            .setBackgroundColor(ColorConstants.menuBackgroundSelected);
                }
                addChildFigure
                        .setBackgroundColor(ColorConstants.menuBackgroundSelected);
            }
        } else {
            setBackgroundColor(cardBackgroundColor);
            topFigure.setBackgroundColor(cardBackgroundColor);
            headerFigure.setBackgroundColor(cardBackgroundColor);
            if (parentChildFigure != null) {
                parentChildFigure.setBackgroundColor(cardBackgroundColor);
                if (parentFigure != null) {
                    parentFigure.setBackgroundColor(cardBackgroundColor);
                }
                if (childFigure != null) {
                    childFigure.setBackgroundColor(cardBackgroundColor);
                }
                addChildFigure.setBackgroundColor(cardBackgroundColor);
            }
        }
    }

    /**
     * Finds the parent among the editor's artifacts and its tracker site by the parent's folder
     * id. If either is missing, nothing happens. Otherwise it opens the update wizard on the
     * parent. Cancelling leaves the editor untouched, and OK notifies the editor and redraws the
     * board.
     */
    private void editUnsavedParent() {
        List<TrackerSite> trackers = editor.getTrackerSites();
        Artifact parentArtifact = editor.getArtifact(artifact.getParentId());
        if (parentArtifact != null) {
            TrackerSite trackerSite = null;
            for (IGalroToSite site : trackers) {
                TrackerSite checkSite = (TrackerSite) site;
                if (checkSite.getId().equals(parentArtifact.getFolderId())) {
                    trackerSite = checkSite;
                    break;
                }
            }
            if (trackerSite == null) {
                return;
            }
            PlanningBoardArtifactUpdatePage planningBoardArtifactUpdatePage = new PlanningBoardArtifactUpdatePage(
                    null, trackerSite, parentArtifact, editor, false);
            GalroToWizard wizard = new GalroToWizard(
                    planningBoardArtifactUpdatePage);
            GalroToWizardDialog dialog = new GalroToWizardDialog(Display
                    .getDefault().getActiveShell(), wizard);
            wizard.setParentDialog(dialog);
            if (dialog.open() != Dialog.OK) {
                return;
            }
            editor.artifactUpdated(parentArtifact);
            editor.showPlanningBoard();
            editor.setDirty(true);
            editor.setFocus();
        }
    }

    /**
     * New artifacts open the update wizard with no focus field. Saved artifacts open in the task
     * editor, using a URL built from the site URL and the task id.
     */
    private void openTask(String taskId, boolean isNew) {
        if (isNew) {
            updateArtifact(null);
        } else {
            String url = editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl() + "/sf/go/" + taskId;
            TasksUiUtil.openTask(url);
        }                    
    }
    
    /**
     * Finds the tracker site whose id equals the artifact's folder id, and stops quietly when
     * there is none. It opens the update wizard, focused on the given field or on none when null.
     * On OK it notifies the editor, redraws the board, marks the editor dirty and returns focus.
     * Everything runs under a busy cursor.
     */
    private void updateArtifact(final String focusField) {
        BusyIndicator.showWhile(null, new Runnable() {
            @Override
            public void run() {
                List<TrackerSite> trackers = editor.getTrackerSites();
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
                PlanningBoardArtifactUpdatePage planningBoardArtifactUpdatePage = new PlanningBoardArtifactUpdatePage(
                        null, trackerSite, artifact, editor, false);
                planningBoardArtifactUpdatePage.setFocusField(focusField);
                GalroToWizard wizard = new GalroToWizard(
                        planningBoardArtifactUpdatePage);
                GalroToWizardDialog dialog = new GalroToWizardDialog(
                        Display.getDefault().getActiveShell(), wizard);
                wizard.setParentDialog(dialog);
                if (dialog.open() != Dialog.OK) {
                    return;
                }
                editor.artifactUpdated(artifact);
                editor.showPlanningBoard();
                editor.setDirty(true);
                editor.setFocus();
            }
        });
    }
    
    /**
     * Lets the user pick one of the project's planning folders, with the "any" choice hidden and
     * the current folder preselected. A change means a folder was added or removed, or the id
     * differs. For example, choosing the folder with the same id changes nothing. On a change it
     * sets the dirty flag, the folder and its id (null when the folder was removed), then notifies
     * and redraws the editor.
     */
    private void changePlanningFolder() {
        PlanningFolderSelectionDialog dialog = new PlanningFolderSelectionDialog(Display.getDefault().getActiveShell(), editor.getProjectPlanningFolders(), editor.getProjectId());
        dialog.setShowAny(false);
        dialog.setPlanningFolder(artifact.getPlanningFolder());
        if (dialog.open() == Dialog.OK) {
            PlanningFolder planningFolder = dialog.getPlanningFolder();
            List<Artifact> artifactList = new ArrayList<Artifact>();
            artifactList.add(artifact);
            boolean planningFolderChanged = false;
            if (artifact.getPlanningFolder() == null && planningFolder != null)
                planningFolderChanged = true;
            else if (planningFolder == null && artifact.getPlanningFolder() != null)
                planningFolderChanged = true;
            else if (planningFolder != null && !planningFolder.getId().equals(artifact.getPlanningFolder().getId()))
                planningFolderChanged = true;
            if (planningFolderChanged) {
                artifact.setPlanningFolderIdDirty(true);
                artifact.setPlanningFolder(planningFolder);
                if (planningFolder == null) {
                    artifact.setPlanningFolderId(null);                    
                } else {
                    artifact.setPlanningFolderId(planningFolder.getId());
                }
                editor.artifactUpdated(artifact);
                editor.showPlanningBoard();
                editor.setDirty(true);
                editor.setFocus();
            }           
        }
    }
}
