package com.galroto.ee.tracker.core.model;

import com.galroto.ee.core.model.ApplicationFolderReportElement;
import com.galroto.ee.core.model.IReportElement;

/**
 * The fields of an artifact: the key of each is the name of the tracker field
 * (upper-cased, it is the name of the element) and of its task attribute.
 */
public enum TrackerReportElement implements IReportElement {

	ACTUALEFFORT(ApplicationFolderReportElement.ACTUALEFFORT),
	ACTUALHOURS(ApplicationFolderReportElement.ACTUALHOURS),
	ASSIGNEDTO(ApplicationFolderReportElement.ASSIGNEDTO),
	ASSIGNEDTOFULLNAME(ApplicationFolderReportElement.ASSIGNEDTOFULLNAME),
	AUTOSUMMING(ApplicationFolderReportElement.AUTOSUMMING),
	AUTOSUMMINGEFFORTS(ApplicationFolderReportElement.AUTOSUMMINGEFFORTS),
	AUTOSUMMINGPOINTS(ApplicationFolderReportElement.AUTOSUMMINGPOINTS),
	CATEGORY("Category:", "category", false, false, "singleSelect"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	CLOSEDATE("Closed:", "closeDate", true, true, "date"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	CREATEDBY(ApplicationFolderReportElement.CREATEDBY),
	CREATEDBYFULLNAME(ApplicationFolderReportElement.CREATEDBYFULLNAME),
	CREATEDDATE(ApplicationFolderReportElement.CREATEDDATE),
	CUSTOMER("Customer:", "customer", false, false, "singleSelect"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	DESCRIPTION(ApplicationFolderReportElement.DESCRIPTION),
	ESTIMATEDEFFORT(ApplicationFolderReportElement.ESTIMATEDEFFORT),
	ESTIMATEDHOURS(ApplicationFolderReportElement.ESTIMATEDHOURS),
	FOLDERID(ApplicationFolderReportElement.FOLDERID),
	FOLDERTITLE(ApplicationFolderReportElement.FOLDERTITLE),
	GROUP("Group:", "group", false, false, "singleSelect"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	LASTMODIFIEDDATE(ApplicationFolderReportElement.LASTMODIFIEDDATE),
	PLANNINGFOLDER(ApplicationFolderReportElement.PLANNINGFOLDER),
	POINTS(ApplicationFolderReportElement.POINTS),
	PRIORITY(ApplicationFolderReportElement.PRIORITY),
	PROJECTID(ApplicationFolderReportElement.PROJECTID),
	PROJECTTITLE(ApplicationFolderReportElement.PROJECTTITLE),
	REMAININGEFFORT(ApplicationFolderReportElement.REMAININGEFFORT),
	REPORTEDINRELEASE("Reported in Release:", "reportedInRelease", false, false, "singleSelect"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	RESOLVEDINRELEASE("Fixed in Release:", "resolvedInRelease", false, false, "singleSelect"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	STATUS(ApplicationFolderReportElement.STATUS),
	STATUSCLASS(ApplicationFolderReportElement.STATUSCLASS),
	SUBMITTEDBY("Submitted By:", "submittedBy", true, true, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	TAGNAMES("Tags:", "tagNames", true, false, "multiSelect"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	TEAM(ApplicationFolderReportElement.TEAM),
	TITLE("Title:", "title", false, false, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	// the id of the artifact (of the tracker, in a query)
	TRACKER_ID(ApplicationFolderReportElement.ID),
	VERSION(ApplicationFolderReportElement.VERSION),
	FLEXFIELD("Flex Field:", "flexField", false, false, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	ATTACHMENT_DELETED("Deleted Attachments", "attachmentDeleted", true, false, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	CLONE_SOURCE_ID("Cloned From:", "cloneSourceId", true, false, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	CLONE_PARENT_ID("Clone Parent:", "cloneParentId", true, false, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	CLONE_COMMENT("Clone Comment:", "cloneComment", true, false, "shortText"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	ASSOCIATIONS(ApplicationFolderReportElement.ASSOCIATIONS),
	ASSOCIATION_DATE(ApplicationFolderReportElement.ASSOCIATION_DATE),
	ASSOCIATION_TARGETTITLE(ApplicationFolderReportElement.ASSOCIATION_TARGETTITLE),
	ASSOCIATION_CREATEDBY(ApplicationFolderReportElement.ASSOCIATION_CREATEDBY),
	ASSOCIATION_COMMENT(ApplicationFolderReportElement.ASSOCIATION_COMMENT),
	NEWASSOCIATIONS(ApplicationFolderReportElement.NEWASSOCIATIONS),
	DELETEDASSOCIATIONS(ApplicationFolderReportElement.DELETEDASSOCIATIONS);

	private final String prettyName;
	private final String tagName;
	private final boolean hidden;
	private final boolean isReadOnly;
	private final String type;

	private TrackerReportElement(IReportElement commonReportElement) {
		this(commonReportElement.toString(), commonReportElement.getTagName(), commonReportElement.isHidden(), commonReportElement.isReadOnly(), commonReportElement.getType());
	}

	private TrackerReportElement(String prettyName, String fieldName, boolean hidden, boolean readonly, String typeOfDisplay) {
		this.prettyName = prettyName;
		this.tagName = fieldName;
		this.hidden = hidden;
		this.isReadOnly = readonly;
		this.type = typeOfDisplay;
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * returns the name of the attribute as used in the key
	 * column or xml file
	 */
	public String getKeyString() {
		return tagName;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * returns the name of the attribute as used in the GUI
	 */
	public String toString() {
		return prettyName;
	}

	/**
	 * returns type of view to use to display this element
	 */
	public String getType() {
		return this.type;
	}

	public String getKind() {
		return isHidden() ? null : "task.common.kind.default"; //$NON-NLS-1$
	}
}
