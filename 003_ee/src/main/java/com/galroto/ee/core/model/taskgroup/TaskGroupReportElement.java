/*
 * Defines the report fields of a task group. Each field carries a GUI label, a tag name, hidden
 * and read-only flags, and a display type. Most constants copy all five values from the matching
 * ApplicationFolderReportElement through the one-argument constructor, while STARTDATE, ENDDATE,
 * TASKCALENDAR and TASKNAME give their own. getKind is derived only from the hidden flag.
 */
package com.galroto.ee.core.model.taskgroup;

import com.galroto.ee.core.model.ApplicationFolderReportElement;
import com.galroto.ee.core.model.IReportElement;

public enum TaskGroupReportElement implements IReportElement {

	ACTUALHOURS(ApplicationFolderReportElement.ACTUALHOURS),
	
	ASSIGNEDTO(ApplicationFolderReportElement.ASSIGNEDTO),
	
	DESCRIPTION(ApplicationFolderReportElement.DESCRIPTION),
	ESTIMATEDHOURS(ApplicationFolderReportElement.ESTIMATEDHOURS),
	FOLDERID(ApplicationFolderReportElement.FOLDERID),
	ID(ApplicationFolderReportElement.ID),
	LASTMODIFIEDDATE(ApplicationFolderReportElement.LASTMODIFIEDDATE),
	
	PRIORITY(ApplicationFolderReportElement.PRIORITY),

	/**
	 * Fields specific to task groups, unlike the copied ones; the last argument selects a date
	 * view.
	 */
	STARTDATE("Start Date:", "startDate", false, false, "date"),
	ENDDATE("End Date:", "endDate", false, false, "date"),
	
	STATUS(ApplicationFolderReportElement.STATUS),
	TASKCALENDAR("Task Calendar:", "taskCalendar", false, false, "singleSelect"),
	
	ACCOMPLISHED(ApplicationFolderReportElement.ACCOMPLISHED),
	PLANNED(ApplicationFolderReportElement.PLANNED),
	ISSUES(ApplicationFolderReportElement.ISSUES),
	CREATEDBY(ApplicationFolderReportElement.CREATEDBY),
	CREATEDDATE(ApplicationFolderReportElement.CREATEDDATE),
	/**
	 * This field is hidden, so getKind returns null for it.
	 */
	TASKNAME("Task Name:", "taskName", true, false, "shortText"),
	VERSION(ApplicationFolderReportElement.VERSION),

	ASSOCIATIONS(ApplicationFolderReportElement.ASSOCIATIONS),
	ASSOCIATION_DATE(ApplicationFolderReportElement.ASSOCIATION_DATE),
	ASSOCIATION_TARGET(ApplicationFolderReportElement.ASSOCIATION_TARGET),
	ASSOCIATION_TARGETTITLE(ApplicationFolderReportElement.ASSOCIATION_TARGETTITLE),
	ASSOCIATION_CREATEDBY(ApplicationFolderReportElement.ASSOCIATION_CREATEDBY),
	ASSOCIATION_COMMENT(ApplicationFolderReportElement.ASSOCIATION_COMMENT),
	ASSOCIATION_TYPE(ApplicationFolderReportElement.ASSOCIATION_TYPE),
	
	NEWASSOCIATIONS(ApplicationFolderReportElement.NEWASSOCIATIONS),	
	DELETEDASSOCIATIONS(ApplicationFolderReportElement.DELETEDASSOCIATIONS),

	UNKNOWN(ApplicationFolderReportElement.UNKNOWN);			
	
	private final String prettyName;
	private final String tagName;
	private final boolean hidden;
	private final boolean isReadOnly;
	private final String type;

	/**
	 * Takes the label from the shared element's toString, so the GUI label matches the shared
	 * element. The values are copied once, when the enum constants are created.
	 */
	private TaskGroupReportElement(IReportElement commonReportElement) {
		this(commonReportElement.toString(), commonReportElement.getTagName(), commonReportElement.isHidden(), commonReportElement.isReadOnly(), commonReportElement.getType());
	}
	
	/**
	 * fieldName is stored as the tag name, and typeOfDisplay becomes the value returned by
	 * getType.
	 */
	private TaskGroupReportElement(String prettyName, String fieldName, boolean hidden, boolean readonly, String typeOfDisplay) {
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
		// Returns the same value as getTagName.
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
	
	/**
	 * A hidden element has no kind and returns null. Every visible element, whether copied or
	 * defined here (STARTDATE, for example), gets the same default kind string.
	 */
	public String getKind() {
		if (this.isHidden()) {
			return null;
		} else {
			return "task.common.kind.default";
		}
	}

}
