package com.galroto.desktop;

/**
 * Makes the sites of the project tracker (CEE) of a project. Contributed to
 * the <code>com.galroto.desktop.ceeSiteFactory</code> extension point and
 * found with {@link Activator#getCeeSiteFactory()}.
 */
public interface ICeeSiteFactory {

	/**
	 * A site whose children are the project tracker queries of the project
	 * set as its parent.
	 */
	public IGalroToSite createQueriesSite();
}
