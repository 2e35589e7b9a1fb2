package com.galroto.ee.editor;

/**
 * Interface for board configurations.
 */
public interface IBoardConfiguration {

	/**
	 * Get an id that can be used to store state for this planning board.
	 * @return a string id for this planning board
	 */
	String getId();
	
}
