/*
 * A composite with a checkbox table of flex-field query criteria, one row per criterion with its
 * field name and query values. setInput fills the table and checks each criterion whose values are
 * not blank. getFlexFieldQueryCriteria returns only the checked rows, so unchecking a row drops it
 * from the query without changing its values. Values are shown with the stored separator turned
 * into commas.
 */
package com.galroto.ee.tracker.ui.widget;

import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The user-defined fields of a tracker with the values a query looks for in
 * them; the checked fields are the query's criteria.
 */
public class TrackerQueryFlexFieldTable extends Composite {

	/** Separates the values of a criterion as the query keeps them. */
	private static final String VALUE_SEPARATOR = "_%"; //$NON-NLS-1$

	private final CheckboxTableViewer tableViewer;

	public TrackerQueryFlexFieldTable(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		// SWT.CHECK gives each row the checkbox that the CheckboxTableViewer reads and sets.
		Table table = new Table(this, SWT.CHECK | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 80;
		table.setLayoutData(data);
		TableColumn fieldColumn = new TableColumn(table, SWT.LEFT);
		fieldColumn.setText(Messages.TrackerQueryFlexFieldTable_field);
		fieldColumn.setWidth(150);
		TableColumn valuesColumn = new TableColumn(table, SWT.LEFT);
		valuesColumn.setText(Messages.TrackerQueryFlexFieldTable_values);
		valuesColumn.setWidth(300);

		tableViewer = new CheckboxTableViewer(table);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new CriteriaLabelProvider());
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Shows the criteria; those with values are checked.
	 */
	public void setInput(FlexFieldQueryCriteria[] criteria) {
		// A null array becomes an empty table, and no checks are set.
		tableViewer.setInput(criteria == null ? new FlexFieldQueryCriteria[0] : criteria);
		if (criteria != null) {
			for (FlexFieldQueryCriteria criterion : criteria) {
				String values = criterion.getQueryValues();
				// Checks are set after setInput because the viewer knows its rows only once the
				// input is set. Values of only spaces count as empty and leave the row unchecked.
				tableViewer.setChecked(criterion, values != null && values.trim().length() > 0);
			}
		}
	}

	/**
	 * @return the checked criteria
	 */
	public FlexFieldQueryCriteria[] getFlexFieldQueryCriteria() {
		List<FlexFieldQueryCriteria> checked = new ArrayList<FlexFieldQueryCriteria>();
		// With nothing checked, an empty array is returned.
		for (Object element : tableViewer.getCheckedElements()) {
			checked.add((FlexFieldQueryCriteria) element);
		}
		return checked.toArray(new FlexFieldQueryCriteria[checked.size()]);
	}

	private static class CriteriaLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			FlexFieldQueryCriteria criterion = (FlexFieldQueryCriteria) element;
			if (columnIndex == 0) {
				// Column 0 shows the field's name.
				return criterion.getField().getName();
			}
			String values = criterion.getQueryValues();
			// Example: stored "High_%Low" is shown as "High, Low", and null values show an empty
			// cell.
			return values == null ? "" : values.replace(VALUE_SEPARATOR, ", "); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

}
