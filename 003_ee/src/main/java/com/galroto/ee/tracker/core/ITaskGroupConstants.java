package com.galroto.ee.tracker.core;

/**
 * Constants of task groups and their tasks.
 */
public interface ITaskGroupConstants {

	/**
	 * The calendars a task's dates are counted in.
	 */
	public static enum TaskCalendar {
		INCLUDE_WEEKENDS("Include weekends", "true"), //$NON-NLS-1$ //$NON-NLS-2$
		NOT_INCLUDE_WEEKENDS("Exclude weekends", "false"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String prettyName;
		private final String keyString;

		private TaskCalendar(String prettyName, String keyString) {
			this.prettyName = prettyName;
			this.keyString = keyString;
		}

		/**
		 * returns key string used to internally represent the value of the
		 * enum
		 */
		public String getKeyString() {
			return keyString;
		}

		public String toString() {
			return prettyName;
		}
	}
}
