package com.galroto.ee;

import com.galroto.ee.model.PlanningFolder;

import java.util.List;

/**
 * This interface should be implemented by classes that have a viewer showing
 * a list of planning folders, so that the viewer will stay in sync with
 * changes in the environment.
 */
public interface IPlanningFolderListener {
		
	public static final int CREATED = 0;

	public static final int UPDATED = 1;

	public static final int DELETED = 2;

	public static final int REORDERED = 3;

	public static final int REFRESH_ALL = 4;
	
	/**
	 * This will be invoked when a planning folder has been created.
	 * @param planningFolder The folder that has just been created.
	 */
	public void planningFolderCreated(PlanningFolder planningFolder);

	/**
	 * This will be invoked when a planning folder has been modified.
	 * @param planningFolder The folder that has just been modified.
	 */
	public void planningFolderUpdated(PlanningFolder planningFolder);
	
	/**
	 * This will be invoked when one or more planning folder have been
	 * deleted.
	 * @param planningFolders The planning folders that have been deleted.
	 *        May be an empty list to indicate that all planning folders
	 *        have been deleted.
	 */
	public void planningFoldersDeleted(List<PlanningFolder> planningFolders);

	/**
	 * This will be invoked when the child folders of a planning folder have
	 * been reordered.
	 * @param parentFolder The parent planning folder of the children that have
	 *        been reordered.
	 */
	public void subfoldersReordered(
			PlanningFolder parentFolder);
	
	/**
	 * This will be invoked when we have lost track of some child sites of
	 * planning folders and need to refresh all planning boards and all teams
	 * on planning boards.
	 */
	public void refreshAllTeams();
}
