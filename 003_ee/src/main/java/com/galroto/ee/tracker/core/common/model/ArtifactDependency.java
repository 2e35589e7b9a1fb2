/*
 * Holds one dependency link between an origin artifact and a target artifact, each described by an
 * id, status, status class and title, together with a description and a view-permission flag.
 * Instances sort by origin id, then by target id.
 */
package com.galroto.ee.tracker.core.common.model;

public class ArtifactDependency implements Comparable{

	private String originId;
	private String originStatus;
	private String originStatusClass;
	private String originTitle;
	private String targetId;
	private String targetStatus;
	private String targetStatusClass;
	private String targetTitle;
	private String description;
	/**
	 * Plain flag set by callers; nothing in this class reads it beyond its getter.
	 */
	private boolean hasViewPermission;
	
	
	public String getOriginId() {
		return originId;
	}
	
	public void setOriginId(String originId) {
		this.originId = originId;
	}
	
	public String getOriginStatus() {
		return originStatus;
	}
	
	public void setOriginStatus(String originStatus) {
		this.originStatus = originStatus;
	}
	
	public String getOriginStatusClass() {
		return originStatusClass;
	}
	
	public void setOriginStatusClass(String originStatusClass) {
		this.originStatusClass = originStatusClass;
	}
	
	public String getOriginTitle() {
		return originTitle;
	}
	
	public void setOriginTitle(String originTitle) {
		this.originTitle = originTitle;
	}
	
	public String getTargetId() {
		return targetId;
	}
	
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	public String getTargetStatus() {
		return targetStatus;
	}
	
	public void setTargetStatus(String targetStatus) {
		this.targetStatus = targetStatus;
	}
	
	public String getTargetStatusClass() {
		return targetStatusClass;
	}
	
	public void setTargetStatusClass(String targetStatusClass) {
		this.targetStatusClass = targetStatusClass;
	}
	
	public String getTargetTitle() {
		return targetTitle;
	}
	
	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean hasViewPermission() {
		return hasViewPermission;
	}
	
	public void setHasViewPermission(boolean hasViewPermission) {
		this.hasViewPermission = hasViewPermission;
	}
	
	
	/**
	 * Implements the raw Comparable, so the argument arrives as Object and is type-checked before
	 * use.
	 */
	public int compareTo(Object object) {
		if(object instanceof ArtifactDependency){
			ArtifactDependency compareTo=(ArtifactDependency) object;
			// Ties on origin id fall through to target id: origins "A" and "A" with targets "B"
			// and "C" give a negative result, so the "B" link sorts first.
			if(compareTo.getOriginId().equals(originId)){
				return targetId.compareTo(compareTo.getTargetId());
			}else{
				return originId.compareTo(compareTo.getOriginId());
			}
		}
		// Any object that is not an ArtifactDependency compares as equal.
		return 0;
	}
}
