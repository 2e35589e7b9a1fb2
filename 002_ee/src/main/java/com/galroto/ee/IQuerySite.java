/*
 * A query node that exposes an integer sequence value.
 */
package com.galroto.ee;

public interface IQuerySite {
	
	public int getSequence();

}
