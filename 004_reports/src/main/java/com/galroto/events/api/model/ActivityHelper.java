package com.galroto.events.api.model;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for lists of activities.
 */
public class ActivityHelper {

	/**
	 * The activities of the given kind, in an array of that kind.
	 */
	public static ActivitySummary[] getActivitySummaries(ActivitySummary[] activities,
			Class<? extends ActivitySummary> clazz) {
		List<ActivitySummary> result = new ArrayList<ActivitySummary>();
		if (activities != null) {
			for (ActivitySummary activity : activities) {
				if (clazz.isInstance(activity)) {
					result.add(activity);
				}
			}
		}
		return result.toArray((ActivitySummary[]) Array.newInstance(clazz, result.size()));
	}

}
