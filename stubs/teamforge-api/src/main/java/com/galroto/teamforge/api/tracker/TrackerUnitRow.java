// Stand-in for the TeamForge SDK: an effort unit in a unit list
package com.galroto.teamforge.api.tracker;

import java.util.Date;

public class TrackerUnitRow {
	private String id;
	private String name;
	private int baseUnitMultiplier;
	private String conversionUnitId;
	private int conversionUnitMultiplier;
	private int displayOrder;
	private Date lastEditedDate;
	private String projectId;
	private int version;

	private TrackerUnitRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getBaseUnitMultiplier() {
		return baseUnitMultiplier;
	}

	public String getConversionUnitId() {
		return conversionUnitId;
	}

	public int getConversionUnitMultiplier() {
		return conversionUnitMultiplier;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public Date getLastEditedDate() {
		return lastEditedDate;
	}

	public String getProjectId() {
		return projectId;
	}

	public int getVersion() {
		return version;
	}
}
