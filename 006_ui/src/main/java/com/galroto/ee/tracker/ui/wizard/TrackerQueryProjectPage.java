/*
 * Builds the first page of a repository query wizard. It loads the repository's projects into a
 * tree, lets the user name the query and pick a project, and writes every collected criterion into
 * an IRepositoryQuery. Projects arrive through a RetrieveProjectsJob run in the workbench progress
 * service, which calls back projectsReturned; the tree then shows one root label with the projects
 * beneath it and, when a query is being edited, reselects that query's project. The folder,
 * criteria and tracker-specific pages must be injected through their setters before the control is
 * created, because selection handling, applyTo and the update methods call into them directly.
 * getNextPage sends the root label to the criteria page and any project to the folder page.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.ITrackerJobListener;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.RetrieveProjectsJob;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositoryQueryPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Query page that also receives project callbacks as an ITrackerJobListener.
 */
public class TrackerQueryProjectPage extends AbstractRepositoryQueryPage
		implements ITrackerJobListener {

	/**
	 * Query being edited, or null for a new query; it drives prefilling of the name field and
	 * reselection of the project.
	 */
	private IRepositoryQuery originalQuery;

	private TrackerQueryFolderPage folderPage;

	private TrackerQueryCriteriaPage criteriaPage;

	private TrackerQueryTrackerSpecificCriteriaPage trackerSpecificPage;

	private Text queryNameText;

	private TreeViewer projectViewer;

	private Button updateButton;

	/**
	 * Last set delivered by projectsReturned; null until then, in which case the content provider
	 * shows the root label with no children.
	 */
	private Set<Project> projects;

	/**
	 * True only when the repository property is exactly "true"; on this page it only chooses the
	 * root label's icon.
	 */
	private boolean userProjectsOnly;

	/**
	 * Project chosen in the tree; cleared by every setInput through inputChanged and set by the
	 * post-selection listener.
	 */
	private Project currentProject;

	/**
	 * Cleared whenever a different project is picked; applyTo writes it as the PLANNINGFOLDER
	 * attribute on every call.
	 */
	private String planningFolderId;

	/**
	 * Raw lists rebuilt by updateReleaseList, updateCustomerList and updateGroupList; null until
	 * those run.
	 */
	private List releaseList;
	private List customerList;
	private List groupList;

	/**
	 * Only stored and returned here; teamId, not team, is what applyTo writes.
	 */
	private String team;
	private String teamId;

	/**
	 * Single-entry list used as tree input while projects load, so the tree shows the wait text as
	 * one leaf.
	 */
	public final List<String> waitMessageList = new ArrayList<>(1);

	/**
	 * Kept empty; used as tree input when the server returns zero projects, so the tree shows
	 * nothing.
	 */
	private final List<String> noPredefinedList = new ArrayList<>(1);

	private static final String UPDATE_BUTTON_TEXT = Messages.TrackerQueryPage_UpdateButton_Label;

	public static final String TITLE_NEW = Messages.TrackerQueryPage_Title_New;

	public static final String TITLE_EDIT = Messages.TrackerQueryPage_Title_Edit;

	private static final String DESCRIPTION = Messages.TrackerQueryPage_Description;

	private static final String WAIT_MESSAGE = Messages.TrackerQueryPage_Wait_Message;

	private static final String NO_PROJECTS_MESSAGE = Messages.TrackerQueryPage_No_Projects_Message;
	
	public static final String JOB_LABEL = Messages.TrackerQueryPage_Job_Label;

	protected static final String NO_PROJECT_SELECTED_TEXT = Messages.TrackerQueryPage_Project_Not_Selected_Message;
	
	/**
	 * Root label of the tree; being a String, it makes the content provider return the projects as
	 * its children, and equality with it is tested in hasChildren, getImage, selectQueryProject
	 * and getNextPage.
	 */
	private static final String ALL_PROJECTS = Messages.TrackerQueryProjectPage_0;

	/**
	 * Creates a page for a new query, so originalQuery ends up null.
	 */
	public TrackerQueryProjectPage(TaskRepository repository) {
		this(repository, null);
		this.originalQuery = null;
	}

	/**
	 * The page starts incomplete and stays so until a project is selected; setTitle replaces the
	 * title handed to the superclass.
	 */
	public TrackerQueryProjectPage(TaskRepository repository,
			IRepositoryQuery originalQuery) {
		super(
			Messages.TrackerQueryPage_Title, repository, originalQuery);
		setDescription(DESCRIPTION);
		setPageComplete(false);
		this.waitMessageList.add(WAIT_MESSAGE);
		setTitle(Messages.TrackerQueryProjectPage_Title); 

		this.originalQuery = originalQuery;
		String userOnlyProperty = repository.getProperty("galroto.tracker.tasklist.repositories.project.userprojects"); //$NON-NLS-1$
		// Any value other than exactly "true", including a missing property, leaves
		// userProjectsOnly false.
		userProjectsOnly = (userOnlyProperty != null && userOnlyProperty.equals("true") ? true : false);  //$NON-NLS-1$
	}

	/**
	 * Builds the name area, then the project tree, and starts loading projects only after
	 * setControl.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData());

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);
		initializeDialogUnits(composite);

		// In a search container no name field is created, so queryNameText stays null;
		// getQueryTitle, applyTo and isPageComplete all allow for that.
		if (!inSearchContainer()) {
			addQueryNameArea(composite);
		}

		
		addQueryBuilderArea(composite);

		setControl(composite);
		
		// The initial load passes force=false; the update button passes true.
		updateTrackerData(false);
		
		// if this is the case, we are editing an existing query
		if ( originalQuery != null ) {
			// When editing, the project is selected again here; displayProjects also calls
			// selectQueryProject after projects arrive.
			selectQueryProject();
		}
	}

	/**
	 * Label and text field on two unequal columns; the text is prefilled from the query's TITLE
	 * attribute when editing.
	 */
	private void addQueryNameArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.makeColumnsEqualWidth = false;
		composite.setLayout(gl);

		Label l = new Label(composite, SWT.NONE);
		l.setText(Messages.TrackerQueryPage_Query_Title_Label);
		l.setLayoutData(new GridData());

		queryNameText = new Text(composite, SWT.BORDER);
		queryNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		if (originalQuery != null) {
			queryNameText.setText(originalQuery
					.getAttribute(TrackerReportElement.TITLE.getKeyString()));
		}

		queryNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// An OK status with an empty message is turned into no message at all by
				// applyToStatusLine.
				Status status = new Status(IStatus.OK,
						"com.galroto.ee.tracker.ui", IStatus.OK, "",
						null);
				// An empty name shows the prompt as an error-type message, and isPageComplete then
				// returns false.
				if (queryNameText.getText().equals(""))
				{
					status = new Status(
							IStatus.ERROR,
							"com.galroto.ee.tracker.ui",
							IStatus.OK,
							Messages.TrackerQueryPage_Enter_Query_Title_Message,
							null);
				}
				applyToStatusLine(status);
				setPageComplete(isPageComplete());
				// Button refresh is only attempted inside a wizard; a search container has no
				// wizard container here.
				if (!inSearchContainer()) {
					getWizard().getContainer().updateButtons();
				}
			}
		});
	}

	/**
	 * Holds the project tree and the update button that reloads the project list.
	 */
	private void addQueryBuilderArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);

		addProjectSelectionBox(composite);
		updateButton = new Button(composite, SWT.PUSH | SWT.LEFT);
		updateButton.setLayoutData(new GridData());
		updateButton.setText(UPDATE_BUTTON_TEXT);
		updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Resets the tree to the disabled wait state before reloading; setInput also
				// clears currentProject through inputChanged.
				projectViewer.getTree().setEnabled(false);
				projectViewer.getTree().removeAll();
				projectViewer.setInput(waitMessageList);
				projectViewer.getTree().deselectAll();
				setPageComplete(false);
				updateTrackerData(true);
			}
		});

	}

	/**
	 * Grouped tree of projects with a content provider keyed on the type of each element.
	 */
	private void addProjectSelectionBox(Composite parent) {
		Group composite = new Group(parent, SWT.SHADOW_ETCHED_IN);
		composite.setText(Messages.TrackerQueryPage_ProjectList_Label);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 1;
		gd.widthHint = 135;
		composite.setLayoutData(gd);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = false;
		composite.setLayout(gl);

		projectViewer = new TreeViewer(composite, SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.BORDER | SWT.SINGLE);

		projectViewer.getTree().setLayoutData(
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(
						true, true).hint(SWT.DEFAULT, 150).create());

		// Input is either a list (wait or no-projects) or this page. Trace: input this page gives
		// [ALL_PROJECTS]; expanding that String gives projects.toArray(). Input waitMessageList
		// gives the wait text as a top-level item, which hasChildren reports as a leaf, so the
		// String branch never lists projects under it.
		projectViewer.setContentProvider(new ITreeContentProvider() {

			public Object[] getChildren(Object parentElement) {

				if (parentElement == TrackerQueryProjectPage.this) {
					return new Object[] { ALL_PROJECTS };
				}
				if (parentElement instanceof Collection) {
					return ((Collection) parentElement).toArray();
				}

				if (parentElement instanceof String) {
					if (projects == null) {
						return new Project[0];
					}

					return projects.toArray();
				}

				return null;
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				// Only the root label has children; projects and the wait text are leaves.
				return element.equals(ALL_PROJECTS);
			}

			public Object[] getElements(Object inputElement) {
				return this.getChildren(inputElement);
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				// Any new input drops the previous project so a reload never keeps a stale
				// selection.
				currentProject = null;
			}
		});

		projectViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {

				// Projects show their title; the root label and wait text show their own string.
				return (element instanceof Project) ? ((Project) element)
						.getTitle() : element.toString();
			}

			// The root icon reflects whether the list is limited to the user's projects.
			public Image getImage(Object element) {
				if (element.equals(ALL_PROJECTS)) {
					if ( userProjectsOnly ) {
						return TrackerUIPlugin.getDefault().getImageRegistry()
								.get("my_projects.gif"); //$NON-NLS-1$
					} else {
						return TrackerUIPlugin.getDefault().getImageRegistry()
								.get("all_projects.gif"); //$NON-NLS-1$
					}
				} else if (element instanceof Project) {
					return TrackerUIPlugin.getDefault().getImageRegistry().get(
							"proj.gif"); //$NON-NLS-1$
				}

				return super.getImage(element);

			}
		});

		// A plain ViewerSorter orders items by their label text.
		projectViewer.setSorter(new ViewerSorter());
		projectViewer.getTree().removeAll();
		// The tree starts with the wait text and stays disabled until displayProjects enables it.
		projectViewer.setInput(waitMessageList);
		projectViewer
				.addPostSelectionChangedListener(new ISelectionChangedListener() {

					// Runs after every selection change, including those made by
					// selectQueryProject through setSelection.
					public void selectionChanged(SelectionChangedEvent event) {
						Status status = new Status(IStatus.OK,
								"com.galroto.ee.tracker.ui",
								IStatus.OK, "", null);
						if (projectViewer.getSelection().isEmpty()) {
							status = new Status(IStatus.ERROR,
									"com.galroto.ee.tracker.ui",
									IStatus.OK, NO_PROJECT_SELECTED_TEXT, null);

						}

						// Null for an empty selection; otherwise the root label, the wait text or
						// a Project.
						Object selectedObject = unwrapSelection(projectViewer);

						// Any non-null selection, root label included, marks the page complete.
						setPageComplete(selectedObject != null);

						if (selectedObject instanceof Project ) {
							Project newSelection = (Project) selectedObject;
							
							// Compared by reference; picking the same project again keeps its
							// planning folder and team.
							if ( newSelection != getSelectedProject() ) {
								currentProject = newSelection;
								// Planning folder and team belong to the previous project, so they
								// are cleared before the folder tree is rebuilt for the new one.
								planningFolderId = null;
								teamId = null;
								updateProjectFolderData();
								applyToStatusLine(status);
								isPageComplete();
								if (!inSearchContainer()) {
									try {
										getWizard().getContainer()
												.updateButtons();
									} catch (Exception ex) {
									}
								}
							}
						} else {
							// Selecting the root label or the wait text leaves no concrete
							// project.
							currentProject = null;
							isPageComplete();
						}
						// The criteria page learns whether a concrete project is chosen; the
						// criteria page must already be set.
						getCriteriaPage().setProjectSelected(currentProject != null);
					}

				});
		projectViewer.getControl().setFocus();
		projectViewer.getTree().setEnabled(false);

	}


	/**
	 * Rebuilds the folder page's tree for the current project; folderPage must be set.
	 */
	protected void updateProjectFolderData() {
		folderPage.updateFolderTree();
	}
	
	/**
	 * Copies the name, folder choice, criteria-page values and tracker-specific values onto the
	 * query; all four linked pages must be set.
	 */
	public void applyTo(IRepositoryQuery query) {
		// Stays null in a search container, so TITLE is written as null there.
		String queryName = null;
		if (!inSearchContainer()) {
			queryName = queryNameText.getText();
		}
		query.setAttribute(TrackerReportElement.TITLE.getKeyString(), queryName);
		query.setSummary(getQueryTitle());
		if (queryNameText != null) {
			query.setUrl(queryNameText.getText());
		}

		// Folder selection determination
		if (folderPage.allTrackersSelected()) {
			query
					.setAttribute(
							TrackerReportElement.TRACKER_ID.getKeyString(),
							getSelectedProject().getId());
		} else if (folderPage.isTracker()) {
			query
					.setAttribute(
							TrackerReportElement.TRACKER_ID.getKeyString(),
							(folderPage.getSelectedApplicationFolder())
									.getId());
		} else if (folderPage.isPlanningFolder()) {
			this.setPlanningFolderId(folderPage
					.getSelectedApplicationFolder().getId());
			query.setAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString(),
					folderPage.getSelectedApplicationFolder().getId());
		} else if (getSelectedProject() != null
				&& folderPage.getSelectedApplicationFolder() != null) {
			query.setAttribute(TrackerReportElement.FOLDERID.getKeyString(),
					folderPage.getSelectedApplicationFolder().getId());
		}

		// The criteria page validates before any of its values are read.
		getCriteriaPage().validate();

		String modifiedAfter = getCriteriaPage().getModifiedAfter();
		String modifiedBefore = getCriteriaPage().getModifiedBefore();
		String submittedAfter = getCriteriaPage().getSubmittedAfter();
		String submittedBefore = getCriteriaPage().getSubmittedBefore();
		String modifiedDays = getCriteriaPage().getModifiedDays();
		String submittedDays = getCriteriaPage().getSubmittedDays();

		// Date and day values are stored under literal keys exactly as returned, null included.
		query.setAttribute("modifiedAfter", //$NON-NLS-1$
				modifiedAfter);
		query.setAttribute("modifiedBefore", //$NON-NLS-1$
				modifiedBefore);
		query.setAttribute("submittedAfter", //$NON-NLS-1$
				submittedAfter);
		query.setAttribute("submittedBefore", //$NON-NLS-1$
				submittedBefore);

		query.setAttribute("modifiedDays", //$NON-NLS-1$
				modifiedDays);
		query.setAttribute("submittedDays", //$NON-NLS-1$
				submittedDays);

		String selectedPriority = getCriteriaPage().getSelectedPriority();
		query.setAttribute(TrackerReportElement.PRIORITY.getKeyString(),
				selectedPriority);
		String selectedStatus = getCriteriaPage().getSelectedStatus();
		query.setAttribute(TrackerReportElement.STATUS.getKeyString(), selectedStatus);

		String selectedAssignedTo = getCriteriaPage().getSelectedAssignedTo();
		query.setAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString(),
				selectedAssignedTo);

		String selectedSubmittedBy = getCriteriaPage().getSelectedSubmittedBy();
		query.setAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString(),
				selectedSubmittedBy);

		// Category is tracker specific, so only set it for tracker queries.
		if (query.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString()) != null
				&& query.getAttribute(
						TrackerReportElement.TRACKER_ID.getKeyString()).startsWith("tracker")) {
			String selectedCategory = getCriteriaPage().getSelectedCategory();
			query.setAttribute(TrackerReportElement.CATEGORY.getKeyString(),
					selectedCategory);
		}

		// Each tracker-specific value is written only when non-null and non-empty, so this method
		// never overwrites those attributes with blanks.
		if (getTrackerSpecificPage() != null) {
			if (getTrackerSpecificPage().getReportedInId() != null
					&& getTrackerSpecificPage().getReportedInId().length() > 0) {
				query.setAttribute(
						"reportedInReleaseId", //$NON-NLS-1$
						getTrackerSpecificPage().getReportedInId());
			}
			if (getTrackerSpecificPage().getReportedInText() != null
					&& getTrackerSpecificPage().getReportedInText().length() > 0) {
				query.setAttribute(
						"reportedInReleaseTitle", //$NON-NLS-1$
						getTrackerSpecificPage().getReportedInText());
			}
			if (getTrackerSpecificPage().getResolvedInId() != null
					&& getTrackerSpecificPage().getResolvedInId().length() > 0) {
				query.setAttribute(
						"resolvedInReleaseId", //$NON-NLS-1$
						getTrackerSpecificPage().getResolvedInId());
			}
			if (getTrackerSpecificPage().getResolvedInText() != null
					&& getTrackerSpecificPage().getResolvedInText().length() > 0) {
				query.setAttribute(
						"resolvedInReleaseTitle", //$NON-NLS-1$
						getTrackerSpecificPage().getResolvedInText());
			}

			if (getTrackerSpecificPage().getCustomer() != null
					&& getTrackerSpecificPage().getCustomer().length() > 0) {
				query.setAttribute("customer", //$NON-NLS-1$
						getTrackerSpecificPage().getCustomer());
			}
			if (getTrackerSpecificPage().getGroup() != null
					&& getTrackerSpecificPage().getGroup().length() > 0) {
				query.setAttribute("group", //$NON-NLS-1$
						getTrackerSpecificPage().getGroup());
			}
			// Each criterion goes under "flexField_" plus its field name, e.g. a field named
			// severity becomes "flexField_severity", the same key updateFlexFields reads back when
			// editing.
			FlexFieldQueryCriteria[] criteria = getTrackerSpecificPage()
					.getFlexFieldCriteria();
			if (criteria != null) {
				for (FlexFieldQueryCriteria criterion : criteria) {
					final String values = criterion.getQueryValues();
					query.setAttribute(
							"flexField_" //$NON-NLS-1$
									+ criterion.getField().getName(), values);
				}
			}
		}

		// Written on every call, so after a non-planning-folder branch it holds whatever
		// planningFolderId currently is, null after a project change.
		query.setAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString(),
				planningFolderId);
		query.setAttribute(TrackerReportElement.TEAM.getKeyString(), teamId);
		// The project id is only recorded when a concrete project is selected, not for the root
		// label.
		if (getSelectedProject() != null) {
			query.setAttribute("projectId", getSelectedProject() //$NON-NLS-1$
					.getId());
		}

	}

	/**
	 * Returns an empty string in a search container, where no name field exists.
	 */
	public String getQueryTitle() {
		
		if (queryNameText == null)
			return "";
		else
			return queryNameText.getText();
	}

	/**
	 * Tracker updates need no action on this page.
	 */
	public void projectTrackersUpdated(String projectId, Set<Tracker> projTrackers) {
	}

	/**
	 * Ignores results that arrive after the tree has been disposed.
	 */
	public void projectsReturned(Set<Project> projects) {
		if (!projectViewer.getTree().isDisposed()) {
			this.projects = projects;
			displayProjects(projects);
		}
	}

	/**
	 * Example: an empty set shows the empty list, a warning and an incomplete page; a null set
	 * takes the else branch and shows the root label with no children.
	 */
	private void displayProjects(Set<Project> projects) {
		projectViewer.getTree().removeAll();
		if (projects != null && projects.size() == 0) {
			projectViewer.getTree().setEnabled(false);
			projectViewer.setInput(noPredefinedList);
			projectViewer.getTree().deselectAll();
			setMessage(NO_PROJECTS_MESSAGE, WARNING);
			setPageComplete(false);
		} else {

			projectViewer.setInput(this);
			projectViewer.expandAll();
			projectViewer.getTree().deselectAll();
			projectViewer.getTree().setEnabled(true);
			selectQueryProject();
		}
	}
	
	/**
	 * Picks the tree item matching the edited query and fires the selection listener. It first
	 * looks up the GROUP attribute as a project id; failing that it reads the folder id by query
	 * kind and returns at the first project whose id matches or that holds that tracker, planning
	 * folder or folder. With no match it selects the root label.
	 */
	private void selectQueryProject() {
		if ( originalQuery == null )
			return;
		
		Project selectedProject = getProject(originalQuery.getAttribute(TrackerReportElement.GROUP.getKeyString()));
		if ( selectedProject == null ) {
			String folderId;
			Set<Project> projs = projects;

			if ( folderPage.isTrackerQuery(originalQuery) || folderPage.isProjectQuery(originalQuery) ) {
				folderId = getOriginalQuery().getAttribute(TrackerReportElement.TRACKER_ID.getKeyString());
			} else if (folderPage.isPlanningFolderQuery(originalQuery)) {
				folderId = getOriginalQuery().getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString());				
			} else {
				folderId = getOriginalQuery().getAttribute(TrackerReportElement.FOLDERID.getKeyString());
			}

			// Set iteration order decides which project wins if several would match.
			for (Project proj : projs) {

				IApplicationFolder selectedFolder = null;
				if (proj.getId().equals(folderId)) {
					projectViewer.setSelection(new StructuredSelection(proj));
					return;
				} else if ( folderPage.isTrackerQuery(originalQuery)) {
					selectedFolder = folderPage.getTracker(proj, folderId);
					if ( selectedFolder != null ) {
						projectViewer.setSelection(new StructuredSelection(proj));
						return;
					}
				} else if ( folderPage.isPlanningFolderQuery(originalQuery)) {
					PlanningFolder pf = folderPage.getPlanningFolder(proj, folderId);
					if ( pf != null ) {
						projectViewer.setSelection(new StructuredSelection(proj));
						return;
					}
				} else {
					selectedFolder = folderPage.getApplicationFolder(proj, folderId);
					if ( selectedFolder != null ) {
						projectViewer.setSelection(new StructuredSelection(proj));
						return;
					}
				}
				
			}
		}
		if ( selectedProject != null)
			this.projectViewer.setSelection(new StructuredSelection(selectedProject));
		else 
			projectViewer.setSelection(new StructuredSelection(ALL_PROJECTS));
	}
	
	/**
	 * Linear scan by id; a null or unknown id returns null. Requires projects to be non-null.
	 */
	private Project getProject(String projectId) {
		for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
			Project project = (Project) iterator.next();
			if (project.getId().equals(projectId))
				return project;
		}
		return null;
	}
	
	public Project getSelectedProject() {
		return this.currentProject;
	}
	
	/**
	 * Runs the job with fork=true and cancelable=false; any exception from the progress service is
	 * caught and dropped, leaving the tree with whatever input it already had.
	 */
	protected void updateTrackerData(final boolean force) {

		final RetrieveProjectsJob job = new RetrieveProjectsJob(
			JOB_LABEL, force, getTaskRepository(), this);

		try {
			IProgressService service = PlatformUI.getWorkbench()
					.getProgressService();
			service.run(true, false, job);
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps a status onto the page message. An empty message becomes null, and the error message is
	 * cleared in every case. Severities other than OK, WARNING and INFO, including ERROR and
	 * CANCEL, appear as an ERROR-type message rather than through setErrorMessage.
	 */
	protected void applyToStatusLine(IStatus status) {
		String message = status.getMessage();
		if (message.length() == 0)
			message = null;
		switch (status.getSeverity()) {
		case IStatus.OK:
			setErrorMessage(null);
			setMessage(message);
			break;
		case IStatus.WARNING:
			setErrorMessage(null);
			setMessage(message, WARNING);
			break;
		case IStatus.INFO:
			setErrorMessage(null);
			setMessage(message, INFORMATION);
			break;
		default:
			setErrorMessage(null);
			setMessage(message, ERROR);
			break;
		}
	}

	/**
	 * Returns the first element of a structured selection, or null for a null viewer, an empty
	 * selection or any other selection type.
	 */
	private Object unwrapSelection(Viewer viewer) {
		Object result = null;
		if (viewer != null) {
			ISelection sel = viewer.getSelection();
			if (!sel.isEmpty()) {
				if (sel instanceof StructuredSelection) {
					result = ((StructuredSelection) sel).getFirstElement();
				}
			}
		}
		return result;
	}

	/**
	 * Example: root label selected with name "Open bugs" gives true; any selection with an empty
	 * name gives false outside a search container; no selection always gives false.
	 */
	public boolean isPageComplete() {
		return (!projectViewer.getSelection().isEmpty() && (inSearchContainer() || !queryNameText
				.getText().equals("")));
	}

	/**
	 * Asks this repository's client for the capability; a MalformedURLException counts as
	 * unsupported, and other exceptions propagate.
	 */
	public boolean supports53() {
		boolean supports53;
		try {
			final TrackerClientManager clientManager = TrackerCorePlugin
					.getDefault().getRepositoryConnector().getClientManager();
			final TrackerSoapClient client = clientManager
					.getClient(getTaskRepository());
			supports53 = client.supports53();
		} catch (MalformedURLException e) {
			supports53 = false;
		}
		return supports53;
	}

	public boolean supports61() {
		boolean supports61;
		try {
			final TrackerClientManager clientManager = TrackerCorePlugin
					.getDefault().getRepositoryConnector().getClientManager();
			final TrackerSoapClient client = clientManager
					.getClient(getTaskRepository());
			supports61 = client.supports61();
		} catch (MalformedURLException e) {
			supports61 = false;
		}
		return supports61;
	}
	
	public boolean supports65() {
		boolean supports65;
		try {
			final TrackerClientManager clientManager = TrackerCorePlugin
					.getDefault().getRepositoryConnector().getClientManager();
			final TrackerSoapClient client = clientManager
					.getClient(getTaskRepository());
			supports65 = client.supports65();
		} catch (MalformedURLException e) {
			supports65 = false;
		}
		return supports65;
	}

	/**
	 * Looks the client up by repository URL and returns its cached repository data.
	 */
	public TrackerClientData getClientData() {
		final TrackerClientManager clientManager = TrackerCorePlugin
		.getDefault().getRepositoryConnector().getClientManager();
		final TrackerSoapClient soapClient = clientManager
		.getClient(getTaskRepository().getRepositoryUrl());
		return soapClient.getRepositoryData();
	}

	public TrackerClientData getTrackerClientData() {
		return getSoapClient().getRepositoryData();
	}

	/**
	 * Without a project only the two placeholder users ANY_USER and NONE_USER are offered; with
	 * one, the query string is passed to the client data lookup.
	 */
	public Set<User> getUsers(String query) throws RemoteException {
		if (getSelectedProject() != null  )
			return getTrackerClientData().getUsers(query);
		else {
			Set<User> users = new HashSet<User>();
			users.add(IApplicationFolderConstants.ANY_USER);
			users.add(IApplicationFolderConstants.NONE_USER);
			return users;
		}
	}

	/**
	 * A RemoteException yields null instead of a user.
	 */
	public User getUser(String userName) {
		User user = null;
		try {
	    	user = getSoapClient().getUser(userName);
		} catch (RemoteException e) {}
		return user;
	}

	private TrackerSoapClient getSoapClient() {
		TrackerClientManager manager = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager();
		TrackerSoapClient soapClient = manager.getClient(getTaskRepository()
				.getUrl());
		return soapClient;
	}

	public IRepositoryQuery getOriginalQuery() {
		return originalQuery;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	public void setFolderPage(TrackerQueryFolderPage folderPage) {
		this.folderPage = folderPage;
	}

	public TrackerQueryFolderPage getFolderPage() {
		return folderPage;
	}

	public void setCriteriaPage(TrackerQueryCriteriaPage criteriaPage) {
		this.criteriaPage = criteriaPage;
	}

	public TrackerQueryCriteriaPage getCriteriaPage() {
		return criteriaPage;
	}

	public TrackerQueryTrackerSpecificCriteriaPage getTrackerSpecificPage() {
		return trackerSpecificPage;
	}

	public void setTrackerSpecificPage(
			TrackerQueryTrackerSpecificCriteriaPage trackerSpecificPage) {
		this.trackerSpecificPage = trackerSpecificPage;
	}

	public String getTeam() {
		return this.team;
	}

	public void setTeam(String team) {
		this.team = team;
	}
	public String getTeamId() {
		return this.teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public List getReleaseList() {
		return releaseList;
	}
	
	public List getCustomerList() {
		return customerList;
	}
	
	public List getGroupList() {
		return groupList;
	}

	/**
	 * Example: a project with two releases gives [ANY, r1, r2], with releases in their natural
	 * sort order. Without a project, or without client data, only ANY remains. The same list feeds
	 * both the reported-in and the resolved-in choices, so trackerSpecificPage must be set.
	 */
	public void updateReleaseList() {
		releaseList = new ArrayList();
		releaseList.add(IApplicationFolderConstants.WildCards.ANY);
		if (getSelectedProject() != null && getSelectedProject().getId() != null) {
			final TrackerClientData clientData = getClientData();
			if (clientData != null) {
				final Set<Release> releases = clientData.getProjectReleases(getSelectedProject().getId());
				Release[] releaseArray = new Release[releases.size()];
				releases.toArray(releaseArray);
				Arrays.sort(releaseArray);
				for (Release release : releaseArray) {
					releaseList.add(release);
				}
			}
		}
		trackerSpecificPage.updateReportedInReleaseList(releaseList);
		trackerSpecificPage.updateResolvedInReleaseList(releaseList);
	}
	
	/**
	 * Starts with "Any" and "None", then appends the customer field's values from the selected
	 * tracker. With no tracker or no such field it returns before the list reaches the
	 * tracker-specific page; a disabled field pushes only the two defaults. The cast rejects any
	 * selected folder that is not a Tracker with a ClassCastException.
	 */
	public void updateCustomerList() {
		customerList = new ArrayList();
		
		customerList.add("Any"); //$NON-NLS-1$
		customerList.add("None");  //$NON-NLS-1$
		final Tracker tracker = (Tracker) folderPage.getSelectedApplicationFolder();
		if ( tracker == null) {
			return;
		}
		final Field customerField = tracker
		.getFieldByName(TrackerReportElement.CUSTOMER.getKeyString());
		if ( customerField == null )
			return;
		
		if ( !customerField.isDisabled() ) {
			final Set<Field.FieldValue> fieldValues = customerField
			.getValues();
			if (fieldValues != null) {
				final Iterator fieldValueIter = fieldValues.iterator();
				while (fieldValueIter.hasNext()) {
					final Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter
							.next();
					customerList.add(currFieldValue.getValue());
				}
			}
		}

		trackerSpecificPage.updateCustomerList(customerList);
	}
	
	
	/**
	 * Same pattern as updateCustomerList, built from the tracker's GROUP field values.
	 */
	public void updateGroupList() {
		groupList = new ArrayList();
		groupList.add("Any");  //$NON-NLS-1$
		groupList.add("None");  //$NON-NLS-1$
		final Tracker tracker = (Tracker) folderPage.getSelectedApplicationFolder();
		if ( tracker == null) {
			return;
		}
		final Field groupField = tracker
		.getFieldByName(TrackerReportElement.GROUP.getKeyString());
		if ( groupField == null )
			return;
		if ( !groupField.isDisabled() ) {
			final Set<Field.FieldValue> fieldValues = groupField
			.getValues();
			if (fieldValues != null) {
				final Iterator fieldValueIter = fieldValues.iterator();
				while (fieldValueIter.hasNext()) {
					final Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter
							.next();
					groupList.add(currFieldValue.getValue());
				}
			}
		}
		trackerSpecificPage.updateGroupList(groupList);
	}
	
	/**
	 * Builds one criterion per enabled user-defined field except priority and assignedTo, for
	 * text, single-select and multi-select types, plus date and multi-select-user when the server
	 * supports them. When a query exists, its stored "flexField_" value prefills each criterion.
	 * The array is sorted by the criteria's natural order before it reaches the tracker-specific
	 * page.
	 */
	public void updateFlexFields() {
		final Tracker folder = (Tracker) folderPage.getSelectedApplicationFolder();
		if (folder != null && folder instanceof Tracker) {
			final Tracker tracker = (Tracker) folder;
			final Set<Field> fields = tracker.getFields();
			final List<FlexFieldQueryCriteria> fieldList = new ArrayList<FlexFieldQueryCriteria>();
			// Only add enabled user-defined fields of supported types, except priority and assignedTo
			for (final Field field : fields) {
				// supports61 is evaluated per field and looks up the repository client each time.
				if (field.isUserDefined() && field.getName() != null
						&& !field.getName().equals("priority") //$NON-NLS-1$
						&& !field.getName().equals("assignedTo") //$NON-NLS-1$
						&& (field.getFieldType().equals("text") || (supports61() && field.getFieldType().equals("date")) || (supports61() && field.getFieldType().equals("multi-select-user")) || field.getFieldType().equals("single-select") || field.getFieldType().equals("multi-select")) //$NON-NLS-1$ 
						&& !field.isDisabled()) {
					final FlexFieldQueryCriteria flexField = new FlexFieldQueryCriteria(field);
					// Populate existing query details when editing
					final IRepositoryQuery query = getQuery();
					if (query != null) {
						flexField.setQueryValues(query
								.getAttribute("flexField_" //$NON-NLS-1$
										+ field.getName()));
					}
					fieldList.add(flexField);
				}
			}
			final FlexFieldQueryCriteria[] fieldArray = new FlexFieldQueryCriteria[fieldList
					.size()];
			fieldList.toArray(fieldArray);
			Arrays.sort(fieldArray);
			trackerSpecificPage.updateFields(fieldArray);
		}
	}
	
	/**
	 * The root label skips the folder page and goes straight to criteria; a project leads to
	 * folder selection. Expects a selection, which isPageComplete requires.
	 */
	public IWizardPage getNextPage() {
		Object selection = unwrapSelection(projectViewer);
		if ( selection.equals(ALL_PROJECTS))
			return criteriaPage; 
		else
			return folderPage;
	}
}
