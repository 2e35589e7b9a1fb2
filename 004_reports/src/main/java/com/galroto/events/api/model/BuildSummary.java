package com.galroto.events.api.model;

/**
 * A build: its duration and its test results.
 */
public class BuildSummary extends ActivitySummary {

	private String opaqueId;

	private int duration;

	private TestResults testResults;

	public String getOpaqueId() {
		return opaqueId;
	}

	/**
	 * The duration in seconds.
	 */
	public int getDuration() {
		return duration;
	}

	public TestResults getTestResults() {
		return testResults;
	}

}
