/*
 * Shows the given activities in a five-column table with only a Close button. createDialogArea
 * builds the columns by index from the header array and COLUMN_WIDTHS, then sets an array content
 * provider and the label provider below, and hooks the double-click. The label provider maps each
 * column index to one field of the activity.
 */
package com.galroto.events.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.events.Messages;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.WorkItemSummary;

import java.text.DateFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Lists the activities behind a data point of an events report. A
 * double-click on a work item opens its artifact in TeamForge.
 */
public class ActivitySummaryListDialog extends GalroToTrayDialog {

	/**
	 * Column widths in pixels, in header order; there must be at least as many entries as headers,
	 * or the column loop throws.
	 */
	private static final int[] COLUMN_WIDTHS = { 120, 100, 300, 150, 100 };

	/**
	 * Passed straight to the viewer as input; the array content provider shows its elements in
	 * array order.
	 */
	private ActivitySummary[] activities;

	/**
	 * Used only to build and open a work item's URL on double-click.
	 */
	private SourceForgeSite sourceForgeSite;

	public ActivitySummaryListDialog(Shell shell, ActivitySummary[] activities,
			SourceForgeSite sourceForgeSite) {
		super(shell);
		this.activities = activities;
		this.sourceForgeSite = sourceForgeSite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ActivitySummaryListDialog_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		TableViewer viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Asks for 300 pixels of table height; the width follows from the column widths.
		data.heightHint = 300;
		viewer.getTable().setLayoutData(data);
		String[] headers = { Messages.ActivitySummaryListDialog_type, Messages.ActivitySummaryListDialog_id,
				Messages.ActivitySummaryListDialog_titleColumn, Messages.ActivitySummaryListDialog_createdAt,
				Messages.ActivitySummaryListDialog_createdBy };
		for (int i = 0; i < headers.length; i++) {
			TableColumn column = new TableColumn(viewer.getTable(), SWT.LEFT);
			column.setText(headers[i]);
			column.setWidth(COLUMN_WIDTHS[i]);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ActivityLabelProvider());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object activity = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (activity instanceof WorkItemSummary) {
					// The URL is the site URL plus /sf/go/ and the remote id, so remote id
					// artf1001 gives the site URL followed by /sf/go/artf1001; double-clicking any
					// other kind of activity does nothing.
					OpenWithWebBrowserAction.OpenSsoUrl(sourceForgeSite, sourceForgeSite.getSiteUrl()
							+ "/sf/go/" + ((WorkItemSummary) activity).getRemoteId()); //$NON-NLS-1$
				}
			}
		});
		viewer.setInput(activities);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is Close, bound to the OK id, so closing through it returns OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	private static class ActivityLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// The cast holds because the viewer's input is an ActivitySummary array.
			ActivitySummary activity = (ActivitySummary) element;
			String text = null;
			switch (columnIndex) {
			case 0:
				text = activity.getType();
				break;
			case 1:
				text = activity.getRemoteId();
				break;
			case 2:
				text = activity.getTitle();
				break;
			case 3:
				// Formatted with the default locale's date-time format; a missing time gives an
				// empty cell.
				text = activity.getCreatedAt() == null ? null
						: DateFormat.getDateTimeInstance().format(activity.getCreatedAt());
				break;
			case 4:
				text = activity.getCreatedBy();
				break;
			}
			// Null fields and column indexes outside 0 to 4 give an empty string, never null.
			return text == null ? "" : text; //$NON-NLS-1$
		}
	}

}
