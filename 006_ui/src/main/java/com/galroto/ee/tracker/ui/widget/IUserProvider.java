package com.galroto.ee.tracker.ui.widget;

import java.util.Collection;
import java.util.List;

/**
 * Gives the users a user selection widget or dialog offers, finds others and
 * takes the ones the user chose.
 */
@SuppressWarnings("rawtypes")
public interface IUserProvider {

	/**
	 * @return the users offered at first
	 */
	Collection getChoiceOfUsers();

	/**
	 * @param query
	 *            the text the users' names contain
	 * @return the users found, or <code>null</code> if this provider cannot
	 *         search
	 */
	Collection findUsers(String query);

	/**
	 * @return the users selected now
	 */
	List getCurrentUsers();

	/**
	 * Takes the users the user chose.
	 */
	void updateCurrentUsers(Collection users);

	/**
	 * @return whether the users are criteria of a query (which may offer
	 *         "Any" and "None")
	 */
	boolean isQuery();

}
