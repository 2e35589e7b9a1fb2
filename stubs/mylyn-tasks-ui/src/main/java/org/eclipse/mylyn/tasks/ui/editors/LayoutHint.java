// Stand-in for the Mylyn task UI: how much room an attribute editor wants
package org.eclipse.mylyn.tasks.ui.editors;

public class LayoutHint {

	public enum RowSpan {
		SINGLE, MULTIPLE
	}

	public enum ColumnSpan {
		SINGLE, MULTIPLE
	}

	public RowSpan rowSpan;

	public ColumnSpan columnSpan;

	public LayoutHint(RowSpan rowSpan, ColumnSpan columnSpan) {
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
	}

}
