package com.galroto.events.api.model;

/**
 * How an event source is shown: its type (e.g. a build server or a
 * repository kind) and its name.
 */
public class SourceDisplayData {

	private String id;

	private String type;

	private String name;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

}
