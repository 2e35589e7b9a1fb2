// Stand-in for the TeamForge SDK: the server refused to put an artifact into a planning folder
package com.galroto.teamforge.api;

public class PlanningFolderRuleViolationException extends Exception {
	private static final long serialVersionUID = 1L;

	public PlanningFolderRuleViolationException(String message) {
		super(message);
	}
}
