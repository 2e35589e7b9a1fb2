// Stand-in for the TeamForge SDK: a sort key of a list call (a field name and a direction)
package com.galroto.teamforge.api;

public class SortKey {
	private String name;

	private boolean ascending;

	public SortKey(String name, boolean ascending) {
		this.name = name;
		this.ascending = ascending;
	}

	public String getName() {
		return name;
	}

	public boolean isAscending() {
		return ascending;
	}
}
