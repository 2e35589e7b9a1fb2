package com.galroto.events.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Date;

/**
 * Builds a query of the events API's <code>activities</code> call: a list of
 * commands applied in order, e.g.
 * <code>[["in_project",["proj1001"]],["restrict_to","builds"],["return_time_series","1.days"]]</code>.
 */
public class ReportingQueryBuilder {

	private static final Gson GSON = new Gson();

	private final JsonArray commands = new JsonArray();

	private ReportingQueryBuilder() {
	}

	public static ReportingQueryBuilder Create() {
		return new ReportingQueryBuilder();
	}

	/**
	 * Activities of these projects.
	 */
	public ReportingQueryBuilder inProject(String[] projectIds) {
		return add("in_project", (Object) projectIds); //$NON-NLS-1$
	}

	/**
	 * Activities of one kind: <code>builds</code>, <code>commits</code>,
	 * <code>work_items</code>, <code>reviews</code> or <code>custom</code>.
	 */
	public ReportingQueryBuilder restrictTo(String activityType) {
		return add("restrict_to", activityType); //$NON-NLS-1$
	}

	/**
	 * Activities whose field has one of the values.
	 */
	public ReportingQueryBuilder fieldContains(String field, Object[] values) {
		return add("field_contains", field, values); //$NON-NLS-1$
	}

	/**
	 * Activities associated to the activities with these remote ids.
	 */
	public ReportingQueryBuilder associatedTo(String[] remoteIds) {
		return add("associated_to", (Object) remoteIds); //$NON-NLS-1$
	}

	/**
	 * Replaces the activities by those associated to them.
	 */
	public ReportingQueryBuilder associations() {
		return add("associations"); //$NON-NLS-1$
	}

	/**
	 * Activities created after the date.
	 */
	public ReportingQueryBuilder after(Date date) {
		return add("after", date.getTime()); //$NON-NLS-1$
	}

	/**
	 * Activities created before the date.
	 */
	public ReportingQueryBuilder before(Date date) {
		return add("before", date.getTime()); //$NON-NLS-1$
	}

	/**
	 * Activities created after the time that many units ago (units:
	 * <code>hours</code>, <code>days</code>, <code>weeks</code>,
	 * <code>months</code>, <code>years</code>).
	 */
	public ReportingQueryBuilder afterTimeAgo(int amount, String unit) {
		return add("after_time_ago", amount, unit); //$NON-NLS-1$
	}

	/**
	 * Activities created before the time that many units ago.
	 */
	public ReportingQueryBuilder beforeTimeAgo(int amount, String unit) {
		return add("before_time_ago", amount, unit); //$NON-NLS-1$
	}

	public ReportingQueryBuilder sortBy(String field, boolean ascending) {
		return add("sort_by", field, ascending); //$NON-NLS-1$
	}

	/**
	 * Activities with at least one associated activity of the kind.
	 */
	public ReportingQueryBuilder hasAny(String activityType) {
		return add("has_any", activityType); //$NON-NLS-1$
	}

	/**
	 * Activities with no associated activity of the kind.
	 */
	public ReportingQueryBuilder hasNone(String activityType) {
		return add("has_none", activityType); //$NON-NLS-1$
	}

	/**
	 * Groups the activities by time period, e.g. <code>1.days</code>: the
	 * groups are keyed by the start of each period.
	 */
	public ReportingQueryBuilder returnTimeSeries(String period) {
		return add("return_time_series", period); //$NON-NLS-1$
	}

	/**
	 * Groups the activities by the value of the field.
	 */
	public ReportingQueryBuilder returnGroupByField(String field) {
		return add("return_group_by_field", field); //$NON-NLS-1$
	}

	/**
	 * The query, as the events API reads it.
	 */
	public String build() {
		return GSON.toJson(commands);
	}

	private ReportingQueryBuilder add(String name, Object... arguments) {
		JsonArray command = new JsonArray();
		command.add(name);
		for (Object argument : arguments) {
			command.add(GSON.toJsonTree(argument));
		}
		commands.add(command);
		return this;
	}

}
