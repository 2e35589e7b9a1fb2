package com.galroto.events.api.model;

/**
 * A commit and the paths it changed.
 */
public class CommitSummary extends ActivitySummary {

	private boolean settled;

	private PathChange[] pathChanges;

	/**
	 * Whether the commit is final (not pending in a review).
	 */
	public boolean isSettled() {
		return settled;
	}

	public PathChange[] getPathChanges() {
		return pathChanges;
	}

}
