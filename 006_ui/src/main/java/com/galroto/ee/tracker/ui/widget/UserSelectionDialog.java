/*
 * A selection dialog lists the users offered by an IUserProvider in a single- or multi-select
 * table. Typing in the filter field narrows the rows through a case-insensitive wildcard filter
 * and selects the first remaining row. Find replaces the table input with the provider's query
 * results, and Clear restores the full choice list. When the dialog is confirmed, computeResult
 * turns the table selection into the dialog result that the caller reads.
 */
package com.galroto.ee.tracker.ui.widget;

import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class UserSelectionDialog extends SelectionStatusDialog {

	private TableViewer viewer;

  	private ILabelProvider labelProvider;

	private IUserProvider userProvider;

	private boolean multipleSelection;

	private class UserFilter extends ViewerFilter {

		/**
		 * Null when the filter text is blank, in which case every element passes.
		 */
		private Pattern pattern;

		public void setFilterText(String filterText) {
			if (filterText.trim().equals("")) { //$NON-NLS-1$
				pattern = null;
			} else {
				// convert wildcard pattern to a regex by escaping dot and
				// backslash and expanding wildcards:
				filterText = filterText.replace("\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
				// Backslashes were doubled first, so the backslashes added here are not escaped
				// again. For example, j*.d? becomes j.*\.d.?, which find() below matches anywhere
				// in the text, with ? allowing zero or one character. Other regex characters are
				// not escaped and keep their regex meaning, so an unbalanced one such as ( makes
				// compile throw PatternSyntaxException.
				filterText = filterText.replace(".", "\\."); //$NON-NLS-1$ //$NON-NLS-2$
				filterText = filterText.replace("*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
				filterText = filterText.replace("?", ".?"); //$NON-NLS-1$ //$NON-NLS-2$
				this.pattern = Pattern.compile(filterText, Pattern.CASE_INSENSITIVE);
			}
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (pattern == null) {
				return true;
			}
			// Users are matched on the same label text the table shows and strings on themselves;
			// other element types are hidden while a pattern is set.
			if (element instanceof User) {
				User user = (User) element;
				String userText = labelProvider.getText(element);
				return pattern.matcher(userText).find();
			}
			if (element instanceof String) {
				String text = (String) element;
				return pattern.matcher(text).find();
			}
			return false;
		}

	}

	public UserSelectionDialog(Shell parent, IUserProvider provider,
			ILabelProvider labelProvider) {
		this(parent, provider, labelProvider, false);
	}

	public UserSelectionDialog(Shell parent, IUserProvider provider,
			ILabelProvider labelProvider, boolean multipleSelection) {
		super(parent);
		this.userProvider = provider;
		this.labelProvider = labelProvider;
		this.multipleSelection = multipleSelection;
		// The provider's current users become the initial selection, so the provider must not be
		// null.
		setInitialElementSelections(userProvider.getCurrentUsers());
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.UserSelectionDialog_Title);
		shell.setImage(TrackerUIPlugin.getDefault().getImageRegistry().get("icon-user_picker")); //$NON-NLS-1$
	}

	@Override
	protected void computeResult() {

		ISelection selection = viewer.getSelection();
		// An empty or non-structured selection sets no result here.
		if (!selection.isEmpty() && selection instanceof StructuredSelection) {

			StructuredSelection ss = (StructuredSelection) selection;

			List<Object> newResult;
			// Single mode keeps only the first selected element.
			if (multipleSelection) {
				newResult = ss.toList();
			} else {
				newResult = Collections.singletonList(ss.getFirstElement());
			}
			setResult(newResult);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite actionComposite = new Composite(area, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		actionComposite.setLayoutData(gridData);
		// Three columns: the message spans the whole first row, then the filter text, Find and
		// Clear share the next row.
		GridLayout layout = new GridLayout(3, false);
		actionComposite.setLayout(layout);
		Label message = new Label(actionComposite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gridData.horizontalSpan = 3;
		message.setLayoutData(gridData);
		if (multipleSelection) {
			message.setText(Messages.UserSelectionDialog_0);
		} else {
			message.setText(Messages.UserSelectionDialog_Message_Label);
		}

		final Text filterText = new Text(actionComposite, SWT.SINGLE | SWT.BORDER);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

		Button findButton = new Button(actionComposite, SWT.PUSH);
		findButton.setText(Messages.UserSelectionDialog_find);
		GridData gridData2 = new GridData();
		gridData2.verticalAlignment = GridData.BEGINNING;
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.grabExcessHorizontalSpace = false;
		gridData2.horizontalSpan = 1;
		findButton.setLayoutData(gridData2);
		findButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (filterText != null) {
					// Only non-empty text is sent to the provider, and the wildcard filter still
					// applies on top of the new input.
					executeQuery(filterText.getText());
				}
			}
		});
		
		Button clearButton = new Button(actionComposite, SWT.PUSH);
		clearButton.setText(Messages.UserSelectionDialog_clear);
		GridData gridData3 = new GridData();
		gridData3.verticalAlignment = GridData.BEGINNING;
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.grabExcessHorizontalSpace = false;
		gridData3.horizontalSpan = 1;
		clearButton.setLayoutData(gridData3);
		clearButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (filterText != null) {
					if (filterText != null)
						filterText.setText(""); //$NON-NLS-1$
					// Emptying the text fires the modify listener, which drops the pattern, before
					// the full choice list is restored.
					clearQuery();
				}
			}
		});

		Label matches = new Label(area, SWT.NONE);
		matches.setText(Messages.UserSelectionDialog_Matching_Label);

		if (multipleSelection) {
			viewer = new TableViewer(area, SWT.MULTI | SWT.BORDER);
		} else {
			viewer = new TableViewer(area, SWT.SINGLE | SWT.BORDER);
		}

		Control control = viewer.getControl();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		control.setLayoutData(gd);
		gd.widthHint = 400;
		gd.heightHint = 200;
		
		viewer.setLabelProvider(labelProvider);
		viewer.setContentProvider(new ArrayContentProvider());
		// Rows come from the provider's choices, rendered with the shared label provider through
		// an array content provider.
		viewer.setInput(userProvider.getChoiceOfUsers());
		
    	final UserFilter filter = new UserFilter();
		viewer.addFilter(filter);
		
		List initialSelections = userProvider.getCurrentUsers();
		// Current users are preselected here only in single mode; in multi mode no selection is
		// made at this point.
		if (!multipleSelection && initialSelections != null) {
			viewer.setSelection(new StructuredSelection(initialSelections));
		}

		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Recomputes the pattern and refreshes without updating labels, then selects the
				// first visible row so that confirming picks it. When nothing matches,
				// getElementAt returns null and the selection is left as it is.
				filter.setFilterText(filterText.getText());
				viewer.refresh(false);
				Object first = viewer.getElementAt(0);
				if (first != null) {
					viewer.setSelection(new StructuredSelection(first));
				}
			}
		});
		return area;
	}

	@Override
	public boolean isHelpAvailable() {
		return false;
	}

	private void executeQuery(String query) {
		// Null or empty queries are ignored, as is a query made before the table exists.
		if (query == null || (query.length()==0))
			return;

		if (viewer != null) {
			Collection queryResult = userProvider.findUsers(query);
			// A null result keeps the current rows.
			if (queryResult != null) {
				viewer.setInput(queryResult);
			}
		}
	}

	private void clearQuery() {
		if (viewer != null) {
			// Restores a copy of the provider's choices; with no provider the input becomes null.
			viewer.setInput(userProvider == null ? null : new ArrayList(userProvider.getChoiceOfUsers()));
		}
	}

}
