/*
 * Carries one artifact's data across the REST layer as an immutable JSON object: ids, text fields,
 * effort and point numbers, dates, and readable names for the related project, folders and users.
 * Jackson fills it through the constructor, where every parameter names its JSON key, and writes
 * it back through the annotated getters, which use the same keys. Unknown input keys are ignored.
 * Null reference fields are omitted on output, while the int and boolean fields are always written
 * because they cannot be null.
 */
package com.galroto.ee.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleArtifact {

    private final String id;
    private final String title;
    private final String description;
    private final String projectId;
    private final String path;
    private final String folderId;
    private final String category;
    private final String group;
    private final String status;
    private final String statusClass;
    private final String customer;
    /**
     * The int fields cannot hold null, so with Jackson's default settings a key that is absent or
     * null in the input leaves them at 0, which reads the same as a real zero.
     */
    private final int priority;
    private final int estimatedEffort;
    private final int actualEffort;
    private final int remainingEffort;
    /**
     * autoSumming and autoSummingPoints are stored flags only; this class does not recompute
     * efforts or points from them.
     */
    private final boolean autoSumming;
    private final int points;
    private final boolean autoSummingPoints;
    /**
     * A Date field stays null when its key is missing, and is then left out of the output.
     */
    private final Date closeDate;
    /**
     * Several values come as an id with a readable companion: assignedTo with assignedToFullname,
     * createdBy with createdByFullname, folderId with folderTitle and folderPath, projectId with
     * projectTitle and projectPath, planningFolderId with planningFolderTitle; the class stores
     * both sides and does not check that they agree.
     */
    private final String assignedTo;
    private final String teamId;
    private final String planningFolderId;
    private final String createdBy;
    private final Date lastModifiedDate;
    private final Date createdDate;
    /**
     * version is a plain int copied from the input; nothing here compares or increments it.
     */
    private final int version;
    private final String folderTitle;
    private final String folderPath;
    private final String projectTitle;
    private final String projectPath;
    private final String createdByFullname;
    private final String assignedToFullname;
    private final String planningFolderTitle;

    /**
     * The 33 parameters are positional for Java callers and many neighbours share a type, so
     * swapping two Strings or two ints, such as actualEffort and remainingEffort, still compiles;
     * match them by their JSON names. The effort order here is estimated, actual, remaining,
     * whereas EffortSummary's constructor takes estimated, remaining, actual.
     */
    public SimpleArtifact(@JsonProperty("id") String id,
                          @JsonProperty("title") String title,
                          @JsonProperty("description") String description,
                          @JsonProperty("projectId") String projectId,
                          @JsonProperty("path") String path,
                          @JsonProperty("folderId") String folderId,
                          @JsonProperty("category") String category,
                          @JsonProperty("group") String group,
                          @JsonProperty("status") String status,
                          @JsonProperty("statusClass") String statusClass,
                          @JsonProperty("customer") String customer,
                          @JsonProperty("priority") int priority,
                          @JsonProperty("estimatedEffort") int estimatedEffort,
                          @JsonProperty("actualEffort") int actualEffort,
                          @JsonProperty("remainingEffort") int remainingEffort,
                          @JsonProperty("autoSumming") boolean autoSumming,
                          @JsonProperty("points") int points,
                          @JsonProperty("autoSummingPoints") boolean autoSummingPoints,
                          @JsonProperty("closeDate") Date closeDate,
                          @JsonProperty("assignedTo") String assignedTo,
                          @JsonProperty("teamId") String teamId,
                          @JsonProperty("planningFolderId") String planningFolderId,
                          @JsonProperty("createdBy") String createdBy,
                          @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                          @JsonProperty("createdDate") Date createdDate,
                          @JsonProperty("version") int version,
                          @JsonProperty("folderTitle") String folderTitle,
                          @JsonProperty("folderPath") String folderPath,
                          @JsonProperty("projectTitle") String projectTitle,
                          @JsonProperty("projectPath") String projectPath,
                          @JsonProperty("createdByFullname") String createdByFullname,
                          @JsonProperty("assignedToFullname") String assignedToFullname,
                          @JsonProperty("planningFolderTitle") String planningFolderTitle) {

        // Values are stored exactly as passed, with no trimming, defaulting or range checks, so
        // negative efforts or an empty title pass through unchanged.
        this.id = id;
        this.title = title;
        this.description = description;
        this.projectId = projectId;
        this.path = path;
        this.folderId = folderId;
        this.category = category;
        this.group = group;
        this.status = status;
        this.statusClass = statusClass;
        this.customer = customer;
        this.priority = priority;
        this.estimatedEffort = estimatedEffort;
        this.actualEffort = actualEffort;
        this.remainingEffort = remainingEffort;
        this.autoSumming = autoSumming;
        this.points = points;
        this.autoSummingPoints = autoSummingPoints;
        this.closeDate = closeDate;
        this.assignedTo = assignedTo;
        this.teamId = teamId;
        this.planningFolderId = planningFolderId;
        this.createdBy = createdBy;
        this.lastModifiedDate = lastModifiedDate;
        this.createdDate = createdDate;
        this.version = version;
        this.folderTitle = folderTitle;
        this.folderPath = folderPath;
        this.projectTitle = projectTitle;
        this.projectPath = projectPath;
        this.createdByFullname = createdByFullname;
        this.assignedToFullname = assignedToFullname;
        this.planningFolderTitle = planningFolderTitle;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @JsonProperty("folderId")
    public String getFolderId() {
        return folderId;
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("group")
    public String getGroup() {
        return group;
    }

    @JsonProperty("status")
    public String getStatus() {
        // status and statusClass are free strings here; the taskboard constants name values such
        // as Open and Close, but nothing in this class limits them to those.
        return status;
    }

    @JsonProperty("statusClass")
    public String getStatusClass() {
        return statusClass;
    }

    @JsonProperty("customer")
    public String getCustomer() {
        return customer;
    }

    @JsonProperty("priority")
    public int getPriority() {
        return priority;
    }

    @JsonProperty("estimatedEffort")
    public int getEstimatedEffort() {
        return estimatedEffort;
    }

    @JsonProperty("actualEffort")
    public int getActualEffort() {
        return actualEffort;
    }

    @JsonProperty("remainingEffort")
    public int getRemainingEffort() {
        return remainingEffort;
    }

    /**
     * The key is set explicitly as autoSumming, so output uses the same name that the constructor
     * reads.
     */
    @JsonProperty("autoSumming")
    public boolean isAutoSumming() {
        return autoSumming;
    }

    @JsonProperty("points")
    public int getPoints() {
        return points;
    }

    @JsonProperty("autoSummingPoints")
    public boolean isAutoSummingPoints() {
        return autoSummingPoints;
    }

    @JsonProperty("closeDate")
    public Date getCloseDate() {
        return closeDate;
    }

    @JsonProperty("assignedTo")
    public String getAssignedTo() {
        return assignedTo;
    }

    @JsonProperty("teamId")
    public String getTeamId() {
        return teamId;
    }

    @JsonProperty("planningFolderId")
    public String getPlanningFolderId() {
        return planningFolderId;
    }

    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("lastModifiedDate")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @JsonProperty("folderTitle")
    public String getFolderTitle() {
        return folderTitle;
    }

    @JsonProperty("folderPath")
    public String getFolderPath() {
        return folderPath;
    }

    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return projectTitle;
    }

    @JsonProperty("projectPath")
    public String getProjectPath() {
        return projectPath;
    }

    @JsonProperty("createdByFullname")
    public String getCreatedByFullname() {
        return createdByFullname;
    }

    @JsonProperty("assignedToFullname")
    public String getAssignedToFullname() {
        return assignedToFullname;
    }

    /**
     * Like the other readable names, planningFolderTitle is null when the input lacks it, and is
     * then left out of output.
     */
    @JsonProperty("planningFolderTitle")
    public String getPlanningFolderTitle() {
        return planningFolderTitle;
    }
}
