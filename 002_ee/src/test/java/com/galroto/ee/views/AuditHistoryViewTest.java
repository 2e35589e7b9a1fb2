package com.galroto.ee.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.ee.Activator;
import com.galroto.ee.model.AuditHistory;

import java.lang.reflect.Field;
import java.util.Date;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit history table: an entry without a field name or a date is shown and sorted. */
class AuditHistoryViewTest {

	@BeforeAll
	static void installPlugin() throws Exception {
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new Activator() {
			@Override
			public IDialogSettings getDialogSettings() {
				return new DialogSettings("test"); //$NON-NLS-1$
			}
		});
	}

	@Test
	void entryWithoutFieldNameOrDateIsShownAndSorted() {
		AuditHistoryView view = new AuditHistoryView();
		AuditHistory unnamed = new AuditHistory("artf1001"); //$NON-NLS-1$
		unnamed.setOldValue("old"); //$NON-NLS-1$
		unnamed.setNewValue("new"); //$NON-NLS-1$
		AuditHistory priority = new AuditHistory("artf1001"); //$NON-NLS-1$
		priority.setPropertyName("priority"); //$NON-NLS-1$
		priority.setOldValue("1"); //$NON-NLS-1$
		priority.setNewValue("2"); //$NON-NLS-1$
		priority.setDateModified(new Date());

		ITableLabelProvider labels = view.new AuditHistoryLabelProvider();
		assertEquals("old", labels.getColumnText(unnamed, 1)); //$NON-NLS-1$
		assertEquals("new", labels.getColumnText(unnamed, 2)); //$NON-NLS-1$
		// a click on the header of each column sorts by it
		for (int column = 0; column < 6; column++) {
			view.new HistorySorter(column).compare(null, unnamed, priority);
		}
		assertTrue(view.new HistorySorter(3).compare(null, unnamed, priority) < 0, "no date sorts first"); //$NON-NLS-1$
	}
}
