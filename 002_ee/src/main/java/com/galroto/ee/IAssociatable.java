/*
 * A site that can be associated with others and whose expandable flag can be changed.
 */
package com.galroto.ee;

public interface IAssociatable extends ISourceForgeObjectSite {
	public boolean isExpandable();

	public void setExpandable(boolean val);
}
