/*
 * Collects artifacts under a grouping kind, given as one of the TYPE_ constants, and a name, with
 * an expanded flag that starts true. Groups are equal when both type and name match. Their
 * artifacts and expanded flag do not affect equality, so a freshly built group can be compared
 * against an existing one to find it.
 */
package com.galroto.ee.kanbanboard;

import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.List;

/**
 * For grouping artifacts (cards) in the board editor 
 */
public class KanbanGroup {

	private int type;
	private String name;
	private List<Artifact> artifacts = new ArrayList<Artifact>();
	private boolean expanded = true;
	
	/**
	 * Each int names a grouping kind and is stored as the group's type. TYPE_NONE, which is 0,
	 * stands for no grouping.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ASSIGNED_TO = 1;
	public static final int TYPE_TEAM = 2;
	public static final int TYPE_PRIORITY = 3;
	public static final int TYPE_TRACKER = 4;
	public static final int TYPE_CATEGORY = 5;
	public static final int TYPE_GROUP = 6;
	public static final int TYPE_HEADER = 7;
	
	public KanbanGroup(int type, String name) {
		this.type = type;
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Artifacts are appended with no duplicate check, so the same artifact added twice appears
	 * twice in getArtifacts.
	 */
	public void addArtifact(Artifact artifact) {
		this.artifacts.add(artifact);
	}

	/**
	 * @return the artifacts
	 */
	public List<Artifact> getArtifacts() {
		return artifacts;
	}

	/**
	 * @return the expanded
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * @param expanded the expanded to set
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	@Override
	public boolean equals(Object compareTo) {
		if (compareTo instanceof KanbanGroup) {
			KanbanGroup compareToGroup = (KanbanGroup)compareTo;
			// Type is compared by value and name with String.equals. Objects that are not groups
			// fall back to identity comparison below.
			if (compareToGroup.getType() == this.type && compareToGroup.getName().equals(this.name)) {
				return true;
			}
			return false;
		}
		return super.equals(compareTo);
	}
}
