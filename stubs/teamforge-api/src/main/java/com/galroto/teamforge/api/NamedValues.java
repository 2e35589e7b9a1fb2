// Stand-in for the TeamForge SDK: pairs of names and values
package com.galroto.teamforge.api;

public class NamedValues {
	private String[] names;
	private String[] values;

	private NamedValues() {
		// made by Gson from the server's answer
	}

	public String[] getNames() {
		return names;
	}

	public String[] getValues() {
		return values;
	}
}
