package com.galroto.ee.tracker.core.common.model;

import com.galroto.teamforge.api.tag.TagRow;

import java.io.Serializable;

/**
 * A tag of a project. Two tags are equal when their names are equal,
 * ignoring case, so that a tag not yet on the server (without id) matches
 * the one of the same name.
 */
public class Tag implements Serializable, Comparable<Tag> {

	private String id;
	private String name;
	private String description;

	private static final long serialVersionUID = -3159740826532694473L;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return a copy of this tag, to be edited without changing this one
	 */
	public Tag getClone() {
		Tag clone = new Tag();
		clone.setId(getId());
		clone.setName(getName());
		clone.setDescription(getDescription());
		return clone;
	}

	public static Tag create(TagRow row) {
		Tag tag = new Tag();
		tag.setId(row.getId());
		tag.setName(row.getName());
		tag.setDescription(row.getDescription());
		return tag;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Tag)) {
			return false;
		}
		String otherName = ((Tag) object).getName();
		if (name == null) {
			return otherName == null;
		}
		return name.equalsIgnoreCase(otherName);
	}

	/**
	 * The same for all tags: the name of a tag can be edited while the tag is
	 * in a set, and a project has few tags.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	/**
	 * Orders the tags by name, ignoring case.
	 */
	public int compareTo(Tag compareTo) {
		if (name == null || compareTo.getName() == null) {
			return name == null ? (compareTo.getName() == null ? 0 : -1) : 1;
		}
		return name.compareToIgnoreCase(compareTo.getName());
	}

}
