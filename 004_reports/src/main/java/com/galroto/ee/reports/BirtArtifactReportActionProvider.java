/*
 * Supplies the report actions for a planning folder: one metrics action bound to the given
 * connection for the listed board types, and nothing for any other type.
 */
package com.galroto.ee.reports;

import com.galroto.ee.IArtifactReportActionProvider;
import com.galroto.ee.actions.ArtifactReportAction;
import com.galroto.ee.reports.actions.ArtifactMetricsAction;
import com.galroto.teamforge.api.Connection;

public class BirtArtifactReportActionProvider implements
		IArtifactReportActionProvider {

	public ArtifactReportAction[] getPlanningFolderReportActions(int boardType, Connection connection) {
		
		// metrics are offered for board types 0, 1 and 3 only
		if (boardType == 0 ||
				boardType == 1 ||
				boardType == 3) {
			
			ArtifactMetricsAction metricsAction = new ArtifactMetricsAction();
			metricsAction.setConnection(connection);
			return new ArtifactReportAction[] { metricsAction };
		}
		else {
			// An empty array rather than null, so callers can loop over the result without a null
			// check.
			return new ArtifactReportAction[0];
		}
	}

}
