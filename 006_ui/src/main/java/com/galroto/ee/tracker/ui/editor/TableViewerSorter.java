package com.galroto.ee.tracker.ui.editor;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the rows of a table by the text its label provider shows in one
 * column.
 */
@SuppressWarnings("deprecation")
public class TableViewerSorter extends ViewerSorter {

	private int sortColumn;

	/**
	 * @param sortColumn
	 *            the index of the column the rows are sorted by
	 */
	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		IBaseLabelProvider labelProvider = ((StructuredViewer) viewer).getLabelProvider();
		if (labelProvider instanceof ITableLabelProvider) {
			ITableLabelProvider tableLabelProvider = (ITableLabelProvider) labelProvider;
			String text1 = tableLabelProvider.getColumnText(e1, sortColumn);
			String text2 = tableLabelProvider.getColumnText(e2, sortColumn);
			return getComparator().compare(text1 == null ? "" : text1, text2 == null ? "" : text2); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return super.compare(viewer, e1, e2);
	}

}
