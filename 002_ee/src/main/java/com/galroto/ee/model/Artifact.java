/*
 * Models a tracker artifact that can be shown in an Eclipse properties view and that tracks
 * unsaved local edits. The id, title, status and assignee live in the inherited field-value store
 * under fixed keys; every other value is a plain field. Each editable field has a dirty flag whose
 * setter copies the current value into a matching previous field when the flag goes from clear to
 * set, so a caller that wants the old value kept must mark the field dirty before changing it.
 * reconcile merges a freshly loaded copy into this object field by field, using each dirty flag to
 * decide whether the local value is kept. A static descriptor list, built once, fixes the rows and
 * categories that getPropertyDescriptors returns and getPropertyValue fills.
 */
package com.galroto.ee.model;

import com.galroto.ee.Messages;
import com.galroto.ee.rest.SimpleArtifact;
import com.galroto.teamforge.api.FieldValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Uses the raw Comparable type, so compareTo accepts any Object. IPropertySource lets the
 * properties view query this object for descriptors and values.
 */
public class Artifact extends FolderItem implements Comparable, IPropertySource  {

	
	private String projectId;
	private String projectTitle;
	private String folderTitle;
	private int priority;
	private String submittedBy;
	private String submittedByFullName;
	
	/**
	 * Read by getDaysSinceSubmitted; when null that method returns 0.
	 */
	private Date submittedOn;
	private Date lastModified;
	private Date closed;
	private String category;
	private int estimatedEffort;
	private int remainingEffort;
	private int actualEffort;
	private int points;
	/**
	 * Object form of the planning folder, kept next to planningFolderId. reconcile copies it from
	 * the source unless a differing local planning folder edit is kept.
	 */
	private PlanningFolder planningFolder;
	
	/**
	 * The SimpleArtifact constructor and reconcile fill this; planningFolderTitle and
	 * planningFolderFullPath travel with it in reconcile.
	 */
	private String planningFolderId;
	private String planningFolderTitle;
	private String planningFolderFullPath;
	/**
	 * The SimpleArtifact constructor fills tracker id and title from the source's folder id and
	 * title.
	 */
	private String trackerId;
	private String trackerTitle;
	private String parentId;
	/**
	 * Ids of child artifacts. May be null; hasChildren treats null as no children, and addChildId
	 * treats it as an empty array.
	 */
	private String[] childrenIds;
	private boolean expanded;
	/**
	 * Resolved parent object. reconcile sets it to null when its id no longer matches parentId.
	 */
	private Artifact parentArtifact;
	/**
	 * isClosed compares this against the exact string "Close".
	 */
	private String statusClass;
	private boolean autosumEfforts;
	private boolean autosumPoints;
	private String teamId;
	private String teamTitle;
	private String icon;
	/**
	 * Only setFlexFields writes this; neither constructor nor reconcile touches it.
	 */
	private FieldValues flexFields;
	private String description;
	private String assignedToFullName;
	private String customer;
	private String group;
	private String reportedInReleaseId;
	private String reportedInReleaseTitle;
	private String resolvedInReleaseId;
	private String resolvedInReleaseTitle;
	
	private long rank;
	
	/**
	 * One flag per editable field, set while a local change is pending. isDirty reports true if
	 * any flag is set, and clearDirtyFlags clears all of them. Each setter records a previous
	 * value only when its flag changes from false to true.
	 */
	private boolean priorityDirty;
	private boolean categoryDirty;
	private boolean pointsDirty;
	private boolean estimatedEffortDirty;
	private boolean remainingEffortDirty;
	private boolean actualEffortDirty;
	private boolean planningFolderIdDirty;
	private boolean statusDirty;
	private boolean autosumEffortsDirty;
	private boolean autosumPointsDirty;
	private boolean teamIdDirty;

	private boolean assignedToDirty;
	private boolean parentArtifactDirty;
	private boolean titleDirty;
	private boolean descriptionDirty;
	private boolean customerDirty;
	private boolean groupDirty;
	private boolean reportedInReleaseDirty;
	private boolean resolvedInReleaseDirty;
	
	/**
	 * Snapshots written by the setXDirty setters on a false-to-true change of their flag. Clearing
	 * a flag does not reset them, so they keep the last snapshot until the flag is set again.
	 */
	private int previousPriority;
	private String previousCategory;
	private int previousPoints;
	private int previousEstimatedEffort;
	private int previousRemainingEffort;
	private int previousActualEffort;
	private String previousPlanningFolderId;
	private String previousPlanningFolderTitle;
	private String previousStatus;
	private boolean previousAutosumEfforts;
	private boolean previousAutosumPoints;
	
	private String previousTeamId;
	private String previousTeamTitle;
	
	private String previousAssignedTo;
	private Artifact previousParentArtifact;
	private String previousTitle;
	private String previousDescription;
	private String previousCustomer;
	private String previousReportedInRelease;
	private String previousResolvedInRelease;
	private String previousReportedInReleaseTitle;
	private String previousResolvedInReleaseTitle;
	private String previousGroup;
	
	/**
	 * Shared by every Artifact and filled once by the static block. getPropertyDescriptors copies
	 * it into a new array on each call, so anything later added to this list appears for all
	 * instances.
	 */
	public static List descriptors = new ArrayList();

	// Artifact Field
	public static String P_CATEGORY_INFO = Messages.Artifact_0;

	
	/**
	 * Each P_ID_* value is the key that getPropertyValue matches. The P_* constant beside it is
	 * the localized label from Messages that the properties view shows.
	 */
	public static String P_ID_ID = "id"; //$NON-NLS-1$

	public static String P_ID = Messages.Artifact_2;

	
	public static String P_ID_TITLE = "title"; //$NON-NLS-1$

	public static String P_TITLE = Messages.Artifact_4;

	
	public static String P_ID_TRACKER = "tracker"; //$NON-NLS-1$

	public static String P_TRACKER = Messages.Artifact_6;

	
	public static String P_ID_PROJECT = "project"; //$NON-NLS-1$

	public static String P_PROJECT = Messages.Artifact_8;

	
	public static String P_ID_PRIORITY = "priority"; //$NON-NLS-1$

	public static String P_PRIORITY = Messages.Artifact_10;

	
	public static String P_ID_STATUS = "status"; //$NON-NLS-1$

	public static String P_STATUS = Messages.Artifact_12;

	
	/**
	 * Category label that groups the three effort rows and the effort autosum row.
	 */
	public static String P_CATEGORY_EFFORT = Messages.Artifact_13;

	
	public static String P_ID_CALCULATE_EFFORT = "calc"; //$NON-NLS-1$

	public static String P_CALCULATE_EFFORT = Messages.Artifact_3;

	
	public static String P_ID_CALCULATE_POINTS = "calcPoints"; //$NON-NLS-1$

	public static String P_CALCULATE_POINTS = Messages.Artifact_5;

	
	public static String P_ID_ESTIMATED_EFFORT = "est"; //$NON-NLS-1$

	public static String P_ESTIMATED_EFFORT = Messages.Artifact_17;

	
	public static String P_ID_REMAINING_EFFORT = "rem"; //$NON-NLS-1$

	public static String P_REMAINING_EFFORT = Messages.Artifact_19;

	
	public static String P_ID_POINTS = "points"; //$NON-NLS-1$

	public static String P_POINTS = Messages.Artifact_1;

	
	public static String P_ID_ACTUAL_EFFORT = "act"; //$NON-NLS-1$

	public static String P_ACTUAL_EFFORT = Messages.Artifact_21;

	
	public static String P_CATEGORY_USER = Messages.Artifact_22;

	
	public static String P_ID_SUBMITTED_BY = "submittedBy"; //$NON-NLS-1$

	public static String P_SUBMITTED_BY = Messages.Artifact_24;

	
	public static String P_ID_ASSIGNED_TO = "assignedTo";//$NON-NLS-1$

	public static String P_ASSIGNED_TO = Messages.Artifact_26;

	public static String P_ID_CATEGORY = "category"; //$NON-NLS-1$
	
	public static String P_CATEGORY = Messages.Artifact_28;
	
	public static String P_ID_PARENT_ID = "parentId"; //$NON-NLS-1$
	
	public static String P_PARENT_ID = Messages.Artifact_30;
	
	public static String P_ID_DESCRIPTION = "description"; //$NON-NLS-1$
	
	public static String P_DESCRIPTION = Messages.Artifact_32;
	
	public static String P_ID_CUSTOMER = "customer"; //$NON-NLS-1$
	
	public static String P_CUSTOMER = Messages.Artifact_34;
	
	public static String P_ID_GROUP = "group"; //$NON-NLS-1$
	
	public static String P_GROUP = Messages.Artifact_36;	
	
	public static String P_ID_TEAM = "team"; //$NON-NLS-1$
	
	public static String P_TEAM = Messages.Artifact_7;
	

	
	static {
		

		// Registration order here is the order of the array that getPropertyDescriptors returns.
		// Points and the points autosum row go into the info category, not the effort one.
		PropertyDescriptor descriptor = new PropertyDescriptor(P_ID_ID,
				P_ID);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);
		
		descriptor = new PropertyDescriptor(P_ID_PARENT_ID,
				P_PARENT_ID);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);	


		descriptor = new PropertyDescriptor(P_ID_TITLE,
				P_TITLE);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);	

		descriptor = new PropertyDescriptor(P_ID_TRACKER,
				P_TRACKER);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);	
		
		descriptor = new PropertyDescriptor(P_ID_PROJECT,
				P_PROJECT);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);	

		descriptor = new PropertyDescriptor(P_ID_PRIORITY,
				P_PRIORITY);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);	
		
				
		descriptor = new PropertyDescriptor(P_ID_POINTS,
				P_POINTS);
			descriptor.setCategory(P_CATEGORY_INFO);
			descriptors.add(descriptor);

		descriptor = new PropertyDescriptor(P_ID_CALCULATE_POINTS,
				P_CALCULATE_POINTS);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);	
		
		descriptor = new PropertyDescriptor(P_ID_STATUS,
				P_STATUS);
		descriptor.setCategory(P_CATEGORY_INFO);
		descriptors.add(descriptor);
		
		
		// The effort autosum flag and the three effort numbers form the effort category.
		descriptor = new PropertyDescriptor(P_ID_CALCULATE_EFFORT,
				P_CALCULATE_EFFORT);
		descriptor.setCategory(P_CATEGORY_EFFORT);
		descriptors.add(descriptor);	

		descriptor = new PropertyDescriptor(P_ID_ESTIMATED_EFFORT,
				P_ESTIMATED_EFFORT);
		descriptor.setCategory(P_CATEGORY_EFFORT);
		descriptors.add(descriptor);	
		
		descriptor = new PropertyDescriptor(P_ID_REMAINING_EFFORT,
				P_REMAINING_EFFORT);
		descriptor.setCategory(P_CATEGORY_EFFORT);
		descriptors.add(descriptor);	

		descriptor = new PropertyDescriptor(P_ID_ACTUAL_EFFORT,
				P_ACTUAL_EFFORT);
		descriptor.setCategory(P_CATEGORY_EFFORT);
		descriptors.add(descriptor);	

		// Submitter, assignee and team rows make up the user category.
		descriptor = new PropertyDescriptor(P_ID_SUBMITTED_BY,
				P_SUBMITTED_BY);
		descriptor.setCategory(P_CATEGORY_USER);
		descriptors.add(descriptor);
		
		descriptor = new PropertyDescriptor(P_ID_ASSIGNED_TO,
				P_ASSIGNED_TO);
		descriptor.setCategory(P_CATEGORY_USER);
		descriptors.add(descriptor);
		
		descriptor = new PropertyDescriptor(P_ID_TEAM,
				P_TEAM);
		descriptor.setCategory(P_CATEGORY_USER);
		descriptors.add(descriptor);
		
		
		// No setCategory call is made for category, description, customer and group, so these four
		// rows appear outside the three named categories.
		descriptor = new PropertyDescriptor(P_ID_CATEGORY,
				P_CATEGORY);
		descriptors.add(descriptor);	
		
		descriptor = new PropertyDescriptor(P_ID_DESCRIPTION,
				P_DESCRIPTION);
		descriptors.add(descriptor);	
		
		descriptor = new PropertyDescriptor(P_ID_CUSTOMER,
				P_CUSTOMER);
		descriptors.add(descriptor);	
		
		descriptor = new PropertyDescriptor(P_ID_GROUP,
				P_GROUP);
		descriptors.add(descriptor);	
	}
	
	/**
	 * The four core values go through the field-store setters. Every other field keeps its Java
	 * default (null, 0 or false), and every dirty flag starts clear.
	 */
	public Artifact(String id, String title, String status, String assignedTo)
	{
		setId(id);
		setTitle(title);
		setStatus(status);
		setAssignedTo(assignedTo);
	}

	/**
	 * Copies a REST-side artifact through the plain value setters only, so no dirty flag is set
	 * and no previous value is recorded. The tracker id and title reuse the source's folder id and
	 * title, which setFolderId and setFolderTitle also receive. This constructor does not set
	 * parent, children, team title, release, icon or flex field values.
	 */
	public Artifact(SimpleArtifact artf) {
		this(artf.getId(),artf.getTitle(),artf.getStatus(),artf.getAssignedTo());
		
		setActualEffort(artf.getActualEffort());
		setAssignedToFullName(artf.getAssignedToFullname());
		setAutosumEfforts(artf.isAutoSumming());
		setAutosumPoints(artf.isAutoSummingPoints());
		setCategory(artf.getCategory());
		setClosed(artf.getCloseDate());
		setCustomer(artf.getCustomer());
		setDescription(artf.getDescription());
		setEstimatedEffort(artf.getEstimatedEffort());
		setFolderId(artf.getFolderId());
		setFolderTitle(artf.getFolderTitle());
		setGroup(artf.getGroup());
		setLastModified(artf.getLastModifiedDate());
		setPlanningFolderId(artf.getPlanningFolderId());
		setPlanningFolderTitle(artf.getPlanningFolderTitle());
		setPoints(artf.getPoints());
		setPriority(artf.getPriority());
		setProjectId(artf.getProjectId());
		setProjectTitle(artf.getProjectTitle());
		setRemainingEffort(artf.getRemainingEffort());
		setStatusClass(artf.getStatusClass());
		setSubmittedBy(artf.getCreatedBy());
		setSubmittedByFullName(artf.getCreatedByFullname());
		setSubmittedOn(artf.getCreatedDate());
		setTeamId(artf.getTeamId());
		setTrackerId(artf.getFolderId());
		setTrackerTitle(artf.getFolderTitle());		
		
	}
	
	/**
	 * The core getters read the FolderItem field store under fixed keys rather than fields of this
	 * class. Each cast assumes a String was stored under that key.
	 */
	public String getId() {
		
		return (String)  super.getFieldValue("com.galroto.desktop.ee.tracker.artifact.id"); //$NON-NLS-1$
	}

	public String getTitle() {
		return  (String) super.getFieldValue("com.galroto.desktop.ee.tracker.artifact.title"); //$NON-NLS-1$
	}
	
	public String getStatus() {
		return (String) super.getFieldValue("com.galroto.desktop.ee.tracker.artifact.status"); //$NON-NLS-1$
	}
	
	public String getAssignedTo() {
		return (String) super.getFieldValue("com.galroto.desktop.ee.tracker.artifact.assignedto"); //$NON-NLS-1$
	}
	
	/**
	 * The core setters write straight into the field store and leave the dirty flags alone. To
	 * keep the old value, a caller marks the field dirty first, because the snapshot reads
	 * whatever value is current at that moment.
	 */
	public void setId(String id)
	{
		super.setFieldValue("com.galroto.desktop.ee.tracker.artifact.id", id); //$NON-NLS-1$
	}
	
	public void setTitle(String title) {
		 super.setFieldValue("com.galroto.desktop.ee.tracker.artifact.title", title); //$NON-NLS-1$
	}
	
	public void setStatus(String status) {
		super.setFieldValue("com.galroto.desktop.ee.tracker.artifact.status", status); //$NON-NLS-1$
	}
	
	public void setAssignedTo(String assignedTo) {
		super.setFieldValue("com.galroto.desktop.ee.tracker.artifact.assignedto", assignedTo); //$NON-NLS-1$
	}
	
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	public void setProjectTitle(String projectTitle) {
		this.projectTitle = projectTitle;
	}

	public String getFolderTitle() {
		return folderTitle;
	}

	public void setFolderTitle(String folderTitle) {
		this.folderTitle = folderTitle;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getSubmittedBy() {
		return submittedBy;
	}

	public void setSubmittedBy(String submittedBy) {
		this.submittedBy = submittedBy;
	}

	public String getSubmittedByFullName() {
		return submittedByFullName;
	}

	public void setSubmittedByFullName(String submittedByFullName) {
		this.submittedByFullName = submittedByFullName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getEstimatedEffort() {
		return estimatedEffort;
	}

	public void setEstimatedEffort(int estimatedEffort) {
		this.estimatedEffort = estimatedEffort;
	}

	public int getRemainingEffort() {
		return remainingEffort;
	}

	public void setRemainingEffort(int remainingEffort) {
		this.remainingEffort = remainingEffort;
	}

	public int getActualEffort() {
		return actualEffort;
	}

	public void setActualEffort(int actualEffort) {
		this.actualEffort = actualEffort;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}
	
	public String getPlanningFolderFullPath() {
		return planningFolderFullPath;
	}

	public void setPlanningFolderFullPath(String planningFolderFullPath) {
		this.planningFolderFullPath = planningFolderFullPath;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

	public String getTrackerTitle() {
		return trackerTitle;
	}

	public void setTrackerTitle(String trackerTitle) {
		this.trackerTitle = trackerTitle;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String[] getChildrenIds() {
		return childrenIds;
	}

	public void setChildrenIds(String[] childrenIds) {
		this.childrenIds = childrenIds;
	}

	public Artifact getParentArtifact() {
		return parentArtifact;
	}

	public void setParentArtifact(Artifact parentArtifact) {
		this.parentArtifact = parentArtifact;
	}

	public String getStatusClass() {
		return statusClass;
	}

	/**
	 * The test is case sensitive and needs an exact match. A null statusClass gives false.
	 */
	public boolean isClosed()
	{
		if (statusClass != null && statusClass.equals("Close")) //$NON-NLS-1$
			return true;
		else
			return false;
	}
	public void setStatusClass(String statusClass) {
		this.statusClass = statusClass;
	}

	public boolean isAutosumEfforts() {
		return autosumEfforts;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public FieldValues getFlexFields() {
		return flexFields;
	}

	public void setFlexFields(FieldValues flexFields) {
		this.flexFields = flexFields;
	}
	
	public boolean isAutosumPoints() {
		return autosumPoints;
	}

	public void setAutosumPoints(boolean autosumPoints) {
		this.autosumPoints = autosumPoints;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getTeamTitle() {
		return teamTitle;
	}

	public void setTeamTitle(String teamTitle) {
		this.teamTitle = teamTitle;
	}


	/**
	 * Clears all nineteen dirty flags. Because each setter records only on a false-to-true change,
	 * no snapshot is taken here and the previous fields keep their values.
	 */
	public void clearDirtyFlags() {
		setPriorityDirty(false);
		setCategoryDirty(false);
		setPointsDirty(false);
		setEstimatedEffortDirty(false);
		setRemainingEffortDirty(false);
		setActualEffortDirty(false);
		setPlanningFolderIdDirty(false);
		setAutosumEffortsDirty(false);
		setStatusDirty(false);
		setAssignedToDirty(false);
		setParentArtifactDirty(false);
		setTitleDirty(false);
		setDescriptionDirty(false);
		setCustomerDirty(false);
		setGroupDirty(false);
		setReportedInReleaseDirty(false);
		setResolvedInReleaseDirty(false);
		setTeamIdDirty(false); 
		setAutosumPointsDirty(false);
	}

	public boolean isAutosumPointsDirty() {
		return autosumPointsDirty;
	}

	/**
	 * The snapshot is taken only on the first marking. Example: autosumPoints is true; mark dirty
	 * (previous true), set false, mark dirty again. previous stays true because the flag was
	 * already set.
	 */
	public void setAutosumPointsDirty(boolean autosumPointsDirty) {
		if (!this.autosumPointsDirty && autosumPointsDirty)
			previousAutosumPoints = autosumPoints;
		this.autosumPointsDirty = autosumPointsDirty;
	}

	public boolean isTeamIdDirty() {
		return teamIdDirty;
	}

	/**
	 * Team id and team title are recorded together, so the earlier pair can be read back through
	 * getPreviousTeamId and getPreviousTeamTitle.
	 */
	public void setTeamIdDirty(boolean teamIdDirty) {
		if (!this.teamIdDirty && teamIdDirty) {
			previousTeamId = getTeamId();
			previousTeamTitle = teamTitle;
		}
		this.teamIdDirty = teamIdDirty;
	}

	public boolean isAssignedToDirty() {
		return assignedToDirty;
	}

	/**
	 * The old assignee comes from the field store through getAssignedTo.
	 */
	public void setAssignedToDirty(boolean assignedToDirty) {
		
		if (!this.assignedToDirty && assignedToDirty)
			previousAssignedTo = getAssignedTo();
		this.assignedToDirty = assignedToDirty;
	}

	public boolean isPriorityDirty() {
		return priorityDirty;
	}

	/**
	 * The integer setters follow the same rule: priority 3 marked dirty records 3, and a later
	 * change to 5 leaves the previous value at 3 until the flag is cleared and set again.
	 */
	public void setPriorityDirty(boolean priorityDirty) {
		if (!this.priorityDirty && priorityDirty)
			previousPriority = priority;
		this.priorityDirty = priorityDirty;
	}

	public boolean isCategoryDirty() {
		return categoryDirty;
	}

	public void setCategoryDirty(boolean categoryDirty) {
		if (!this.categoryDirty && categoryDirty)
			previousCategory = category;
		this.categoryDirty = categoryDirty;
	}

	public boolean isPointsDirty() {
		return pointsDirty;
	}
	
	public boolean isEstimatedEffortDirty() {
		return estimatedEffortDirty;
	}

	public void setPointsDirty(boolean pointsDirty) {
	    if (!this.pointsDirty && pointsDirty)
		previousPoints = points;
	    this.pointsDirty = pointsDirty;
	}

	public void setEstimatedEffortDirty(boolean estimatedEffortDirty) {
		if (!this.estimatedEffortDirty && estimatedEffortDirty)
		    previousEstimatedEffort = estimatedEffort;
		this.estimatedEffortDirty = estimatedEffortDirty;
	}

	public boolean isRemainingEffortDirty() {
		return remainingEffortDirty;
	}

	public void setRemainingEffortDirty(boolean remainingEffortDirty) {
		if (!this.remainingEffortDirty && remainingEffortDirty)
			previousRemainingEffort = remainingEffort;
		this.remainingEffortDirty = remainingEffortDirty;
	}

	public boolean isActualEffortDirty() {
		return actualEffortDirty;
	}

	public void setActualEffortDirty(boolean actualEffortDirty) {
	    if (!this.actualEffortDirty && actualEffortDirty)
		previousActualEffort = actualEffort;
	    this.actualEffortDirty = actualEffortDirty;
	}

	public boolean isPlanningFolderIdDirty() {
		return planningFolderIdDirty;
	}

	/**
	 * Records the folder id and title as a pair, reading both at the moment the flag is set.
	 */
	public void setPlanningFolderIdDirty(boolean planningFolderIdDirty) {
		if (!this.planningFolderIdDirty && planningFolderIdDirty) {
			previousPlanningFolderId = planningFolderId;
			previousPlanningFolderTitle = planningFolderTitle;
			
		}
		this.planningFolderIdDirty = planningFolderIdDirty;
	}

	public void setParentArtifactDirty(boolean parentArtifactDirty) {

		// Records the object reference to the parent, not parentId.
		if (!this.parentArtifactDirty && parentArtifactDirty)
			previousParentArtifact = parentArtifact;
		
		this.parentArtifactDirty = parentArtifactDirty;
	}

	public boolean isParentArtifactDirty() {
		return parentArtifactDirty;
	}

	public boolean isStatusDirty() {
		return statusDirty;
	}

	/**
	 * The old status comes from the field store through getStatus.
	 */
	public void setStatusDirty(boolean statusDirty) {
		if (!this.statusDirty && statusDirty)
			previousStatus = getStatus();
		this.statusDirty = statusDirty;
	}
	
	public boolean isTitleDirty() {
		return titleDirty;
	}

	public void setTitleDirty(boolean titleDirty) {
		if (!this.titleDirty && titleDirty)
			previousTitle = getTitle();
		this.titleDirty = titleDirty;
	}
	public boolean isDescriptionDirty() {
		return descriptionDirty;
	}

	public void setDescriptionDirty(boolean descriptionDirty) {
		if (!this.descriptionDirty && descriptionDirty)
			previousDescription = getDescription();
		this.descriptionDirty = descriptionDirty;
	}

	public boolean isReportedInReleaseDirty() {
		return reportedInReleaseDirty;
	}

	/**
	 * Release id and release title are recorded together through their getters.
	 */
	public void setReportedInReleaseDirty(boolean reportedInReleaseDirty) {
		if (!this.reportedInReleaseDirty && reportedInReleaseDirty) {
			previousReportedInRelease = getReportedInReleaseId();
			previousReportedInReleaseTitle = getReportedInReleaseTitle();
		}
		
		this.reportedInReleaseDirty = reportedInReleaseDirty;
	}

	public boolean isResolvedInReleaseDirty() {
		return resolvedInReleaseDirty;
	}

	public void setResolvedInReleaseDirty(boolean resolvedInReleaseDirty) {
		if (!this.resolvedInReleaseDirty && resolvedInReleaseDirty) {
			
			previousResolvedInRelease = getResolvedInReleaseId();
			previousResolvedInReleaseTitle = getResolvedInReleaseTitle();
		}
		
		this.resolvedInReleaseDirty = resolvedInReleaseDirty;
	}
	
	public boolean isCustomerDirty() {
		return customerDirty;
	}

	public void setCustomerDirty(boolean customerDirty) {
		if (!this.customerDirty && customerDirty)
			previousCustomer = getCustomer();
		this.customerDirty = customerDirty;
	}
	public boolean isGroupDirty() {
		return groupDirty;
	}

	/**
	 * Returns true when any of the nineteen flags is set, and also for an artifact whose id starts
	 * with "new", so an artifact not yet created counts as dirty with no flag set. getId() must be
	 * non-null here because startsWith is called on it.
	 */
	public boolean isDirty()
	 {
	    if (!isActualEffortDirty()
		    && !isAssignedToDirty()
	    	&& !isAutosumEffortsDirty()
	    	&& !isCategoryDirty()
	    	&& !isCustomerDirty()
	    	&& !isDescriptionDirty() 
	    	&& !isDescriptionDirty()
	    	&& !isPointsDirty()
	    	&& !isEstimatedEffortDirty()
	    	&& !isGroupDirty()
	    	&& !isParentArtifactDirty()
	    	&& !isPlanningFolderIdDirty()
	    	&& !isPriorityDirty()
	    	&& !isRemainingEffortDirty()
	    	&& !isStatusDirty()
	    	&& !isTitleDirty()
	    	&& !isReportedInReleaseDirty()
	    	&& !isResolvedInReleaseDirty()
	    	&& !isTeamIdDirty()
	    	&& !isAutosumPointsDirty()
	    	&& !getId().startsWith("new"))
	    {
		return false;
	    }
	    return true;
	  }
	
	public void setGroupDirty(boolean groupDirty) {
		if (!this.groupDirty && groupDirty)
			previousGroup = getGroup();
		this.groupDirty = groupDirty;
	}

	public boolean isAutosumEffortsDirty() {
		return autosumEffortsDirty;
	}

	/**
	 * Same false-to-true rule as the other dirty setters, applied to the effort autosum flag.
	 */
	public void setAutosumEffortsDirty(boolean autosumEffortsDirty) {
	    if (!this.autosumEffortsDirty && autosumEffortsDirty)
		previousAutosumEfforts = autosumEfforts;
	    this.autosumEffortsDirty = autosumEffortsDirty;
	}

	  public void setAutosumEfforts(boolean autosumEfforts) {
	    this.autosumEfforts = autosumEfforts;
	  }

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAssignedToFullName() {
		return assignedToFullName;
	}

	public void setAssignedToFullName(String assignedToFullName) {
		this.assignedToFullName = assignedToFullName;
	}

	public Date getSubmittedOn() {
		return submittedOn;
	}

	public void setSubmittedOn(Date submittedOn) {
		this.submittedOn = submittedOn;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Date getClosed() {
		return closed;
	}

	public void setClosed(Date closed) {
		this.closed = closed;
	}

	public String getPlanningFolderTitle() {
		return planningFolderTitle;
	}

	public void setPlanningFolderTitle(String planningFolderTitle) {
		this.planningFolderTitle = planningFolderTitle;
	}

	public String getReportedInReleaseId() {
		return reportedInReleaseId;
	}

	public void setReportedInReleaseId(String reportedInReleaseId) {
		this.reportedInReleaseId = reportedInReleaseId;
	}

	public String getReportedInReleaseTitle() {
		return reportedInReleaseTitle;
	}

	public void setReportedInReleaseTitle(String reportedInReleaseTitle) {
		this.reportedInReleaseTitle = reportedInReleaseTitle;
	}

	public String getResolvedInReleaseId() {
		return resolvedInReleaseId;
	}

	public void setResolvedInReleaseId(String resolvedInReleaseId) {
		this.resolvedInReleaseId = resolvedInReleaseId;
	}

	public String getResolvedInReleaseTitle() {
		return resolvedInReleaseTitle;
	}

	public void setResolvedInReleaseTitle(String resolvedInReleaseTitle) {
		this.resolvedInReleaseTitle = resolvedInReleaseTitle;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Uses the same "new" id prefix test as isDirty and needs a non-null id.
	 */
	public boolean isNew() {
		return getId().startsWith("new");
	}
	
	
	  /**
	   * Two artifacts that both have null ids are equal when their titles are equal. If exactly
	   * one id is null, the null-safe helper returns false. Otherwise the ids are compared by
	   * content. Objects that are not an Artifact go to the inherited equals.
	   */
	  @Override
	public boolean equals(Object obj)
	  {
	    if (obj instanceof Artifact)
	    {
	      Artifact compareTo = (Artifact) obj;
	      if (getId() == null && compareTo.getId() == null ) {
	    	  return (compareTo.getTitle().equals(getTitle()));
	      }
	      
	      return equals(compareTo.getId(), getId());
	    }
	    return super.equals(obj);
	  }


	  /**
	   * Hashes the id when one is present. Without an id it uses the inherited hash.
	   */
	  @Override
	public int hashCode()
	  {
		  	if (getId() != null) {
			  return getId().hashCode();
		}
		else
			return super.hashCode();
	  }
	  
	  /**
	   * Returns the id itself, which can be null.
	   */
	  public String toString()
	  {
		  return getId();
	  }

	public String getParentId() {
		return parentId;
	}

	public boolean hasChildren()
	{
		if (childrenIds != null && childrenIds.length > 0)
			return true;
		else
			return false;
	}
	/**
	 * Rebuilds the children array, appending the id unless it is already present and keeping the
	 * existing order. Example: with {"a","b"}, addChildId("a") leaves {"a","b"} and
	 * addChildId("c") gives {"a","b","c"}. The field always receives a new array, so an array
	 * obtained earlier from getChildrenIds does not see the change.
	 */
	public void addChildId(String childId) {
		List <String>childrenList = new ArrayList<String>();
		
		if (this.childrenIds == null) {
			// Replacing null with an empty array lets the loop below run, so the first call
			// produces a one-element array.
			this.childrenIds = new String[0];
		}
		
		for (String child : childrenIds)
			childrenList.add(child);
		
		if (!childrenList.contains(childId))
			childrenList.add(childId);
		
		this.childrenIds = new String[childrenList.size()];
		
		childrenList.toArray(this.childrenIds);
		
		
		
	}
	
	/**
	 * The answer comes from the other artifact's parentId, not from this artifact's childrenIds,
	 * so the two can disagree.
	 */
	public boolean isChild(Artifact artifact)
	{
		if (artifact.getParentId() != null && artifact.getParentId().equals(getId()))
			return true;
		else
			return false;
		
		
	}

	public Artifact getPreviousParentArtifact() {
		return previousParentArtifact;
	}

	public String getPreviousPlanningFolderTitle() {
		return previousPlanningFolderTitle;
	}

	

	public String getPreviousTeamTitle() {
		return previousTeamTitle;
	}

	public int getPreviousPriority() {
		return previousPriority;
	}

	public String getPreviousCategory() {
		return previousCategory;
	}

	public int getPreviousPoints() {
		return previousPoints;
	}

	public int getPreviousEstimatedEffort() {
		return previousEstimatedEffort;
	}

	public int getPreviousRemainingEffort() {
		return previousRemainingEffort;
	}

	public int getPreviousActualEffort() {
		return previousActualEffort;
	}

	public String getPreviousPlanningFolderId() {
		return previousPlanningFolderId;
	}

	public String getPreviousStatus() {
		return previousStatus;
	}

	public boolean isPreviousAutosumEfforts() {
		return previousAutosumEfforts;
	}

	public String getPreviousAssignedTo() {
		return previousAssignedTo;
	}

	public String getPreviousTitle() {
		return previousTitle;
	}

	public String getPreviousDescription() {
		return previousDescription;
	}

	public String getPreviousCustomer() {
		return previousCustomer;
	}

	public String getPreviousReportedInRelease() {
		return previousReportedInRelease;
	}

	public String getPreviousResolvedInRelease() {
		return previousResolvedInRelease;
	}

	public String getPreviousReportedInReleaseTitle() {
		return previousReportedInReleaseTitle;
	}

	public String getPreviousResolvedInReleaseTitle() {
		return previousResolvedInReleaseTitle;
	}

	public String getPreviousGroup() {
		return previousGroup;
	}

	public boolean isPreviousAutosumPoints() {
		return previousAutosumPoints;
	}

	public String getPreviousTeamId() {
		return previousTeamId;
	}

	

	public PlanningFolder getPlanningFolder() {
		return planningFolder;
	}

	public void setPlanningFolder(PlanningFolder planningFolder) {
		this.planningFolder = planningFolder;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Counts elapsed days by moving the submission time forward one day at a time until it is no
	 * longer before now, so a partial day counts as a whole day. The loop runs once per day
	 * counted.
	 */
	public int getDaysSinceSubmitted() {
		int days = 0;
		if (submittedOn != null)
		{
			Calendar submitted = Calendar.getInstance();
			submitted.setTime(submittedOn);
			Calendar today = Calendar.getInstance();
			today.setTime(new Date());;
			// Returns 0 when the submission lies in the future or on today's calendar date.
			// Example: submitted yesterday at 23:00 and now is 01:00; the dates differ, one step
			// reaches today at 23:00, which is not before now, so the result is 1.
			if (submitted.before(today) &&
				!(submitted.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
						submitted.get(Calendar.DAY_OF_YEAR) == 
							today.get(Calendar.DAY_OF_YEAR)))
					
			{
				while (submitted.before(today))
				{
					// Calendar.add carries into the next month or year as needed, so month and
					// year ends are counted correctly.
					submitted.add(Calendar.DAY_OF_MONTH, 1);
					days++;
				}
				
			}
		}
		return days;
	}

	/**
	 * Orders by natural String order of the ids, and both ids must be non-null. Any non-Artifact
	 * argument compares as 0.
	 */
	public int compareTo(Object compareTo) {
		
		if (compareTo instanceof Artifact) {
			Artifact compareToArtifact = (Artifact) compareTo;
			return getId().compareTo(compareToArtifact.getId());
		} else
			return 0;
	}
	
	/**
	 * The id stands for the whole artifact as its editable value.
	 */
	public Object getEditableValue() {

		return getId();
	}

	/**
	 * Return the property descriptors for this Artifact.
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {

		// Builds a new array on each call; its elements are the shared static descriptor objects.
		return (IPropertyDescriptor[]) getDescriptors().toArray(
				new IPropertyDescriptor[getDescriptors().size()]);
	}

	private static List getDescriptors() {

		return descriptors;
	}
	
	/**
	 * Tests the key against each P_ID_* constant in turn and returns display text. Numbers become
	 * decimal strings, and the two autosum flags become Messages.Artifact_37 when on and
	 * Messages.Artifact_38 when off. Any key that matches none of the constants gets an empty
	 * string.
	 */
	public Object getPropertyValue(Object propKey) {


		if (P_ID_ID.equals(propKey)) {
			return getId();
		}

		if (P_ID_CALCULATE_EFFORT.equals(propKey)) {
			if (isAutosumEfforts())
				return Messages.Artifact_37;
			else
				return  Messages.Artifact_38;
		}
		
		if (P_ID_ESTIMATED_EFFORT.equals(propKey)) {
			return Integer.toString(getEstimatedEffort());
		}

		if (P_ID_REMAINING_EFFORT.equals(propKey)) {
			return Integer.toString(getRemainingEffort());
		}
		
		if (P_ID_ACTUAL_EFFORT.equals(propKey)) {
			return Integer.toString(getActualEffort());
		}
		
		if (P_ID_POINTS.equals(propKey)) {
			return Integer.toString(getPoints());
		}
		

		if (P_ID_TITLE.equals(propKey)) {
			return getTitle();
		}
		
		if (P_ID_TRACKER.equals(propKey)) {
			return getTrackerTitle();
		}
			
		if (P_ID_PROJECT.equals(propKey)) {
			return getProjectTitle();
		}
				
		if (P_ID_SUBMITTED_BY.equals(propKey)) {
			return getSubmittedBy();
		}

		if (P_ID_ASSIGNED_TO.equals(propKey)) {
			return getAssignedTo();
		}

		if (P_ID_PRIORITY.equals(propKey)) {
			
			// Priorities 1 to 5 map to localized labels. Any other number, such as 0, shows as an
			// empty string.
			switch (getPriority()) {
			case 1: return Messages.Artifact_39;
			case 2: return Messages.Artifact_40;
			case 3: return Messages.Artifact_41;
			case 4: return Messages.Artifact_42;
			case 5: return Messages.Artifact_43;
			}
			
			return ""; //$NON-NLS-1$
		}

		if (P_ID_STATUS.equals(propKey)) {
			return getStatus();
		}
			
		// When one of these optional values is null the branch falls through. No later key test
		// can match the same key, so the method ends at the final empty string.
		if (P_ID_CATEGORY.equals(propKey)) {
			if (getCategory() != null) 
				return getCategory();
		}
		if (P_ID_PARENT_ID.equals(propKey)) {
			if (getParentId() != null) 
				return getParentId();
		}


		if (P_ID_DESCRIPTION.equals(propKey)) {
			if (getDescription() != null) 
				return getDescription();
		}
		if (P_ID_CUSTOMER.equals(propKey)) {
			if (getCustomer() != null) 
				return getCustomer();
		}
		
		if (P_ID_GROUP.equals(propKey)) {
			if (getGroup() != null) 
				return getGroup();
		}
		// The team row shows the team id, not teamTitle.
		if (P_ID_TEAM.equals(propKey)) {
			if (getTeamId() != null) 
				return getTeamId();
		}
		if (P_ID_CALCULATE_POINTS.equals(propKey)) {
			if (isAutosumPoints())
				return Messages.Artifact_37;
			else
				return Messages.Artifact_38;
		}
		
		return ""; //$NON-NLS-1$
	}

	/**
	 * Edits made in the properties view have no effect: no property reports itself as set, reset
	 * does nothing, and setPropertyValue ignores both arguments.
	 */
	public boolean isPropertySet(Object arg0) {
		return false;
	}

	public void resetPropertyValue(Object arg0) {
	}

	public void setPropertyValue(Object arg0, Object arg1) {
	}
	
	/**
	 * Merges a freshly loaded copy of this artifact into this object. Icon, close date, release
	 * ids and titles, and status class are copied unconditionally. Project and tracker details are
	 * replaced only when their ids differ. The remaining editable fields each go through the
	 * dirty-flag steps described at the assignee block. Passing this object itself returns at
	 * once.
	 */
	public void reconcile(Artifact source)
	{
	    // return if nothing to do
	    if (source == this)
		return;
	    
	  	setIcon(source.getIcon());
	  	setClosed(source.getClosed());
	  	setReportedInReleaseId(source.getReportedInReleaseId());
	  	setReportedInReleaseTitle(source.getReportedInReleaseTitle());
	  	setResolvedInReleaseId(source.getResolvedInReleaseId());
	  	setResolvedInReleaseTitle(source.getResolvedInReleaseTitle());
	  	setStatusClass(source.getStatusClass());
	  	
	  	// The helper treats two nulls as equal, so a null project id on both sides copies nothing.
	  	// A changed tracker also replaces the folder id and folder title.
	  	if (!equals(getProjectId(),source.getProjectId())) {
	  		setProjectId(source.getProjectId());
	  		setProjectTitle(source.getProjectTitle());
	  	}
	  	
	  	if (!equals(getTrackerId(),source.getTrackerId())) {
	  		setFolderId(source.getFolderId());
	  		setFolderTitle(source.getFolderTitle());
	  		setTrackerId(source.getTrackerId());
	  		setTrackerTitle(source.getTrackerTitle());
	  	}
	  	
	  	// Steps repeated for each editable field: remember whether an edit was pending, clear the
	  	// flag, and adopt the incoming value if it differs. If an edit was pending, the flag is
	  	// set again while the incoming value is in place, so the previous value becomes the
	  	// incoming one, and then the local value is restored. Example: local assignee "x" is dirty
	  	// and the source has "y"; the previous value ends as "y" and the assignee stays "x". If
	  	// the source already equals the local value, the flag stays cleared.
	  	String newStringFieldValue = source.getAssignedTo();
	  	String currentStringFieldValue = getAssignedTo();
	  	boolean isFieldDirty = isAssignedToDirty();
	  	setAssignedToDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	    setAssignedTo(newStringFieldValue);
	  	    
	  	    if (isFieldDirty) {
	  	    	setAssignedToDirty(true);
	  	    	setAssignedTo(currentStringFieldValue);
	  	    }
	  	    else setAssignedToFullName(source.getAssignedToFullName());
	  	}
	  	
	  	newStringFieldValue = source.getStatus();
	  	currentStringFieldValue = getStatus();
	  	isFieldDirty = isStatusDirty();
	  	setStatusDirty(false);
	  	
	  	// Status follows the same steps; the status value and its previous value both live in the
	  	// field store, read through getStatus.
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  		setStatus(newStringFieldValue);
	  		
	  		if (isFieldDirty) {
	  			setStatusDirty(true);
	  			setStatus(currentStringFieldValue);
	  		}
	  	}
	  	newStringFieldValue = source.getTitle();
	  	currentStringFieldValue = getTitle();
	  	isFieldDirty = isTitleDirty();
	  	setTitleDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	    setTitle(newStringFieldValue);
	  	    
	  	    if (isFieldDirty) {
	  	      setTitleDirty(true);
	  	      setTitle(currentStringFieldValue);
	  	    }
	  	  }
	  	
	  	newStringFieldValue = source.getDescription();
	  	currentStringFieldValue = getDescription();
	  	isFieldDirty = isDescriptionDirty();
	  	setDescriptionDirty(false);
	  	
		if (!Artifact.equals(newStringFieldValue, currentStringFieldValue)) {
			setDescription(newStringFieldValue);
			if (isFieldDirty) {
				setDescriptionDirty(true);
				setDescription(currentStringFieldValue);
			}
		}
	  	
	  	// Unlike the fields above, the planning folder id takes the incoming value
	  	// unconditionally. It is restored only when a pending edit differs from it. In every other
	  	// case the folder object, full path and title also come from the source.
	  	newStringFieldValue = source.getPlanningFolderId();
	  	currentStringFieldValue = getPlanningFolderId();
	  	isFieldDirty = isPlanningFolderIdDirty();
	  	setPlanningFolderIdDirty(false);
	  	setPlanningFolderId(newStringFieldValue);
	  	
	  	if (isFieldDirty && !equals(newStringFieldValue,currentStringFieldValue)) {
	  	  setPlanningFolderIdDirty(true);
	  	  setPlanningFolderId(currentStringFieldValue);
	  	}
	  	else {
	  		setPlanningFolder(source.getPlanningFolder());
	  		setPlanningFolderFullPath(source.getPlanningFolderFullPath());
	  		setPlanningFolderTitle(source.getPlanningFolderTitle());
	      }
	  	
	  	newStringFieldValue = source.getCategory();
	  	currentStringFieldValue = getCategory();
	  	isFieldDirty = isCategoryDirty();
	  	setCategoryDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	  setCategory(newStringFieldValue);
	  	  
	  	  if (isFieldDirty) {
	  	    setCategoryDirty(true);
	  	    setCategory(currentStringFieldValue);
	  	  }
    	}
	  	
	  	newStringFieldValue = source.getCustomer();
	  	currentStringFieldValue = getCustomer();
	  	isFieldDirty = isCustomerDirty();
	  	setCustomerDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	  setCustomer(newStringFieldValue);
	  	  
	  	  if (isFieldDirty) {
	  	    setCustomerDirty(true);
	  	    setCustomer(currentStringFieldValue);
	  	  }
    	}
	  
	  	newStringFieldValue = source.getReportedInReleaseId();
	  	currentStringFieldValue = getReportedInReleaseId();
	  	isFieldDirty = isReportedInReleaseDirty();
	  	setReportedInReleaseDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	  setReportedInReleaseId(newStringFieldValue);
	  	  
	  	  if (isFieldDirty) {
	  	    setReportedInReleaseDirty(true);
	  	    setReportedInReleaseId(currentStringFieldValue);
	  	  }
    	}
	  	
	  	newStringFieldValue = source.getResolvedInReleaseId();
	  	currentStringFieldValue = getResolvedInReleaseId();
	  	isFieldDirty = isResolvedInReleaseDirty();
	  	setResolvedInReleaseDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	    setResolvedInReleaseId(newStringFieldValue);
	  	  
	  	  if (isFieldDirty) {
	  	    setResolvedInReleaseDirty(true);
	  	    setResolvedInReleaseId(currentStringFieldValue);
	  	  }
    	}
	  
	  	newStringFieldValue = source.getGroup();
	  	currentStringFieldValue = getGroup();
	  	isFieldDirty = isGroupDirty();
	  	setGroupDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	  setGroup(newStringFieldValue);
	  	  
	  	  if (isFieldDirty) {
	  	    setGroupDirty(true);
	  	    setGroup(currentStringFieldValue);
	  	  }
    	}
	  	
	  	// Integer fields follow the same steps, compared with != instead of the string helper.
	  	int newIntFieldValue = source.getActualEffort();
	  	int currentIntFieldValue = getActualEffort();
	  	isFieldDirty = isActualEffortDirty();
	  	setActualEffortDirty(false);
	  	
	  	if (newIntFieldValue != currentIntFieldValue) {
	  	    setActualEffort(newIntFieldValue);
	  	  
	  	    if (isFieldDirty)
	  	    {
	  	    	setActualEffortDirty(true);
	  	    	setActualEffort(currentIntFieldValue);
	  	    }
    	}
	  	
	  	newIntFieldValue = source.getEstimatedEffort();
	  	currentIntFieldValue = getEstimatedEffort();
	  	isFieldDirty = isEstimatedEffortDirty();
	  	setEstimatedEffortDirty(false);
	  	
	  	if (newIntFieldValue != currentIntFieldValue) {
	  	    setEstimatedEffort(newIntFieldValue);
	  		
	  	  if (isFieldDirty) {
	  	    setEstimatedEffortDirty(true);
	  	    setEstimatedEffort(currentIntFieldValue);
	  	  }
	    }
	  	
	  	newIntFieldValue = source.getRemainingEffort();
	  	currentIntFieldValue = getRemainingEffort();
	  	isFieldDirty = isRemainingEffortDirty();
	  	setRemainingEffortDirty(false);
	  	
	  	if (newIntFieldValue != currentIntFieldValue) {
	  	    setRemainingEffort(newIntFieldValue);
	  	  
	  	  if (isFieldDirty) {
	  	    setRemainingEffortDirty(true);
	  	    setRemainingEffort(currentIntFieldValue);
	  	  }
	    }
	  	
	  	newIntFieldValue = source.getPoints();
	  	currentIntFieldValue = getPoints();
	  	isFieldDirty = isPointsDirty();
	  	setPointsDirty(false);
	  	if (newIntFieldValue != currentIntFieldValue) {
	  	   setPoints(newIntFieldValue);
		   if (isFieldDirty) {
		    setPointsDirty(true);
		    setPoints(currentIntFieldValue);
		   }
	    }
	  	
	  	// Example: local priority 2 is dirty and the source has 4. Priority briefly becomes 4, the
	  	// flag records 4 as the previous value, and priority goes back to 2.
	  	newIntFieldValue = source.getPriority();
	  	currentIntFieldValue = getPriority();
	  	isFieldDirty = isPriorityDirty();
	  	setPriorityDirty(false);
	  	
	  	if (newIntFieldValue != currentIntFieldValue) {
	  	    setPriority(newIntFieldValue);
		   if (isFieldDirty) {
		    setPriorityDirty(true);
		    setPriority(currentIntFieldValue);
		   }
	    }
	  	
	  	// The parent id is adopted like the planning folder id. A pending parent edit that differs
	  	// restores both the local parent id and the local parent object, and the previous parent
	  	// recorded is that local object. Otherwise a cached parent object whose id no longer
	  	// matches the new parentId is set to null.
	  	newStringFieldValue = source.getParentId();
	  	currentStringFieldValue = getParentId();
	  	isFieldDirty = isParentArtifactDirty();
	  	Artifact currentParentArtifact = getParentArtifact();
	  	setParentArtifactDirty(false);
	  
	  	setParentId(newStringFieldValue);
	  	
	  	if (isFieldDirty && !equals(newStringFieldValue,currentStringFieldValue)) {
		    setParentArtifactDirty(true);
		    setParentId(currentStringFieldValue);
		    setParentArtifact(currentParentArtifact);
	  	} else if (getParentArtifact() != null
	  			&& !equals(getParentId(),getParentArtifact().getId()))
	  	{
	  	  setParentArtifact(null);
	  	}
	  	
	  	// The two autosum flags follow the same steps, comparing the boolean values directly.
	  	boolean newBoolFieldValue = source.isAutosumEfforts();
	  	boolean currentBoolFieldValue = isAutosumEfforts();
	  	isFieldDirty = isAutosumEffortsDirty();
	  	setAutosumEffortsDirty(false);

	  	if (newBoolFieldValue != currentBoolFieldValue) {
	  	    setAutosumEfforts(newBoolFieldValue);
	  	    
	  	  if (isFieldDirty) {
	  	    setAutosumEffortsDirty(true);
	  	    setAutosumEfforts(currentBoolFieldValue);
	  	  }
    	}
	  	
	  	newBoolFieldValue = source.isAutosumPoints();
	  	currentBoolFieldValue = isAutosumPoints();
	  	isFieldDirty = isAutosumPointsDirty();
	  	setAutosumPointsDirty(false);

	  	if (newBoolFieldValue != currentBoolFieldValue) {
	  	    setAutosumPoints(newBoolFieldValue);
	  	    
	  	  if (isFieldDirty) {
	  	    setAutosumPointsDirty(true);
	  	    setAutosumPoints(currentBoolFieldValue);
	  	  }
    	}
	  	
	  	// The team id follows the same steps.
	  	newStringFieldValue = source.getTeamId();
	  	currentStringFieldValue = getTeamId();
	  	isFieldDirty = isTeamIdDirty();
	  	setTeamIdDirty(false);
	  	
	  	if (!equals(newStringFieldValue,currentStringFieldValue)) {
	  	    setTeamId(newStringFieldValue);
	  	    
	  	  if (isFieldDirty) {
	  	    setTeamIdDirty(true);
	  	    setTeamId(currentStringFieldValue);
	  	  }
    	}
	}
	
	/**
	 * String equality that accepts nulls: the same reference, including two nulls, or equal
	 * contents returns true, and one null with one non-null returns false. Because it is static
	 * and takes two Strings, the two-argument equals calls in this class resolve to it.
	 */
	private static boolean equals(String s1, String s2) {		
		if (s1 == s2
				|| (s1 != null && s1.equals(s2))
				|| (s2 != null && s2.equals(s1)))
		{
			return true;
		}
		return false;
	}

}
