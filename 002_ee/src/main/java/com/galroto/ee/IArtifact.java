/*
 * Gives an artifact's identifier to code that handles artifacts of any kind.
 */
package com.galroto.ee;

public interface IArtifact {

	public String getId();
	
}
