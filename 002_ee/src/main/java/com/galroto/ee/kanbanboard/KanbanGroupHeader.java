/*
 * Wraps a KanbanGroup together with the board editor to supply a group header's text and expand
 * state. The expand flag lives on the group itself, so isExpanded and setExpanded read and write
 * the group, and getLabel asks the editor for tracker titles when it builds the text.
 */
package com.galroto.ee.kanbanboard;

import com.galroto.ee.editor.KanbanBoardEditor;
import com.galroto.ee.tracker.core.common.model.Tracker;

public class KanbanGroupHeader {

	private KanbanGroup kanbanGroup;
	
	private KanbanBoardEditor editor;
	
	public KanbanGroupHeader(KanbanGroup kanbanGroup, KanbanBoardEditor editor) {
		
		this.kanbanGroup = kanbanGroup;
		this.editor = editor;
	}
	
	public KanbanGroup getKanbanGroup() {
		
		return kanbanGroup;
	}
	
	public boolean isExpanded() {
		
		return kanbanGroup.isExpanded();
	}
	
	public void setExpanded(boolean expanded) {
		
		kanbanGroup.setExpanded(expanded);
	}
	
	/**
	 * Builds the name part first, then adds an artifact count only when the group holds at least
	 * one artifact. For example, a type 3 group named "2" gives "2 - High (1 Artifact)" with one
	 * artifact, "2 - High (3 Artifacts)" with three, and just "2 - High" with none.
	 */
	public String getLabel() {
		
		StringBuffer label = new StringBuffer();
		// priority grouping
		if (kanbanGroup.getType() == 3) {
			
			if (kanbanGroup.getName().equals("1")) {
				label.append("1 - Highest");
			} else if (kanbanGroup.getName().equals("2")) {
				label.append("2 - High");
			} else if (kanbanGroup.getName().equals("3")) {
				label.append("3 - Medium");
			} else if (kanbanGroup.getName().equals("4")) {
				label.append("4 - Low");
			} else if (kanbanGroup.getName().equals("5")) {
				label.append("5 - Lowest");
			} else {
				// Any other name in a priority group is shown as "None".
				label.append("None");
			}
		// group name is a tracker id, show the tracker title when known
		} else if (kanbanGroup.getType() == 4) {
			
			Tracker tracker = editor.getTracker(kanbanGroup.getName());
			if (tracker == null) {
				label.append(kanbanGroup.getName());
			} else {
				label.append(tracker.getTitle());
			}
		} else {
			label.append(kanbanGroup.getName());
		}
		
		if (kanbanGroup.getArtifacts().size() > 0) {
			
			label.append(" (" + kanbanGroup.getArtifacts().size());
			
			if (kanbanGroup.getArtifacts().size() == 1) {
				label.append(" Artifact)");
			} else {
				label.append(" Artifacts)");
			}
		}
		
		return label.toString();
	}
}
