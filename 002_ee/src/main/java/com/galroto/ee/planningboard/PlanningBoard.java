/*
 * Holds the list of artifacts on a planning board. The list stays null until
 * setPlanningBoardArtifacts is called, and the getter returns exactly the reference that was
 * stored.
 */
package com.galroto.ee.planningboard;

import com.galroto.ee.model.Artifact;

import java.util.List;

/**
 * Planning board, holding the artifacts shown on the board.
 */
public class PlanningBoard
{

    private List<Artifact> planningBoardArtifacts;

    public PlanningBoard()
    {
    }

    public List<Artifact> getPlanningBoardArtifacts()
    {
        return planningBoardArtifacts;
    }

    public void setPlanningBoardArtifacts(List<Artifact> planningBoardArtifacts)
    {
        this.planningBoardArtifacts = planningBoardArtifacts;
    }
}
