package com.galroto.codesion.model;

/**
 * A project of a CloudForge organization, as the CloudForge API gives it.
 */
public class CloudForgeProject {

	private int id;

	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
