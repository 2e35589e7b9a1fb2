// Stand-in for the TeamForge SDK: a dependency between a parent (origin) and a child (target) artifact
package com.galroto.teamforge.api.tracker;

public class ArtifactDependencyRow {
	private String originId;
	private String originTitle;
	private String originStatus;
	private String originStatusClass;
	private String targetId;
	private String targetTitle;
	private String targetStatus;
	private String targetStatusClass;
	private String description;
	private boolean hasViewPermission;

	private ArtifactDependencyRow() {
		// made by Gson from the server's answer
	}

	public String getOriginId() {
		return originId;
	}

	public String getOriginTitle() {
		return originTitle;
	}

	public String getOriginStatus() {
		return originStatus;
	}

	public String getOriginStatusClass() {
		return originStatusClass;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public String getTargetStatus() {
		return targetStatus;
	}

	public String getTargetStatusClass() {
		return targetStatusClass;
	}

	public String getDescription() {
		return description;
	}

	public boolean getHasViewPermission() {
		return hasViewPermission;
	}
}
