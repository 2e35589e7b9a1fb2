/*
 * Holds a release that may sit inside a file release package, and sorts releases by their display
 * path.
 */
package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;

public class Release implements Serializable, Comparable {

	private FrsPackage frsPackage;
	private String releaseId;
	private String title;
	private String path;
	private String status;
	
	public Release (FrsPackage frsPackage, String releaseId, String title, String path, 
			String status) {
		this.frsPackage = frsPackage;
		this.releaseId = releaseId;
		this.title = title;
		this.path = path;
		this.status = status;
	}
	
	public FrsPackage getFrsPackage() {
		return frsPackage;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}
	
	public String getStatus() {
		return status;
	}

	/**
	 * Adds the package title in front when there is a package; for example package "Core" and
	 * release "2.0" give "Core > 2.0".
	 */
	public String toString() {
		if (frsPackage == null) {
			return getTitle();
		}
		return frsPackage.getTitle() + " > " + getTitle();
	}
	

	/**
	 * Orders releases by their toString path text. Any object that is not a Release compares as
	 * equal, returning 0.
	 */
	public int compareTo(Object o) {
		if (o instanceof Release) {
			Release compareToRelease = (Release)o;
			return this.toString().compareTo(compareToRelease.toString());
		}
		return 0;
	}

}
