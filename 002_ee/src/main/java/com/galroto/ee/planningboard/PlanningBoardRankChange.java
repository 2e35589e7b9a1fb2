/*
 * Records one rank move: the id of the moved artifact, the id it was placed against, and whether
 * it went BEFORE or AFTER it. Only the target id can change after construction. toString gives a
 * readable line for the two known move types and the default Object text otherwise.
 */
package com.galroto.ee.planningboard;

public class PlanningBoardRankChange {

	private String movedArtifactId;
	private String targetArtifactId;
	private int moveType;

	public static final int BEFORE = 0;
	public static final int AFTER = 1;

	public PlanningBoardRankChange(String movedId, String target, int moveType){
		movedArtifactId = movedId;
		targetArtifactId = target;
		this.moveType = moveType;
	}

	public String getMovedArtifactId() {
		return movedArtifactId;
	}

	public String getTargetArtifactId() {
		return targetArtifactId;
	}

	public void setTargetArtifactId(String targetArtifactId){
		this.targetArtifactId = targetArtifactId;
	}

	public int getMoveType(){
		return moveType;
	}

	public String toString(){
		switch (moveType) {
			case BEFORE: return (movedArtifactId + " moved before " + targetArtifactId);
			case AFTER: return (movedArtifactId + " moved after " + targetArtifactId);
		}
		return super.toString();
	}

}
