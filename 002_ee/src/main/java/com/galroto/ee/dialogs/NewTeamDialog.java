/*
 * Shows a resizable dialog that either creates a new TeamRow under a parent team or edits an
 * existing one, collecting a title, a description, a member list and one owner. The constructors
 * store the team, site and project; createDialogArea builds the widgets and loads the existing
 * team's data; the Browse and Make Owner buttons change the shared members list and teamOwner. The
 * table's content and label providers and the user provider all read that same state. okPressed
 * copies the widget values into the team, which the caller then reads through getTeam.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.MultiUserSelectionDialog;
import com.galroto.teamforge.api.team.TeamRow;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class NewTeamDialog extends GalroToTrayDialog {

	/**
	 * Null while creating a new team; okPressed creates and fills it, so after OK getTeam never
	 * returns null.
	 */
	private TeamRow team;

	private String parentTeamId;

	private SourceForgeSite teamForgeSite;

	private String projectId;

	private Text titleText;

	private Text descriptionText;

	private Table table;

	private TableViewer viewer;

	/**
	 * User name of the owner, or null for no owner. The label provider compares it against each
	 * row to decide where the owner icon goes.
	 */
	private String teamOwner;

	private Button browseButton;
	
	private Button ownerButton;
	
	private IUserProvider userProvider;

	/**
	 * A single list instance is shared by the viewer's content provider, the user provider's
	 * getCurrentUsers and getSelectedUsers. It is only ever changed in place, so every reader sees
	 * the current members.
	 */
	private List<User> members = new ArrayList<User>();

	private Button okButton;

	/**
	 * Each header is paired by index with columnLayouts, so both arrays must keep the same length.
	 * Column 0 holds only the owner icon and column 1 the full name.
	 */
	private String[] columnHeaders = { "Owner", "Team Member" };

	/**
	 * Weights 25 and 450 give almost all the width to the name column; the icon column is also not
	 * resizable.
	 */
	private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(
			25, 25, false), new ColumnWeightData(450, 450, true) };

	/**
	 * Create mode: delegates with a null team.
	 */
	public NewTeamDialog(Shell parentShell, String parentTeamId,
			SourceForgeSite teamForgeSite, String projectId) {
		this(parentShell, parentTeamId, null, teamForgeSite, projectId);
	}

	public NewTeamDialog(Shell parentShell, String parentTeamId, TeamRow team,
			SourceForgeSite teamForgeSite, String projectId) {
		super(parentShell);
		this.parentTeamId = parentTeamId;
		this.team = team;
		this.teamForgeSite = teamForgeSite;
		this.projectId = projectId;

		// Adds SWT.RESIZE to the inherited style so the member table can grow with the window.
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		if (team == null) {
			getShell().setText(Messages.NewTeamDialog_0);
		} else {
			getShell().setText(Messages.NewTeamDialog_1);
			// Loaded here, before the table is filled, so the owner icon already shows on the
			// first paint.
			teamOwner = team.getTeamOwnerUserName();
		}

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group titleGroup = new Group(composite, SWT.NONE);
		titleGroup.setText(Messages.NewTeamDialog_2);
		GridLayout titleLayout = new GridLayout();
		titleLayout.numColumns = 1;
		titleGroup.setLayout(titleLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		titleGroup.setLayoutData(data);

		titleText = new Text(titleGroup, SWT.BORDER);
		titleText.setTextLimit(64);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		titleText.setLayoutData(data);

		Group descriptionGroup = new Group(composite, SWT.NONE);
		descriptionGroup.setText(Messages.NewTeamDialog_3);
		GridLayout descriptionLayout = new GridLayout();
		descriptionLayout.numColumns = 1;
		descriptionGroup.setLayout(descriptionLayout);
		data = new GridData(GridData.FILL_BOTH);
		descriptionGroup.setLayoutData(data);

		descriptionText = new Text(descriptionGroup, SWT.BORDER | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 300;
		data.heightHint = 50;
		descriptionText.setLayoutData(data);

		Group memberGroup = new Group(composite, SWT.NONE);
		memberGroup.setText(Messages.NewTeamDialog_4);
		GridLayout memberLayout = new GridLayout();
		memberLayout.numColumns = 2;
		memberGroup.setLayout(memberLayout);
		data = new GridData(GridData.FILL_BOTH);
		memberGroup.setLayoutData(data);

		table = new Table(memberGroup, SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(false);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		table.setLayoutData(gd);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(false);

		// create table viewer
		viewer = new TableViewer(table);
		viewer.setContentProvider(new UsersContentProvider());
		viewer.setLabelProvider(new UsersLabelProvider());

		// TableLayout gets one column data entry per TableColumn, in the same order, so the
		// weights match their columns.
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}

		if (team != null) {
			titleText.setText(team.getTitle());
			
			if (team.getDescription() != null) {
				descriptionText.setText(team.getDescription());
			}
			
			if (team.getMemberUserNames() != null) {
				for (String userName : team.getMemberUserNames()) {
					// User names the site cannot resolve are left out of members, and okPressed
					// then saves only the resolved names.
					User user = teamForgeSite.getUser(projectId, userName);
					if (user != null) {
						members.add(user);
					}
				}
			}
		}
		
		// The input is only a trigger: UsersContentProvider ignores it and always reads the
		// members field.
		viewer.setInput(members);
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				// The owner button is assigned later in this method, but this listener can only
				// run after the dialog is shown.
				ownerButton.setEnabled(!viewer.getSelection().isEmpty());
			}
		});

		// create buttons
		Composite buttonGroup = new Composite(memberGroup, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonGroup.setLayout(buttonLayout);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(data);

		browseButton = new Button(buttonGroup, SWT.PUSH);
		browseButton.setText("Browse..."); //$NON-NLS-1$
		browseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		ownerButton = new Button(buttonGroup, SWT.PUSH);
		ownerButton.setText("Make Owner"); //$NON-NLS-1$
		ownerButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ownerButton.setEnabled(false);

		// A single listener serves both buttons and tells them apart by the event source.
		SelectionListener listener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == browseButton) {
					LabelProvider labelProvider = new LabelProvider() {

						@Override
						public String getText(Object element) {
							if (element instanceof User) {
								User user = (User) element;
								return user.getFullName();
							}

							return element.toString();
						}
					};

					MultiUserSelectionDialog dialog = new MultiUserSelectionDialog(
							getShell(), userProvider,
							labelProvider);

					int buttonChosen = dialog.open();
					// Cancelling leaves members and owner unchanged; any other return code
					// replaces the member list with the dialog's result.
					if (buttonChosen == MessageDialog.CANCEL) {
						return;
					}

					boolean ownerIncluded = false;
					// The list is cleared in place rather than replaced, so the viewer and user
					// provider keep holding the same instance.
					members.clear();

					for (Object element : dialog.getResult()) {
						if (element instanceof User) {
							User user = (User) element;
							members.add(user);
							if (teamOwner != null &&
									teamOwner.equals(user.getUserName())) {
								ownerIncluded = true;
							}
						}
					}
					
					// The owner must stay a member. Example: owner "a", new selection {b, c}, so
					// no match is found and teamOwner becomes null.
					if (!ownerIncluded) {
						teamOwner = null;
					}
					
					viewer.refresh();
				} else if (e.getSource() == ownerButton) {
					// The button is enabled only while the selection is non-empty, and the table
					// is SWT.SINGLE, so the first element is the one selected user.
					IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
					User user = (User) selection.getFirstElement();
					teamOwner = user.getUserName();
					viewer.refresh();
				}
			}

		};

		browseButton.addSelectionListener(listener);
		ownerButton.addSelectionListener(listener);

		ModifyListener modifyListener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// OK follows the title: typing "  " disables it, and typing "x" enables it.
				okButton.setEnabled(canFinish());
			}

		};

		titleText.addModifyListener(modifyListener);
		
		// Created last, which loads and sorts the project's users once. The Browse handler reads
		// the field only when clicked, after this assignment.
		userProvider = createUserProvider();

		return composite;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);

		// For a new team OK starts disabled until a non-blank title is typed; when editing, the
		// existing title makes it valid from the start.
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(team != null);
		}

		return button;
	}

	@Override
	protected void okPressed() {
		// The parent team id is set only on creation; an edited team keeps its own.
		if (team == null) {
			team = new TeamRow();
			team.setParentTeamId(parentTeamId);
		}

		// Stored untrimmed; trimming is used only in canFinish.
		team.setTitle(titleText.getText());
		team.setDescription(descriptionText.getText());
		team.setMemberUserNames(getSelectedUsers());
		// May be null if no owner was chosen or the owner was removed by Browse.
		team.setTeamOwnerUserName(teamOwner);

		super.okPressed();
	}

	public TeamRow getTeam() {
		return team;
	}

	private boolean canFinish() {
		if (titleText.getText().trim().length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Maps members to user names, keeping table order.
	 */
	private String[] getSelectedUsers() {
		List<String> userList = new ArrayList<String>();

		for (User user : members) {
			userList.add(user.getUserName());
		}

		String[] userArray = new String[userList.size()];
		userList.toArray(userArray);
		return userArray;
	}

	private IUserProvider createUserProvider() {
		// Fetched once when the provider is built; getChoiceOfUsers returns this same collection
		// on every call.
		final Collection users = getUserCollection();
		IUserProvider userProvider = new IUserProvider() {

			// Searches through the tracker client. On any exception it shows an error box and
			// returns an empty set, so the caller still gets a collection.
			public Collection findUsers(String query) {
				try {
					return getClientData().getUsers(query);
				} catch (Exception e) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.TrackerQueryWizard_findUsers, e
									.getMessage());
					return Collections.emptySet();
				}
			}

			public Collection getChoiceOfUsers() {
				return users;
			}

			// Returns the live members list, so the selection dialog starts from the current team
			// members.
			public List getCurrentUsers() {
				return members;
			}

			// The Browse handler rebuilds members from dialog.getResult() instead.
			public void updateCurrentUsers(Collection users) {
				// ignore
			}

			public boolean isQuery() {
				return false;
			}

		};
		return userProvider;
	}

	/**
	 * Project users sorted by full name, the same text the selection dialog's label provider
	 * shows.
	 */
	private Collection getUserCollection() {
		List users = new ArrayList();
		Set<User> projectUsers = teamForgeSite.getProjectUsers(projectId);
		List<User> userList = new ArrayList<User>(projectUsers);
		if (userList != null) {
			Collections.sort(userList, User.FULL_NAME_COMPARATOR);
			users.addAll(userList);
		}
		return users;
	}

	/**
	 * Looks up a tracker client for the site URL using the site's stored user id and password. A
	 * MalformedURLException is swallowed, and then null is returned.
	 */
	private TrackerSoapClient getTrackerClient() {
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager();
		TaskRepository taskRepository = new TaskRepository("galroto.tracker",
				teamForgeSite.getSiteUrl());
		TrackerSoapClient client = null;
		try {
			client = clientManager.getClient(taskRepository, teamForgeSite
					.getUserId(), teamForgeSite.getPassword());
		} catch (MalformedURLException e) {
			// ignore
		}
		return client;
	}

	/**
	 * Builds a new repository and client lookup on every call and returns that client's repository
	 * data.
	 */
	public TrackerClientData getClientData() {
		return getTrackerClient().getRepositoryData();
	}

	class UsersLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * Only column 0 of the owner's row gets the owner icon; all other cells get no image.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0 && element instanceof User) {
				User user = (User) element;
				if (teamOwner != null && teamOwner.equals(user.getUserName())) {
					return Activator.getDefault().getImage("owner-team.png");
				}
			}
			
			return null;
		}

		/**
		 * Only column 1 has text: the user's full name, or toString for non-User elements. Column
		 * 0 returns an empty string.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 1) {
				if (element instanceof User) {
					User user = (User) element;
					return user.getFullName();
				}

				return element.toString();
			}

			return "";
		}
	}

	class UsersContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Ignores inputElement and returns a fresh array of the current members on each refresh.
		 */
		public Object[] getElements(Object inputElement) {
			return members.toArray();
		}

	}

}
