/*
 * Supplies child nodes for a Git repository node and tells whether it has any.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;

public interface IGitRepositoryChildProvider {
	
	public IGalroToSite[] getChildSites(GitRepositorySite gitRepositorySite);

	public boolean hasChildren(GitRepositorySite gitRepositorySite);

}
