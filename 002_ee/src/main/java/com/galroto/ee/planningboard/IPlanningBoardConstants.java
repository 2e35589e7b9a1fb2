/*
 * Collects the string names used by the planning board: the integration-data namespace and key,
 * labels for artifact fields and summary totals, and the names of views and modes. All of them are
 * plain strings, so any comparison against them must match case and spacing exactly.
 */
package com.galroto.ee.planningboard;

public interface IPlanningBoardConstants
{

    // Namespaces
    public static final String INTEGRATION_DATA_NAMESPACE = "planningboard";

    // Keys
    public static final String INTEGRATION_DATA_KEY_CONFIGURATIONS = "configurations";

    /**
     * Field labels are human-readable, with spaces and capitals. For example, PLANNING_FOLDER is
     * "Planning Folder", so "planning folder" or "PlanningFolder" would not match it.
     */
    public static final String SUMMARY = "Summary";

    public static final String DESCRIPTION = "Description";

    public static final String PLANNING_FOLDER = "Planning Folder";

    public static final String ASSIGNED_TO = "Assigned To"; // Artifact assigned to

    public static final String STORY_POINTS = "Story Points";

    // Artifact category
    public static final String CATEGORY = "Category";

    // Customer name
    public static final String CUSTOMER = "Customer";

    public static final String REPORTED_IN_RELEASE = "Reported in Release";

    public static final String RESOLVED_IN_RELEASE = "Resolved in Release";

    /**
     * CALCULATE_EFFORT and CALCULATE_POINTS are separate labels. One concerns effort and the other
     * points, in parallel with CAPACITY and POINTS_CAPACITY below.
     */
    public static final String CALCULATE_EFFORT = "Calculate Effort";

    public static final String CALCULATE_POINTS = "Calculate Points";

    public static final String TEAM = "Team";

    public static final String GROUP = "Group";

    public static final String STATUS = "Status";

    public static final String PRIORITY = "Priority";

    // Effort
    public static final String ESTIMATED_EFFORT = "Estimated Effort";

    /**
     * The three effort labels each have a matching total below; for example, ACTUAL_EFFORT pairs
     * with ACTUAL_EFFORT_TOTAL. Each total label is its field label followed by " Total".
     */
    public static final String ACTUAL_EFFORT = "Actual Effort";

    public static final String REMAINING_EFFORT = "Remaining Effort";

    public static final String PARENT_CHILD_INFORMATION = "Parent/Child Information";

    public static final String SUBMITTED_BY = "Submitted by";

    // Creation date
    public static final String SUBMITTED_ON = "Submitted on";

    // modification date
    public static final String MODIFIED_ON = "Modified on";

    public static final String START_DATE = "Start Date";

    public static final String END_DATE = "End Date";
    
    /**
     * CAPACITY and POINTS_CAPACITY are two distinct labels. A value looked up under one is not
     * found under the other.
     */
    public static final String CAPACITY = "Capacity";
    
    public static final String POINTS_CAPACITY = "Points Capacity";

    // ------------------------------------------------------------------
    // Summary totals
    // ------------------------------------------------------------------

    // Open Artifacts
    public static final String OPEN_ARTIFACTS_TOTAL = "Open Artifacts Total";

    // Closed Artifacts
    public static final String CLOSED_ARTIFACTS_TOTAL = "Closed Artifacts Total";

    // Story Points
    public static final String STORY_POINTS_TOTAL = "Story Points Total";

    // Open Story Points
    public static final String OPEN_POINTS_TOTAL = "Open Points Total";

    // Closed Story Points
    public static final String CLOSED_POINTS_TOTAL = "Closed Points Total";

    // Estimated Effort
    public static final String ESTIMATED_EFFORT_TOTAL = "Estimated Effort Total";

    // Actual Effort
    public static final String ACTUAL_EFFORT_TOTAL = "Actual Effort Total";

    // Remaining Effort
    public static final String REMAINING_EFFORT_TOTAL = "Remaining Effort Total";

    /**
     * Labels for owner and membership values. MEMBER_COUNT and MEMBER_LIST are separate keys, so a
     * count and a list are kept under different names.
     */
    public static final String OWNER = "Owner";

    public static final String MEMBER_COUNT = "Member Count";

    public static final String MEMBER_LIST = "Member List";

    /**
     * RANK is "rank" and RANK_FRIENDLY_NAME is "Rank". They differ only in case, so a
     * case-insensitive comparison cannot tell the key from its display name.
     */
    public static final String RANK = "rank";

    public static final String RANK_FRIENDLY_NAME = "Rank";

    // ------------------------------------------------------------------------
    // Views
    // ------------------------------------------------------------------------
    public static final String VIEW_SUMMARIES = "Summaries";

    /**
     * The four view names are compared as exact strings; for example, VIEW_CARDS is "Cards".
     */
    public static final String VIEW_CARDS = "Cards";

    public static final String VIEW_COLUMNS = "Columns";

    public static final String VIEW_LIST = "List";

    // ------------------------------------------------------------------------
    // Modes
    // ------------------------------------------------------------------------
    public static final String DEFAULT = "Default";

    /**
     * Mode names are plural, while the matching field labels are singular; for example, MODE_TEAM
     * is "Teams" but TEAM is "Team". A mode string therefore cannot be used as a field label
     * directly.
     */
    public static final String MODE_PLANNING_FOLDER = "Planning Folders";

    public static final String MODE_ASSIGNEE = "Assignees";

    public static final String MODE_PRIORITY = "Priorities";

    public static final String MODE_TEAM = "Teams";
}
