package com.galroto.ee.model;

import java.util.Date;

/**
 * One change of a field of an object: its old and new value, who made it and
 * when.
 */
public class AuditHistory {
	private final String objectId;
	private String propertyName;
	private String oldValue;
	private String newValue;
	private String oldValueFullName;
	private String newValueFullName;
	private Date dateModified;
	private String modifiedBy;
	private String modifierFullName;
	private String comment;

	/**
	 * @param objectId
	 *            the id of the changed object
	 */
	public AuditHistory(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectId() {
		return objectId;
	}

	/**
	 * @return the name of the changed field
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	/**
	 * @return the full name of the old value when it is a user, else null
	 */
	public String getOldValueFullName() {
		return oldValueFullName;
	}

	public void setOldValueFullName(String oldValueFullName) {
		this.oldValueFullName = oldValueFullName;
	}

	/**
	 * @return the full name of the new value when it is a user, else null
	 */
	public String getNewValueFullName() {
		return newValueFullName;
	}

	public void setNewValueFullName(String newValueFullName) {
		this.newValueFullName = newValueFullName;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}

	/**
	 * @return the user name of who made the change
	 */
	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public String getModifierFullName() {
		return modifierFullName;
	}

	public void setModifierFullName(String modifierFullName) {
		this.modifierFullName = modifierFullName;
	}

	/**
	 * @return the comment made with the change
	 */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
