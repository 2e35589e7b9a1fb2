package com.galroto.ee.tracker.core;

/**
 * An interface to allow all enums to implement the two methods
 */
public interface Choices {
	public String getFieldName();

	/**
	 * returns key string used to internally represent the value of the enum
	 */
	public String getKeyString();
}
