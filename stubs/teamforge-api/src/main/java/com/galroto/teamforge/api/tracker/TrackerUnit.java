// Stand-in for the TeamForge SDK: an effort unit of a project (also used as the product's own model)
package com.galroto.teamforge.api.tracker;

import java.util.Date;

public class TrackerUnit {
	private String id;
	private String name;
	private int baseUnitMultiplier;
	private String conversionUnitId;
	private int conversionUnitMultiplier;
	private int displayOrder;
	private Date lastEditedDate;
	private String projectId;
	private int version;

	public TrackerUnit() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBaseUnitMultiplier() {
		return baseUnitMultiplier;
	}

	public void setBaseUnitMultiplier(int baseUnitMultiplier) {
		this.baseUnitMultiplier = baseUnitMultiplier;
	}

	public String getConversionUnitId() {
		return conversionUnitId;
	}

	public void setConversionUnitId(String conversionUnitId) {
		this.conversionUnitId = conversionUnitId;
	}

	public int getConversionUnitMultiplier() {
		return conversionUnitMultiplier;
	}

	public void setConversionUnitMultiplier(int conversionUnitMultiplier) {
		this.conversionUnitMultiplier = conversionUnitMultiplier;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public Date getLastEditedDate() {
		return lastEditedDate;
	}

	public void setLastEditedDate(Date lastEditedDate) {
		this.lastEditedDate = lastEditedDate;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
