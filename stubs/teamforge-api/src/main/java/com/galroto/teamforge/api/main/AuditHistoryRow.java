// Stand-in for the TeamForge SDK: one change of a field of an object
package com.galroto.teamforge.api.main;

import java.util.Date;

public class AuditHistoryRow {
	private String propertyName;
	private String oldValue;
	private String newValue;
	private Date dateModified;
	private String modifiedBy;
	private String modifierFullName;
	private String comment;

	private AuditHistoryRow() {
		// made by Gson from the server's answer
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public String getModifierFullName() {
		return modifierFullName;
	}

	public String getComment() {
		return comment;
	}
}
