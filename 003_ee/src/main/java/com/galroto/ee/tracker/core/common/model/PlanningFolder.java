package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A planning folder of a project, as listed by the server.
 */
public class PlanningFolder implements Serializable, Comparable<PlanningFolder> {

	/**
	 * The status class of frozen planning folders.
	 */
	private static final String STATUS_CLASS_FREEZE = "Freeze"; //$NON-NLS-1$

	/**
	 * The status class of hidden planning folders.
	 */
	private static final String STATUS_CLASS_HIDE = "Hide"; //$NON-NLS-1$

	private String planningFolderId;
	private String title;
	private String description;
	private String path;
	private String projectId;
	private String parentFolderId;
	private PlanningFolder parentPlanningFolder;
	private String releaseId;
	private Date startDate;
	private Date endDate;
	private int capacity;
	private String status;
	private String statusClass;
	private int sequence;

	private static final long serialVersionUID = -4412716364312367358L;

	public String getPlanningFolderId() {
		return this.planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * @return the id of the parent: a planning folder, or the planning
	 *         application of the project for top-level folders
	 */
	public String getParentFolderId() {
		return this.parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	/**
	 * @return the parent planning folder, or null for top-level folders
	 */
	public PlanningFolder getParentPlanningFolder() {
		return this.parentPlanningFolder;
	}

	public void setParentPlanningFolder(PlanningFolder parentPlanningFolder) {
		this.parentPlanningFolder = parentPlanningFolder;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the status class, or null if the server has no planning
	 *         statuses
	 */
	public String getStatusClass() {
		return this.statusClass;
	}

	public void setStatusClass(String statusClass) {
		this.statusClass = statusClass;
	}

	/**
	 * Sets the position of this folder in the list of the server.
	 * 
	 * @param sequence
	 *            the position, from 0
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Tells whether this folder or one of its parents is hidden or frozen.
	 * 
	 * @return true if hidden or frozen
	 */
	public boolean isHiddenOrFrozen() {
		PlanningFolder folder = this;
		while (folder != null) {
			if (STATUS_CLASS_HIDE.equals(folder.getStatusClass())
					|| STATUS_CLASS_FREEZE.equals(folder.getStatusClass())) {
				return true;
			}
			folder = folder.getParentPlanningFolder();
		}
		return false;
	}

	/**
	 * @return the titles from the top-level folder down to this one, e.g.
	 *         "Release 1 > Sprint 2"
	 */
	public String toString() {
		if (parentPlanningFolder == null) {
			return getTitle();
		} else {
			StringBuffer fullPathString = new StringBuffer(getTitle());
			PlanningFolder parent = parentPlanningFolder;
			while (parent != null) {
				fullPathString.insert(0, parent.getTitle() + " > "); //$NON-NLS-1$
				parent = parent.getParentPlanningFolder();
			}
			return fullPathString.toString();
		}
	}

	/**
	 * Orders the folders as the server lists them.
	 */
	public int compareTo(PlanningFolder compareTo) {
		return Integer.compare(this.sequence, compareTo.sequence);
	}

}
