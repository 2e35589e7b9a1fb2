/*
 * An artifact site placed in recent history that carries its position in the history list. Against
 * another recent-history artifact or item it orders by that position; against any other site it
 * falls back to ArtifactSite ordering. The sequence stays 0 until setSequence is called, which
 * RecentHistorySite does.
 */
package com.galroto.ee;

import com.galroto.ee.model.Artifact;

/**
 * Site that represents an artifact of a SourceForge instance in the recent
 * history.
 * 
 */
public class RecentHistoryArtifactSite extends ArtifactSite {

	private int sequence;
	
	public RecentHistoryArtifactSite(Artifact task) {
		super(task);
	}

	public void setSequence(int seq) {
		sequence = seq;
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public int compareTo(Object comparedToObject) {
		// Both recent-history types share one numbering, so artifact and non-artifact entries
		// interleave in history order; for example, an item at 2 sorts after an artifact at 1.
		if (comparedToObject instanceof RecentHistoryArtifactSite || comparedToObject instanceof RecentHistoryItemSite) {
			int compareToSequence;
			if (comparedToObject instanceof RecentHistoryArtifactSite) {
				compareToSequence = ((RecentHistoryArtifactSite) comparedToObject).getSequence();
			} else {
				compareToSequence = ((RecentHistoryItemSite) comparedToObject).getSequence();
			}
			if (sequence > compareToSequence) {
				return 1;
			} else if (sequence < compareToSequence) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return super.compareTo(comparedToObject);
		}
	}
}
