package com.galroto.ee;

/**
 * This interface should be implemented by classes that need
 * to be notified when SourceForge sites have been renamed.
 */
public interface IRenamedSiteHandler {

	/**
	 * This is called when a site has been renamed.
	 * @param oldName the site before the rename
	 * @param newName the site after the rename
	 */
	public void siteRenamed(SourceForgeSite oldName, SourceForgeSite newName);
}
