/*
 * An Eclipse jobs scheduling rule whose exclusion is keyed on a project id and an integer type, so
 * that jobs sharing both are not run at once.
 */
package com.galroto.ee.editor;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class BoardSchedulingRule implements ISchedulingRule {

	private String projectId;
	private int type;
	
    public BoardSchedulingRule(final String projectId, final int type) {
		super();

        this.projectId = projectId;
		this.type = type;
	}

    /**
     * @return the projectId
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Containment uses the same test as conflict, so a board rule contains only board rules with
     * equal type and project id.
     */
    public boolean contains(ISchedulingRule rule) {
		return isConflicting(rule);
	}

	public boolean isConflicting(ISchedulingRule rule) {
		if (rule instanceof BoardSchedulingRule) {
			// Both values must match; the same project with another type, or any other rule class,
			// gives false.
			if ( ((BoardSchedulingRule)rule).getType() == type && 
			     ((BoardSchedulingRule)rule).getProjectId().equals(projectId)) {
				return true;
			}
			return false;
		}
		return false;
	}

}
