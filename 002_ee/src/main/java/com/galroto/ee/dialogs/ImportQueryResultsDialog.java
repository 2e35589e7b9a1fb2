/*
 * Shows the outcome of a query import in a resizable dialog: a one-column table of imported query
 * sites and a two-column table of ignored queries, each with its name and reason. The constructor
 * stores both lists, and createDialogArea builds a titled group holding a table viewer for each
 * list that is non-empty, so an empty list produces no group at all. Each viewer's content
 * provider ignores the viewer input and reads the enclosing dialog's list directly, and the label
 * providers turn each row into cell text. Column headers and column layouts sit in parallel arrays
 * that are walked with one shared index.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.IQuerySite;
import com.galroto.ee.IgnoredQuery;
import com.galroto.ee.Messages;
import com.galroto.ee.QuerySite;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The "Import Query Results" dialog.
 */
public class ImportQueryResultsDialog extends Dialog {

	/*
	 * Constructor parameters for the dialog.
	 */

	private List<IQuerySite> importedQueries;

	private List<IgnoredQuery> ignoredQueries;

	/*
	 * Format information for the imported queries table.
	 */

	private String[] importedColumnHeaders = { Messages.ImportQueryResultsDialog_0 };

	/**
	 * ColumnWeightData(100, 100, true) means weight 100, minimum width 100 pixels and resizable;
	 * as the only column it takes the whole table width.
	 */
	private ColumnLayoutData[] importedColumnLayouts = { new ColumnWeightData(
			100, 100, true), };

	/*
	 * Format information for the ignored queries table.
	 */

	private String[] ignoredColumnHeaders = { Messages.ImportQueryResultsDialog_1,
			Messages.ImportQueryResultsDialog_2};

	/**
	 * Equal weights split the width evenly, so a 500-pixel table gives each column about 250. This
	 * array must be at least as long as ignoredColumnHeaders, because the column loop indexes both
	 * arrays by the header count.
	 */
	private ColumnLayoutData[] ignoredColumnLayouts = {
			new ColumnWeightData(100, 100, true),
			new ColumnWeightData(100, 100, true) };

	/**
	 * Both lists must be non-null, since createDialogArea calls size() on them. They are kept by
	 * reference, so the content providers read whatever the lists hold when the tables are filled.
	 */
	public ImportQueryResultsDialog(Shell parentShell,
			List<IQuerySite> importedQueries, List<IgnoredQuery> ignoredQueries) {
		super(parentShell);
		this.importedQueries = importedQueries;
		this.ignoredQueries = ignoredQueries;

		// make it resizable
		int shellStyle = getShellStyle();
		// OR-ing keeps the default style bits from Dialog and only adds resizing.
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ImportQueryResultsDialog_3);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		// Fill and grab in both directions let the composite, and the groups inside it, grow when
		// the shell is resized.
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		composite.setLayoutData(data);

		// The group showing the imported queries if any were successfully imported

		if (importedQueries.size() > 0) {

			Group importedGroup = new Group(composite, SWT.NONE);
			importedGroup.setText(Messages.ImportQueryResultsDialog_4);

			layout = new GridLayout();
			layout.numColumns = 1;
			importedGroup.setLayout(layout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL);
			importedGroup.setLayoutData(data);

			// Table for displaying imported queries.
			Table importedTable = new Table(importedGroup, SWT.FULL_SELECTION
					| SWT.H_SCROLL | SWT.V_SCROLL);
			importedTable.setLinesVisible(true);

			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL);

			// These hints set the table's initial preferred size to 500 by 200 pixels; the fill
			// and grab flags still let it grow beyond that.
			data.widthHint = 500;
			data.heightHint = 200;

			importedTable.setLayoutData(data);

			// The TableLayout sizes the columns from the ColumnWeightData added in the loop below,
			// so it is installed before the columns are created.
			TableLayout importedTableLayout = new TableLayout();
			importedTable.setLayout(importedTableLayout);
			importedTable.setHeaderVisible(true);
			TableViewer importedTableViewer = new TableViewer(importedTable);
			importedTableViewer
					.setContentProvider(new ImportedQueriesContentProvider());
			importedTableViewer
					.setLabelProvider(new ImportedQueriesLabelProvider());

			// One column is created per header, and the same index reads the layouts array, so a
			// shorter layouts array would throw ArrayIndexOutOfBoundsException.
			for (int i = 0; i < importedColumnHeaders.length; i++) {
				importedTableLayout.addColumnData(importedColumnLayouts[i]);
				TableColumn tc = new TableColumn(importedTable, SWT.NONE, i);
				tc.setResizable(importedColumnLayouts[i].resizable);
				tc.setText(importedColumnHeaders[i]);
			}

			// setInput makes the viewer ask the content provider for its rows. It comes after the
			// providers and columns are set, and the dialog passed here is never read by
			// getElements.
			importedTableViewer.setInput(this);
		}

		// The group showing the ignored queries if any of them were ignored
		if (ignoredQueries.size() > 0) {

			Group ignoredGroup = new Group(composite, SWT.NONE);
			ignoredGroup.setText(Messages.ImportQueryResultsDialog_5);

			layout = new GridLayout();
			layout.numColumns = 1;
			ignoredGroup.setLayout(layout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL);
			ignoredGroup.setLayoutData(data);

			// Table for displaying ignored queries.
			Table ignoredTable = new Table(ignoredGroup, SWT.FULL_SELECTION
					| SWT.H_SCROLL | SWT.V_SCROLL);
			ignoredTable.setLinesVisible(true);

			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL);

			data.widthHint = 500;
			data.heightHint = 200;

			ignoredTable.setLayoutData(data);

			TableLayout ignoredTableLayout = new TableLayout();
			ignoredTable.setLayout(ignoredTableLayout);
			ignoredTable.setHeaderVisible(true);
			TableViewer ignoredTableViewer = new TableViewer(ignoredTable);
			ignoredTableViewer
					.setContentProvider(new IgnoredQueriesContentProvider());
			ignoredTableViewer
					.setLabelProvider(new IgnoredQueriesLabelProvider());

			for (int i = 0; i < ignoredColumnHeaders.length; i++) {
				ignoredTableLayout.addColumnData(ignoredColumnLayouts[i]);
				TableColumn tc = new TableColumn(ignoredTable, SWT.NONE, i);
				tc.setResizable(ignoredColumnLayouts[i].resizable);
				tc.setText(ignoredColumnHeaders[i]);
			}

			ignoredTableViewer.setInput(this);
		}
		return composite;
	}

	/**
	 * Simple content provider for the imported queries table.
	 * 
	 */
	class ImportedQueriesContentProvider implements IStructuredContentProvider {

		/*
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object inputElement) {
			// Copies the list into a typed array sized from its current length, so each refresh
			// reflects the list as it stands at that moment.
			IQuerySite[] importedQueryArray = new IQuerySite[importedQueries.size()];
			importedQueries.toArray(importedQueryArray);
			return importedQueryArray;
		}

		/*
		 * @see IContentProvider#dispose()
		 */
		public void dispose() {
			/* intentionally blank */
		}

		/*
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			/* intentionally blank */
		}
	}

	/**
	 * Simple label provider for the imported queries table.
	 * 
	 */
	static class ImportedQueriesLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/*
		 * @see ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// Only QuerySite elements get text, and the same text is returned for any column
			// index, which fits the single column. Any other element gets null.
			if (element instanceof QuerySite) {
				QuerySite importedQuery = (QuerySite) element;
				return importedQuery.getText();
			}
			return null;
		}

		/*
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			// No images are shown in this table.
			return null;
		}
	}

	/**
	 * Simple content provider for the ignored query table.
	 * 
	 */
	class IgnoredQueriesContentProvider implements IStructuredContentProvider {

		/*
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object inputElement) {
			IgnoredQuery[] importedQueryArray = new IgnoredQuery[ignoredQueries
					.size()];
			ignoredQueries.toArray(importedQueryArray);
			return importedQueryArray;
		}

		/*
		 * @see IContentProvider#dispose()
		 */
		public void dispose() {
			/* intentionally blank */
		}

		/*
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			/* intentionally blank */
		}
	}

	/**
	 * Simple label provider for the ignores query table.
	 */
	static class IgnoredQueriesLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/*
		 * @see ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// The cast relies on the content provider supplying only IgnoredQuery elements. Column
			// 0 shows the name, column 1 shows the reason, and any other index falls through to
			// null.
			IgnoredQuery ignoredQuery = (IgnoredQuery) element;

			switch (columnIndex) {
			case 0:
				return ignoredQuery.getName();
			case 1:
				return ignoredQuery.getReasonAsString();
			}

			return null;
		}

		/*
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			// No images are shown in this table either.
			return null;
		}
	}

}
