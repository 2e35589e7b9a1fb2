/*
 * Gathers shared string constants for the taskboard: default icon file names, the integration data
 * namespace and key, a tracker id, artifact field names, status values, status classes and a
 * setting key. As interface fields they are implicitly public, static and final, and any
 * implementing class can use them without qualification.
 */
package com.galroto.ee.taskboard;

public interface ITaskBoardConstants
{
    /**
     * Icon values are bare file names, without a path.
     */
    public final static String DEFAULT_TRACKER_ICON_STORIES = "icon_41.png";
    public final static String DEFAULT_TRACKER_ICON_TASKS = "icon_35.png";
    
	// integration data key for the taskboard settings in a project node
	public final static String INTEGRATION_DATA_NAMESPACE = "taskboard";
	/**
	 * Lookups made through these two constants find only data stored under exactly these strings,
	 * so changing either one leaves values kept under the old strings unreachable.
	 */
	public final static String INTEGRATION_DATA_KEY_CONFIGURATIONS = "configurations";
    
    // New tracker id
    public final static String TRACKER_ID_NEW = "New";
    
    // Field Names
    public final static String FIELD_NAME_PRIORITY = "priority";
    /**
     * Field names are matched as plain strings, so a typo here is not caught by the compiler.
     */
    public final static String FIELD_NAME_ASSIGNED_TO = "assignedTo";
    public final static String FIELD_NAME_PLANNING_FOLDER = "planningFolder";
    public final static String FIELD_NAME_POINTS = "points";
    public final static String FIELD_NAME_ESTIMATED_EFFORT = "estimatedEffort";
    public final static String FIELD_NAME_REMAINING_EFFORT = "remainingEffort";
    public final static String FIELD_NAME_ACTUAL_EFFORT = "actualEffort";
    public final static String FIELD_NAME_STATUS = "status";
    public final static String FIELD_NAME_GROUP = "group";
    public final static String FIELD_NAME_CUSTOMER = "customer";
    public final static String FIELD_NAME_CATEGORY = "category";
    public final static String FIELD_NAME_REPORTED_IN_RELEASE = "reportedInRelease";
    public final static String FIELD_NAME_RESOLVED_IN_RELEASE = "resolvedInRelease";
    public final static String FIELD_NAME_AUTOSUMMING = "autosumming";
    public final static String FIELD_NAME_AUTOSUMMING_POINTS = "autoSummingPoints";
    public final static String FIELD_NAME_TEAM = "team";
    
    // Status values
    public final static String STATUS_VALUE_OPEN = "Open";
    public final static String STATUS_VALUE_DONE = "Done";
    public final static String STATUS_VALUE_NOT_STARTED = "Not Started";
    public final static String STATUS_VALUE_IMPEDED = "Impeded";
    public final static String STATUS_VALUE_IN_PROGRESS = "In Progress";
    
    // Status value classes
    public final static String STATUS_VALUE_CLASS_OPEN = "Open";
    /**
     * Status classes sit apart from the status values; "Open" here is a class, distinct from the
     * identically spelled status value above.
     */
    public final static String STATUS_VALUE_CLASS_CLOSE = "Close";
    
    public final static String SHOW_CLOSED_STORIES = "taskboardShowClosedStories";
}
