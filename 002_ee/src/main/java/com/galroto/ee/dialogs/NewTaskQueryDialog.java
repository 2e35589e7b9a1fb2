/*
 * Collects the settings of a task query: title, project, priority, status, assigned-to user and
 * submitted-by user. After OK, the values are exposed through getters. Calling setQuerySite before
 * the dialog opens switches it to edit mode, which changes the shell title, prefills the title and
 * preselects the stored options. createDialogArea builds the widgets and runs a progress job that
 * loads projects and both user lists from the SourceForgeSite; it then fills the project, priority
 * and status combos. Choosing another project reloads both user lists for its id, and okPressed
 * turns the selections into strings, leaving a result unset when "Any" is chosen.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.IQueryContainer;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.TaskQuerySite;
import com.galroto.ee.model.TaskQuery;
import com.galroto.ee.tracker.core.Choices;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.SpecialQueryValues;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.WildCards;
import com.galroto.ee.tracker.core.ITrackerConstants;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * The dialog that appears to create a new task query folder, or to edit
 * an existing query folder's properties.
 */
public class NewTaskQueryDialog extends GalroToTrayDialog {
	
	/**
	 * Supplies the starting project id and text in create mode.
	 */
	private IQueryContainer queryContainer;
	private SourceForgeSite sourceForgeSite;
	/**
	 * Set through setQuerySite; null means create mode, and it is read as soon as the dialog area
	 * is built.
	 */
	private TaskQuerySite querySite;
	
	private Combo projectCombo;
	private Text titleText;
	private ComboViewer priorityCombo;
	private ComboViewer statusCombo;
	private UserDialogComboViewer assignedToDialogCombo;
	private UserDialogComboViewer submittedByDialogCombo;
	private Button okButton;
	/**
	 * The fields from here through projectId hold the results returned by the getters; a null
	 * value means that criterion was not set.
	 */
	private String title;
	private String priority;
	private String status;
	private String assignedTo;
	private String submittedBy;
	/**
	 * Together with projectId, tracks the current project choice; both are null while "all
	 * projects" is selected.
	 */
	private String project;
	private String projectId;
	/**
	 * Raw list holding the "all projects" message string at index 0, followed by ProjectSite
	 * entries sorted by text.
	 */
	private List projectList;
	
	/**
	 * Kept so that a project name picked in the combo can be mapped back to its id.
	 */
	private Set<ProjectSite> projects;
	
	/**
	 * Constructor for creating a new query site.
	 * @param shell
	 * @param queryContainer
	 * @param sourceForgeSite
	 */
	public NewTaskQueryDialog(Shell shell, IQueryContainer queryContainer, SourceForgeSite sourceForgeSite) {
		super(shell);
		this.queryContainer = queryContainer;
		this.sourceForgeSite = sourceForgeSite;
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	protected Control createDialogArea(Composite parent) {
		if (querySite == null)
			getShell().setText(Messages.NewTaskQueryDialog_newTitle);
		else
			getShell().setText(Messages.NewTaskQueryDialog_editTitle);

		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setText(Messages.NewTaskQueryDialog_queryTitle);

		titleText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		titleText.setLayoutData(data);
		if (querySite != null) {
			titleText.setText(querySite.getText());
		}
		titleText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		});
		
		Label projectLabel = new Label(composite, SWT.NONE);
		projectLabel.setText(Messages.NewTaskQueryDialog_project);
		
		// The starting project comes from the container in create mode and from the stored query
		// in edit mode; projectId must be set before the job below loads users.
		if (querySite == null) {
			projectId = queryContainer.getProjectId();
			project = queryContainer.getProjectText();
		} else {
			projectId = querySite.getQuery().getProjectId();
			project = querySite.getQuery().getProject();
		}
		
		// Read-only, so only names added by updateProjectCombo can be chosen.
		projectCombo = new Combo(composite, SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		projectCombo.setLayoutData(data);
		
		Label priorityLabel = new Label(composite, SWT.NONE);
		priorityLabel.setText(Messages.NewTaskQueryDialog_priority);
		priorityCombo = createComboViewer(composite);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		priorityCombo.getCombo().setLayoutData(data);

		Label statusLabel = new Label(composite, SWT.NONE);
		statusLabel.setText(Messages.NewTaskQueryDialog_status);
		statusCombo = createComboViewer(composite);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		statusCombo.getCombo().setLayoutData(data);

		Label assignedToLabel = new Label(composite, SWT.NONE);
		assignedToLabel.setText(Messages.NewTaskQueryDialog_assignedTo);
		assignedToDialogCombo = createUserDialogViewer(composite);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Makes the user picker two character rows tall.
		data.heightHint = convertHeightInCharsToPixels(2);
		assignedToDialogCombo.getControl().setLayoutData(data);
		
		Label submittedByLabel = new Label(composite, SWT.NONE);
		submittedByLabel.setText(Messages.NewTaskQueryDialog_submittedBy);
		submittedByDialogCombo = createUserDialogViewer(composite);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.heightHint = convertHeightInCharsToPixels(2);
		submittedByDialogCombo.getControl().setLayoutData(data);
		
		// Loads projects first and then the two user lists for the current projectId; the
		// widget-filling steps that need projectList run after the job.
		IRunnableWithProgress job = new IRunnableWithProgress() {
			public void run(IProgressMonitor parentMonitor)
					throws InvocationTargetException, InterruptedException {
				final IProgressMonitor monitor = parentMonitor != null ? parentMonitor : new NullProgressMonitor();
				// A total of -1 is IProgressMonitor.UNKNOWN, so the worked(1) calls only show
				// activity.
				monitor
						.beginTask(Messages.NewTaskQueryDialog_downloadingTaskData, -1);
				updateProjectList();
				monitor.worked(1);
				updateAssignedToList();
				monitor.worked(1);
				updateSubmittedByList();
				monitor.worked(1);
				monitor.done();
			}
		};
		try {
			IProgressService ips = PlatformUI.getWorkbench()
					.getProgressService();
			// Runs forked (true) and not cancelable (false).
			ips.run(true, false, job);
		} catch (Exception e1) {
		}
		
		// Must run after the job, because it reads projectList, which is built by
		// updateProjectList.
		updateProjectCombo();
		updatePriorityList();
		updateStatusList();

		// Runs after the combos are filled, because it selects among their elements.
		if (querySite != null) {
			selectQueryOptions();
		}
		
		titleText.setFocus();
		
		projectCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Choosing the "all projects" entry clears both fields, so the user lists are then
				// loaded with a null project id.
				if (!projectCombo.getText().equals(Messages.NewTaskQueryDialog_allProjects)) {
					project = projectCombo.getText();	
					// The first project whose display text matches wins; if two projects share a
					// name, the later one is never chosen.
					for (ProjectSite proj : projects) {
						if (proj.getText().equals(project)) {
							projectId = proj.getProjectId();
							break;
						}
					}
				} else {
					project = null;
					projectId = null;
				}
				// Reloads both user lists for the new project id while a busy cursor is shown.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						updateAssignedToList();
						updateSubmittedByList();
					}
				});
			}
		});
		
		return composite;
	}

	private void selectQueryOptions() {
		final TaskQuery query = querySite.getQuery();
		if (query.getStatus() != null)
			statusCombo
					.setSelection(new StructuredSelection(query.getStatus()));
		
		if (query.getPriority() != null) {
			// A stored priority is a key string, so the matching Priority constant is found
			// through getKeyString.
			for (final IApplicationFolderConstants.Priority priority : 
			IApplicationFolderConstants.Priority.values()) {
				if (priority.getKeyString().equals(query.getPriority())) {
					priorityCombo.setSelection(new StructuredSelection(priority));
					break;
				}
			}
		}

		if (query.getAssignedTo() != null) {
			// Looks the stored user name up among the current project's users and falls back to
			// the any-user entry when there is no match.
			final Set<User> users = sourceForgeSite.getProjectUsers(projectId);
			User selectedUser = null;
			for (final User user : users) {
				if (user.getUserName().equals(query.getAssignedTo())) {
					selectedUser = user;
					break;
				}
			}
			assignedToDialogCombo.setSelection(new StructuredSelection(selectedUser == null ? ITrackerConstants.ANY_USER
					: selectedUser));

		}

		if (query.getSubmittedBy() != null) {
			final Set<User> users = sourceForgeSite.getProjectUsers(projectId);
			User selectedUser = null;
			for (final User user : users) {
				if (user.getUserName().equals(query.getSubmittedBy())) {
					selectedUser = user;
					break;
				}
			}
			submittedByDialogCombo
					.setSelection(new StructuredSelection(
							selectedUser == null ? ITrackerConstants.ANY_USER
									: selectedUser));

		}
	}
	
	protected void okPressed() {
		// The title is stored trimmed; canFinish has already ensured it is not blank.
		title = titleText.getText().trim();
		
		// Compares the displayed text, so while the combo shows "Any" the priority field keeps its
		// current value.
		if (!priorityCombo.getCombo().getText().equals("Any")) {
			Object selection = unwrapSelection(priorityCombo);
			
			if (selection != null) {
				IApplicationFolderConstants.Priority selectedPriority = 
					(IApplicationFolderConstants.Priority)selection;
				// Stores the key string, not the label, which is the form selectQueryOptions
				// matches on.
				priority = selectedPriority.getKeyString();
			}
		}
		
		if (!statusCombo.getCombo().getText().equals("Any")) {
			Object statusListElement = unwrapSelection(statusCombo);
			// Status elements are plain strings from updateStatusList.
			if (statusListElement instanceof String)
				status = (String)statusListElement; 
		}
		
		// getSelectedUser yields the user name of the selected User.
		final String assigned = getSelectedUser(assignedToDialogCombo);
		if (!assigned.equals("Any"))
			assignedTo = assigned;
		
		final String submitted = getSelectedUser(submittedByDialogCombo);
		if (!submitted.equals("Any"))
			submittedBy = submitted;
		super.okPressed();
	}
	
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button b = super.createButton(parent, id, label, defaultButton);
		if(id == IDialogConstants.OK_ID) {
			okButton = b;
			// In edit mode OK starts enabled, because the title is prefilled; in create mode it
			// waits until a title is typed.
			if (querySite == null)
				okButton.setEnabled(false);
		}

		return b;
	  }
	
	/**
	 * The only rule for finishing is a title that is not blank after trimming.
	 */
	private boolean canFinish() {
		if (titleText.getText() == null
				|| titleText.getText().trim().length() <= 0)
			return false;

		return true;
	}
	
	private ComboViewer  createComboViewer(Composite parent) {
		// Shows each element through its toString.
		return createComboViewer(parent, new LabelProvider() {
			public String getText(Object element) {
				return element.toString();
			}
		});
	}
	
	private ComboViewer  createComboViewer(Composite parent, IBaseLabelProvider labelProvider) {
		ComboViewer comboViewer = new ComboViewer(parent, SWT.BORDER | SWT.READ_ONLY);
		// Accepts any Collection as input and lists its elements in iteration order; any other
		// input yields null.
		comboViewer.setContentProvider(new IStructuredContentProvider() {
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Collection) {
				return ((Collection)inputElement).toArray();
			} else {
				return null;
			}
		}
		});
		comboViewer.setLabelProvider(labelProvider);
		
		return comboViewer;
	}
	
	private UserDialogComboViewer createUserDialogViewer(Composite parent) {
		// The viewer is created with the parent's own style bits.
		final UserDialogComboViewer viewer = new UserDialogComboViewer(parent, parent.getStyle(), sourceForgeSite.getSiteUrl());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return element instanceof User ? ((User)element).getFullName() : element.toString();
			}
		});
		// Starts on the any-user entry until updateUserList supplies real content.
		viewer.setSelection(new StructuredSelection(IApplicationFolderConstants.ANY_USER));
		return viewer;
	}
	
	private void updatePriorityList() {
		IApplicationFolderConstants.Priority[] priorities = IApplicationFolderConstants.Priority.values();
		// The priority combo lists the ANY wildcard first and then every Priority constant.
		List<Choices> choices = addBoth(priorities);
		updateCombo(priorityCombo, choices);
	}
	
	/**
	 * Keeps only the ANY wildcard from WildCards; for priorities p1 and p2 the result is [ANY, p1,
	 * p2].
	 */
	private List<Choices> addBoth(Choices[] priorities) {
		WildCards[] wildCardValues = WildCards.values();
		List<Choices> choices = new LinkedList<Choices>();
		for (WildCards wildCard : wildCardValues) {
			if (wildCard.toString().equals(WildCards.ANY.toString())) {
				((List) choices).add(wildCard);
			}
		}
		
		for (Choices priority : priorities) {
			choices.add(priority);
		}
		return choices;
	}
	
	private void updateStatusList() {
		// The order is ANY, then each special query value, then five fixed status names; with two
		// special values the list holds 8 entries and index 0 is ANY.
		List<String> statusList = new ArrayList<String>();
		statusList.add(WildCards.ANY.toString());
		for (SpecialQueryValues specialValue : SpecialQueryValues.values()) {
			statusList.add(specialValue.toString());
		}
		statusList.add("Alert");
		statusList.add("Complete");
		statusList.add("NotStarted");
		statusList.add("OK");
		statusList.add("Warning");
		String[] statuses = new String[statusList.size()];
		statusList.toArray(statuses);
		updateCombo(statusCombo, Arrays.asList(statuses));
	}
	
	private void updateAssignedToList() {
		// Assigned-to offers both "any" and "none"; submitted-by, below, offers only "any".
		updateUserList(assignedToDialogCombo, true, true);
	}
	
	private void updateSubmittedByList() {
		updateUserList(submittedByDialogCombo, true, false);
	}
	
	/**
	 * Builds the list as the optional any and none entries followed by the project's users sorted
	 * by full name, and replaces the viewer input with it.
	 */
	private void updateUserList(UserDialogComboViewer viewer, boolean anySupport, boolean noneSupport) {
		final Collection users = new ArrayList();
		if (anySupport) {
			users.add(IApplicationFolderConstants.ANY_USER);
		}
		if (noneSupport) {
			users.add(IApplicationFolderConstants.NONE_USER);
		}
		Set<User> projectUsers = sourceForgeSite.getProjectUsers(projectId);
		final List<User> userList = new ArrayList<User>(projectUsers);
		if (userList != null) {
			Collections.sort(userList, User.FULL_NAME_COMPARATOR);
			users.addAll(userList);
		}
		viewer.setInput(users);
	}
	
	private void updateProjectList() {
		projectList = new ArrayList<ProjectSite>();
		projects = sourceForgeSite.getProjects();
		for (final ProjectSite project : projects) {
			projectList.add(project);
		}
		
		// Sorts by display text in String natural order, which is case-sensitive.
		Collections.sort(projectList, new Comparator() {
			public int compare(final Object o1, final Object o2) {
				final ProjectSite project1 = (ProjectSite)o1;
				final ProjectSite project2 = (ProjectSite)o2;
				return project1.getText().compareTo(project2.getText());
			}
		});
		
		// Inserted after sorting, so the "all projects" entry always stays first.
		projectList.add(0, Messages.NewTaskQueryDialog_allProjects);
	}
	
	private void updateProjectCombo() {
		for (Object proj : projectList) {
			if (proj instanceof ProjectSite) {
				projectCombo.add(((ProjectSite)proj).getText());
			} else {
				projectCombo.add(proj.toString());
			}
		}
		// A null project shows the "all projects" entry, matching how the selection listener
		// clears project.
		if (project == null)
			projectCombo.setText(Messages.NewTaskQueryDialog_allProjects);
		else
			projectCombo.setText(project);
	}
	
	private void updateCombo(ComboViewer comboViewer, Collection content) {
		// Clears, sets the new input and selects index 0, which is "Any" for both the priority and
		// status lists.
		comboViewer.getCombo().removeAll();
		comboViewer.setInput(content);
		comboViewer.getCombo().select(0);
	}
	
	/**
	 * Returns the first selected element, or null when the viewer is null or nothing is selected.
	 */
	private Object unwrapSelection(Viewer viewer) {
		Object result = null;
		if (viewer != null) {
			ISelection sel =  viewer.getSelection();
			if (!sel.isEmpty() && sel instanceof StructuredSelection) {
				result = ((StructuredSelection)sel).getFirstElement();
			}
		}
		return result;
	}
	
	private String getSelectedUser(Viewer viewer) {
		Object selected =  unwrapSelection(viewer);
		// A selection that is itself a collection is reduced to its first element.
		if(selected instanceof Collection)
			selected = ((Collection)selected).iterator().next();
		// Any selected element that is not a User, such as a wildcard entry, gives null.
		if(selected instanceof User) {
			User user = (User)selected;
			return user.getUserName();
		} else {
			return null;
		}
	}
	
	/**
	 * Must be called before the dialog opens, because createDialogArea and createButton read
	 * querySite.
	 */
	public void setQuerySite(TaskQuerySite querySite) {
		this.querySite = querySite;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getAssignedTo() {
		return assignedTo;
	}
	
	public String getSubmittedBy() {
		return submittedBy;
	}
	
	public String getProject() {
		return project;
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public String getPriority() {
		return priority;
	}
}
