/*
 * Marks a board drop location as one of four kinds given by the int constants below, which getType
 * returns.
 */
package com.galroto.ee.planningboard;

public class PlanningBoardDropTarget {

	private int type;
	
	public static final int PLANNING_FOLDER = 0;
	public static final int ASSIGNEE = 1;
	public static final int PRIORITY = 2;
	public static final int TEAM = 3;
	
	public PlanningBoardDropTarget(int type){
		this.type = type;
	}

	public int getType(){
		return type;
	}
}
