/*
 * Holds one list of artifacts for a board, stored and returned by reference without copying.
 */
package com.galroto.ee.kanbanboard;

import com.galroto.ee.model.Artifact;

import java.util.List;

public class KanbanBoard {

	/**
	 * Stays null until the setter runs.
	 */
	private List<Artifact> kanbanBoardArtifacts;

	public List<Artifact> getKanbanBoardArtifacts() {
		return kanbanBoardArtifacts;
	}
	
	public void setKanbanBoardArtifacts(List<Artifact> kanbanBoardArtifacts) {
		this.kanbanBoardArtifacts = kanbanBoardArtifacts;
	}
}
