/*
 * Shows several users at once: after the superclass builds the dialog area, the first direct child
 * table with multi-selection style is found. Each row whose data is among the initial element
 * selections is selected. computeResult clears the result and then lets the superclass compute it,
 * and an empty list replaces a null result.
 */
package com.galroto.ee.tracker.ui.widget;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * A {@link UserSelectionDialog} in which several users are chosen; the users
 * selected now are selected when it opens, and choosing none gives an empty
 * result.
 */
public class MultiUserSelectionDialog extends UserSelectionDialog {

	private Table table;

	public MultiUserSelectionDialog(Shell parent, IUserProvider provider, ILabelProvider labelProvider) {
		super(parent, provider, labelProvider, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		table = findTable(area);
		if (table != null) {
			List<?> current = getInitialElementSelections();
			for (TableItem item : table.getItems()) {
				// Rows are matched by equals on each item's data, and a null initial list selects
				// nothing.
				if (current != null && current.contains(item.getData())) {
					table.select(table.indexOf(item));
				}
			}
		}
		return area;
	}

	/**
	 * Only direct children are searched, so a table nested deeper is not found and no row is
	 * preselected.
	 */
	private static Table findTable(Composite composite) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Table && (child.getStyle() & SWT.MULTI) != 0) {
				return (Table) child;
			}
		}
		return null;
	}

	@Override
	protected void computeResult() {
		// Clearing first keeps an earlier result from surviving, so choosing nothing ends as an
		// empty list.
		setResult(null);
		super.computeResult();
		if (getResult() == null) {
			setResult(List.of());
		}
	}

}
