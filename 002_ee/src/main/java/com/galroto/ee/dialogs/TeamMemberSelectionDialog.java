/*
 * Shows a modal, resizable dialog with the team's name in a read-only field and the team's members
 * in a single-column table, and lets the user pick one member. The OK button starts disabled and
 * is enabled only while a row is selected; double-clicking a row confirms just like OK. Both paths
 * go through okPressed, which stores the first selected member before closing, and callers read it
 * afterwards through getSelectedTeamMember.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamMember;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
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
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class TeamMemberSelectionDialog extends Dialog {

    /**
     * Feeds both the read-only name field and the table rows; the content provider reads it
     * directly on every getElements call.
     */
    private BoardTeam team;

    /**
     * Stays null unless okPressed ran, so it is null after Cancel or after closing the window.
     */
    private BoardTeamMember selectedTeamMember;

    private TableViewer viewer;

    /**
     * Assigned in createButton, which JFace calls after createDialogArea, so this is still null
     * while the dialog area is built; the listeners read it only later, on user events.
     */
    private Button okButton;

    /**
     * The column loop iterates over this array, so columnLayouts must hold at least as many
     * entries; the header is hidden, so this text is never shown.
     */
    private String[] columnHeaders = { Messages.TeamMemberSelectionDialog_0 };

    /**
     * Weight 450 with a minimum width of 450 pixels, resizable.
     */
    private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(450, 450, true) };

    public TeamMemberSelectionDialog(Shell parentShell, BoardTeam team) {
        super(parentShell);
        this.team = team;

        // Keeps the default style bits and adds RESIZE; the table uses FILL_BOTH, so it grows with
        // the shell.
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.TeamMemberSelectionDialog_1);

        // Top row of two columns: a label and the read-only team name.
        Composite teamGroup = new Composite(parent, SWT.NONE);
        GridLayout teamLayout = new GridLayout();
        teamLayout.numColumns = 2;
        teamGroup.setLayout(teamLayout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        teamGroup.setLayoutData(data);
        Label teamLabel = new Label(teamGroup, SWT.NONE);
        teamLabel.setText(Messages.TeamMemberSelectionDialog_2);
        Text teamText = new Text(teamGroup, SWT.BORDER | SWT.READ_ONLY);
        data = new GridData(GridData.FILL_HORIZONTAL);
        teamText.setLayoutData(data);
        teamText.setText(team.getName());

        Group teamMemberGroup = new Group(parent, SWT.NONE);
        teamMemberGroup.setText(Messages.TeamMemberSelectionDialog_3);
        GridLayout teamMemberLayout = new GridLayout();
        teamMemberLayout.numColumns = 1;
        teamMemberLayout.marginWidth = 0;
        teamMemberLayout.marginHeight = 0;
        teamMemberGroup.setLayout(teamMemberLayout);
        data = new GridData(GridData.FILL_BOTH);
        teamMemberGroup.setLayoutData(data);
        // No SWT.MULTI, so at most one row is selected and getFirstElement in okPressed sees the
        // only choice.
        Table table = new Table(teamMemberGroup, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Width and height hints set the initial size of the table, and with it of the dialog.
        gd.widthHint = 500;
        gd.heightHint = 200;
        table.setLayoutData(gd);

        // The TableLayout spreads the table width over the columns using the ColumnLayoutData
        // added in the loop below.
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        table.setHeaderVisible(false);

        viewer = new TableViewer(table);
        viewer.setContentProvider(new UsersContentProvider());
        viewer.setLabelProvider(new UsersLabelProvider());
        // create the columns
        for (int i = 0; i < columnHeaders.length; i++) {
            // the layout used for resizing
            tableLayout.addColumnData(columnLayouts[i]);
            // the column itself
            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(columnLayouts[i].resizable);
            tc.setText(columnHeaders[i]);
        }

        // The input is the dialog itself; the content provider ignores it and reads the team
        // field.
        viewer.setInput(this);

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Keeps OK in step with the selection; it starts disabled in createButton.
                okButton.setEnabled(!viewer.getSelection().isEmpty());
            }
        });

        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                // An open event, such as a double-click, confirms through the same okPressed, so
                // the selection is captured either way.
                okPressed();
            }
        });
        return teamMemberGroup;
    }

    protected void okPressed() {
        // Reads the selection before super.okPressed closes the dialog; with an empty selection
        // getFirstElement gives null.
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        selectedTeamMember = (BoardTeamMember) selection.getFirstElement();
        // The superclass sets the OK return code and closes the dialog.
        super.okPressed();
    }

    public BoardTeamMember getSelectedTeamMember() {
        return selectedTeamMember;
    }

    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        // Only the OK button is kept and disabled, so nothing can be confirmed until a row is
        // selected.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(false);
        }
        return button;
    }

    class UsersContentProvider implements IStructuredContentProvider {

        public void dispose() {

        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        }

        /**
         * Copies the member list into a new array on each call, so every refresh shows the list as
         * it is at that moment; an empty team gives an empty table.
         */
        public Object[] getElements(Object inputElement) {
            List<BoardTeamMember> teamMembers = team.getTeamMembers();
            BoardTeamMember[] teamMemberArray = new BoardTeamMember[teamMembers.size()];
            teamMembers.toArray(teamMemberArray);
            return teamMemberArray;
        }

    }

    class UsersLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider, IFontProvider {

        public Font getFont(Object element) {
            return null;
        }

        public Color getForeground(Object element) {
            // Highlighted members that also have a colour are drawn in the colour returned by the
            // activator's getTaskBoardColor; returning null falls back to the default foreground.
            if (((BoardTeamMember) element).isHighlight()) {
                RGB highlightColor = ((BoardTeamMember) element).getHighlightColor();
                if (highlightColor != null) {
                    return Activator.getDefault().getTaskBoardColor(highlightColor);
                }
            }
            return null;
        }

        public Color getBackground(Object element) {
            return null;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            // Returns the member name for any column index, which is enough because only one
            // column is created.
            return ((BoardTeamMember) element).getName();
        }

    }
}
