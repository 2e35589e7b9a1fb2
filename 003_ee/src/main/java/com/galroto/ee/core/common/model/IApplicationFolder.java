package com.galroto.ee.core.common.model;

/**
 * Abstraction of application folders such as trackers, planning folders and task
 * groups.
 */
public interface IApplicationFolder extends IFieldContainer {
	/**
	 * The folder identifier prefix for trackers.
	 */
	public static final String TRACKER_ID_PREFIX = "tracker";

	/**
	 * The item identifier prefix for planning folders.
	 */
	public static final String PLANNING_FOLDER_ID_PREFIX = "plan";

	/**
	 * The task group identifier prefix for task groups.
	 */
	public static final String TASKGROUP_ID_PREFIX = "taskgrp";

	/**
	 * The item identifier prefix for trackers corresponds to the artf prefix.
	 */
	public static final String TRACKER_ITEM_PREFIX = "artf";

	/**
	 * The item identifier prefix for task groups corresponds to the task prefix.
	 */
	public static final String TASKGROUP_ITEM_PREFIX = "task";

	/**
	 * The folder identifier for releases.
	 */
	public static final String RELEASE_ID_PREFIX = "rel";

	/**
	 * Returns the container description.
	 * 
	 * @return container description
	 */
	String getDescription();

	/**
	 * Returns the container id.
	 * 
	 * @return container id.
	 */
	String getId();

	/**
	 * Returns the container path.
	 * 
	 * @return container path
	 */
	String getPath();

	/**
	 * Returns the container title.
	 * 
	 * @return container title
	 */
	String getTitle();

	/**
	 * Returns the parent container id.
	 * 
	 * @return parent container id
	 */
	String getParentFolderId();

	/**
	 * Returns the project id.
	 * 
	 * @return container project id
	 */
	String getProjectId();
	
	/**
	 * Returns this type of folder's identifier
	 */
	String getFolderIdentifier();

	/**
	 * Returns the items' identifier of this folder type.
	 * 
	 * @return the item identifier of this folder type, e.g. artf for trackers or
	 *         task for task groups.
	 */
	String getItemIdentifier();
	
	/**
	 * Returns whether this application folder supports user-defined fields
	 * or not. 
	 */
	boolean supportsUserDefinedFields();

}
