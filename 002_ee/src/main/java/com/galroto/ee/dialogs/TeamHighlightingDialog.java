/*
 * Builds a modeless dialog for editing a team's task highlighting: a team-wide highlight flag and
 * color, and, for each member, whether their tasks are highlighted and in which color. The member
 * table is a JFace TableViewer. Its content provider, label provider, cell modifier and sorter all
 * read or write the shared TeamHighlightingConfiguration, so member edits change that object at
 * once and the viewer is refreshed to show them. Editing is possible only when projectAdmin is
 * true. On OK the team checkbox and color are copied into the configuration and sent through the
 * SOAP client, then every instantiated IArtifactBoard editor in the active page receives it and
 * refreshes its teams.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.Messages;
import com.galroto.ee.TeamSite;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for configuring which people's tasks should be highlighted on the Task Board. Which people these are, the
 * colors for each, and also the team highlight color.
 */
public class TeamHighlightingDialog extends Dialog {

    /**
     * Supplies the text in the shell title, and on OK its SourceForge site selects which SOAP
     * client saves the configuration.
     */
    private TeamSite teamSite;

    /**
     * Shared model edited in place by the table, the bulk buttons and the color dialog; the same
     * object is sent on OK and handed to the open boards.
     */
    private TeamHighlightingConfiguration configuration;

    /**
     * Gates every editing path: cell editing, the highlight-all and unhighlight-all buttons, the
     * color button and double-click color changes.
     */
    private boolean projectAdmin;

    private Table table;

    private TableViewer viewer;

    private ColorSelector colorSelector;

    private Button highlightTeamButton;

    private Button highlightAllButton;

    private Button unhighlightAllButton;

    private Button colorButton;

    /**
     * Set by cell edits, by the highlight-all and unhighlight-all buttons and by member color
     * changes; cancelPressed asks for confirmation only when it is true.
     */
    private boolean pendingChanges = false;

    /**
     * Carries a failure out of the runnable in okPressed, because Runnable.run cannot throw a
     * checked exception; reset to null before each save.
     */
    private Exception exception;

    /**
     * The header texts also serve as the viewer's column properties, so the cell modifier
     * recognises the highlight column by comparing the property with columnHeaders[1].
     */
    private String[] columnHeaders = { Messages.HighlightTasksDialog_24, Messages.HighlightTasksDialog_10 };

    /**
     * Indexed in step with columnHeaders: the name column gets weight 200 and the highlight column
     * weight 50, each with that many pixels as its minimum width, and both are resizable.
     */
    private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(200, 200, true),
            new ColumnWeightData(50, 50, true) };

    public TeamHighlightingDialog(Shell parentShell, TeamSite teamSite, TeamHighlightingConfiguration configuration,
            boolean projectAdmin) {
        super(parentShell);

        this.teamSite = teamSite;
        this.configuration = configuration;
        this.projectAdmin = projectAdmin;

        // Modeless and resizable, so other windows keep receiving input while this dialog is open.
        int shellStyle = SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.RESIZE;
        setShellStyle(shellStyle);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // The title is the team site's text placed between two message strings.
        getShell().setText(Messages.TeamHighlightingDialog_0 + teamSite.getText() + Messages.TeamHighlightingDialog_1);

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);
        composite.setLayoutData(data);

        Composite infoGroup = new Composite(composite, SWT.NONE);
        GridLayout infoLayout = new GridLayout();
        infoLayout.numColumns = 1;
        infoGroup.setLayout(infoLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        infoGroup.setLayoutData(data);
        Label infoLabel = new Label(infoGroup, SWT.WRAP);
        infoLabel.setText(Messages.TeamHighlightingDialog_2);
        data = new GridData(GridData.FILL_HORIZONTAL);
        // The width hint makes the wrapping label break at this width instead of widening the
        // dialog to fit its whole text on one line.
        data.widthHint = 400;
        infoLabel.setLayoutData(data);

        Group highlightGroup = new Group(composite, SWT.NONE);
        highlightGroup.setText(Messages.TeamHighlightingDialog_3);
        GridLayout highlightLayout = new GridLayout();
        // The three columns hold, in order, the team highlight checkbox, the color label and the
        // color selector.
        highlightLayout.numColumns = 3;
        highlightGroup.setLayout(highlightLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        highlightGroup.setLayoutData(data);
        highlightTeamButton = new Button(highlightGroup, SWT.CHECK);
        highlightTeamButton.setText(Messages.TeamHighlightingDialog_4);
        highlightTeamButton.setSelection(configuration.isHighlight());
        Label colorLabel = new Label(highlightGroup, SWT.NONE);
        colorLabel.setText(Messages.TeamHighlightingDialog_5);
        colorSelector = new ColorSelector(highlightGroup);
        RGB highlightColor = configuration.getHighlightColor();
        // With no stored team color the selector keeps its initial value, and okPressed then
        // writes that value back into the configuration.
        if (highlightColor != null) {
            colorSelector.setColorValue(highlightColor);
        }

        Group memberGroup = new Group(composite, SWT.NONE);
        memberGroup.setText(Messages.TeamHighlightingDialog_6);
        GridLayout memberLayout = new GridLayout();
        memberLayout.numColumns = 1;
        memberGroup.setLayout(memberLayout);
        data = new GridData(GridData.FILL_BOTH);
        memberGroup.setLayoutData(data);

        int style = SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
        table = new Table(memberGroup, style);
        table.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 500;
        gd.heightHint = 200;
        table.setLayoutData(gd);
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);

        viewer = new TableViewer(table);
        viewer.setContentProvider(new UsersContentProvider());
        viewer.setLabelProvider(new UsersLabelProvider());

        SelectionListener headerListener = getColumnListener();
        // Each column registers its layout data, its header text and the shared header listener,
        // which sorts by that column or reverses it.
        for (int i = 0; i < columnHeaders.length; i++) {
            tableLayout.addColumnData(columnLayouts[i]);
            TableColumn tc = new TableColumn(table, SWT.NULL, i);
            tc.setResizable(columnLayouts[i].resizable);
            tc.setText(columnHeaders[i]);

            tc.addSelectionListener(headerListener);
        }

        viewer.setColumnProperties(columnHeaders);
        // Editors are indexed like the columns; the text editor on the name column never activates
        // because canModify refuses that property.
        CellEditor[] cellEditors = new CellEditor[] { new TextCellEditor(table), new CheckboxCellEditor(table) };
        viewer.setCellEditors(cellEditors);
        ICellModifier cellModifier = new ICellModifier() {
            // JFace passes the TableItem here rather than the element, hence the getData()
            // unwrapping; the Boolean value comes from the checkbox editor.
            public void modify(Object element, String property, Object value) {
                User user = (User) ((TableItem) element).getData();
                if (property.equals(columnHeaders[1])) {
                    configuration.setHighlighted(user.getUserName(), (Boolean) value);
                }
                // Redraws only this row, so its highlight image and color follow the new flag.
                viewer.update(user, null);
                pendingChanges = true;
            }

            // Returns a Boolean for the checkbox editor; for the name column it returns false,
            // which is never used because that column cannot be edited.
            public Object getValue(Object element, String property) {
                User user = (User) element;
                boolean checked = false;

                if (property.equals(columnHeaders[1])) {
                    checked = configuration.isHighlighted(user.getUserName());
                }

                return checked;
            }

            public boolean canModify(Object element, String property) {
                // Nothing is editable for non-admins; for admins only the highlight column is.
                if (!projectAdmin) {
                    return false;
                }
                if (property.equals(columnHeaders[1])) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        viewer.setCellModifier(cellModifier);

        // Starts sorted by name ascending: SWT.UP leaves the sorter unreversed, and the header
        // arrow is set to match.
        int sortColumn = 0;
        int sortDirection = SWT.UP;
        TeamMemberSorter sorter = new TeamMemberSorter(sortColumn);
        sorter.setReversed(sortDirection == SWT.DOWN);
        viewer.setSorter(sorter);
        table.setSortDirection(sortDirection);
        table.setSortColumn(table.getColumn(sortColumn));

        // The content provider ignores this input and reads configuration.getUsers() on every
        // call, so a refresh is enough to show changed data.
        viewer.setInput(this);

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                setButtonEnablement();
            }
        });

        // An open event (double-click) on a row changes the color of the selected members, but
        // only for admins; for other users it does nothing.
        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                if (projectAdmin) {
                    changeHighlightColor();
                }
            }
        });

        Composite buttonGroup = new Composite(memberGroup, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 3;
        // Equal column widths plus HORIZONTAL_ALIGN_FILL give the three buttons a common width.
        layout.makeColumnsEqualWidth = true;
        buttonGroup.setLayout(layout);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        buttonGroup.setLayoutData(gd);

        highlightAllButton = new Button(buttonGroup, SWT.PUSH);
        highlightAllButton.setText(Messages.HighlightTasksDialog_17);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        highlightAllButton.setLayoutData(gd);
        unhighlightAllButton = new Button(buttonGroup, SWT.PUSH);
        unhighlightAllButton.setText(Messages.HighlightTasksDialog_18);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        unhighlightAllButton.setLayoutData(gd);
        SelectionListener buttonListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.getSource() == highlightAllButton) {
                    highlightAll();
                } else if (e.getSource() == unhighlightAllButton) {
                    unhighlightAll();
                }
                // The flag is set after either action, whether or not any user's state actually
                // changed.
                pendingChanges = true;
            }
        };
        highlightAllButton.addSelectionListener(buttonListener);
        unhighlightAllButton.addSelectionListener(buttonListener);
        colorButton = new Button(buttonGroup, SWT.PUSH);
        colorButton.setText(Messages.HighlightTasksDialog_4);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        colorButton.setLayoutData(gd);
        // Starts disabled; setButtonEnablement below, and every later selection change, decide its
        // state.
        colorButton.setEnabled(false);
        colorButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                changeHighlightColor();
            }
        });

        setButtonEnablement();

        return composite;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        // Without pending changes the dialog closes at once; with them, a No answer returns early
        // and keeps the dialog open.
        if (pendingChanges) {
            if (!MessageDialog.openQuestion(getShell(), Messages.TeamHighlightingDialog_7, Messages.TeamHighlightingDialog_8)) {
                return;
            }
        }
        super.cancelPressed();
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Cleared first so that an error from an earlier attempt does not block this save.
        exception = null;

        // BusyIndicator.showWhile runs the runnable synchronously on this thread, so exception is
        // settled before it is tested below.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            @Override
            public void run() {

                try {

                    // The team checkbox and color are copied in only at this point; the per-member
                    // edits are already in the configuration.
                    configuration.setHighlightColor(colorSelector.getColorValue());
                    configuration.setHighlight(highlightTeamButton.getSelection());

                    SoapClient.getSoapClient(teamSite.getSourceForgeSite()).setTeamHighlightingConfiguration(
                            configuration);

                } catch (Exception e) {
                    exception = e;
                }
            }
        });

        // On failure the error goes to Activator.handleError and is shown in a message box, and
        // the early return keeps the dialog open so the user can retry or cancel.
        if (exception != null) {
            Activator.handleError(exception);
            MessageDialog.openError(getShell(), Messages.TeamHighlightingDialog_7, exception.getMessage());
            return;
        }

        // Only editors of the active page that are already instantiated are updated:
        // getEditor(false) returns null for editors not yet restored, and instanceof is false for
        // null.
        IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getEditorReferences();
        for (IEditorReference editorReference : editorReferences) {
            IEditorPart editor = editorReference.getEditor(false);
            if (editor instanceof IArtifactBoard) {
                ((IArtifactBoard) editor).updateTeamHighlightingConfiguration(configuration);
                ((IArtifactBoard) editor).refreshTeams();
            }
        }

        // The dialog closes only after the save and the board updates have succeeded.
        super.okPressed();
    }

    /**
     * Enables the color button only for an admin with at least one row selected, while the bulk
     * buttons depend on projectAdmin alone; runs once at creation and again on each selection
     * change.
     */
    private void setButtonEnablement() {
        if (viewer.getSelection().isEmpty()) {
            colorButton.setEnabled(false);
        } else {
            if (projectAdmin) {
                colorButton.setEnabled(true);
            } else {
                colorButton.setEnabled(false);
            }
        }

        highlightAllButton.setEnabled(projectAdmin);
        unhighlightAllButton.setEnabled(projectAdmin);
    }

    /**
     * Creates the listener for clicks on the column headers.
     */
    private SelectionListener getColumnListener() {
        // Maps the clicked TableColumn back to its index so that setSortColumn can toggle the
        // current sorter or switch to a new one.
        return new SelectionAdapter() {
            /**
             * Sort by column selected
             */
            public void widgetSelected(SelectionEvent e) {
                int column = viewer.getTable().indexOf((TableColumn) e.widget);
                setSortColumn(viewer, column);
            }
        };
    }

    /**
     * Sets the column to sort by
     *
     * @param tableViewer
     *            TableViewer to perform the sorting
     * @param column
     *            The column to sort
     */
    public void setSortColumn(TableViewer tableViewer, int column) {
        // Clicking the current sort column flips its direction, updates the header arrow and
        // refreshes; clicking another column installs a fresh ascending sorter. For example,
        // clicking the highlight header once lists unhighlighted members first, and clicking it
        // again lists highlighted members first.
        TeamMemberSorter oldSorter = (TeamMemberSorter) tableViewer.getSorter();
        if ((oldSorter != null) && (column == oldSorter.getColumnNumber())) {
            oldSorter.setReversed(!oldSorter.isReversed());
            if (oldSorter.isReversed()) {
                tableViewer.getTable().setSortDirection(SWT.DOWN);
            } else {
                tableViewer.getTable().setSortDirection(SWT.UP);
            }
            tableViewer.refresh();
        } else {
            TeamMemberSorter newSorter = new TeamMemberSorter(column);
            // setSorter makes the viewer re-sort, so this branch needs no explicit refresh.
            tableViewer.setSorter(newSorter);
            tableViewer.getTable().setSortDirection(SWT.UP);
        }

        // In both branches the header arrow moves to the clicked column.
        tableViewer.getTable().setSortColumn(tableViewer.getTable().getColumn(column));
    }

    /**
     * Marks every user in the configuration as highlighted, then refreshes the whole table because
     * any row may change.
     */
    private void highlightAll() {
        for (User user : configuration.getUsers()) {
            configuration.setHighlighted(user.getUserName(), true);
        }
        viewer.refresh();
    }

    /**
     * Counterpart of highlightAll: clears the flag for every user and refreshes the table.
     */
    private void unhighlightAll() {
        for (User user : configuration.getUsers()) {
            configuration.setHighlighted(user.getUserName(), false);
        }
        viewer.refresh();
    }

    /**
     * Opens a system color dialog for the selected members and applies the chosen color to each of
     * them.
     */
    private void changeHighlightColor() {
        ColorDialog dialog = new ColorDialog(getShell());

        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        String text = null;
        // With exactly one member selected, the dialog title names that member and the dialog
        // starts at their current color, resolved through getTaskBoardColor; with several members
        // a generic title is used and the dialog starts at its default color.
        if (selection.size() == 1) {
            User user = (User) selection.getFirstElement();
            text = Messages.HighlightTasksDialog_5 + user.getFullName();
            RGB rgb = configuration.getHighlightingColor(user.getUserName());
            if (rgb != null) {
                Color color = com.galroto.ee.Activator.getDefault().getTaskBoardColor(rgb);
                if (color != null) {
                    dialog.setRGB(color.getRGB());
                }
            }
        } else {
            text = Messages.HighlightTasksDialog_6;
        }
        dialog.setText(text);
        RGB rgb = dialog.open();

        // A null RGB means the color dialog was cancelled, so nothing changes and pendingChanges
        // keeps its value.
        if (rgb != null) {
            pendingChanges = true;
            Iterator iter = selection.iterator();
            while (iter.hasNext()) {
                User user = (User) iter.next();
                configuration.setHighlightColor(user.getUserName(), rgb);
            }
            viewer.refresh();
        }
    }

    /**
     * Content provider for the team member table
     */
    class UsersContentProvider implements IStructuredContentProvider {

        public UsersContentProvider() {
            super();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        /**
         * Copies the configuration's user set into an array sorted by full name; the viewer's
         * TeamMemberSorter then orders it by the active column.
         */
        public Object[] getElements(Object obj) {
            Set<User> userSet = configuration.getUsers();
            List<User> users = new ArrayList<User>();
            for (User user : userSet) {
                users.add(user);
            }
            Collections.sort(users, User.FULL_NAME_COMPARATOR);
            User[] userArray = new User[users.size()];
            users.toArray(userArray);
            return userArray;
        }
    }

    /**
     * Label provider for the team member table
     */
    class UsersLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider, IFontProvider {

        public UsersLabelProvider() {
            super();
        }

        /**
         * @see org.eclipse.jface.viewers.IFontProvider#getFont(java.lang.Object)
         */
        public Font getFont(Object element) {
            return null;
        }

        /**
         * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
         */
        public Color getForeground(Object element) {
            // A member with an own highlight color shows their name in that color; for others null
            // keeps the table's default foreground.
            User user = (User) element;
            RGB rgb = configuration.getHighlightingColor(user.getUserName());
            if (rgb != null) {
                return com.galroto.ee.Activator.getDefault().getTaskBoardColor(rgb);
            }
            return null;
        }

        /**
         * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
         */
        public Color getBackground(Object element) {
            return null;
        }

        /**
         * Returns the image for the label of the given element.
         *
         * @param element
         *            the element for which to provide the label image
         * @return the image used to label the element, or <code>null</code> if there is no image for the given object
         */
        public Image getColumnImage(Object element, int columnIndex) {
            // Only the highlight column gets an image, the on or off icon according to the
            // member's flag; the name column has none.
            User user = (User) element;
            switch (columnIndex) {
                case 1: // HIGHLIGHT
                    if (configuration.isHighlighted(user.getUserName())) {
                        return com.galroto.ee.Activator.getDefault().getImage("autoSummingOn.gif"); //$NON-NLS-1$
                    } else {
                        return com.galroto.ee.Activator.getDefault().getImage("autoSummingOff.gif"); //$NON-NLS-1$
                    }
                case 0: // COLLABORATOR
                default:
                    break;
            }

            return null;
        }

        /**
         * Returns the text for the label of the given element.
         *
         * @param element
         *            the element for which to provide the label text
         * @return the text string used to label the element, or <code>null</code> if there is no text label for the
         *         given object
         */
        public String getColumnText(Object element, int columnIndex) {
            // Only the name column has text; the highlight column shows just its image, so it gets
            // the empty string.
            switch (columnIndex) {
                case 0: // COLLABORATOR
                    return ((User) element).getFullName();
                case 1: // HIGHLIGHT
                default:
                    break;
            }
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * The Collaborator sorter
     */
    class TeamMemberSorter extends ViewerSorter {

        /**
         * Index of the column this sorter orders by; it stays fixed because setSortColumn replaces
         * the sorter rather than changing this value.
         */
        private int columnNumber;

        private boolean reversed = false;

        /**
         * For each sort column, the columns compared in turn: the clicked column first, then the
         * other one as a tie breaker.
         */
        private final int[][] SORT_ORDERS_BY_COLUMN = { { 0, 1 }, // collaborator
                { 1, 0 }, // highlight
        };

        public TeamMemberSorter(int columnNumber) {
            this.columnNumber = columnNumber;
        }

        @Override
        public int compare(Viewer viewer, Object o1, Object o2) {
            User u1 = (User) o1;
            User u2 = (User) o2;

            int result = 0;
            // A null element falls back to the default ViewerSorter comparison.
            if (o1 == null || o2 == null) {
                result = super.compare(viewer, o1, o2);
            } else {
                // Walks the order for the active column, stops at the first nonzero result, and
                // below negates it when the sorter is reversed.
                int[] columnSortOrder = SORT_ORDERS_BY_COLUMN[columnNumber];
                for (int i = 0; i < columnSortOrder.length; i++) {
                    result = compareColumnValue(columnSortOrder[i], u1, u2);
                    if (result != 0) {
                        break;
                    }
                }
            }
            if (this.reversed) {
                return -result;
            }
            return result;
        }

        /**
         * Compare one column value of two users.
         *
         * @param columnNumber
         *            of the column value being compared
         * @param u1
         *            one user
         * @param u2
         *            two user
         * @return a negative value if u1 is less than u2, 0 if they are equal, and a positive value if u1 is greater
         *         than u2
         */
        int compareColumnValue(int columnNumber, User u1, User u2) {
            // Both columns are reduced to strings and compared with String.compareTo.
            String value1 = null;
            String value2 = null;

            switch (columnNumber) {
                case 0: // COLLABORATOR
                    // A missing name, or the full name of IApplicationFolderConstants.NONE_USER,
                    // counts as the empty string, so such users sort before all named users in
                    // ascending order.
                    if (u1.getFullName() != null
                            && !u1.getFullName().equals(IApplicationFolderConstants.NONE_USER.getFullName())) {
                        value1 = u1.getFullName();
                    } else {
                        value1 = ""; //$NON-NLS-1$
                    }
                    if (u2.getFullName() != null
                            && !u2.getFullName().equals(IApplicationFolderConstants.NONE_USER.getFullName())) {
                        value2 = u2.getFullName();
                    } else {
                        value2 = ""; //$NON-NLS-1$
                    }
                    // keep the names ascending when another column is
                    // sorted in reverse
                    if (reversed && this.columnNumber != 0) {
                        // The swap cancels the negation in compare, so names stay ascending as a
                        // tie breaker. For example, with the highlight column reversed and Ann and
                        // Bob both highlighted, column 1 gives 0, the swap yields
                        // "Bob".compareTo("Ann") > 0, and the negation puts Ann first.
                        String v1 = value1;
                        value1 = value2;
                        value2 = v1;
                    }
                    break;
                case 1: // HIGHLIGHT
                    // A highlighted member maps to "1" and an unhighlighted one to "0", so
                    // ascending order lists unhighlighted members first.
                    if (configuration.isHighlighted(u1.getUserName())) {
                        value1 = "1"; //$NON-NLS-1$
                    } else {
                        value1 = "0"; //$NON-NLS-1$
                    }
                    if (configuration.isHighlighted(u2.getUserName())) {
                        value2 = "1"; //$NON-NLS-1$
                    } else {
                        value2 = "0"; //$NON-NLS-1$
                    }
                    break;
                default:
                    // Unknown column indexes compare as equal.
                    value1 = ""; //$NON-NLS-1$
                    value2 = ""; //$NON-NLS-1$
            }
            return value1.compareTo(value2);
        }

        public int getColumnNumber() {
            return columnNumber;
        }

        public boolean isReversed() {
            return reversed;
        }

        public void setReversed(boolean newReversed) {
            this.reversed = newReversed;
        }
    }
}
