package com.galroto.ee.kanbanboard;

import com.galroto.ee.Messages;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.dialogs.KanbanStatusSelectionDialog;
import com.galroto.ee.editor.KanbanBoardEditor;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * One row or column group on the Kanban board; a null state stands for the unmapped state, and
 * teamName is what team drops are compared against.
 */
public class KanbanGroupState {

	private KanbanBoardState state;
	
	private boolean header = false;
	
	private String teamName;

	public KanbanGroupState(KanbanBoardState state, boolean header,
			String teamName) {
		this.state = state;
		this.header = header;
		this.teamName = teamName;
	}

	public KanbanBoardState getState() {
		return state;
	}

	public boolean isHeader() {
		return header;
	}

	public String getTeamName() {
		return teamName;
	}
	
	/**
	 * Applies a drop to every artifact and returns true only if at least one field changed.
	 * Returns false when the user cancels a status dialog or when a tracker has no status for the
	 * target state.
	 */
	public boolean handleDrop(KanbanBoardEditor editor, List<Artifact> droppedArtifacts, String targetGroupName, String fromTeam) {
		
		String targetStatus = null;
		boolean updated = false;
		Map<String, String []> trackerMap = new HashMap<String, String []>();
		String [] stateStatuses = null;
		
		// first determine what kind of transitions this drop represents
		for (Artifact artifact : droppedArtifacts) {
			
			boolean stateChanged = false;
			
			// see if the artifact has been dropped on a different group state
			if (state != null && !state.isArtifactInState(artifact)) {
				// there must be a status dimension, so for sure this drop crosses a state...need to check
				// for promotion when asking user for status
				stateChanged = true;
			} else if (state == null) {
				// see if the unmapped state is exposed, if not, then this artifact can't come from the unmapped state
				// it must have been stashed; all other states are exposed, so if there wasn't a state, that means the
				// unmapped state is exposed, and the artifact didn't come from unampped as a result
				stateChanged = !editor.getKanbanBoardConfiguration().isUnmapped(artifact);
			}
			
			// Statuses are resolved once per tracker id, so dropping many artifacts of one tracker
			// produces a single map entry and at most one prompt.
			if (stateChanged && trackerMap.get(artifact.getTrackerId()) == null) {
				stateStatuses = null;
		
				// if we are dropping on the unmapped state, then the target statuses are all the statuses
				// configured for the artifact's tracker, if not, then they are the states for the target
				// state
				if (state == null) {
					stateStatuses = editor.getUnmappedStatuses(artifact.getTrackerId());
				} else {
					// get the tracker/state/status mapping
					KanbanBoardStateTracker stateTracker = (KanbanBoardStateTracker) state.getTrackerMap().get(artifact.getTrackerId());
					
					// if we are moving artifacts of different trackers, the user has the option of selection
					// a target status from the set allowed for the tracker this artifact belongs to; we only
					// prompt the user if the statuses of one of the trackers has more than one option
					if (stateTracker != null) {
						List<String> trackerStatuses = stateTracker.getStatuses();
						stateStatuses = new String [trackerStatuses.size()];
						trackerStatuses.toArray(stateStatuses);
					}
				}

				if (stateStatuses != null) {
					trackerMap.put(artifact.getTrackerId(), stateStatuses);
				}
			}
		}
		
		// see if we need to ask the user for a target status
		boolean promptForTargetStatus = false;
		// The user is prompted only if some tracker offers more than one status; trackers with
		// exactly one status take it without asking.
		for (String [] statuses : trackerMap.values()) {
			if (statuses.length > 1) {
				promptForTargetStatus = true;
				break;
			}
		}
		
		String stateName = null;
		if (state == null) {
			stateName = Messages.KanbanGroupState_0;
		} else {
			stateName = state.getLabel();
		}
		
		Map<String, String> targetStatusMap = new HashMap<String, String>();
		if (promptForTargetStatus) {
			for (Map.Entry<String, String []> entry : trackerMap.entrySet()) {
				if (entry.getValue().length <= 1) {
					continue;
				}
				KanbanStatusSelectionDialog dialog = new KanbanStatusSelectionDialog(Display.getDefault().getActiveShell(), editor.getProjectId(), stateName, entry.getValue());
				// Cancelling any dialog aborts the whole drop before the update loop runs, so no
				// artifact has been modified yet.
				if (dialog.open() != Window.OK) {
					return false;
				}
				targetStatus = dialog.getSelectedStatus();
				targetStatusMap.put(entry.getKey(), targetStatus);
			}
		}
		
		// now apply the necessary updates to the artifacts
		for (Artifact artifact : droppedArtifacts) {
			
			boolean stateChanged = false;
			
			// see if the artifact has been dropped on a different group state
			if (state != null && !state.isArtifactInState(artifact)) {
				// there must be a status dimension, so for sure this drop crosses a state...need to check
				// for promotion when asking user for status
				stateChanged = true;
			} else if (state == null) {
				// see if the unmapped state is exposed, if not, then this artifact can't come from the unmapped state
				// it must have been stashed; all other states are exposed, so if there wasn't a state, that means the
				// unmapped state is exposed, and the artifact didn't come from unampped as a result
				stateChanged = !editor.getKanbanBoardConfiguration().isUnmapped(artifact);
			}
			
			if (stateChanged) {
				
				String [] artifactStatuses = trackerMap.get(artifact.getTrackerId());
				// targetStatusMap holds entries only for trackers that were prompted; for the
				// others newStatus starts null and falls back to the first listed status.
				String newStatus = targetStatusMap.get(artifact.getTrackerId());
				
				if (newStatus == null) {
				
					// An error here returns false, but artifacts earlier in the list have already
					// had their fields set in this loop.
					if (artifactStatuses == null || artifactStatuses.length == 0) {
						
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.KanbanGroupState_1,
								Messages.KanbanGroupState_2 + stateName + Messages.KanbanGroupState_3);
						return false;
					}
					
					newStatus = artifactStatuses[0];
				}
				
				// setting the status is the same thing which promotes the artifact to a new state
				artifact.setStatusDirty(true);
				artifact.setStatus(newStatus);
					
				updated = true;
			} 
			
			// for the other field options if the target group name is None, then
			// the update implies setting the field value to null; this is typically what happens
			// when we drop an artifact on the None group of a dimension field or on the unmapped state
			if (editor.getGroupBy() == 3) {
	
				// handle priority group assignment
				int targetPriority = 0; // unassigned is default for None/unmapped
				// "None" maps to priority 0; any other group name must parse as an int, or
				// Integer.parseInt throws NumberFormatException.
				if (!targetGroupName.equals("None")) {
					targetPriority = Integer.parseInt(targetGroupName);
				}
				
				if (targetPriority != artifact.getPriority()) {

					artifact.setPriorityDirty(true);
					artifact.setPriority(targetPriority);
					
					updated = true;
				} 

			}
			
			else if (editor.getGroupBy() == 1)  {
				
				// handle assignment of artifact to user
				User oldUser = editor.getUser(artifact.getAssignedTo());
				User newUser = editor.getUser(targetGroupName);
				
				// A null from getUser on either side counts as the None user, so the field changes
				// only when exactly one side is null or the two users differ.
				boolean userChanged = false;
				if (oldUser != null && newUser != null) {
					userChanged = !newUser.equals(oldUser);
				} else {
					userChanged = ((oldUser == null && newUser != null) ||
							((oldUser != null && newUser == null)));
				}
				
				if (userChanged) {
				
					// potential change to assigned to
					artifact.setAssignedToDirty(true);
					// Both the assigned-to value and the full name receive the full name,
					// including for the None user.
					if (newUser == null) {
						// reset assigned to to none user
						artifact.setAssignedTo(IApplicationFolderConstants.NONE_USER.getFullName());
						artifact.setAssignedToFullName(IApplicationFolderConstants.NONE_USER.getFullName());
					} else {
						artifact.setAssignedTo(newUser.getFullName());
						artifact.setAssignedToFullName(newUser.getFullName());
					}
					
					updated = true;
				} 

			}
			
			else if (editor.getGroupBy() == 5)  {
				
				// handle assignment of artifact to category
				boolean update = false;
				// Null and empty categories both count as None; an update happens only when the
				// current value and the target group differ under that rule.
				if (artifact.getCategory() != null && artifact.getCategory().length() > 0 &&
						!artifact.getCategory().equals(targetGroupName)) {
					update = true;
				} else if ((artifact.getCategory() == null || artifact.getCategory().length() == 0) &&
						!targetGroupName.equals("None")) {
					update = true;
				}
				
				if (update) {
				
					// potential change to category
					artifact.setCategoryDirty(true);
					
					if (targetGroupName.equals("None")) {
						artifact.setCategory(null);
					} else {
						artifact.setCategory(targetGroupName);
					}
					
					updated = true;
				} 

			}
			
			else if (editor.getGroupBy() == 6)  {
				
				// handle assignment of artifact to group
				boolean update = false;
				// Same None rule as for categories, so dropping an artifact with no group on
				// "None" leaves it untouched.
				if (artifact.getGroup() != null && artifact.getGroup().length() > 0 &&
						!artifact.getGroup().equals(targetGroupName)) {
					update = true;
				} else if ((artifact.getGroup() == null || artifact.getGroup().length() == 0) &&
						!targetGroupName.equals("None")) {
					update = true;
				}
				
				if (update) {
				
					// potential change to group
					artifact.setGroupDirty(true);
					if (targetGroupName.equals("None")) {
						artifact.setGroup(null);
					} else {
						artifact.setGroup(targetGroupName);
					}
					
					updated = true;
				} 

			}

			else if (editor.getGroupBy() == 2) 
			{
				
				// handle assignment of artifact to team
				if (teamName != null && !teamName.equals(fromTeam)) 
				{
					// we are assuming that the team names are unique AND always present
					BoardTeam team = null;
					// The first team whose toString() equals teamName is used; if no team matches,
					// the artifact keeps its team and nothing is marked dirty.
					List<BoardTeam> teams = editor.getTeams();
					for (BoardTeam checkTeam : teams) {
						if (checkTeam.toString().equals(teamName)) {
							team = checkTeam;
							break;
						}
					}
					
					if (team != null) {
						// potential change to team
						artifact.setTeamIdDirty(true);
						artifact.setTeamId(team.getId());
						artifact.setTeamTitle(team.toString());

						updated = true;
					} 
				}
			}
		}
		
		return updated;
	}
}
