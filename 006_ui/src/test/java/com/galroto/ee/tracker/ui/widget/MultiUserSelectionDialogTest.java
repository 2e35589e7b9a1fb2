/*
 * Gives the multi-user dialog a provider that offers two users, one of whom is current, and checks
 * that pressing OK without changes leaves just that current user as the result. open is overridden
 * to build the dialog and press OK at once, so no event loop or user input is needed.
 */
package com.galroto.ee.tracker.ui.widget;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The users selected now are chosen when the dialog opens; OK keeps them. */
class MultiUserSelectionDialogTest {

	private static final User JDOE = new User("jdoe", "John Doe", null);

	private static final User ASMITH = new User("asmith", "Alice Smith", null);

	@Test
	void currentUsersAreTheResultUnlessChanged() throws Exception {
		// the dialog takes its image from the plug-in
		Field plugin = TrackerUIPlugin.class.getDeclaredField("plugin");
		// No bundle start runs here to assign the plug-in's static instance, so it is set by
		// reflection.
		plugin.setAccessible(true);
		plugin.set(null, new TrackerUIPlugin());
		Shell shell = new Shell(Display.getDefault());
		try {
			MultiUserSelectionDialog dialog = new MultiUserSelectionDialog(shell, new IUserProvider() {
				public Collection<User> getChoiceOfUsers() {
					return List.of(JDOE, ASMITH);
				}

				public Collection<User> findUsers(String query) {
					return null;
				}

				public List<User> getCurrentUsers() {
					return List.of(ASMITH);
				}

				@SuppressWarnings("rawtypes")
				public void updateCurrentUsers(Collection users) {
				}

				public boolean isQuery() {
					return false;
				}
			}, new LabelProvider()) {
				@Override
				public int open() {
					// create must run before okPressed, so the dialog's controls exist when its
					// result is taken.
					create();
					okPressed();
					return getReturnCode();
				}
			};
			dialog.open();

			assertArrayEquals(new Object[] { ASMITH }, dialog.getResult());
		} finally {
			// The finally block disposes the shell and its widgets even when an assertion fails.
			shell.dispose();
		}
	}

}
