// Stand-in for the TeamForge SDK: a filter of a list call (a field name and a value)
package com.galroto.teamforge.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Filters of the same name are alternatives; filters of different names must all match.
 */
public class Filter {
	/**
	 * The format of date values, e.g. {@code 15 Jan 2024 13:45:00.000 GMT}: the time of day is at
	 * characters 12 to 24.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS z", Locale.ENGLISH); //$NON-NLS-1$

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
	}

	private String name;

	private String value;

	public Filter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
