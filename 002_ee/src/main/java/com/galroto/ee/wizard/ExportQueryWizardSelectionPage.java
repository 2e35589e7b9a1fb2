/*
 * Lists the given query sites in a single-column checkbox table and lets the user pick which ones
 * to export. The viewer's content provider reads the querySites field and the label provider shows
 * each site's text. Every row starts checked, and the page is complete while at least one row is
 * checked, rechecked whenever the viewer reports a selection change. getSelectedQueries replaces
 * querySites with the checked sites once the table exists; before that it returns the list passed
 * to the constructor.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IQuerySite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectQueriesSite;
import com.galroto.ee.TrackerSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ExportQueryWizardSelectionPage extends WizardPage {
	private List<IQuerySite> querySites;
	private IGalroToSite queryContainer;
	
	private Table table;
	private TableViewer tableViewer;
	
	/**
	 * columnHeaders and columnLayouts are parallel arrays indexed together in createControl, so
	 * they must keep the same length. The one layout has weight 100, a minimum width of 100 and is
	 * resizable.
	 */
	private String[] columnHeaders = {Messages.ExportQueryWizardSelectionPage_0};
	private ColumnLayoutData[] columnLayouts = { 
			new ColumnWeightData(100, 100, true) };
	
	public final static String PAGE_NAME = "selectionPage"; //$NON-NLS-1$

	/**
	 * querySites must not be null, because the content provider calls size on it. queryContainer
	 * may be null, in which case the group has no title.
	 */
	public ExportQueryWizardSelectionPage(List<IQuerySite> querySites, IGalroToSite queryContainer) {
		super(PAGE_NAME,Messages.ExportQueryWizardSelectionPage_1,null); //$NON-NLS-1$
		this.querySites = querySites;
		this.queryContainer = queryContainer;
		setDescription(Messages.ExportQueryWizardSelectionPage_2); //$NON-NLS-1$
		setPageComplete(true);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Group queryGroup = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		queryGroup.setLayout(layout);
		queryGroup.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		// The title depends on the container type. A tracker uses its own text, a project-queries
		// site uses its parent's text, both with the same suffix message, and any other site uses
		// its own text with a different suffix.
		if (this.queryContainer != null) {
			if (this.queryContainer instanceof TrackerSite) {
				queryGroup.setText(this.queryContainer.getText() + Messages.ExportQueryWizardSelectionPage_3); //$NON-NLS-1$
			} else if (queryContainer instanceof ProjectQueriesSite) {
				queryGroup.setText(this.queryContainer.getParent().getText() + Messages.ExportQueryWizardSelectionPage_3); //$NON-NLS-1$
			} else {
				queryGroup.setText(this.queryContainer.getText() + Messages.ExportQueryWizardSelectionPage_5); //$NON-NLS-1$
			}
		}
		// SWT.CHECK gives each row a checkbox, and FULL_SELECTION highlights the whole row.
		table = new Table(queryGroup,SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CHECK);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		table.setLayoutData(gd);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);

		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new ExportQueryContentProvider());
		tableViewer.setLabelProvider(new ExportQueryLabelProvider());

		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}
		// The page itself is the viewer input. The content provider ignores it and reads
		// querySites instead.
		tableViewer.setInput(this);
		// Items exist only after setInput fills the viewer, so checking all rows must come
		// afterwards. Starting with every row checked matches the constructor's
		// setPageComplete(true).
		for (TableItem item : table.getItems()) {
			item.setChecked(true);
		}
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				boolean pageComplete = false;
				// The scan stops at the first checked row, because one checked row is enough to
				// complete the page.
				for (TableItem item : table.getItems()) {
					if (item.getChecked()) {
						pageComplete = true;
						break;
					}
				}
				setPageComplete(pageComplete);
			}
		});

		setControl(queryGroup);
	}

	/**
	 * The viewer stores each element as the item's data, which is why getData can be cast back.
	 * For example, if three sites are shown and the second is unchecked, the field becomes a list
	 * of the first and third. Later calls rebuild it from the table again.
	 */
	public List<IQuerySite> getSelectedQueries() {
		if (this.table != null) {
			querySites = new ArrayList<IQuerySite>();
			for (TableItem item : table.getItems()) {
				if (item.getChecked()) {
					querySites.add((IQuerySite)item.getData());
				}
			}
		}
		return this.querySites;
	}

	class ExportQueryContentProvider implements IStructuredContentProvider {

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		/**
		 * Each call copies the current querySites list into a new array. The input argument is not
		 * used.
		 */
		public Object[] getElements(Object obj) {
			IQuerySite[] queryArray = new IQuerySite[querySites.size()];
			querySites.toArray(queryArray);
			return queryArray;
		}
	}
	
	class ExportQueryLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			// With only one column, columnIndex is ignored. Every element must implement
			// IGalroToSite for this cast to succeed.
			IGalroToSite site = (IGalroToSite)element;
			return site.getText();
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}
}
