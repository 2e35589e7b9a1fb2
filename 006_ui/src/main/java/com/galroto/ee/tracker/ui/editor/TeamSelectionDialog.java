/*
 * Shows a set of teams in a resizable tree and lets the user pick one, with optional "Any" and
 * "None" entries listed first. The top level holds the teams that report isRootTeam, and each
 * team's children are the teams whose parent id equals its id. A caller passes the set to the
 * constructor and may call setShowAny, setShowNone and setTeam before opening. createDialogArea
 * builds and fully expands the tree, then preselects the team chosen by setTeam. The OK button is
 * enabled only while the tree has a selection, and OK or a double-click stores the chosen element
 * for getTeam and getSelected.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class TeamSelectionDialog extends GalroToTrayDialog {
    
    /**
     * Full team set; every tree level is derived from it by filtering, not stored separately.
     */
    private Set<Team> teams;

    /**
     * Built once by getRootTeams and then reused, so later changes to teams do not reach the top
     * level.
     */
    private Team[] rootTeams;
    
    /**
     * Holds both the preselection from setTeam and the result of OK, where it becomes null if a
     * string row was chosen.
     */
    private Team team;
    
    private Button okButton;

    private TreeViewer treeViewer;
    
    /**
     * Written only in okPressed, so it stays null when the dialog is cancelled.
     */
    private String selected;

    /**
     * Both flags are read when the tree's top level is built, so they must be set before the
     * dialog opens.
     */
    private boolean showNone = true;
    
    private boolean showAny = false;

    public static final String NONE = "None";
    
    public static final String ANY = "Any";
    
    public TeamSelectionDialog(Shell shell, Set<Team> teams) {
        super(shell);
        this.teams = teams;
        // Adds SWT.RESIZE to the inherited style bits, so the tree can grow with the window.
        int shellStyle = this.getShellStyle();
        this.setShellStyle(shellStyle | SWT.RESIZE);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("Select Team");
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Team tree
        treeViewer = new TreeViewer(composite);
        treeViewer.setLabelProvider(new TeamLabelProvider());
        treeViewer.setContentProvider(new TeamContentProvider());
        treeViewer.setUseHashlookup(true);
        
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        layoutData.minimumHeight = 300;
        layoutData.minimumWidth = 300;

        treeViewer.getControl().setLayoutData(layoutData);
        // The dialog itself is the invisible root; TeamContentProvider recognises it and returns
        // the top-level rows.
        treeViewer.setInput(this);
        treeViewer.expandAll();

        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
                // The dialog area is built before the button bar, so the OK button can still be
                // null when this first fires.
                if (okButton != null) {
                    okButton.setEnabled(!selection.isEmpty());
                }
            }
        });
        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent e) {
                // A double-click acts as OK only when OK is enabled, that is, when the selection
                // is not empty.
                if (okButton.isEnabled()) {
                    okPressed();
                }
            }
        });
        
        // Runs before the buttons exist; createButton later reads this selection to set OK's first
        // enabled state.
        setSelection();
        return composite;

    }    
    
    /**
     * Blank or null ids are ignored, and an unknown id leaves team unchanged; otherwise the first
     * team with an equal id wins.
     */
    public void setTeam(String teamId) {
        if (teamId == null || teamId.trim().length() == 0) {
            return;
        } else {
            for (Team team: teams) {
                if (team.getId().equals(teamId)) {
                    this.team = team;
                    break;
                }
            }
        }
    }

    private void setSelection() {
        if (team != null) {
            // Single-element selection wrapping team; toList builds a fresh one-item list on each
            // call.
            IStructuredSelection selection = new IStructuredSelection() {

                public Object getFirstElement() {
                    return toList().get(0);
                }

                public Iterator iterator() {
                    return toList().iterator();
                }

                public int size() {
                    return 1;
                }

                public Object[] toArray() {
                    return toList().toArray();
                }

                public List toList() {
                    List<Team> list = new ArrayList<Team>();
                    list.add(team);
                    return list;
                }

                public boolean isEmpty() {
                    return false;
                }

            };
            // Passing true also reveals the item, scrolling it into view.
            treeViewer.setSelection(selection, true);
        }
    }
    
    @Override
    protected void okPressed( ) {
        // Relies on OK being enabled only with a non-empty selection. For "Any" or "None",
        // selected gets that string and team becomes null; for a team, selected is its toString().
        IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
        Object firstSelection = selection.getFirstElement();
        selected = firstSelection.toString();
        if (firstSelection instanceof Team) {
            this.team = (Team) firstSelection;
        } else {
            this.team = null;
        }
        super.okPressed();
    }
    
    /**
     * Keeps the teams reporting isRootTeam and sorts them by Team's natural ordering.
     */
    private Team[] getRootTeams() {
        if (rootTeams == null) {
            List<Team> rootTeamList = new ArrayList<Team>();
            for (Team team: teams) {
                if (team.isRootTeam()) {
                    rootTeamList.add(team);
                }
            }
            rootTeams = new Team[rootTeamList.size()];
            rootTeamList.toArray(rootTeams);
            Arrays.sort(rootTeams);
        }
        return this.rootTeams;
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        // The tree already exists here, so the initial enabled state can mirror its current
        // selection.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(!treeViewer.getSelection().isEmpty());
        }
        return button;
    }
    
    class TeamLabelProvider extends LabelProvider {
        
        @Override
        public Image getImage(Object element) {
            // Every team gets the same registry image; the string rows get none.
            if (element instanceof Team) {
                return TrackerUIPlugin.getDefault().getImageRegistry().get("team16.png");
            }
            return null;
        }
        
        @Override
        public String getText(Object element) {
            if (element instanceof Team) {
                Team team = (Team) element;
                return team.getTitle();
            }
            // For "Any" and "None" this falls back to the element's own text.
            return super.getText(element);
        }

    }

    class TeamContentProvider extends WorkbenchContentProvider {

        @Override
        public Object[] getChildren(Object element) {
            // Top-level order is "Any", then "None", then the sorted root teams; for example, with
            // both flags set and two roots, there are four rows.
            if (element instanceof TeamSelectionDialog) {
                List<Object> childList = new ArrayList<Object>();
                if (showAny) {
                    childList.add(ANY);
                }
                
                if (showNone) {
                    childList.add(NONE);
                }
                // Reassigns the field to the cached array it already holds.
                rootTeams = TeamSelectionDialog.this.getRootTeams();
                for (Team team: rootTeams) {
                    childList.add(team);
                }
                
                Object[] children = new Object[childList.size()];
                childList.toArray(children);
                return children;
            } else if (element instanceof Team) {
                return getChildTeams((Team) element);
            }
            return super.getChildren(element);
        }
        
        /**
         * The top-level elements are the children of the input.
         */
        public Object[] getElements(Object element) {
            return getChildren(element);
        }

        /**
         * Strings are leaves; every other element reports children, and the real list comes from
         * getChildren.
         */
        public boolean hasChildren(Object element) {
            if (element instanceof String) {
                return false;
            } else {
                return true;
            }
        };
    }
    
    /**
     * Scans the whole set for each node, skipping teams with no parent id, and returns the matches
     * in natural order.
     */
    private Team[] getChildTeams(Team team) {
        List<Team> childList = new ArrayList<Team>();
        for (Team childTeam: this.teams) {
            if (childTeam.getParentTeamId() != null &&
                    childTeam.getParentTeamId().equals(team.getId())) {
                    childList.add(childTeam);
            }
        }
        
        Team[] childTeams = new Team[childList.size()];
        childList.toArray(childTeams);
        Arrays.sort(childTeams);
        return childTeams;
    }

    /**
     * After OK, this is the chosen team or null; after cancel, it is whatever setTeam found.
     */
    public Team getTeam() {
        return team;
    }
    
    public String getSelected() {
        return selected;
    }

    public void setShowNone(boolean showNone) {
        this.showNone = showNone;
    }

    /**
     * Like setShowNone, this must be called before the dialog opens to affect the tree.
     */
    public void setShowAny(boolean showAny) {
        this.showAny = showAny;
    }
    
}
