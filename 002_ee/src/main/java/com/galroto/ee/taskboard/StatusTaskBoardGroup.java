/*
 * A task board column for one artifact status, or the backlog column when the status is null. Its
 * header pads the status name and appends the item count. Dropping task artifacts onto a status
 * column sets that status on them and marks them dirty so the change can be saved.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;

import java.util.List;

public class StatusTaskBoardGroup extends AbstractTaskBoardGroup {

	/**
	 * Null marks the backlog column; the value also serves as the group id.
	 */
	private String status;
	
	private Artifact[] storiesArtifacts;
	
	private String tasksTrackerId;
	
	private String backlogTitle;

	public StatusTaskBoardGroup(String status, Artifact[] storiesArtifacts, String tasksTrackerId, String backlogTitle) {
		this.status = status;
		this.storiesArtifacts = storiesArtifacts;
		this.tasksTrackerId = tasksTrackerId;
		this.backlogTitle = backlogTitle;
	}
	
	@Override
	public String getShortText() {
		return status;
	}
	
	@Override
	public String getGroupId() {
		return getShortText();
	}
	
	@Override
	public String getHeaderText() {
		if (status == null) {
			// The backlog header uses the given title, or a default message when none was given.
			if (backlogTitle == null) {
				return Messages.StatusTaskBoardGroup_0;	
			} else {
				return backlogTitle;
			}
		} else {
			StringBuffer header = new StringBuffer(status);
			int padding;
			// The padding shrinks as the count grows, but there is always at least one space: a
			// count of 3 gives 11 spaces, and 13 or more gives 1.
			if (getCount() > 13) {
				padding = 1;
			} else {
				padding = 14 - getCount();
			}
			for (int i = 0; i < padding; i++) {
				header.append(" "); 
			}
			// A count of 1 gets the singular message. Any other count, including 0, is written
			// before the plural message.
			if (getCount() == 1) {
				header.append(Messages.StatusTaskBoardGroup_2); 
			} else {
				header.append(getCount() + Messages.StatusTaskBoardGroup_3); 
			}
			return header.toString();
		}
	}

	public Artifact[] getStoriesArtifacts() {
		return storiesArtifacts;
	}

	@Override
	public String getType() {
		return "Statuses";
	}

	public String getStatus() {
		return status;
	}

	@Override
	public boolean handleDrop(List<Artifact> droppedArtifacts) {
		boolean updated = false;
		// The backlog column rejects every drop and reports no update.
		if (status != null) {
			// set this status on the dropped tasks that don't have it yet
			for (Artifact artifact : droppedArtifacts) {
				// Only artifacts from the tasks tracker change; anything else in the drop, such as
				// stories, is left as it is.
				if (artifact.getTrackerId().equals(tasksTrackerId)) {
					// Artifacts already in this status are left untouched, so the result is true
					// only if at least one artifact changed.
					if (!artifact.getStatus().equals(this.status)) {
						artifact.setStatusDirty(true);
						artifact.setStatus(this.status);
						updated = true;
					}
				}
			}
		}
		return updated;
	}
}
