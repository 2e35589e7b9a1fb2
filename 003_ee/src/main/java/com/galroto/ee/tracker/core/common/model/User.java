/*
 * Carries a user's name, full name, email and license type, and offers two shared comparators that
 * sort users by user name or by full name. Both comparators use a common case-sensitive string
 * comparison, and two users are equal when their user names match.
 */
package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;
import java.util.Comparator;

public class User implements Serializable {

    /**
     * Supplies the comparison helpers; each subclass picks a key by calling one of them from
     * compare.
     */
    private abstract static class UserComparator implements Comparator<User> {

        /**
         * Compares user names despite the method's name.
         */
        public int compareById(User u1, User u2) {
            return compareStrings(u1.getUserName(), u2.getUserName());
        }

        public int compareByFullName(User u1, User u2) {
            return compareStrings(u1.getFullName(), u2.getFullName());
        }

        /**
         * With compareTo, "Bob" sorts before "alex" because uppercase letters come first; the
         * arguments must be non-null.
         */
        public int compareStrings(String s1, String s2) {
            //make sure that String.compareTo() is used for sorting, not
            //String.compareToIgnoreCase(). this ensures that uppercase names
            //come before lowercase names (ie, "Bob" comes before "alex").
            return s1.compareTo(s2);
        }
    }

    private static class UserNameComparator extends UserComparator {
        public int compare(User u1, User u2) {
            return compareById(u1, u2);
        }
    }
    /**
     * Declared with the raw Comparator type, so it can be passed to sorting methods for lists of
     * User without a cast.
     */
    public static final Comparator USER_NAME_COMPARATOR = new UserNameComparator();

    private static class FullNameComparator extends UserComparator {
        public int compare(User u1, User u2) {
            return compareByFullName(u1, u2);
        }
    }
    public static final Comparator FULL_NAME_COMPARATOR = new FullNameComparator();

    private String userName;
    private String fullName;
    private String email;

    /**
     * Not set by the constructor, so it stays null until setLicenseType is called.
     */
    private String licenseType;
    
    public User(String userName, String fullName, String email) {
        this.userName = userName;
        this.fullName = fullName;
        this.email = email;
    }
		
	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * Only the user name counts; users that differ in email or full name are still equal.
	 */
	@Override
	public boolean equals(Object compareTo) {
		if (compareTo instanceof User) {
			User compareToUser = (User)compareTo;
			return getUserName().equals(compareToUser.getUserName());
		} else {
			return super.equals(compareTo);
		}
	}

    /**
     * Prints only the user name, e.g. "User Name = jdoe".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("User Name = ");
        sb.append(getUserName());
        return sb.toString();
    }
}
