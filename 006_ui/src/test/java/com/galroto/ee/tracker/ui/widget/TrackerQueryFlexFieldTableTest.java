/*
 * Fills the flex field table with two multi-select criteria, one with query values and one with
 * none. It checks that only the one with values is returned as checked and that its values are
 * shown joined in the second column.
 */
package com.galroto.ee.tracker.ui.widget;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The fields a query looks for values in are checked; the checked ones are
 * the query's criteria.
 */
class TrackerQueryFlexFieldTableTest {

	@Test
	void checkedFieldsAreTheCriteria() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TrackerQueryFlexFieldTable table = new TrackerQueryFlexFieldTable(shell, 0);
			// OS has two values in their stored form and is expected to be checked; Browser has
			// null values and is expected to stay unchecked.
			FlexFieldQueryCriteria os = criterion("OS", "Linux_%Windows");
			FlexFieldQueryCriteria browser = criterion("Browser", null);
			table.setInput(new FlexFieldQueryCriteria[] { os, browser });

			assertArrayEquals(new Object[] { os }, table.getFlexFieldQueryCriteria());
			assertEquals("Linux, Windows", table.getTableViewer().getTable().getItem(0).getText(1));
		} finally {
			shell.dispose();
		}
	}

	private static FlexFieldQueryCriteria criterion(String name, String values) {
		// Each field uses its name as both its id and its name.
		FlexFieldQueryCriteria criterion = new FlexFieldQueryCriteria(new Field(name, name, "String", "multi-select"));
		criterion.setQueryValues(values);
		return criterion;
	}

}
