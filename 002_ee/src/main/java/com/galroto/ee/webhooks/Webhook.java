/*
 * Describes one webhook entry: a target URL, the event names it listens for, and optional delivery
 * settings that stay null when unset. Gson builds instances from the stored JSON and writes them
 * back the same way, so the field names are the keys of the stored format.
 */
package com.galroto.ee.webhooks;

import java.util.ArrayList;
import java.util.List;

public class Webhook implements Comparable<Webhook> {

	private String url;
	private List<String> eventTypes;
	
	/**
	 * Boxed types let an unset option stay null, so Gson leaves it out of the JSON instead of
	 * writing false or 0.
	 */
	private Boolean ignoreSslWarnings;
	private Integer connectTimeout;
	private Integer readTimeout;
	private Integer maxRetryCount;
	
	public Webhook(String url, List<String> eventTypes) {
		this.url = url;
		this.eventTypes = eventTypes;
	}

	public String getUrl() {
		return url;
	}

	public List<String> getEventTypes() {
		return eventTypes;
	}

	public Boolean getIgnoreSslWarnings() {
		return ignoreSslWarnings;
	}

	public Integer getConnectTimeout() {
		return connectTimeout;
	}

	public Integer getReadTimeout() {
		return readTimeout;
	}

	public Integer getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setIgnoreSslWarnings(Boolean ignoreSslWarnings) {
		this.ignoreSslWarnings = ignoreSslWarnings;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setMaxRetryCount(Integer maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}
	
	/**
	 * Orders by URL only, so two webhooks with the same URL compare equal whatever their events
	 * are; a null URL on either side throws NullPointerException.
	 */
	public int compareTo(Webhook otherWebhook) {
		return getUrl().compareTo(otherWebhook.getUrl());
	}

	/**
	 * Copies the event list into a new ArrayList, so changes to the copy's list leave the original
	 * untouched; strings and boxed values are immutable and shared. The copy is built directly
	 * rather than through Object.clone, so no exception is thrown here.
	 */
	public Object clone() throws CloneNotSupportedException {
		List<String> clonedEventTypes;
		if (eventTypes != null) {
			clonedEventTypes = new ArrayList<String>(eventTypes.size());
			for (String eventType:eventTypes) {
				clonedEventTypes.add(eventType);
			}
		} else {
			clonedEventTypes = null;
		}
		Webhook clone = new Webhook(url, clonedEventTypes);
		if (connectTimeout != null) clone.setConnectTimeout(connectTimeout);
		clone.setIgnoreSslWarnings(ignoreSslWarnings);
		if (maxRetryCount != null) clone.setMaxRetryCount(maxRetryCount);
		if (readTimeout != null) clone.setReadTimeout(readTimeout);
		if (ignoreSslWarnings != null) clone.setIgnoreSslWarnings(ignoreSslWarnings);
		
		return clone;
	}
	
}
