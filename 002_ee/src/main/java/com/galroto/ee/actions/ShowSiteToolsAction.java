/*
 * Clears favorites-only on sites and marks selected projects "site".
 */
package com.galroto.ee.actions;

public class ShowSiteToolsAction extends ShowToolsAction {
	@Override
	public boolean showFavorites() {
		return false;
	}

	@Override
	public String showProjectFavorites() {
		return "site";
	}
}
