/*
 * Holds a link between an origin object and a target object, each with an id, a title and a
 * version, plus the link's description, creator and creation date. The integer constants name the
 * kinds of object a link can point to. getAssociationType picks one of them by matching the start
 * of the target id, and the origin id is never inspected.
 */
package com.galroto.ee.model;

import java.util.Date;

public class Association {

	private String originId;
	private String originTitle;
	/**
	 * Versions hold 0 until they are set, and nothing here checks their values.
	 */
	private int originVersion;
	private String targetId;
	private String targetTitle;
	private int targetVersion;
	private String description;
	private String createdBy;
	private String creatorFullName;
	/**
	 * The setter stores the caller's Date object and the getter returns that same object, so later
	 * changes the caller makes to it show through here.
	 */
	private Date dateCreated;
	
	/**
	 * Returned when no known prefix matches. The other constants are the values getAssociationType
	 * returns for a matched prefix.
	 */
	public static final int UNKNOWN = -1;
	public static final int ARTIFACT = 0;
	public static final int TASK = 1;
	public static final int DOCUMENT = 2;
	public static final int FRS_FILE = 3;
	public static final int COMMENT = 4;
	public static final int DOCUMENT_FOLDER = 5;
	public static final int DOCUMENT_REVIEW = 6;
	public static final int FORUM = 7;
	public static final int NEWS = 8;
	public static final int PAGE = 9;
	public static final int PACKAGE = 10;
	public static final int POST = 11;
	public static final int PROJECT = 12;
	public static final int FRS_RELEASE = 13;
	public static final int REPORT = 14;
	public static final int REPS = 15;
	public static final int SEARCH = 16;
	public static final int TASK_GROUP = 17;
	public static final int TOPIC = 18;
	public static final int TRACKER = 19;
	public static final int USER = 20;
	public static final int WIKI = 21;
	public static final int BUILD = 22;
		
	public String getOriginId() {
		return originId;
	}
	public void setOriginId(String originId) {
		this.originId = originId;
	}
	public String getOriginTitle() {
		return originTitle;
	}
	public void setOriginTitle(String originTitle) {
		this.originTitle = originTitle;
	}
	public int getOriginVersion() {
		return originVersion;
	}
	public void setOriginVersion(int originVersion) {
		this.originVersion = originVersion;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public String getTargetTitle() {
		return targetTitle;
	}
	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}
	public int getTargetVersion() {
		return targetVersion;
	}
	public void setTargetVersion(int targetVersion) {
		this.targetVersion = targetVersion;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public String getCreatorFullName() {
		return creatorFullName;
	}
	public void setCreatorFullName(String creatorFullName) {
		this.creatorFullName = creatorFullName;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	/**
	 * Tests prefixes in a fixed order and returns on the first match, so a longer prefix must be
	 * tested before any shorter prefix it begins with. For example, "taskgrp12" yields TASK_GROUP
	 * while "task12" yields TASK. Matching is case-sensitive, so "ARTF1" gives UNKNOWN, and a null
	 * targetId throws NullPointerException because startsWith is called on it.
	 */
	public int getAssociationType() {
		
		if (targetId.startsWith("artf")) {
			return ARTIFACT;
		} else if (targetId.startsWith("taskgrp")) {
			return TASK_GROUP; // order is important since taskgrp contains task
		} else if (targetId.startsWith("task")) {
			return TASK;
		} else if (targetId.startsWith("docf")) {
			return DOCUMENT_FOLDER; // order is important since docf contains doc
		} else if (targetId.startsWith("docr")) {
			return DOCUMENT_REVIEW; // order is important since docr contains doc
		} else if (targetId.startsWith("frs")) {
			// No id can start with both "frs" or "cmmt" and "doc", so placing these two tests
			// ahead of the doc test does not change any result.
			return FRS_FILE;
		} else if (targetId.startsWith("cmmt")) {
			return COMMENT;
		} else if (targetId.startsWith("doc")) {
			return DOCUMENT;
		} else if (targetId.startsWith("forum")) {
			return FORUM;
		} else if (targetId.startsWith("news")) {
			return NEWS;
		} else if (targetId.startsWith("page")) {
			return PAGE;
		} else if (targetId.startsWith("pkg")) {
			return PACKAGE;
		} else if (targetId.startsWith("post")) {
			return POST;
		} else if (targetId.startsWith("proj")) {
			return PROJECT;
		} else if (targetId.startsWith("rel")) {
			// "report" and "reps" cannot start with "rel", so these three tests do not depend on
			// each other's order.
			return FRS_RELEASE;
		} else if (targetId.startsWith("report")) {
			return REPORT;
		} else if (targetId.startsWith("reps")) {
			return REPS;
		} else if (targetId.startsWith("srch")) {
			return SEARCH;
		} else if (targetId.startsWith("topc")) {
			return TOPIC;
		} else if (targetId.startsWith("tracker")) {
			return TRACKER;
		} else if (targetId.startsWith("user")) {
			return USER;
		} else if (targetId.startsWith("wiki")) {
			return WIKI;
		} else if (targetId.startsWith("build")) {
			return BUILD;
		} else {
			return UNKNOWN;
		}
	}
}
