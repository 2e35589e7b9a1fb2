package com.galroto.ee.tracker.core;

import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.tracker.ArtifactDO;

public interface IArtifactUpdateListener {
	/**
	 * Fired if a specified artifact had been updated.
	 * 
	 * @param connection the connection that is returning the artifact
	 * @param artifact the updated artifact
	 */
	void artifactUpdated(Connection connection, ArtifactDO artifact);
}
