/*
 * Supplies report actions for a planning folder, chosen by one of four type codes (task, planning
 * or kanban board, or query, zero to three) and a connection.
 */
package com.galroto.ee;

import com.galroto.ee.actions.ArtifactReportAction;
import com.galroto.teamforge.api.Connection;

public interface IArtifactReportActionProvider {

	public static final int TYPE_TASK_BOARD = 0;

	public static final int TYPE_PLANNING_BOARD = 1;

	public static final int TYPE_KANBAN_BOARD = 2;

	public static final int TYPE_QUERY = 3;

	public ArtifactReportAction[] getPlanningFolderReportActions(int type,
			Connection connection);

}
