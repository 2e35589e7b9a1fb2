/*
 * Holds one board-wide setting, the allTrackers flag, which starts false until set.
 */
package com.galroto.ee.planningboard;

public class PlanningBoardProperties {

	private boolean allTrackers;
	
	public PlanningBoardProperties(){
		allTrackers = false;
	}

	public boolean isAllTrackers() {
		return allTrackers;
	}

	public void setAllTrackers(boolean allTrackers) {
		this.allTrackers = allTrackers;
	}
	
}
