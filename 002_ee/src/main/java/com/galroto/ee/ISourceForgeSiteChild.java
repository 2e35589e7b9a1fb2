/*
 * A node that can report the site it belongs to.
 */
package com.galroto.ee;

public interface ISourceForgeSiteChild {

	public SourceForgeSite getSourceForgeSite();

}
