package com.galroto.codesion;

/**
 * A site below a CloudForge site (a project, a service, a repository).
 */
public interface ICodesionSiteElement {

	/**
	 * The CloudForge site this element is under, or <code>null</code>.
	 */
	public CodesionSite getCodesionSite();

}
