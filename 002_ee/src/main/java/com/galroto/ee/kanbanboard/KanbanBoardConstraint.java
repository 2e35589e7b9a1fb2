/*
 * Tracks one limit on a board state, measured by one of the named quantities. Callers fill in the
 * current count and optional bounds, then ask whether either bound is broken; -1 marks an unset
 * bound. Equality and hashing use only the state id and the measure.
 */
package com.galroto.ee.kanbanboard;

import com.galroto.ee.model.Artifact;

import java.util.List;

public class KanbanBoardConstraint {
	
	private String stateId;
	private String constrainsBy;
	/**
	 * Unset bounds stay -1, which both violation checks and toString treat as no limit.
	 */
	private int minimum = -1;
	private int maximum = -1;
	private int currentCount;
	
	public KanbanBoardConstraint(String stateId, String constrainsBy) {
		this.constrainsBy = constrainsBy;
		this.stateId = stateId;
	}
	
	public static final String ESTIMATED_EFFORT = "Estimated_Effort";
	public static final String REMAINING_EFFORT = "Remaining_Effort";
	public static final String ACTUAL_EFFORT = "Actual_Effort";
	public static final String POINTS = "Story_Points";
	public static final String ARTIFACT_COUNT = "Artifact_Count";

	public String getStateId() {
		return stateId;
	}
	
	public String getConstrainsBy() {
		return constrainsBy;
	}

	public void setConstrainsBy(String constrainsBy) {
		this.constrainsBy = constrainsBy;
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}
	
	public boolean violatesMinimum() {
		if (minimum != -1 && currentCount < minimum) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean violatesMaximum() {
		if (maximum != -1 && currentCount > maximum) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Subtracts each excluded artifact's amount from the current count and returns false as soon
	 * as the running total reaches the maximum; e.g. count 10, maximum 8, exclusions with effort 1
	 * then 2 give 9, then 7 and false. An unrecognised measure subtracts nothing.
	 */
	public boolean violatesMaximum(List<Artifact> excludedArtifacts) {
		int count = currentCount;
		for (Artifact artifact : excludedArtifacts) {
			if (constrainsBy.equals(ESTIMATED_EFFORT)) {
				count -= artifact.getEstimatedEffort();
			} else if (constrainsBy.equals(REMAINING_EFFORT)) {
				count -= artifact.getRemainingEffort();
			} else	if (constrainsBy.equals(ACTUAL_EFFORT)) {
				count -= artifact.getActualEffort();
			} else if (constrainsBy.equals(POINTS)) {
				count -= artifact.getPoints();
			} else if (constrainsBy.equals(ARTIFACT_COUNT)) {
				count--;
			}
			if (count <= maximum) {
				return false;
			}
		}
		// Reached when the list is empty or no exclusion brought the count down; the plain check
		// also handles an unset maximum.
		return violatesMaximum();
	}
	
    public String toString() {
    	// Produces e.g. 5/[0...n] with no bounds set, or 5/[2...8] with both.
    	StringBuffer sb = new StringBuffer(String.valueOf(currentCount) + "/[");
    	if (minimum == -1) {
    		sb.append("0...");
    	} else {
    		sb.append(String.valueOf(minimum) + "...");
    	}
    	if (maximum == -1) {
    		sb.append("n]");
    	} else {
    		sb.append(String.valueOf(maximum) + "]");
    	}
    	return sb.toString();
    }
    
	public boolean equals(Object compareTo) {
		if (compareTo instanceof KanbanBoardConstraint) {
			if (stateId.equals(((KanbanBoardConstraint)compareTo).getStateId()) &&
				constrainsBy.equals(((KanbanBoardConstraint)compareTo).getConstrainsBy())) {
				return true;
			} else {
				return false;
			}
		} else {
			// Objects of other types fall back to identity comparison.
			return super.equals(compareTo);
		}
	}
    
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal constraints get equal hash
		// codes.
		return new String(stateId + constrainsBy).hashCode();
	}
}
