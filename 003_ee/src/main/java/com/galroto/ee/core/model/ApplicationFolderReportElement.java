/*
 * Enumerates the report elements an application folder item can carry, each with a display label,
 * an XML tag that also serves as key, hidden and read-only flags, and a display type string.
 * Callers read these through the IReportElement getters; toString gives the label and getKind is
 * derived from the hidden flag. UNKNOWN is the fallback entry.
 */
package com.galroto.ee.core.model;

public enum ApplicationFolderReportElement implements IReportElement {

	ACTUALHOURS("Actual Hours:", "actualHours", false, false, "shortText"),
    /**
     * ACTUALHOURS and ACTUALHOURS2 share the tag "actualHours" and differ only in label, so
     * matching by tag or key string cannot tell them apart; ESTIMATEDHOURS and ESTIMATEDHOURS2
     * pair up the same way on "estimatedHours".
     */
    ACTUALHOURS2("Actual Effort:", "actualHours", false, false, "shortText"),
	ACTUALEFFORT("Actual Effort:", "actualEffort", false, false, "shortText"),
    ASSIGNEDTO("Assigned To:", "assignedTo", false, false, "shortText"),
	/**
	 * ASSIGNEDTOFULLNAME and DESCRIPTION are hidden but not read-only, so they stay out of view
	 * while their values can still change.
	 */
	ASSIGNEDTOFULLNAME("Assigned To Full Name:", "assignedToFullName", true, false, "shortText"),
	DESCRIPTION("Description:", "description", true, false, "longRichText"),
	AUTOSUMMINGEFFORTS("Sum effort from children","autosummingEfforts", false, false, "boolean"),
	/**
	 * Shares its label with AUTOSUMMINGEFFORTS but has a different tag, so the two look the same
	 * when shown by label.
	 */
	AUTOSUMMING("Sum effort from children", "autosumming", false, false, "boolean"),
	ESTIMATEDHOURS("Estimated Hours:", "estimatedHours", false, false, "shortText"),
	ESTIMATEDHOURS2("Estimated Effort:", "estimatedHours", false, false, "shortText"),
    ESTIMATEDEFFORT("Estimated Effort:", "estimatedEffort", false, false, "shortText"),
    REMAININGEFFORT("Remaining Effort:","remainingEffort", false, false, "shortText"),
	AUTOSUMMINGPOINTS("Sum points from children", "autoSummingPoints", false, false, "boolean"),
	POINTS("Story Points:", "points", false, false, "shortText"),
	PLANNINGFOLDER("Planning Folder:", "planningFolder", false, false, "shortText"),

	// non-user-editable fields
	FOLDERID("Folder Id:", "folderId", true, true, "shortText"),
	FOLDERTITLE("Folder Title:", "folderTitle",  true, true, "shortText"),
	PROJECTID("Project Id:", "projectId", true, true, "shortText"),
	PROJECTTITLE("Project Title:", "projectTitle", true, true, "shortText"),

	ID("ID:", "id", true, true, "shortText"),
	LASTMODIFIEDDATE("Modified:", "lastModifiedDate", true, true, "date"),
	PRIORITY("Priority:", "priority", false, false, "singleSelect"),
	STATUS("Status:", "status", false, false, "singleSelect"),
	STATUSCLASS("Status Class:", "statusClass", true, true, "shortText"),

    TEAM("Team:", "team", false, false, "shortText"),
	/**
	 * Accomplished, planned and issues are hidden but left editable.
	 */
	ACCOMPLISHED("Accomplished:", "accomplished", true, false, "shortText"),
	PLANNED("Planned:", "planned", true, false, "shortText"),
	ISSUES("Issues:", "issues", true, false, "shortText"),
	CREATEDBY("Created By:", "createdBy", true, true, "shortText"),
	CREATEDBYFULLNAME("Created By Full Name:", "createdByFullName", true, true, "shortText"),
	CREATEDDATE("Submitted:", "createdDate", true, true, "date"),
	/**
	 * The display type is null here, so getType returns null for this element and callers of
	 * getType must allow for that.
	 */
	VERSION("Version:", "version", true, true, null), // FIXME! type?
	ASSOCIATIONS("Associations", "associations", true, true, "shortText" ), // FIXME! type?
	ASSOCIATION_DATE("Date", "associationDate", true, true, "date" ),
	ASSOCIATION_TARGET("Item Id", "associationTarget", true, true, "shortText" ),
	ASSOCIATION_TARGETTITLE("Item Title", "associationTargetTitle", true, true, "shortText" ),
	ASSOCIATION_CREATEDBY("Posted By", "associationCreatedby", true, true, "shortText" ),
	ASSOCIATION_COMMENT("Comment", "associationComment", true, true, "shortText" ),
	/**
	 * This and the two entries after it are hidden but not read-only, unlike the association
	 * entries above.
	 */
	ASSOCIATION_TYPE("Type", "associationType", true, false, "shortText" ),
	NEWASSOCIATIONS("New Associations", "newAssociations", true, false, "shortText" ),
	DELETEDASSOCIATIONS("Deleted Associations", "deletedAssociations", true, false, "shortText" ),

	// Default Value
	UNKNOWN("<unknown>", "unknown", false, true, "shortText");

	// Private Instances
	private final boolean hidden;
	private final boolean isReadOnly;
	private final String tagName;
	private final String prettyName;
	private final String type;

	/**
	 * Initializes the report element with the necessary values.
	 *
	 * @param prettyName
	 * @param fieldName
	 * @param hidden
	 * @param readonly
	 * @param typeOfDisplay
	 */
	private ApplicationFolderReportElement(String prettyName, String fieldName, boolean hidden, boolean readonly, String typeOfDisplay) {
		this.prettyName = prettyName;
		this.tagName = fieldName;
		this.hidden = hidden;
		this.isReadOnly = readonly;
		this.type = typeOfDisplay;
	}

	/**
	 * Returns the XML tag pertaining to the report element.
	 *
	 * @return
	 */
	@Override
	public String getTagName() {
		return tagName;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getKeyString() {
		// Returns the same value as getTagName; the XML tag doubles as the key.
		return tagName;
	}

	/**
	 * Returns whether or not the report element should be displayed to the user.
	 */
	@Override
	public boolean isHidden() {
		return hidden;
	}

    /**
     * Returns whether user or tracker administrator can change field value
     */
	@Override
	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * Returns a pretty/human readable name for a report element.
	 */
	@Override
	public String toString() {
		return prettyName;
	}

	/**
	 * Returns type of field display such as text,date or html
	 */
	public String getType() {
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getKind() {
		// Hidden elements get no kind (null) and every visible one gets the same default kind key;
		// for example ID yields null, while STATUS and UNKNOWN both yield
		// "task.common.kind.default".
		return isHidden()?null:"task.common.kind.default";
	}
}
