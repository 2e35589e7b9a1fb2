package com.galroto.ee;

import com.galroto.ee.tracker.core.common.model.User;

import java.util.Set;

import org.osgi.service.prefs.Preferences;

/**
 * Interface implemented by sites that logically sit below
 * a tracker and all of its parents, to the point of being able
 * to execute queries.
 */
public interface IQueryContainer {

	public Preferences getQueryPreferences();
	
	public QuerySite[] getQueries();

	public String getProjectId();

	public String getTrackerId();
	
	public String getProjectText();

	public String getTrackerText();

	public Set<User> getUsers();

	public void refreshTrackerData();

	public SourceForgeSite getSourceForgeSite();

}
