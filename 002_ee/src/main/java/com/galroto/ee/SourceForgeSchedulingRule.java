/*
 * An Eclipse job scheduling rule keyed by an id string. Jobs holding rules with equal ids run one
 * at a time.
 */
package com.galroto.ee;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class SourceForgeSchedulingRule implements ISchedulingRule {

    private String id;

    public SourceForgeSchedulingRule(String id) {
        this.id = id;
    }

    /**
     * Containment means the same as conflict, so a rule nests only inside a rule with an equal id.
     */
    public boolean contains(ISchedulingRule rule) {
        return isConflicting(rule);
    }

    public boolean isConflicting(ISchedulingRule rule) {
        if (rule instanceof SourceForgeSchedulingRule) {
            return ((SourceForgeSchedulingRule) rule).getId().equals(getId());
        }
        return false;
    }

    public String getId() {
        return id;
    }
}
