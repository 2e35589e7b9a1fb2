package com.galroto.ee.planningboard;

import com.galroto.ee.model.PlanningFolder;

public class PlanningBoardPlanningFolder {

	private boolean expanded;
	private PlanningFolder planningFolder;
	
	public PlanningBoardPlanningFolder(PlanningFolder pf){
		this.planningFolder = pf;
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public PlanningFolder getPlanningFolder(){
		return planningFolder;
	}
	
	/** 
	 * Walks up the PF hierarchy to see if this PF or any of its parents are hidden
	 */
	public boolean isHidden(){
		PlanningFolder pfToCheck = planningFolder;
		while (pfToCheck != null){
			if (pfToCheck.isHidden()){
				return true;
			}
			pfToCheck = pfToCheck.getParentPlanningFolder();
		}
		return false;
	}

	/** 
	 * Walks up the PF hierarchy to see if this PF or any of its parents are frozen
	 */
	public boolean isFrozen(){
		PlanningFolder pfToCheck = planningFolder;
		while (pfToCheck != null){
			if (pfToCheck.isFrozen()){
				return true;
			}
			pfToCheck = pfToCheck.getParentPlanningFolder();
		}
		return false;
	}

	/** 
	 * Walks up the PF hierarchy to see if this PF or any of its parents are hidden or frozen
	 */
	public boolean isHiddenOrFrozen(){
		PlanningFolder pfToCheck = planningFolder;
		while (pfToCheck != null){
			if (pfToCheck.isHidden() || pfToCheck.isFrozen()){
				return true;
			}
			pfToCheck = pfToCheck.getParentPlanningFolder();
		}
		return false;
	}

}
