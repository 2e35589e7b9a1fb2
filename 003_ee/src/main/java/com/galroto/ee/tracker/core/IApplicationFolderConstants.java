/*
 * Shared tracker constants: URL fragments, sentinel users and names, and enums that pair a display
 * name with the key string used internally. The Choices enums return the key from both
 * getFieldName and getKeyString and the display name from toString. Their static lookups scan
 * values() in declaration order with a case-sensitive equals and return null when nothing matches.
 */
package com.galroto.ee.tracker.core;

import com.galroto.ee.tracker.core.common.model.User;

import java.util.LinkedList;
import java.util.List;

public interface IApplicationFolderConstants {

	public static final String GO_URL = "/sf/go/";
	public static final String HISTORY_URL_END = "?selectedTab=history";
	public static final String ASSOCIATION_SEPERATOR = "_%_";
	
	
	/**
	 * The first argument of each sentinel matches ANY and NOBODY respectively.
	 */
	public static final User ANY_USER =	new User("Any","Any","Any");
	public static final User NONE_USER =  new User("nobody","None","None");
	public static final String ANY = "Any";
	public static final String NONE = "None";
	public static final String NOBODY = "nobody";
	
	public static final String NOT_NECESSARY = "----";


	/**
	 * Only the key string is stored; neither this enum nor FieldValueType offers a lookup from key
	 * back to constant.
	 */
	public static enum FieldType {
		DATE("date"),
		MULTISELECT("multi-select"),
		MULTISELECT_USER("multi-select-user"),
		SINGLE_SELECT("single-select"),
		TEXT("text");
		
		private final String keyString;
		
		private FieldType(String keyString) {
			this.keyString = keyString;
		}
		
		public String getKeyString() {
			return keyString;
		}
	};
	
	public static enum FieldValueType {
		DATE("Date"),
		INTEGER("Integer"),
		STRING("String"),
		USER("User");
		
		private final String keyString;
		
		private FieldValueType(String keyString) {
			this.keyString = keyString;
		}
		
		public String getKeyString() {
			return keyString;
		}
	}; 
	
	/**
	 * NONE's key "0" is also Priority.NONE's key, so a stored "0" reads as NONE in either enum.
	 */
	public static enum WildCards implements Choices {
		ANY("Any", "ANY"),
		NONE("None", "0");

		private final String prettyName;
		private final String keyString;

		private WildCards(String prettyName, String keyString) {
			this.prettyName = prettyName;
			this.keyString = keyString;
		}

		/**
		 * Returns the key, not the display name, so it equals getKeyString.
		 */
		public String getFieldName() {
			return keyString;
		}

		/**
		 * returns key string used to internally represent the value of the
		 * enum
		 */
		public String getKeyString() {
			return keyString;
		}

		/**
		 * Gives the display name, so compare stored values with getKeyString, not toString.
		 */
		public String toString() {
			return prettyName;
		}

		/**
		 * returns the WildCards value which corresponds to given
		 * keyString
		 */
		public static Choices getWildCardByKey(String key) {
			for (int i = 0; i < WildCards.values().length; i++) {
				// Matching is by key only: getWildCardByKey("ANY") returns ANY, while the display
				// name "Any" returns null.
				if (values()[i].getKeyString().equals(key)) {
					return values()[i];
				}
			}
			return null;
		}

		/**
		 * return a list of the key strings of all items in the enum
		 */
		public static List<String> names() {
			// Returns the keys in declaration order, here ["ANY", "0"].
			List<String> names = new LinkedList<String>();
			for (Choices type : WildCards.values()) {
				names.add(type.getKeyString());
			}
			return names;
		}
	}
	
	public static enum SpecialQueryValues implements Choices {

		ALLOPEN("All Open", "ALLOPEN"),
		ALLCLOSED("All Closed", "ALLCLOSED");

		private final String prettyName;
		private final String keyString;

		private SpecialQueryValues(String prettyName, String keyString) {
			this.prettyName = prettyName;
			this.keyString = keyString;
		}

		public String getFieldName() {
			return keyString;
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

		/**
		 * returns the Priority which corresponds to given
		 * keyString
		 */
		public static Priority getPriorityByKey(String key) {
			// Searches Priority, not SpecialQueryValues: getPriorityByKey("1") returns P1 and
			// "ALLOPEN" returns null.
			for (int i = 0; i < Priority.values().length; i++) {
				if (Priority.values()[i].getKeyString().equals(key)) {
					return Priority.values()[i];
				}
			}
			return null;
		}

		/**
		 * returns the SpecialQueryValues value which corresponds to given
		 * keyString
		 */
		public static Choices getKey(String key) {
			// getKey("ALLCLOSED") returns ALLCLOSED; "All Closed" returns null.
			for (int i = 0; i < values().length; i++) {
				if (values()[i].getKeyString().equals(key)) {
					return values()[i];
				}
			}
			return null;
		}

	}
	
	
	/**
	 * Keys are the digits "0" to "5"; NONE is "0", and the display names rank 1 as highest.
	 */
	public static enum Priority implements Choices {
		NONE("None", "0"),
		
		P1("1 - Highest", "1"),

		P2("2 - High", "2"),

		P3("3 - Medium", "3"),

		P4("4 - Low", "4"),

		P5("5 - Lowest", "5");

		private final String prettyName;
		private final String keyString;

		private Priority(String prettyName, String keyString) {
			this.prettyName = prettyName;
			this.keyString = keyString;
		}

		public String getFieldName() {
			return keyString;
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

		/**
		 * returns the Priority which corresponds to given
		 * keyString
		 */
		public static Priority getPriorityByKey(String key) {
			for (int i = 0; i < Priority.values().length; i++) {
				// Example: "3" returns P3; "6" or null returns null, since the stored key is
				// always the receiver of equals.
				if (Priority.values()[i].getKeyString().equals(key)) {
					return Priority.values()[i];
				}
			}
			return null;
		}
	}	
	
}
