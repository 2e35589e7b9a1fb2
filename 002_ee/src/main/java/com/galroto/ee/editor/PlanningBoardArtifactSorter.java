package com.galroto.ee.editor;

import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoardTeam;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * An artifact sorter.
 *
 */
public class PlanningBoardArtifactSorter extends ViewerSorter {

	private PlanningBoardEditor editor;

	private boolean reversed = false;

	private int columnNumber;

	public PlanningBoardArtifactSorter(PlanningBoardEditor editor, int columnNumber) {
		this.editor = editor;
		this.columnNumber = columnNumber;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public boolean isReversed() {
		return reversed;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 == null) {
			return super.compare(viewer, e1, e2);
		}
		if (e2 == null) {
			return super.compare(viewer, e1, e2);
		}
		Artifact a1 = (Artifact)e1;
		Artifact a2 = (Artifact)e2;
		if (editor.isRankMode()) {
			if (a1.getRank() > a2.getRank()) {
				return 1;
			}
			if (a1.getRank() < a2.getRank()) {
				return -1;
			}
		}
		int result = 0;
		result = compareColumnValue(a1, a2);
		if (result == 0) {
			if (a1.getPriority() > a2.getPriority()) {
				result = 1;
			} 
			else if (a2.getPriority() > a1.getPriority()) {
				result = -1;
			}
		}
		if (result == 0) {
			result = a1.getId().compareTo(a2.getId());
		}
		if (reversed) {
			result = -result;
		}
		return result;
	}

	private int compareColumnValue(Artifact a1, Artifact a2) {
		String value1 = null;
		String value2 = null;
		switch(columnNumber) {
		case 0:
			value1 = a1.getId();
			value2 = a2.getId();
			break;
		case 1:
			value1 = a1.getTitle();
			value2 = a2.getTitle();
			break;
		case 2:
			if (a1.getPriority() > a2.getPriority()) {
				return 1;
			} 
			else if (a2.getPriority() > a1.getPriority()) {
				return -1;
			}
			return 0;
		case 3:
			PlanningFolderSite plannedFor1 = (PlanningFolderSite)editor.getPlanningFolderMap().get(a1.getPlanningFolderId());
			PlanningFolderSite plannedFor2 = (PlanningFolderSite)editor.getPlanningFolderMap().get(a2.getPlanningFolderId());
			if (plannedFor1 != null) {
				value1 = plannedFor1.getPlanningFolder().toString();
			}
			if (plannedFor2 != null) {
				value2 = plannedFor2.getPlanningFolder().toString();
			}
			break;
		case 4:
			value1 = a1.getAssignedTo();
			value2 = a2.getAssignedTo();
			break;
		case 5:
			value1 = a1.getSubmittedBy();
			value2 = a2.getSubmittedBy();
			break;
		case 6:
			value1 = a1.getStatus();
			value2 = a2.getStatus();
			break;
		case 7:
			value1 = a1.getCategory();
			value2 = a2.getCategory();
			break;
		default:
			if (columnNumber == editor.getColumnTeam()) {
				if (a1.getTeamId() == null) {
					value1 = "";
				}
				else {
					PlanningBoardTeam team = (PlanningBoardTeam)editor.getPlanningBoardTeamMap().get(a1.getTeamId());
					if (team == null) {
						value1 = a1.getTeamId();
					}
					else {
						value1 = team.getTeam().getTitle();
					}
				}
				if (a2.getTeamId() == null) {
					value2 = "";
				}
				else {
					PlanningBoardTeam team = (PlanningBoardTeam)editor.getPlanningBoardTeamMap().get(a2.getTeamId());
					if (team == null) {
						value2 = a2.getTeamId();
					}
					else {
						value2 = team.getTeam().getTitle();
					}
				}
			}
			if (columnNumber == editor.getColumnPoints()) {
				if (a1.getPoints() > a2.getPoints()) {
					return 1;
				} 
				else if (a2.getPoints() > a1.getPoints()) {
					return -1;
				}
				return 0;
			}
			if (columnNumber == editor.getColumnEstimated()) {
				if (a1.getEstimatedEffort() > a2.getEstimatedEffort()) {
					return 1;
				} 
				else if (a2.getEstimatedEffort() > a1.getEstimatedEffort()) {
					return -1;
				}
				return 0;
			}
			if (columnNumber == editor.getColumnRemaining()) {
				if (a1.getRemainingEffort() > a2.getRemainingEffort()) {
					return 1;
				} 
				else if (a2.getRemainingEffort() > a1.getRemainingEffort()) {
					return -1;
				}
				return 0;
			}
			if (columnNumber == editor.getColumnActual()) {
				if (a1.getActualEffort() > a2.getActualEffort()) {
					return 1;
				} 
				else if (a2.getActualEffort() > a1.getActualEffort()) {
					return -1;
				}
				return 0;
			}
			if (columnNumber == editor.getColumnCalculateEffort()) {
				if (a1.isAutosumEfforts() && !a2.isAutosumEfforts()) {
					return 1;
				} 
				else if (a2.isAutosumEfforts() && !a1.isAutosumEfforts()) {
					return -1;
				}
				return 0;
			}
			if (columnNumber == editor.getColumnCalculatePoints()) {
				if (a1.isAutosumPoints() && !a2.isAutosumPoints()) {
					return 1;
				} 
				else if (a2.isAutosumPoints() && !a1.isAutosumPoints()) {
					return -1;
				}
				return 0;
			}
			break;
		}
		if (value1 == null) {
			value1 = "";
		}
		if (value2 == null) {
			value2 = "";
		}
		return value1.compareTo(value2);
	}

}
