package com.galroto.ee.model;

import java.util.Date;

/**
 * The settings of the audit history filter: the text values are patterns
 * ({@code *} and {@code ?} as wildcards), the dates limit the date of the
 * change.
 */
public class HistoryFilter {
	private boolean applied;
	private String propertyName;
	private String oldValue;
	private String newValue;
	private String modifierFullName;
	private String comment;
	private Date startDate;
	private Date endDate;

	/**
	 * @return true if the filter is applied to the audit history
	 */
	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}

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

	public String getModifierFullName() {
		return modifierFullName;
	}

	public void setModifierFullName(String modifierFullName) {
		this.modifierFullName = modifierFullName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
