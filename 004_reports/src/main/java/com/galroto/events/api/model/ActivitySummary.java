package com.galroto.events.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An activity of the events API: a build, a commit, a work item, a review or
 * a custom event, as the <code>activities</code> query returns it.
 */
public class ActivitySummary {

	@SerializedName("_type")
	private String type;

	private String id;

	private String sourceId;

	private String projectId;

	private String remoteId;

	private String title;

	private Date createdAt;

	private String createdBy;

	/**
	 * The kind of activity, e.g. <code>BuildSummary</code> or
	 * <code>ReviewRequestSummary</code>.
	 */
	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id of the event source the activity came from.
	 */
	public String getSourceId() {
		return sourceId;
	}

	public String getProjectId() {
		return projectId;
	}

	/**
	 * The id the activity has in its source, e.g. the build number, the commit
	 * id or the artifact id.
	 */
	public String getRemoteId() {
		return remoteId;
	}

	public String getTitle() {
		return title;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

}
