/*
 * Declares what a taskboard group offers: its texts, id and type, its artifact set, drop handling,
 * sort order and visibility. AbstractTaskBoardGroup implements everything except the texts, id,
 * type and handleDrop.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.model.Artifact;

import java.util.Comparator;
import java.util.List;

public interface ITaskBoardGroup
{
    public String getHeaderText();
    public String getShortText();    
    public String getGroupId();
    public String getType();
    public int getCount();
    public Artifact[] getArtifacts();
    public void addArtifact(Artifact artifact);
    public void removeArtifact(Artifact artifact);
    public void clearArtifacts();
    public boolean handleDrop(List<Artifact> artifacts);
    public void setComparator(Comparator<Artifact> comparator);
    public void setShow(boolean show);
    public boolean show();
}
