package com.galroto.events.api.model;

/**
 * The test results of a build.
 */
public class TestResults {

	private int passedCount;

	private int failedCount;

	private int ignoredCount;

	private String url;

	public int getPassedCount() {
		return passedCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public int getIgnoredCount() {
		return ignoredCount;
	}

	/**
	 * Where the test report is shown.
	 */
	public String getUrl() {
		return url;
	}

}
