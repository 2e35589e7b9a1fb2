package com.galroto.ee.model;

/**
 * A query of document reviews: those assigned to a user, or those a user
 * created.
 */
public class DocumentReviewQuery {
	private String assignedUser;
	private String createdByUser;

	/**
	 * @return the user whose reviews are listed, or null
	 */
	public String getAssignedUser() {
		return assignedUser;
	}

	public void setAssignedUser(String assignedUser) {
		this.assignedUser = assignedUser;
	}

	/**
	 * @return the user who created the listed reviews, or null
	 */
	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}
}
