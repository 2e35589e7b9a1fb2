package com.galroto.ee.core.model;

/**
 * Interface to be implemented by the Report Elements
 */
public interface IReportElement {

	/**
	 *
	 * @return  the XML Tag Name
	 */
	public String getTagName();

	/**
	 *
	 * @return the Key String
	 */
	public String getKeyString();
	
	/**
	 *
	 * @return whether or not this element is hidden
	 */
	public boolean isHidden();

	/**
	 *
	 * @return whether or not this element is read only.
	 */
	public boolean isReadOnly();

	/**
	 *
	 * @return Type of field data. Useful to decide how to display a field.
	 * The list of types are to be added as the supported data types grow.
	 */
	public String getType();

	/**
	 * @return the task common kind of this report element
	 */
	public String getKind();
}
