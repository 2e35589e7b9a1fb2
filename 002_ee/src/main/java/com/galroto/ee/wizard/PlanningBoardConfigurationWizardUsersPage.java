/*
 * Shows a wizard page where the user chooses whether a planning board covers all project users or
 * an explicit list, and edits that list. createControl seeds the radio buttons and list from the
 * wizard's current configuration. A single listener sends add, remove and radio events to
 * addUsers, removeUsers, setEnablement and canFinish. The field selectedUsers and the visible list
 * must stay in the same order, because removal maps list rows back to users by index. Project
 * users are fetched through getUsers, which caches them in userSet for both name lookup and the
 * selection dialog's choices.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardUser;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserSelectionDialog;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;

public class PlanningBoardConfigurationWizardUsersPage extends WizardPage {

    private Button allUsersButton;
    private Button selectedUsersButton;
    private Group selectedGroup;
    private List selectedList;
    private Button addButton;
    private Button removeButton;
    /**
     * Row i of selectedList always shows element i of this list. It stays null when an existing
     * configuration returns no user list, until addUsers creates it.
     */
    private java.util.List<PlanningBoardUser> selectedUsers;
    /**
     * Project users last fetched by getUsers. The selection dialog reuses them while this is
     * non-null; getUserName triggers a fresh fetch when it first builds userMap.
     */
    private Set<User> userSet;
    /**
     * Maps a user's login name to full name, built once on the first lookup of a user with no
     * stored name.
     */
    private Map<String, String> userMap;

    /**
     * Carries a RemoteException out of the busy-indicator runnable in getUsers so the error dialog
     * can be shown afterwards.
     */
    private Exception exception;

    public PlanningBoardConfigurationWizardUsersPage() {
        super(
                "usersPage", "Planning Board Configuration", Activator.getDefault() //$NON-NLS-1$//$NON-NLS-2$
                        .getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$
	}

    @Override
    public void createControl(Composite parent) {
        // A null configuration means nothing exists yet, so the page starts with "All users" and
        // an empty list.
        PlanningBoardConfiguration planningBoardConfiguration = ((PlanningBoardConfigurationWizard) getWizard()).getPlanningBoardConfiguration();

        Composite outerContainer = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        outerContainer.setLayout(layout);
        outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        allUsersButton = new Button(outerContainer, SWT.RADIO);
        allUsersButton.setText("All users"); //$NON-NLS-1$
        selectedUsersButton = new Button(outerContainer, SWT.RADIO);
        selectedUsersButton.setText("Selected users"); //$NON-NLS-1$
        selectedGroup = new Group(outerContainer, SWT.NONE);
        GridLayout selectedLayout = new GridLayout();
        selectedGroup.setLayout(selectedLayout);
        selectedGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        selectedGroup.setText("Selected users:"); //$NON-NLS-1$
        selectedList = new List(selectedGroup, SWT.MULTI | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 200;
        gd.heightHint = 300;
        selectedList.setLayoutData(gd);
        Composite buttonGroup = new Composite(selectedGroup, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 2;
        buttonLayout.makeColumnsEqualWidth = true;
        buttonGroup.setLayout(buttonLayout);
        buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        addButton = new Button(buttonGroup, SWT.PUSH);
        addButton.setText("Add..."); //$NON-NLS-1$
        addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeButton = new Button(buttonGroup, SWT.PUSH);
        removeButton.setText("Remove"); //$NON-NLS-1$
        removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        if (planningBoardConfiguration == null) {
            selectedUsers = new ArrayList<PlanningBoardUser>();
            allUsersButton.setSelection(true);
        } else {
            if (planningBoardConfiguration.isAllProjectUsers()) {
                allUsersButton.setSelection(true);
            } else {
                selectedUsersButton.setSelection(true);
            }
            // Either radio state keeps the stored list, so switching to "Selected users" later
            // still shows the earlier choice.
            selectedUsers = planningBoardConfiguration.getUsers();
            if (selectedUsers != null) {
                for (PlanningBoardUser user : selectedUsers) {
                    // The special id "nobody" is shown as "None" rather than as a name plus id.
                    if (user.getId().equals("nobody")) { //$NON-NLS-1$
                        selectedList.add("None"); //$NON-NLS-1$
                    } else {
                        selectedList.add(getUserName(user) + " (" + user.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
        }

        // One listener serves all five widgets and branches on the event source.
        SelectionListener selectionListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.getSource() == allUsersButton
                        || e.getSource() == selectedUsersButton) {
                    setEnablement();
                    // Completeness depends on both the radio choice and the list size, so it is
                    // rechecked after every change to either.
                    setPageComplete(canFinish());
                } else if (e.getSource() == selectedList) {
                    removeButton.setEnabled(selectedList
                            .getSelectionCount() > 0);
                } else if (e.getSource() == addButton) {
                    addUsers();
                    // After adding, the list is rebuilt, and after removing, the selected rows are
                    // gone. Either way no row is selected, so Remove is disabled until the user
                    // selects again.
                    removeButton.setEnabled(false);
                    setPageComplete(canFinish());
                } else if (e.getSource() == removeButton) {
                    removeUsers();
                    removeButton.setEnabled(false);
                    setPageComplete(canFinish());
                }
            }
        };

        allUsersButton.addSelectionListener(selectionListener);
        selectedUsersButton.addSelectionListener(selectionListener);
        selectedList.addSelectionListener(selectionListener);
        addButton.addSelectionListener(selectionListener);
        removeButton.addSelectionListener(selectionListener);

        // Applies the initial radio choice so the group is disabled when "All users" is
        // preselected.
        setEnablement();
        setMessage("Select the users to include."); //$NON-NLS-1$
        setControl(outerContainer);
    }

    /**
     * Prefers the name stored on the user. If that is null or empty, it looks the id up in the
     * project's user list, fetched once into userMap. For example, a user with id "jdoe" and no
     * stored name gets the full name of the project user whose login is "jdoe", or "" if there is
     * none.
     */
    private String getUserName(PlanningBoardUser user) {
        String userName = user.getName();
        if (userName == null || userName.length() == 0) {
            if (userMap == null) {
                userMap = new HashMap<String, String>();
                Set<User> users = getUsers();
                for (Iterator<User> iterator = users.iterator(); iterator
                        .hasNext();) {
                    User aUser = iterator.next();
                    userMap.put(aUser.getUserName(), aUser.getFullName());
                }
            }
            userName = userMap.get(user.getId());
            if (userName == null) {
                userName = ""; //$NON-NLS-1$
            }
        }
        return userName;
    }

    /**
     * The list's selected indices also index selectedUsers, since both hold the same order. The
     * matching users are collected first and then removed together, because removing one by one
     * would shift the later indices.
     */
    private void removeUsers() {
        int[] indices = selectedList.getSelectionIndices();
        selectedList.remove(indices);
        java.util.List<PlanningBoardUser> removeList = new ArrayList<PlanningBoardUser>();
        for (int index : indices) {
            removeList.add(selectedUsers.get(index));
        }
        selectedUsers.removeAll(removeList);
    }

    private void addUsers() {
        // Labels users in the selection dialog by full name.
        LabelProvider labelProvider = new LabelProvider() {

            @Override
            public String getText(Object element) {
                return element instanceof User ? ((User) element).getFullName()
                        : super.getText(element);
            }

        };
        IUserProvider userProvider = new IUserProvider() {

            public Collection<User> findUsers(String query) {
                Collection<User> returnValue;
                try {
                    // Server-side search for the dialog's query. Any failure is reported and
                    // treated as no matches.
                    returnValue = getTrackerClient().getRepositoryData()
                            .getUsers(query);
                } catch (Exception e) {
                    MessageDialog
                            .openError(
                                    Display.getDefault().getActiveShell(),
                                    Messages.TrackerQueryWizard_findUsers, e
                                            .getMessage());
                    returnValue = Collections.emptySet();
                }
                return returnValue;
            }

            public Collection getChoiceOfUsers() {
                // Reuses the cached project users when present, so reopening the dialog does not
                // refetch them.
                if (userSet == null) {
                    userSet = getUsers();
                }
                java.util.List<User> users = new ArrayList<User>();
                for (User user : userSet) {
                    users.add(user);
                }
                Collections.sort(users, User.FULL_NAME_COMPARATOR);
                // add none
                users.remove(IApplicationFolderConstants.NONE_USER);
                users.add(0, IApplicationFolderConstants.NONE_USER);
                return users;
            }

            public java.util.List<User> getCurrentUsers() {
                // The dialog always starts with nothing preselected, and updateCurrentUsers
                // ignores its argument. The chosen users are taken from getResult instead.
                java.util.List<User> currentUsers = new ArrayList<User>();
                return currentUsers;
            }

            public void updateCurrentUsers(Collection c) {
                ;
            }

            public boolean isQuery() {
                return false;
            }

        };
        // An existing configuration may have no user list, so one is created before adding.
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<PlanningBoardUser>();
        }
        UserSelectionDialog dialog = new UserSelectionDialog(Display
                .getDefault().getActiveShell(), userProvider, labelProvider,
                true);
        if (dialog.open() == Window.OK) {
            for (Object user : dialog.getResult()) {
                if (user instanceof User) {
                    PlanningBoardUser planningBoardUser = new PlanningBoardUser(
                            ((User) user).getUserName(), ((User) user)
                                    .getFullName(), ((User) user).getEmail());
                    // This duplicate check relies on PlanningBoardUser equality, so adding a user
                    // twice keeps one entry.
                    if (!selectedUsers.contains(planningBoardUser)) {
                        selectedUsers.add(planningBoardUser);
                    }
                }
            }
            // sort
            PlanningBoardUser[] selectedUserArray = new PlanningBoardUser[selectedUsers
                    .size()];

            selectedUsers.toArray(selectedUserArray);
            // Sorts by PlanningBoardUser's natural ordering, then copies the result back into the
            // same list object that getSelectedUsers hands out.
            Arrays.sort(selectedUserArray);

            selectedUsers.clear();
            for (PlanningBoardUser planningBoardUser : selectedUserArray) {
                selectedUsers.add(planningBoardUser);
            }
            // The list is rebuilt from the sorted users rather than appended to, so row order
            // matches selectedUsers again.
            selectedList.removeAll();
            for (PlanningBoardUser user : selectedUsers) {
                if (!user.getId().equals("nobody")) { //$NON-NLS-1$
                    selectedList.add(getUserName(user) + " (" + user.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                } else {
                    selectedList.add("None"); //$NON-NLS-1$
                }
            }
        }
    }

    public java.util.List<PlanningBoardUser> getSelectedUsers() {
        return selectedUsers;
    }

    public boolean isAllUsers() {
        return allUsersButton.getSelection();
    }

    /**
     * Fetches all users of the wizard's project synchronously on the UI thread, with a busy
     * cursor. It stores the result in userSet and also returns it. The exception is cleared first
     * so an earlier failure is not reported again.
     */
    protected Set<User> getUsers() {
        exception = null;
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            @Override
            public void run() {
                try {
                    userSet = ((PlanningBoardConfigurationWizard) getWizard()).getConnector()
                            .getAllUsersForProject(
                                    ((PlanningBoardConfigurationWizard) getWizard()).getProjectSite().getProjectId());
                } catch (RemoteException e) {
                    exception = e;
                }
            }
        });
        // On a RemoteException the cache becomes an empty set, so callers get an empty collection,
        // and the error is shown to the user.
        if (exception != null) {
            userSet = new HashSet<User>();
            MessageDialog.openError(getShell(), "Add User(s)", exception //$NON-NLS-1$
                    .getMessage());
        }
        return userSet;
    }

    /**
     * Builds a repository description from the connector's server URL and asks the tracker
     * plugin's client manager for a matching client. It returns null if the URL is malformed.
     */
    private TrackerSoapClient getTrackerClient() {
        TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
                .getRepositoryConnector().getClientManager();
        TaskRepository taskRepository = new TaskRepository(
                "galroto.tracker", ((PlanningBoardConfigurationWizard) getWizard()).getConnector() //$NON-NLS-1$
                        .getServerUrl());
        TrackerSoapClient client = null;
        try {
            client = clientManager.getClient(taskRepository);
        } catch (MalformedURLException e) {
            ;// ignored, null is returned
        }
        return client;
    }

    /**
     * Only "Selected users" enables the list controls. Remove additionally needs at least one
     * selected row.
     */
    private void setEnablement() {
        selectedGroup.setEnabled(selectedUsersButton.getSelection());
        selectedList.setEnabled(selectedUsersButton.getSelection());
        addButton.setEnabled(selectedUsersButton.getSelection());
        removeButton.setEnabled(selectedUsersButton.getSelection()
                && selectedList.getSelectionCount() > 0);
    }

    /**
     * The page can finish with "All users", or with "Selected users" and at least one list entry;
     * an empty selection is not allowed.
     */
    private boolean canFinish() {
        if (allUsersButton.getSelection() || selectedList.getItemCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

}
