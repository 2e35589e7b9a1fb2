package com.galroto.ee.tracker.core;

public interface IClientStatusListener {

	/**
	 * fired if the credentials for the project are valid again
	 * @param projectUrl URL of the project that's valid
	 * @param username name of the user
	 */
	void clientValidated(String projectUrl, String username);
	/**
	 * fired if the credentials for the project are invalid
	 * @param projectUrl URL of the project that's invalid
	 * @param username name of the user
	 */
	void clientInvalidated(String projectUrl, String username);
	
}
