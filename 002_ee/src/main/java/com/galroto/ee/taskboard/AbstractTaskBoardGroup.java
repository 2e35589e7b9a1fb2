/*
 * Keeps the artifacts of one taskboard group in a list without duplicates, hands them out as a
 * freshly sorted array, and totals their efforts. Subclasses supply the header, texts, id, type
 * and drop handling that ITaskBoardGroup declares, and the sort order is set from outside or falls
 * back to the artifacts' natural order.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractTaskBoardGroup implements ITaskBoardGroup
{
    private List<Artifact> artifacts;
    private Comparator<Artifact> comparator;
    private boolean show;

    public AbstractTaskBoardGroup()
    {
        artifacts = new ArrayList<Artifact>();
        show = true;
    }

    public int getCount()
    {
        return artifacts.size();
    }

    /**
     * Copies into a new array and sorts that copy on each call, so the stored list keeps insertion
     * order and callers may change the array freely.
     */
    public Artifact[] getArtifacts()
    {
        Artifact[] artf = new Artifact[artifacts.size()];
        artifacts.toArray(artf);

        Arrays.sort(artf, getComparator());

        return artf;
    }

    public void addArtifact(Artifact artifact)
    {
        // contains uses equals, so an artifact equal to one already held is skipped, and
        // removeArtifact therefore drops the single copy.
        if(!artifacts.contains(artifact))
        {
            artifacts.add(artifact);
        }
    }

    public void removeArtifact(Artifact artifact)
    {
        artifacts.remove(artifact);
    }

    public void clearArtifacts()
    {
        artifacts.clear();
    }

    public void setComparator(Comparator<Artifact> comparator)
    {
        this.comparator = comparator;
    }

    public void setShow(boolean show)
    {
        this.show = show;
    }

    public boolean show()
    {
        return show;
    }

    /**
     * Artifacts flagged to autosum efforts are skipped; for example, one artifact with 5/3/2 and
     * an autosumming one with 8/8/0 give estimated 5, remaining 3, actual 2.
     */
    public EffortSummary getEffortSummary()
    {
        int sumEstimated = 0;
        int sumRemaining = 0;
        int sumActual = 0;
        for(Artifact artifact : artifacts)
        {
            if(!artifact.isAutosumEfforts())
            {
                sumEstimated += artifact.getEstimatedEffort();
                sumRemaining += artifact.getRemainingEffort();
                sumActual += artifact.getActualEffort();
            }
        }
        EffortSummary summary = new EffortSummary(sumEstimated, sumRemaining, sumActual);
        return summary;
    }

    private Comparator<Artifact> getComparator()
    {
        if (this.comparator == null)
        {
            // Created once and cached in the field, so later calls reuse it until setComparator
            // replaces it; passing null restores this natural-order fallback on the next sort.
            comparator = new Comparator<Artifact>()
            {
                public int compare(Artifact artf1, Artifact artf2)
                {
                    return artf1.compareTo(artf2);
                }
            };
        }
        return comparator;
    }
}
