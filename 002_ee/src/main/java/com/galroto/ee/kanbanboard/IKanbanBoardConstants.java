/*
 * Shared string constants: an integration-data namespace, its configurations key, and the default
 * configuration name.
 */
package com.galroto.ee.kanbanboard;

public interface IKanbanBoardConstants {
	
	public static final String INTEGRATION_DATA_NAMESPACE = "kanbanboard";
	public static final String INTEGRATION_DATA_KEY_CONFIGURATIONS = "configurations";
	
	// default configuration name
	public static final String DEFAULT = "Default";	
}
