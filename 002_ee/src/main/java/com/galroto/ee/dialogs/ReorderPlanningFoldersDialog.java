/*
 * Lets the user reorder the direct children of a planning folder in an SWT list, then sends the
 * new order to the server. The list holds only child titles, and the up, down and alphabetize
 * handlers rearrange those titles. Each handler enables the OK button, which createButton disables
 * at creation, so an unchanged order cannot be submitted. On OK, titles are mapped back to folder
 * ids through childFolders and passed to SoapClient.reorderPlanningFolders under the parent
 * folder's id, or under the project id when there is no parent. A RemoteException keeps the dialog
 * open and shows its message.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <code>ReorderPlanningFoldersDialog</code> is used to reorder
 * child folders of a parent planning folder.  Top level planning
 * folder has a null parent folder.
 *
 */
public class ReorderPlanningFoldersDialog extends GalroToTrayDialog {

    /**
     * Null for top-level folders; okPressed then uses projectId as the parent id.
     */
    private PlanningFolder parentFolder;
    /**
     * Source of both the initial list order and the title-to-id lookup at OK; the array itself is
     * never reordered.
     */
    private PlanningFolder[] childFolders;
    private SoapClient connector;
    /**
     * Sorted titles built by the first alphabetize call and reused afterwards, so they reflect
     * childFolders as it was at that moment.
     */
    private String[] alphabetizedList;
    
    private List folderList;
    private Button upButton;
    private Button downButton;
    private Button alphabetizeButton;
    /**
     * Set inside the busy runnable in okPressed and read after it returns, because the runnable
     * cannot throw the checked exception out.
     */
    private Exception error;
    private String projectId;
    /**
     * Captured in createButton. The move handlers rely on it existing, which holds because JFace
     * builds the button bar after the dialog area.
     */
    private Button okButton;

    public ReorderPlanningFoldersDialog(Shell shell, PlanningFolder parentFolder,
            PlanningFolder[] childFolders, SoapClient connector) {
        super(shell);
        
        int shellStyle = getShellStyle();
        // Adds resizing to whatever style the base dialog set, so the FILL_BOTH layouts below can
        // grow with the shell.
        setShellStyle(shellStyle | SWT.RESIZE);
        
        this.parentFolder = parentFolder;
        this.childFolders = childFolders;
        this.connector = connector;
    }
    
    protected Control createDialogArea(Composite parent) {
        
        getShell().setText(Messages.ReorderPlanningFoldersDialog_reorderPlanningFolders);
        
        Composite composite = new Composite(parent, SWT.NONE);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // The parent row appears only for nested folders, since top-level folders have no parent
        // to show.
        if (parentFolder != null) {
            Label parentLabel = new Label(composite, SWT.NONE);
            parentLabel.setText(Messages.ReorderPlanningFoldersDialog_parentFolder);
            Text parentText = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
            parentText.setText(parentFolder.getTitle());
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            parentText.setLayoutData(data);
        }
        
        Group folderGroup = new Group(composite, SWT.NONE);
        folderGroup.setText(Messages.ReorderPlanningFoldersDialog_folders);
        
        GridLayout folderLayout = new GridLayout();
        folderLayout.numColumns = 2;
        folderGroup.setLayout(folderLayout);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        folderGroup.setLayoutData(data);
        
        // MULTI lets several titles move at once; the move handlers treat the first selection
        // index as the topmost and the last as the bottommost.
        folderList = new List(folderGroup, SWT.BORDER | SWT.V_SCROLL 
                | SWT.H_SCROLL | SWT.MULTI);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 200;
        data.heightHint = 300;
        folderList.setLayoutData(data);
        for (int i = 0; i < childFolders.length; i++) {
            folderList.add(childFolders[i].getTitle());
        }
        
        // Recomputes button state on every selection change, so up and down are disabled whenever
        // the selection touches an edge.
        folderList.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                upButton.setEnabled(ReorderPlanningFoldersDialog.this.isUpButtonEnabled());
                downButton.setEnabled(ReorderPlanningFoldersDialog.this.isDownButtonEnabled());
            }
        });

        Composite buttonGroup = new Composite(folderGroup, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 1;
        buttonGroup.setLayout(buttonLayout);
        buttonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        
        upButton = new Button(buttonGroup, SWT.PUSH);
        upButton.setText(Messages.ReorderPlanningFoldersDialog_moveUp);
        data = new GridData(GridData.FILL_HORIZONTAL);
        upButton.setLayoutData(data);
        upButton.setEnabled(false);
        upButton.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(SelectionEvent evt) {
                // Snapshot taken before any edit, so allItems[k] is still the title originally at
                // index k while the list changes underneath.
                String[] allItems = folderList.getItems();
                String[] selectedItems = folderList.getSelection();
                int[] selectedIndices = folderList.getSelectionIndices();
                
                folderList.setSelection(selectedItems);
                // Ascending order is required, because each selected title moves into the slot
                // just vacated by the previous move. Example: with A,B,C,D and C,D selected, the
                // first step gives A,C,B,D and the second gives A,C,D,B. isUpButtonEnabled
                // guarantees the first index is above zero, so index minus one is never negative.
                for (int i = 0; i < selectedIndices.length; i++) {
                    folderList.remove(selectedIndices[i]);
                    folderList.add(allItems[selectedIndices[i]], selectedIndices[i] - 1);
                }
                // Selection is restored by title rather than by index, since every moved index has
                // shifted by one.
                folderList.setSelection(selectedItems);
                upButton.setEnabled(ReorderPlanningFoldersDialog.this.isUpButtonEnabled());
                downButton.setEnabled(ReorderPlanningFoldersDialog.this.isDownButtonEnabled());
                okButton.setEnabled(true);
            }
        });
        
        downButton = new Button(buttonGroup, SWT.PUSH);
        downButton.setText(Messages.ReorderPlanningFoldersDialog_moveDown);
        data = new GridData(GridData.FILL_HORIZONTAL);
        downButton.setLayoutData(data);
        downButton.setEnabled(false);
        downButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                String[] allItems = folderList.getItems();
                String[] selectedItems = folderList.getSelection();
                int[] selectedIndices = folderList.getSelectionIndices();
                
                folderList.setSelection(selectedItems);
                // Descending order mirrors the up case, so a lower selected title moves before the
                // one above it takes its place. isDownButtonEnabled keeps the last index plus one
                // within the list.
                for (int i = selectedIndices.length - 1; i >= 0; i--) {
                    folderList.remove(selectedIndices[i]);
                    folderList.add(allItems[selectedIndices[i]], selectedIndices[i] + 1);
                }
                folderList.setSelection(selectedItems);
                
                upButton.setEnabled(ReorderPlanningFoldersDialog.this.isUpButtonEnabled());
                downButton.setEnabled(ReorderPlanningFoldersDialog.this.isDownButtonEnabled());
                okButton.setEnabled(true);
            }
        });
        
        alphabetizeButton = new Button(buttonGroup, SWT.PUSH);
        alphabetizeButton.setText(Messages.ReorderPlanningFoldersDialog_alphabetize);
        data = new GridData(GridData.FILL_HORIZONTAL);
        alphabetizeButton.setLayoutData(data);
        alphabetizeButton.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(SelectionEvent evt) {
                // Alphabetizing counts as a change even when the order was already sorted, so OK
                // is enabled unconditionally.
                ReorderPlanningFoldersDialog.this.alphabetize();
                okButton.setEnabled(true);
            }
        });

        return composite;
    }
    
    /**
     * Runs the server call under a busy cursor on the UI thread and closes the dialog only if the
     * call returns normally.
     */
    protected void okPressed() {
        
        // Cleared first so that a failure from an earlier press does not block a retry.
        error = null;
        
        // Titles act as keys here, so the list's display strings are the only link back to folder
        // ids.
        Map<String, String> planningFolderMap = new HashMap<String, String>();
        for (PlanningFolder planningFolder : childFolders) {
            planningFolderMap.put(planningFolder.getTitle(), planningFolder.getId());
        }

        java.util.List<String> idList = new ArrayList<String>();
        for (String title : folderList.getItems()) {
            String id = planningFolderMap.get(title);
            // Titles with no matching folder are skipped rather than sent as null ids.
            if (id != null) {
                idList.add(id);
            }
        }
        final String[] idArray = new String[idList.size()];
        idList.toArray(idArray);
        
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                try {
                    String planningFolderId = null;
                    // For top-level folders, the project id set through setProjectId is sent as
                    // the parent id.
                    if (parentFolder == null) {
                        planningFolderId = projectId;
                    } else {
                        planningFolderId = parentFolder.getId();
                    }
                    connector.reorderPlanningFolders(planningFolderId, idArray);
                } catch (RemoteException e) {
                    error = e;
                }
            }
        });
        
        // On failure the dialog stays open with the list as edited, so the user can retry or
        // cancel.
        if (error != null) {
            MessageDialog.openError(getShell(), 
                    Messages.ReorderPlanningFoldersDialog_6, 
                    error.getMessage());
        } else {
            super.okPressed();
        }
    }
    
    /**
     * JFace calls this for each button in the bar. Only OK is captured, and it starts disabled
     * until a handler marks the order as changed.
     */
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        
        Button button = super.createButton(parent, id, label, defaultButton);
        
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(false);
        }
        
        return button;
    }
    
    /**
     * Up is allowed only when something is selected and the first selected index is not row zero.
     * For example, rows 1 and 2 qualify but rows 0 and 2 do not, so a block moves only when every
     * row in it can.
     */
    private boolean isUpButtonEnabled() {
        int[] selectedRows = folderList.getSelectionIndices();
        if (selectedRows.length == 0 || selectedRows[0] == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Compares the last selected index, found at position selection count minus one, with the
     * final row. With five items, a selection ending at row 4 disables down.
     */
    private boolean isDownButtonEnabled() {
        int[] selectedRows = folderList.getSelectionIndices();
        if (selectedRows.length == 0 || selectedRows[folderList.getSelectionCount() - 1] 
                == folderList.getItemCount() - 1) {
            return  false;
        }
        return true;
    }
    
    /**
     * Replaces the list contents with the cached sorted titles, which also clears the selection.
     * The sort uses String natural order, so it is case-sensitive, with uppercase letters before
     * lowercase.
     */
    private void alphabetize() {
        
        if (alphabetizedList == null) {
            java.util.List<String> titles = new ArrayList<String>();
            for (PlanningFolder childFolder : childFolders) {
                titles.add(childFolder.getTitle());
            }
            alphabetizedList = new String[titles.size()];
            titles.toArray(alphabetizedList);
            Arrays.sort(alphabetizedList);
        }
        
        folderList.removeAll();
        for (String title : alphabetizedList) {
            folderList.add(title);
        }
    }

    /**
     * Consulted only when parentFolder is null; if it was never set, okPressed sends a null parent
     * id.
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
