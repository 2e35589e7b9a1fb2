/*
 * A node that can be monitored, giving its owning site and its monitoring-page URL.
 */
package com.galroto.ee;

public interface IMonitorable {
	public SourceForgeSite getSourceForgeSite();
	
	public String getMonitoringUrl();
}
