/*
 * Clears favorites-only on sites and marks selected projects "teamForge".
 */
package com.galroto.ee.actions;

public class ShowTeamForgeToolsAction extends ShowToolsAction {
	@Override
	public boolean showFavorites() {
		return false;
	}

	@Override
	public String showProjectFavorites() {
		return "teamForge";
	}
}
