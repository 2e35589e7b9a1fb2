package com.galroto.ee.model;

import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.planning.PlanningFolderSummaryDO;

import java.util.Date;

/**
 * A planning folder of a project (a release, an iteration or a standard
 * folder), with its capacities and, when read with it, its effort summary.
 */
public class PlanningFolder implements Comparable<PlanningFolder> {

	/**
	 * The status class of hidden planning folders.
	 */
	public static final String STATUS_CLASS_HIDE = "Hide"; //$NON-NLS-1$

	/**
	 * The status class of frozen planning folders: they take no more items.
	 */
	public static final String STATUS_CLASS_FREEZE = "Freeze"; //$NON-NLS-1$

	private String id;
	private String title;
	private String description;
	private String projectId;
	private String parentFolderId;
	private PlanningFolder parentPlanningFolder;
	private Date startDate;
	private Date endDate;
	private String status;
	private String statusClass;
	private String releaseId;
	private String releaseTitle;
	private int capacity = -1;
	private int pointsCapacity = -1;
	private String trackerUnitId;
	private String burndownViewMode;
	private String folderType;
	private int sequence;
	private PlanningFolderSummaryDO summary;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * @return the id of the parent: a planning folder, or the planning
	 *         application of the project ({@code PlanningApp...}) for top-level
	 *         folders
	 */
	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	/**
	 * @return the parent planning folder, or null for top-level folders (or
	 *         when it was not set)
	 */
	public PlanningFolder getParentPlanningFolder() {
		return parentPlanningFolder;
	}

	public void setParentPlanningFolder(PlanningFolder parentPlanningFolder) {
		this.parentPlanningFolder = parentPlanningFolder;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the planning status, or null if the folder has none
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the class of the status: {@code Open}, {@code Close},
	 *         {@link #STATUS_CLASS_HIDE} or {@link #STATUS_CLASS_FREEZE}, or
	 *         null if the folder has no status
	 */
	public String getStatusClass() {
		return statusClass;
	}

	/**
	 * @param statusClass
	 *            the class of the status: {@code Open}, {@code Close},
	 *            {@link #STATUS_CLASS_HIDE} or {@link #STATUS_CLASS_FREEZE}
	 */
	public void setStatusClass(String statusClass) {
		this.statusClass = statusClass;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public String getReleaseTitle() {
		return releaseTitle;
	}

	public void setReleaseTitle(String releaseTitle) {
		this.releaseTitle = releaseTitle;
	}

	/**
	 * @return the effort capacity, -1 if none is set
	 */
	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * @return the points capacity, -1 if none is set
	 */
	public int getPointsCapacity() {
		return pointsCapacity;
	}

	public void setPointsCapacity(int pointsCapacity) {
		this.pointsCapacity = pointsCapacity;
	}

	public String getTrackerUnitId() {
		return trackerUnitId;
	}

	public void setTrackerUnitId(String trackerUnitId) {
		this.trackerUnitId = trackerUnitId;
	}

	/**
	 * @return {@code points} or {@code effort}, or null if not set
	 */
	public String getBurndownViewMode() {
		return burndownViewMode;
	}

	public void setBurndownViewMode(String burndownViewMode) {
		this.burndownViewMode = burndownViewMode;
	}

	/**
	 * @return {@code standard}, {@code release} or {@code iteration}
	 */
	public String getFolderType() {
		return folderType;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}

	/**
	 * @return the position of this folder in the list of the server
	 */
	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the effort and points summary, or null if the folder was read
	 *         without it
	 */
	public PlanningFolderSummaryDO getSummary() {
		return summary;
	}

	public void setSummary(PlanningFolderSummaryDO summary) {
		this.summary = summary;
	}

	public boolean isHidden() {
		return STATUS_CLASS_HIDE.equals(statusClass);
	}

	public boolean isFrozen() {
		return STATUS_CLASS_FREEZE.equals(statusClass);
	}

	/**
	 * @return true if this folder or one of its parents is hidden or frozen
	 */
	public boolean isHiddenOrFrozen() {
		PlanningFolder folder = this;
		while (folder != null) {
			if (folder.isHidden() || folder.isFrozen()) {
				return true;
			}
			folder = folder.getParentPlanningFolder();
		}
		return false;
	}

	/**
	 * @return the URL of the burndown chart of this folder on the site
	 */
	public String getBurndownPath(SourceForgeSite site) {
		return getChartPath(site, "burndown"); //$NON-NLS-1$
	}

	/**
	 * @return the URL of the chart of open items by priority
	 */
	public String getOpenByPriorityPath(SourceForgeSite site) {
		return getChartPath(site, "openByPriority"); //$NON-NLS-1$
	}

	/**
	 * @return the URL of the chart of open versus closed items
	 */
	public String getOpenVsClosedPath(SourceForgeSite site) {
		return getChartPath(site, "openVsClosed"); //$NON-NLS-1$
	}

	/**
	 * @return the URL of the capacity chart
	 */
	public String getCapacityPath(SourceForgeSite site) {
		return getChartPath(site, "capacity"); //$NON-NLS-1$
	}

	private String getChartPath(SourceForgeSite site, String chart) {
		String url = site.getSiteUrl();
		if (url.endsWith("/")) { //$NON-NLS-1$
			url = url.substring(0, url.length() - 1);
		}
		return url + "/sf/planning/do/viewChart/" + id + "?chart=" + chart; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Orders the folders as the server lists them.
	 */
	public int compareTo(PlanningFolder compareTo) {
		return Integer.compare(sequence, compareTo.sequence);
	}

	/**
	 * @return the titles from the top-level folder down to this one, e.g.
	 *         "Release 1 > Sprint 2"
	 */
	public String toString() {
		StringBuilder path = new StringBuilder(String.valueOf(title));
		for (PlanningFolder parent = parentPlanningFolder; parent != null; parent = parent.getParentPlanningFolder()) {
			path.insert(0, parent.getTitle() + " > "); //$NON-NLS-1$
		}
		return path.toString();
	}
}
