package com.galroto.events.api.model;

/**
 * A path a commit changed, and how: <code>added</code>,
 * <code>modified</code> or <code>deleted</code>.
 */
public class PathChange {

	private String path;

	private String type;

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

}
