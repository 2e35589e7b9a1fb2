/*
 * Edits user-valued attributes through a UserDialogCombo: the attribute stores user names,
 * getUsers turns them into User objects for showing, and setUsers writes back the names chosen in
 * the dialog and notifies the model. A name is resolved against the repository's client data,
 * first among the members of the project that the artifact's folder belongs to, then in the user
 * pool, else as a user built from the name alone. In single-user mode the NOBODY name and an empty
 * value are both shown as NONE_USER, and an empty choice is stored as NOBODY.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserDialogCombo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits an attribute that holds the user name of a project member, e.g. the
 * assignee: shows the user's full name, and a dialog offers the members of
 * the project (and "None") and finds other users.
 */
public class PersonAttributeEditor extends AbstractAttributeEditor {

	/**
	 * When true, the combo allows several users and no "None" entry is added anywhere.
	 */
	private final boolean multipleUsers;

	private UserDialogCombo userCombo;

	public PersonAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		this(manager, taskAttribute, false);
	}

	/**
	 * @param multipleUsers
	 *            whether the attribute holds several users
	 */
	protected PersonAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute, boolean multipleUsers) {
		super(manager, taskAttribute);
		this.multipleUsers = multipleUsers;
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		userCombo = new UserDialogCombo(parent, multipleUsers ? SWT.MULTI : SWT.NONE, toolkit);
		userCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof User ? ((User) element).getFullName() : super.getText(element);
			}
		});
		userCombo.setUserProvider(new IUserProvider() {
			@SuppressWarnings("rawtypes")
			public Collection getChoiceOfUsers() {
				// Copied so sorting leaves the client data's collection alone; "None" is inserted
				// after sorting so it stays first.
				List<User> users = new ArrayList<User>(getProjectMembers());
				Collections.sort(users, User.FULL_NAME_COMPARATOR);
				if (!multipleUsers) {
					users.add(0, IApplicationFolderConstants.NONE_USER);
				}
				return users;
			}

			@SuppressWarnings("rawtypes")
			public Collection findUsers(String query) {
				// A failed search is shown to the user and gives an empty result, so the dialog
				// stays usable.
				try {
					return getClientData().getUsers(query);
				} catch (Exception e) {
					MessageDialog.openError(userCombo.getShell(), Messages.FindUsers_0, e.getMessage());
					return Collections.emptySet();
				}
			}

			@SuppressWarnings("rawtypes")
			public List getCurrentUsers() {
				return getUsers();
			}

			@SuppressWarnings("rawtypes")
			public void updateCurrentUsers(Collection users) {
				setUsers(users);
			}

			// False: this edits an artifact's value, not a query's criteria.
			public boolean isQuery() {
				return false;
			}
		});
		// Fills the combo from the attribute before the control is registered.
		userCombo.setUsers(getUsers());
		userCombo.setEnabled(!isReadOnly());
		setControl(userCombo);
	}

	/**
	 * @return the users of the attribute's values; "None" for an unassigned
	 *         single user
	 */
	List<User> getUsers() {
		List<User> users = new ArrayList<User>();
		for (String userName : getTaskAttribute().getValues()) {
			// Empty names are skipped, so an attribute holding only "" counts as unassigned.
			if (userName == null || userName.length() == 0) {
				continue;
			}
			if (IApplicationFolderConstants.NOBODY.equals(userName)) {
				users.add(IApplicationFolderConstants.NONE_USER);
				continue;
			}
			User user = getClientData().findProjectMember(getProjectId(), userName);
			if (user == null) {
				user = getClientData().getPooledUser(userName);
			}
			// A name found nowhere is still shown, as a user built from the name alone.
			users.add(user == null ? new User(userName, userName, null) : user);
		}
		if (users.isEmpty() && !multipleUsers) {
			users.add(IApplicationFolderConstants.NONE_USER);
		}
		return users;
	}

	/**
	 * Makes the users' names the attribute's values.
	 */
	@SuppressWarnings("rawtypes")
	void setUsers(Collection users) {
		List<String> userNames = new ArrayList<String>();
		for (Object user : users) {
			userNames.add(((User) user).getUserName());
		}
		// A single-user attribute is never left empty: with no choice it stores NOBODY.
		if (userNames.isEmpty() && !multipleUsers) {
			userNames.add(IApplicationFolderConstants.NOBODY);
		}
		getTaskAttribute().setValues(userNames);
		attributeChanged();
	}

	@Override
	public void refresh() {
		if (userCombo != null && !userCombo.isDisposed()) {
			userCombo.setUsers(getUsers());
		}
	}

	private Collection<User> getProjectMembers() {
		String projectId = getProjectId();
		// With no folder or project known, the choice is empty, leaving only "None" in single-user
		// mode.
		return projectId == null ? Collections.<User> emptySet() : getClientData().getProjectMembers(projectId);
	}

	private String getProjectId() {
		// Goes from the artifact's folder id to its folder and then its project; null if the
		// attribute or the folder is missing.
		TaskAttribute folderAttribute = getModel().getTaskData().getRoot()
				.getAttribute(TrackerReportElement.FOLDERID.getKeyString());
		if (folderAttribute == null) {
			return null;
		}
		IApplicationFolder folder = getClientData().getApplicationFolder(folderAttribute.getValue());
		return folder == null ? null : folder.getProjectId();
	}

	private TrackerClientData getClientData() {
		// The client is looked up by repository URL on each call rather than kept in the editor.
		return TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager()
				.getClient(getModel().getTaskRepository().getRepositoryUrl()).getRepositoryData();
	}

}
