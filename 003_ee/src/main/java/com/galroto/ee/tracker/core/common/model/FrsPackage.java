/*
 * Carries a package's id, title and path, set once in the constructor and exposed only through
 * getters, with no setters to change them later.
 */
package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;

public class FrsPackage implements Serializable {

	private String frsPackageId;
	private String title;
	private String path;

	public FrsPackage(String frsPackageId, String title, String path) {
		this.frsPackageId = frsPackageId;
		this.title = title;
		this.path = path;
	}

	public String getFrsPackageId() {
		return frsPackageId;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}
	

}
