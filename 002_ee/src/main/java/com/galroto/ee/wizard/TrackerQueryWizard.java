/*
 * Runs a four-page JFace wizard (project, tracker, cross-tracker criteria, tracker-specific
 * criteria) that gathers the settings for a tracker query. The constructor seeds the project and
 * tracker ids from the query being edited or from the launching container, and getStartingPage and
 * getNextPage use those ids to skip pages. The update methods build each choice list from the
 * site's project, tracker and release data, put wildcard entries first, and hand the list to the
 * matching page. performFinish copies the page values into fields that the getters expose
 * afterwards. Teams and planning folders are fetched over SOAP under a busy cursor and cached per
 * project id.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.IQueryContainer;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamList;
import com.galroto.teamforge.api.team.TeamRow;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Holds the state the pages share. Selection setters such as setProjectId and setTrackerId write
 * here, and the update methods read those ids. The criteria fields stay null until performFinish
 * fills them.
 */
public class TrackerQueryWizard extends Wizard {
	private IQueryContainer queryContainer;
	private SourceForgeSite sourceForgeSite;
	private QuerySite querySite;
	/**
	 * When non-null, updateTrackerList keeps only trackers whose ids are in this list. When null,
	 * every tracker of the project is listed.
	 */
	private List<String> trackerIds;

	private Set<ProjectSite> projects;

	/**
	 * Raw lists with mixed element types: projectList holds ProjectSite objects, and statusList
	 * mixes strings, enum constants and field values. Viewers show all of them through toString.
	 */
	private List projectList;
	private List trackerList;
	private List categoryList;
	private List statusList;
	private List releaseList;
	private List customerList;
	private List groupList;

	/**
	 * Set from inside the busy-indicator runnables, which cannot assign a local of the enclosing
	 * method. Each holds the most recent lookup result, which the getter then returns.
	 */
	private List<IGalroToSite> planningFolders;
	private TeamRow[] teams;

	/**
	 * Caches keyed by project id. Only a successful fetch adds an entry, so a failed fetch is
	 * retried on the next call. Nothing in the class removes entries.
	 */
	private Map<String, List<IGalroToSite>> planningFolderMap = new HashMap<String, List<IGalroToSite>>();
	private Map<String, TeamRow[]> teamMap = new HashMap<String, TeamRow[]>();

	private ProjectSite projectSite;
	private PlanningFolderSite planningFolderSite;
	private boolean allTrackersSelected;
	private String projectId;
	private String project;
	private String trackerId;
	private String tracker;
	/**
	 * True when the edited query was a planning-folder query, or after setPlanningFolderSite
	 * receives a non-null site. A new query starts as false.
	 */
	private boolean planningFolderQuery;
	private String planningFolder;
	private String planningFolderId;
	private String team, teamId;

	private String title;
	private String category;
	private String customer;
	private String group;
	private String priority;
	private String status;
	private String assignedTo;
	private String submittedBy;
	private String reportedInText;
	private String reportedInId;
	private String resolvedInText;
	private String resolvedInId;
	private String modifiedAfter;
	private String modifiedBefore;
	private String submittedAfter;
	private String submittedBefore;
	private String modifiedDays;
	private String submittedDays;
	private FlexFieldQueryCriteria[] flexFieldCriteria;

	private TrackerQueryProjectPage projectPage;
	private TrackerQueryTrackerPage trackerPage;
	private TrackerQueryCrossTrackerCriteriaPage crossTrackerCriteriaPage;
	private TrackerQueryTrackerSpecificCriteriaPage trackerSpecificCriteriaPage;

	/**
	 * Height hint, in pixels, that createList gives each list's GridData.
	 */
	private static final int LIST_HEIGHT = 100;

	public TrackerQueryWizard(QuerySite query, IQueryContainer queryContainer,
			SourceForgeSite sourceForgeSite) {
		this.querySite = query;
		this.queryContainer = queryContainer;
		this.sourceForgeSite = sourceForgeSite;
		if (query == null) {
			this.setWindowTitle(Messages.NewTrackerQueryDialog_newTitle);
		} else {
			this.setWindowTitle(Messages.NewTrackerQueryDialog_editTitle);
		}
		// When editing, the project, tracker and planning folder come from the stored query. When
		// creating, they come from the container the wizard was opened on, and either id may be
		// null.
		if (query != null) {
			this.projectId = query.getQuery().getProjectId();
			this.project = query.getQuery().getProjectText();
			this.trackerId = query.getQuery().getTrackerId();
			this.tracker = query.getQuery().getTrackerText();
			this.planningFolderId = query.getQuery().getPlanningFolderId();
			this.planningFolderQuery = query.getQuery()
					.isPlanningFolderQuery();
		} else {
			this.projectId = queryContainer.getProjectId();
			this.project = queryContainer.getProjectText();
			this.trackerId = queryContainer.getTrackerId();
			this.tracker = queryContainer.getTrackerText();
		}

		SourceForgeSiteProvider.getInstance()
				.getTaskRepository(sourceForgeSite);
	}

	/**
	 * Must be called before updateTrackerList for the filter to apply.
	 */
	public void setTrackerIds(List<String> trackers) {
		trackerIds = trackers;
	}

	/**
	 * The order in which pages are added is the order super.getNextPage follows: project, tracker,
	 * cross-tracker criteria, then tracker-specific criteria.
	 */
	@Override
	public void addPages() {
		projectPage = new TrackerQueryProjectPage("projectPage",
				Messages.TrackerQueryWizard_selectProject, Activator
						.getDefault().getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$
		this.addPage(projectPage);

		trackerPage = new TrackerQueryTrackerPage("trackerPage",
				Messages.TrackerQueryWizard_selectTracker,
				Activator.getDefault().getImageDescriptor(
						"tracker_query_wizban.gif")); //$NON-NLS-1$
		this.addPage(trackerPage);

		crossTrackerCriteriaPage = new TrackerQueryCrossTrackerCriteriaPage(
				"crossTrackerCriteria",
				Messages.TrackerQueryWizard_selectionCriteria, Activator
						.getDefault().getImageDescriptor(
								"tracker_query_wizban.gif")); //$NON-NLS-1$
		this.addPage(crossTrackerCriteriaPage);

		trackerSpecificCriteriaPage = new TrackerQueryTrackerSpecificCriteriaPage(
				"trackerSpecificCriteria",
				Messages.TrackerQueryWizard_selectionCriteria, Activator
						.getDefault().getImageDescriptor(
								"tracker_query_wizban.gif")); //$NON-NLS-1$
		this.addPage(trackerSpecificCriteriaPage);
		super.addPages();
	}

	@Override
	public boolean performFinish() {
		// Copies every page value into fields so the getters still work after the pages are
		// disposed. It always returns true, so finishing is never refused here.
		this.title = crossTrackerCriteriaPage.getQueryTitle();
		this.category = crossTrackerCriteriaPage.getCategory();
		this.priority = crossTrackerCriteriaPage.getPriority();
		this.status = crossTrackerCriteriaPage.getStatus();
		this.assignedTo = crossTrackerCriteriaPage.getAssignedTo();
		this.submittedBy = crossTrackerCriteriaPage.getSubmittedBy();
		// Release criteria are read only from servers that report 5.3 support. Otherwise the four
		// release fields keep their earlier values, which are null in a fresh wizard.
		if (getTrackerClient().getConnection().supports53()) {
			this.reportedInId = trackerSpecificCriteriaPage
					.getReportedInId();
			this.reportedInText = trackerSpecificCriteriaPage
					.getReportedInText();
			this.resolvedInId = trackerSpecificCriteriaPage
					.getResolvedInId();
			this.resolvedInText = trackerSpecificCriteriaPage
					.getResolvedInText();
		}
		// validate() runs before the date and day values are read, so those reads see the page as
		// it is after validation.
		crossTrackerCriteriaPage.validate();
		this.modifiedAfter = crossTrackerCriteriaPage.getModifiedAfter();
		this.modifiedBefore = crossTrackerCriteriaPage.getModifiedBefore();
		this.modifiedDays = crossTrackerCriteriaPage.getModifiedDays();
		this.submittedAfter = crossTrackerCriteriaPage.getSubmittedAfter();
		this.submittedBefore = crossTrackerCriteriaPage.getSubmittedBefore();
		this.submittedDays = crossTrackerCriteriaPage.getSubmittedDays();

		this.flexFieldCriteria = trackerSpecificCriteriaPage
				.getFlexFieldCriteria();
		this.customer = trackerSpecificCriteriaPage.getCustomer();
		this.group = trackerSpecificCriteriaPage.getGroup();
		return true;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * "----" is the single placeholder entry that updateCategoryList offers for planning-folder
	 * queries. It is returned as null so callers get no category value.
	 */
	public String getCategory() {
		if (category != null && category.equals("----")) {
			return null;
		} else {
			return category;
		}
	}

	public String getCustomer() {
		return customer;
	}
	
	public String getGroup() {
		return group;
	}

	public String getPriority() {
		return priority;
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

	public String getReportedInReleaseId() {
		return reportedInId;
	}

	public String getReportedInReleaseText() {
		return reportedInText;
	}

	public String getResolvedInReleaseId() {
		return resolvedInId;
	}

	public String getResolvedInReleaseText() {
		return resolvedInText;
	}

	public String getModifiedAfter() {
		return modifiedAfter;
	}

	public String getModifiedBefore() {
		return modifiedBefore;
	}

	public String getSubmittedAfter() {
		return submittedAfter;
	}

	public String getSubmittedBefore() {
		return submittedBefore;
	}

	public String getModifiedDays() {
		return modifiedDays;
	}

	public String getSubmittedDays() {
		return submittedDays;
	}

	public FlexFieldQueryCriteria[] getFlexFieldCriteria() {
		return flexFieldCriteria;
	}

	/**
	 * Skips pages whose answer is already known. With a tracker id the wizard opens on the
	 * criteria page, with only a project id it opens on the tracker page, and otherwise it opens
	 * on the first page added (the project page).
	 */
	@Override
	public IWizardPage getStartingPage() {
		if (trackerId != null) {
			return crossTrackerCriteriaPage;
		} else if (projectId != null) {
			return trackerPage;
		} else {
			return super.getStartingPage();
		}
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// With no project chosen, the tracker page is skipped and the wizard goes straight to the
		// cross-tracker criteria.
		if (page == projectPage) {
			if (projectId == null) {
				return crossTrackerCriteriaPage;
			}
		}
		// The tracker-specific page needs both a project and a tracker. For example, projectId
		// "p1" with a null trackerId returns null, so no next page exists.
		if (page == crossTrackerCriteriaPage) {
			if (projectId == null || trackerId == null) {
				return null;
			}
		}
		return super.getNextPage(page);
	}

	public QuerySite getQuerySite() {
		return querySite;
	}

	public IQueryContainer getQueryContainer() {
		return queryContainer;
	}

	public SourceForgeSite getSourceForgeSite() {
		return sourceForgeSite;
	}

	/**
	 * Builds a new TaskRepository on every call from the fixed kind "galroto.tracker" and the site
	 * URL, then asks the client manager for a client with the site's credentials. A
	 * MalformedURLException is dropped and null is returned.
	 */
	public TrackerSoapClient getTrackerClient() {
		TrackerClientManager clientManager = TrackerCorePlugin
				.getDefault().getRepositoryConnector().getClientManager();
		TaskRepository taskRepository = new TaskRepository(
				"galroto.tracker", sourceForgeSite.getSiteUrl()); //$NON-NLS-1$
		TrackerSoapClient client = null;
		try {
			client = clientManager.getClient(taskRepository,
					sourceForgeSite.getUserId(), sourceForgeSite.getPassword());
		} catch (MalformedURLException e) {
		}
		return client;
	}

	public TrackerClientData getClientData() {
		return getTrackerClient().getRepositoryData();
	}

	/**
	 * Re-attaches the selected project to the current site on every read, before returning it.
	 */
	public ProjectSite getProjectSite() {
		if (projectSite != null) {
			projectSite.setParent(getSourceForgeSite());
		}
		return projectSite;
	}

	public void setProjectSite(ProjectSite projectSite) {
		this.projectSite = projectSite;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String projectName) {
		this.project = projectName;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public PlanningFolderSite getPlanningFolderSite() {
		return this.planningFolderSite;
	}

	public void setPlanningFolderSite(PlanningFolderSite planningFolderSite) {
		this.planningFolderSite = planningFolderSite;
		// The planning-folder flag follows the site: null clears it, and any other value sets it.
		planningFolderQuery = planningFolderSite != null;
	}

	public boolean isAllTrackersSelected() {
		return allTrackersSelected;
	}

	public void setAllTrackersSelected(boolean allTrackersSelected) {
		this.allTrackersSelected = allTrackersSelected;
		// The page is told whether a tracker name is set. This comes from the tracker field, not
		// from the argument: for example, passing true while tracker is null still reports no
		// tracker.
		crossTrackerCriteriaPage.setTrackerSelected(tracker != null);
	}

	public String getTracker() {
		return tracker;
	}

	public void setTracker(String trackerName) {
		this.tracker = trackerName;
	}

	public String getPlanningFolder() {
		return planningFolder;
	}

	public void setPlanningFolder(String planningFolder) {
		this.planningFolder = planningFolder;
	}

	/**
	 * An explicit id wins. Otherwise the id of the selected planning-folder site is used, and if
	 * both are null the result is null.
	 */
	public String getPlanningFolderId() {
		if (planningFolderId == null) {
			if (planningFolderSite != null) {
				return planningFolderSite.getPlanningFolderId();
			} else {
				return planningFolderId;
			}
		}
		return planningFolderId;
	}

	public void setPlanningFolderId(String backlogId) {
		this.planningFolderId = backlogId;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String teamName) {
		this.team = teamName;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public boolean isPlanningFolderQuery() {
		return planningFolderQuery;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

	public List getProjectList() {
		return projectList;
	}

	public void setProjectList(List projectList) {
		this.projectList = projectList;
	}

	public List getTrackerList() {
		return trackerList;
	}

	public void setTrackerList(List trackerList) {
		this.trackerList = trackerList;
	}

	public List getStatusList() {
		return statusList;
	}

	public List getCategoryList() {
		return categoryList;
	}

	public List getCustomerList() {
		return customerList;
	}

	public List getGroupList() {
		return groupList;
	}
	
	public List getReleaseList() {
		return releaseList;
	}

	public void refreshProjects() {
		this.sourceForgeSite.refreshProjects();
	}

	/**
	 * Rebuilds the list from the site's current projects and sorts it by display text. Unlike the
	 * other update methods it does not push the result to a page, so callers read it through
	 * getProjectList.
	 */
	public void updateProjectList() {
		projectList = new ArrayList();
		projects = sourceForgeSite.getProjects();
		for (ProjectSite project : projects) {
			projectList.add(project);
		}
		Collections.sort(projectList,new Comparator(){

			public int compare(Object o1, Object o2) {
				ProjectSite project1 = (ProjectSite)o1;
				ProjectSite project2 = (ProjectSite)o2;
				return project1.getText().compareTo(project2.getText());
			}			
            });
	}

	public void refreshTrackers() {
		trackerPage.refresh();
	}

	/**
	 * Gives an empty list when no project is chosen. Otherwise it takes the project's trackers,
	 * filtered by trackerIds when that list is set.
	 */
	public void updateTrackerList() {
		trackerList = new ArrayList();
		if (projectId != null) {
			Set<TrackerSite> projectTrackers = sourceForgeSite
					.getProjectTrackers(projectId);
			for (TrackerSite tracker : projectTrackers) {
				if (trackerIds != null) {
					if (!trackerIds.contains(tracker.getTrackerId())) {
						continue;
					}
				}
				trackerList.add(tracker);
			}
		}
	}

	/**
	 * For a planning-folder query the only choice is the "----" placeholder. Otherwise the list
	 * starts with "Any" and "None", followed by the tracker's category values in the set's
	 * iteration order. For example, categories UI and Core give Any, None, UI, Core (the last two
	 * in set order). With no project or tracker, only the two wildcards remain.
	 */
	public void updateCategoryList() {
		categoryList = new ArrayList();
		if (planningFolderSite != null) {
			categoryList.add("----");
		} else {
			categoryList.add("Any");
			categoryList.add("None");
			TrackerSite trackerSite = null;
			if (projectId != null && trackerId != null) {
				trackerSite = sourceForgeSite.getTracker(projectId, trackerId);
			}
			if (trackerSite != null) {
				java.util.Set fieldValues = trackerSite.getCategories();
				if (fieldValues != null) {
					Iterator fieldValueIter = fieldValues.iterator();
					while (fieldValueIter.hasNext()) {
						Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter
								.next();
						categoryList.add(currFieldValue.getValue());
					}
				}
			}
		}
		crossTrackerCriteriaPage.updateCategoryList(categoryList);
	}
	
	/**
	 * Same shape as the category list but with no placeholder case: "Any", "None", then the
	 * tracker's customer values when both ids resolve to a tracker.
	 */
	public void updateCustomerList() {
		customerList = new ArrayList();
		customerList.add("Any");
		customerList.add("None");
		TrackerSite trackerSite = null;
		if (projectId != null && trackerId != null) {
			trackerSite = sourceForgeSite.getTracker(projectId, trackerId);
		}
		if (trackerSite != null) {
			java.util.Set fieldValues = trackerSite.getCustomers();
			if (fieldValues != null) {
				Iterator fieldValueIter = fieldValues.iterator();
				while (fieldValueIter.hasNext()) {
					Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter
							.next();
					customerList.add(currFieldValue.getValue());
				}
			}
		}
		trackerSpecificCriteriaPage.updateCustomerList(customerList);
	}
	
	/**
	 * Same shape as the customer list, using the tracker's group values.
	 */
	public void updateGroupList() {
		groupList = new ArrayList();
		groupList.add("Any");
		groupList.add("None");
		TrackerSite trackerSite = null;
		if (projectId != null && trackerId != null) {
			trackerSite = sourceForgeSite.getTracker(projectId, trackerId);
		}
		if (trackerSite != null) {
			java.util.Set fieldValues = trackerSite.getGroups();
			if (fieldValues != null) {
				Iterator fieldValueIter = fieldValues.iterator();
				while (fieldValueIter.hasNext()) {
					Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter
							.next();
					groupList.add(currFieldValue.getValue());
				}
			}
		}
		trackerSpecificCriteriaPage.updateGroupList(groupList);
	}	

	/**
	 * The ANY wildcard is added as a string, then every SpecialQueryValues constant is added as an
	 * enum object, then the tracker's status values. The list therefore mixes types, and the
	 * viewer labels them with toString.
	 */
	public void updateStatusList() {
		statusList = new ArrayList();
		statusList.add(IApplicationFolderConstants.WildCards.ANY.toString());
		for (IApplicationFolderConstants.SpecialQueryValues specialValue : IApplicationFolderConstants.SpecialQueryValues.values()) {
			statusList.add(specialValue);
		}
		TrackerSite trackerSite = null;
		if (projectId != null && trackerId != null) {
			trackerSite = sourceForgeSite.getTracker(projectId, trackerId);
		}
		if (trackerSite != null) {
			java.util.Set fieldValues = trackerSite.getStatuses();
			if (fieldValues != null) {
				Iterator fieldValueIter = fieldValues.iterator();
				while (fieldValueIter.hasNext()) {
					Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter
							.next();
					statusList.add(currFieldValue.getValue());
				}
			}
		}
		crossTrackerCriteriaPage.updateStatusList(statusList);
	}
	
	/**
	 * Starts with the ANY wildcard object itself, unlike the status list, which stores its string.
	 * The project's releases follow, sorted by Release's natural ordering. The same list instance
	 * feeds both the reported-in and the resolved-in choices.
	 */
	public void updateReleaseList() {
		releaseList = new ArrayList();
		releaseList.add(IApplicationFolderConstants.WildCards.ANY);
		if (projectId != null) {
			TrackerClientData clientData = getClientData();
			if (clientData != null) {
				java.util.Set<Release> releases = clientData.getProjectReleases(projectId);
				Release[] releaseArray = new Release[releases.size()];
				releases.toArray(releaseArray);
				// Sort releases by their natural order
				Arrays.sort(releaseArray);
				for (Release release : releaseArray) {
					releaseList.add(release);
				}
			}
		}
		trackerSpecificCriteriaPage.updateReportedInReleaseList(releaseList);
		trackerSpecificCriteriaPage.updateResolvedInReleaseList(releaseList);
	}
	

	/**
	 * Leaves the page untouched when no tracker is set or the tracker has no queryable flex
	 * fields. Otherwise it builds one criterion per field in server order. When editing, it copies
	 * the saved values from the first stored criterion with the same field name. For example, a
	 * stored "severity" criterion restores its values onto the new "severity" entry, and fields
	 * with no match start empty.
	 */
	public void updateFlexList() {
		if (trackerId == null) {
			return;
		}
		Field[] flexFields = sourceForgeSite.getQueryableFlexFields(trackerId);	
		if (flexFields == null || flexFields.length <= 0) {
			return;
		}
		FlexFieldQueryCriteria[] flexCriteria = new FlexFieldQueryCriteria[flexFields.length];
		for (int i=0;i<flexFields.length;i++) {
			Field field = flexFields[i];
			FlexFieldQueryCriteria flexField = new FlexFieldQueryCriteria(field);
			if (querySite != null) {
				FlexFieldQueryCriteria[] queryCriteria = querySite.getQuery().getFlexFieldCriteria();
				if (queryCriteria != null) {
					for (FlexFieldQueryCriteria queryFlexField : queryCriteria) {
						if (queryFlexField.getField().getName().equals(flexField.getField().getName())) {
							flexField.setQueryValues(queryFlexField.getQueryValues());
							break;
						}
					}
				}
			}
			flexCriteria[i] = flexField;
		}
		trackerSpecificCriteriaPage.updateFlexFieldList(flexCriteria);		
	}	

	/**
	 * Clears the SWT list, sets the new input, and selects index 0, which is the first entry (a
	 * wildcard in the lists built above). A null viewer is ignored.
	 */
	public void updateList(ListViewer listViewer, Collection content) {
		if (listViewer != null) {
			listViewer.getList().removeAll();
			listViewer.setInput(content);
			listViewer.getList().select(0);
		}
	}
	
	public void setProjectSpecificFieldEnablement() {
		crossTrackerCriteriaPage.setProjectSpecificFieldEnablement();
	}

	/**
	 * Returns the teams of the given project, loading and caching them on
	 * first access.
	 */
	public TeamRow[] getTeams(final String projectId) {
		// The field, not a local, holds the result so the runnable can assign it. On a cache miss
		// the lookup leaves it null before the fetch.
		teams = teamMap.get(projectId);
		if (teams == null) {
			// showWhile runs the fetch on the calling thread with a busy cursor. If a
			// RemoteException is handled, teams stays null, nothing is cached, and null is
			// returned.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					SoapClient connector = SoapClient
							.getSoapClient(sourceForgeSite);
					try {
						TeamList teamList = connector.getConnection()
								.getTeamClient()
								.getTeamListForProject(projectId);
						teams = teamList.getDataRows();
						teamMap.put(projectId, teams);
					} catch (RemoteException e) {
						com.galroto.desktop.Activator.handleError(e);
					}
				}
			});
		}
		return teams;
	}

	/**
	 * Returns the planning folders of the given project, loading and caching
	 * them on first access.
	 */
	public List<IGalroToSite> getPlanningFolders(final String projectId) {
		// Same cache-then-fetch pattern as getTeams. A failed fetch returns null and leaves no
		// cache entry.
		planningFolders = planningFolderMap
				.get(projectId);
		if (planningFolders == null) {
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					SoapClient connector = SoapClient
							.getSoapClient(sourceForgeSite);
					try {
						planningFolders = connector.getPlanningFolders(
								projectId, true, false, projectId);
						planningFolderMap.put(projectId, planningFolders);
					} catch (RemoteException e) {
						com.galroto.desktop.Activator.handleError(e);
					}
				}
			});
		}
		return planningFolders;
	}

	/**
	 * Creates a list. Multi-selection requires server support.
	 * 
	 * @param parent
	 *            the composite containing this list
	 * @return
	 */
	private org.eclipse.swt.widgets.List createList(Composite parent) {
		// Multi-selection is enabled only when the server reports 5.3 support. Older servers get
		// single-selection lists.
		int style = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
		// host has 53 or higher version of CTF;
		if (getTrackerClient().getConnection().supports53()) {
			style |= SWT.MULTI;
		}
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(
				parent, style);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = LIST_HEIGHT;
		list.setLayoutData(data);
		return list;
	}

	/**
	 * Creates a simple list viewer for the given list
	 * 
	 * @param parent
	 *            the composite to contain this list viewer
	 * @return
	 */
	public ListViewer createListViewer(Composite parent) {
		org.eclipse.swt.widgets.List list = createList(parent);
		// Labels use toString, so wildcard and enum entries show their own string forms.
		return createListViewer(list, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element.toString();
			}
		});
	}

	/**
	 * Creates and initializes the list viewer given a list and label provider
	 * 
	 * @param list
	 *            the list for this viewer
	 * @param labelProvider
	 *            the provider of the label
	 * @return
	 */
	private ListViewer createListViewer(org.eclipse.swt.widgets.List list,
			IBaseLabelProvider labelProvider) {
		ListViewer listViewer = new ListViewer(list);
		// The viewer keeps no state, so inputChanged and dispose do nothing. getElements turns a
		// Collection input into an array and gives null for any other input.
		listViewer.setContentProvider(new IStructuredContentProvider() {
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			public void dispose() {
			}

			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Collection) {
					return ((Collection) inputElement).toArray();
				}
				return null;
			}
		});
		listViewer.setLabelProvider(labelProvider);
		return listViewer;
	}
	
	public void updateAssignedToList() {
		crossTrackerCriteriaPage.updateAssignedToList();
	}
	
	public void updateSubmittedByList() {
		crossTrackerCriteriaPage.updateSubmittedByList();
	}	

	public void updateUserList(final UserDialogComboViewer viewer, boolean anySupport, boolean noneSupport, boolean includeTeams) {
		// The choice list is computed once, when this is called. Changing the project later needs
		// another call to refresh it.
		viewer.setInput(createUserProvider(viewer, anySupport, noneSupport, includeTeams));
	}
	
	/**
	 * findUsers queries the client data for each search text. On any exception it shows an error
	 * dialog and returns an empty set. getCurrentUsers returns a copy of the combo's users,
	 * updateCurrentUsers ignores its argument, and isQuery marks the provider as used for queries.
	 */
	private IUserProvider createUserProvider(final UserDialogComboViewer viewer, boolean anySupport, boolean noneSupport, final boolean includeTeams) {
		final Collection users = getUserCollection(anySupport, noneSupport, includeTeams);
		IUserProvider userProvider = new IUserProvider() {
			public Collection findUsers(String text) {
				try {
					return getClientData().getUsers(text);
				} catch (Exception ex) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), Messages.TrackerQueryWizard_findUsers,
							ex.getMessage());
					return Collections.emptySet();
				}
			}

			public Collection getChoiceOfUsers() {
				return users;
			}

			public List getCurrentUsers() {
				return new ArrayList(viewer.getUserDialogCombo().getUsers());
			}

			public void updateCurrentUsers(Collection users) {
			}

			public boolean isQuery() {
				return true;
			}
		};
		return userProvider;
	}	

	/**
	 * Builds the choices in this order: ANY, NONE, teams, then users. With a project, the users
	 * are the project's users sorted by full name. Without a project, they are the pooled users,
	 * also sorted.
	 */
	private Collection getUserCollection(boolean anySupport, boolean noneSupport, boolean includeTeams) {
		List users = new ArrayList();
		if (anySupport) {
			users.add(IApplicationFolderConstants.ANY_USER);
		}

		if (noneSupport) {
			users.add(IApplicationFolderConstants.NONE_USER);
		}

		if (projectId != null) {
			List<User> userList;
			if (includeTeams) {
				// Servers with 6.5 support list the project's teams as "Team:<title> (<id>)". For
				// example, title Alpha with id team1 gives "Team:Alpha (team1)", passed as both
				// the first and second User arguments. If the team fetch failed, no team entries
				// are added.
				if (getTrackerClient().getConnection().supports65()) {
				TeamRow[] projectTeams = getTeams(projectId);
				if (projectTeams != null) {
				for (TeamRow team : projectTeams) {
					String userName = "Team:"+team.getTitle() + " (" + team.getId() + ")";
					User teamMember = new User(userName,userName,null);
					users.add(teamMember);
				}
				}
				} else {
					// Older servers take teams from the board team configuration and format them
					// as "Team:<name>", with no id. A null configuration or team list adds
					// nothing.
					SoapClient soapClient = SoapClient
					.getSoapClient(getSourceForgeSite());
					BoardTeamConfiguration teamConfiguration = soapClient.getBoardTeamConfiguration(projectId);
					if (teamConfiguration != null) {
						List<BoardTeam> teams = teamConfiguration.getTeams();
						if (teams != null) {
							for (BoardTeam team: teams) {
								String userName = "Team:"+team.getName();
								User teamMember = new User(userName,userName,null);
								users.add(teamMember);								
							}
						}
					}
				}
			}
			Set<User> projectUsers = getSourceForgeSite()
					.getProjectUsers(projectId);
			userList = new ArrayList<User>(projectUsers);
			
			if (userList != null) {
				Collections.sort(userList, User.FULL_NAME_COMPARATOR);
				users.addAll(userList);
			}
			
		}

		else {
			List<User> pooledUsers = getClientData().getPooledUsers();
			List<User> userList = new ArrayList<User>(pooledUsers);
			
			Collections.sort(userList, User.FULL_NAME_COMPARATOR);
			users.addAll(userList);
		}

		return users;
	}	
}
