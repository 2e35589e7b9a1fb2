package com.galroto.ee.tracker.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format that can be shared between threads: each thread parses with its own SimpleDateFormat.
 */
public class SafeSimpleDateFormat {

	private final ThreadLocal<SimpleDateFormat> format;

	public SafeSimpleDateFormat(final String pattern) {
		format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
	}

	public Date parse(String source) throws ParseException {
		return format.get().parse(source);
	}
}
