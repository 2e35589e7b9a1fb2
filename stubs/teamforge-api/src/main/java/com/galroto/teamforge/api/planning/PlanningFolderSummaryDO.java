// Stand-in for the TeamForge SDK: the totals of the artifacts in a planning folder
package com.galroto.teamforge.api.planning;

/**
 * The totals of the artifacts in a planning folder and its sub-folders: open and closed artifacts,
 * their points and efforts, and the same per priority (0 = none, 1 to 5); {@code open...} counts
 * the open artifacts of a priority.
 */
public class PlanningFolderSummaryDO {
	private String title;
	private int totalOpen;
	private int totalClosed;
	private int openPoints;
	private int closedPoints;
	private int estimatedEffortSummary;
	private int remainingEffortSummary;
	private int actualEffortSummary;
	private int estimatedPriority0;
	private int estimatedPriority1;
	private int estimatedPriority2;
	private int estimatedPriority3;
	private int estimatedPriority4;
	private int estimatedPriority5;
	private int actualPriority0;
	private int actualPriority1;
	private int actualPriority2;
	private int actualPriority3;
	private int actualPriority4;
	private int actualPriority5;
	private int remainingPriority0;
	private int remainingPriority1;
	private int remainingPriority2;
	private int remainingPriority3;
	private int remainingPriority4;
	private int remainingPriority5;
	private int storyPointsPriority0;
	private int storyPointsPriority1;
	private int storyPointsPriority2;
	private int storyPointsPriority3;
	private int storyPointsPriority4;
	private int storyPointsPriority5;
	private int openPriority0;
	private int openPriority1;
	private int openPriority2;
	private int openPriority3;
	private int openPriority4;
	private int openPriority5;

	private PlanningFolderSummaryDO() {
		// made by Gson from the server's answer
	}

	public String getTitle() {
		return title;
	}

	public int getTotalOpen() {
		return totalOpen;
	}

	public int getTotalClosed() {
		return totalClosed;
	}

	public int getOpenPoints() {
		return openPoints;
	}

	public int getClosedPoints() {
		return closedPoints;
	}

	public int getEstimatedEffortSummary() {
		return estimatedEffortSummary;
	}

	public int getRemainingEffortSummary() {
		return remainingEffortSummary;
	}

	public int getActualEffortSummary() {
		return actualEffortSummary;
	}

	public int getEstimatedPriority0() {
		return estimatedPriority0;
	}

	public int getEstimatedPriority1() {
		return estimatedPriority1;
	}

	public int getEstimatedPriority2() {
		return estimatedPriority2;
	}

	public int getEstimatedPriority3() {
		return estimatedPriority3;
	}

	public int getEstimatedPriority4() {
		return estimatedPriority4;
	}

	public int getEstimatedPriority5() {
		return estimatedPriority5;
	}

	public int getActualPriority0() {
		return actualPriority0;
	}

	public int getActualPriority1() {
		return actualPriority1;
	}

	public int getActualPriority2() {
		return actualPriority2;
	}

	public int getActualPriority3() {
		return actualPriority3;
	}

	public int getActualPriority4() {
		return actualPriority4;
	}

	public int getActualPriority5() {
		return actualPriority5;
	}

	public int getRemainingPriority0() {
		return remainingPriority0;
	}

	public int getRemainingPriority1() {
		return remainingPriority1;
	}

	public int getRemainingPriority2() {
		return remainingPriority2;
	}

	public int getRemainingPriority3() {
		return remainingPriority3;
	}

	public int getRemainingPriority4() {
		return remainingPriority4;
	}

	public int getRemainingPriority5() {
		return remainingPriority5;
	}

	public int getStoryPointsPriority0() {
		return storyPointsPriority0;
	}

	public int getStoryPointsPriority1() {
		return storyPointsPriority1;
	}

	public int getStoryPointsPriority2() {
		return storyPointsPriority2;
	}

	public int getStoryPointsPriority3() {
		return storyPointsPriority3;
	}

	public int getStoryPointsPriority4() {
		return storyPointsPriority4;
	}

	public int getStoryPointsPriority5() {
		return storyPointsPriority5;
	}

	public int getOpenPriority0() {
		return openPriority0;
	}

	public int getOpenPriority1() {
		return openPriority1;
	}

	public int getOpenPriority2() {
		return openPriority2;
	}

	public int getOpenPriority3() {
		return openPriority3;
	}

	public int getOpenPriority4() {
		return openPriority4;
	}

	public int getOpenPriority5() {
		return openPriority5;
	}
}
