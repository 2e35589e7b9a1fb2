/*
 * Represents one planning board column, identified by an int index that is set only in the
 * constructor. It also carries a settable artifact list and a visible-artifact count, and toString
 * renders the index as text.
 */
package com.galroto.ee.planningboard;

import com.galroto.ee.model.Artifact;

import java.util.List;

public class PlanningBoardColumn
{

    private int column;

    /**
     * Defaults to 0 and is set only through its setter. Assigning a new artifact list does not
     * update it.
     */
    private int visibleArtifacts;

    /**
     * Null until setPlanningBoardArtifacts is called. The getter returns the stored reference
     * itself.
     */
    private List<Artifact> planningBoardArtifacts;

    public PlanningBoardColumn(int column)
    {
        this.column = column;
    }

    /**
     * @return the column
     */
    public int getColumn()
    {
        return column;
    }

    public int getVisibleArtifacts()
    {
        return visibleArtifacts;
    }

    public void setVisibleArtifacts(int visibleArtifacts)
    {
        this.visibleArtifacts = visibleArtifacts;
    }

    public List<Artifact> getPlanningBoardArtifacts()
    {
        return planningBoardArtifacts;
    }

    public void setPlanningBoardArtifacts(List<Artifact> planningBoardArtifacts)
    {
        this.planningBoardArtifacts = planningBoardArtifacts;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Gives only the index. For example, new PlanningBoardColumn(3) prints as "3".
        return Integer.toString(column);
    }

}
