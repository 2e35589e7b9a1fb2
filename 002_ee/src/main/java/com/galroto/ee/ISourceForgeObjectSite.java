/*
 * Exposes the object id that identifies the object behind a node.
 */
package com.galroto.ee;

public interface ISourceForgeObjectSite {
	public String getObjectId();
}
