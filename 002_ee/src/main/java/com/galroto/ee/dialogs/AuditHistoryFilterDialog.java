/*
 * Edits a history filter: five text criteria, an on-or-after and on-or-before date range with
 * calendar pickers, and an "applied" checkbox. createDialogArea fills the fields from the given
 * filter, or ticks the checkbox when there is no filter. okPressed checks both dates and stretches
 * the end date to the end of its day. It then rejects a range that ends before it starts and
 * writes the trimmed values into the filter, creating one if needed. Any failed check shows an
 * error and leaves the dialog open. Dates are shown and parsed in the default locale's short date
 * style.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.model.HistoryFilter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuditHistoryFilterDialog extends GalroToTrayDialog {

	/**
	 * Possibly null when passed in. okPressed creates a filter if needed; otherwise it changes the
	 * caller's instance in place, so the caller's object holds the new values after OK.
	 */
	private HistoryFilter filter;
	private Text fieldText;
	private Text oldValueText;
	private Text newValueText;
	private Text performedByText;
	private Text commentText;
	private Text startDateText;
	private Text endDateText;

	private Button appliedButton;
	private Button startDateSelectButton;
	private Button endDateSelectButton;

	public AuditHistoryFilterDialog(Shell shell, HistoryFilter filter) {
		super(shell);
		this.filter = filter;

		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.AuditHistoryFilterDialog_title);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group textGroup = new Group(composite, SWT.NONE);
		textGroup.setText(Messages.AuditHistoryFilterDialog_wildcards);
		GridLayout textLayout = new GridLayout();
		textLayout.numColumns = 2;
		textGroup.setLayout(textLayout);
		textGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridData data;

		Label fieldLabel = new Label(textGroup, SWT.NONE);
		fieldLabel.setText(Messages.AuditHistoryFilterDialog_field);
		fieldText = new Text(textGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		// The 350 pixel width hint gives every text field the same preferred width.
		data.widthHint = 350;
		fieldText.setLayoutData(data);

		Label oldValueLabel = new Label(textGroup, SWT.NONE);
		oldValueLabel.setText(Messages.AuditHistoryFilterDialog_oldValue);
		oldValueText = new Text(textGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		oldValueText.setLayoutData(data);

		Label newValueLabel = new Label(textGroup, SWT.NONE);
		newValueLabel.setText(Messages.AuditHistoryFilterDialog_newValue);
		newValueText = new Text(textGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		newValueText.setLayoutData(data);

		Label performedByLabel = new Label(textGroup, SWT.NONE);
		performedByLabel.setText(Messages.AuditHistoryFilterDialog_performedBy);
		performedByText = new Text(textGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		performedByText.setLayoutData(data);

		Label commentLabel = new Label(textGroup, SWT.NONE);
		commentLabel.setText(Messages.AuditHistoryFilterDialog_comment);
		commentText = new Text(textGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		commentText.setLayoutData(data);

		Group dateGroup = new Group(composite, SWT.NONE);
		dateGroup.setText(Messages.AuditHistoryFilterDialog_dateModified);
		GridLayout dateLayout = new GridLayout();
		// Three columns give each date row a label, a text field and a Select button.
		dateLayout.numColumns = 3;
		dateGroup.setLayout(dateLayout);
		dateGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label startDateLabel = new Label(dateGroup, SWT.NONE);
		startDateLabel.setText(Messages.AuditHistoryFilterDialog_onOrAfter);
		startDateText = new Text(dateGroup, SWT.BORDER);
		startDateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		startDateSelectButton = new Button(dateGroup, SWT.PUSH);
		startDateSelectButton.setText(Messages.AuditHistoryFilterDialog_select);

		Label endDateLabel = new Label(dateGroup, SWT.NONE);
		endDateLabel.setText(Messages.AuditHistoryFilterDialog_onOrBefore);
		endDateText = new Text(dateGroup, SWT.BORDER);
		endDateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		endDateSelectButton = new Button(dateGroup, SWT.PUSH);
		endDateSelectButton.setText(Messages.AuditHistoryFilterDialog_select2);

		appliedButton = new Button(composite, SWT.CHECK);
		appliedButton.setText(Messages.AuditHistoryFilterDialog_applyFilter);
		data = new GridData();
		appliedButton.setLayoutData(data);

		// Only non-null values are copied into the fields; an unset criterion leaves its field
		// blank.
		if (filter != null) {
			appliedButton.setSelection(filter.isApplied());
			if (filter.getPropertyName() != null) {
				fieldText.setText(filter.getPropertyName());
			}
			if (filter.getOldValue() != null) {
				oldValueText.setText(filter.getOldValue());
			}
			if (filter.getNewValue() != null) {
				newValueText.setText(filter.getNewValue());
			}
			if (filter.getModifierFullName() != null) {
				performedByText.setText(filter.getModifierFullName());
			}
			if (filter.getComment() != null) {
				commentText.setText(filter.getComment());
			}
			if (filter.getStartDate() != null) {
				startDateText.setText(formatDate(filter.getStartDate()));
			}
			if (filter.getEndDate() != null) {
				endDateText.setText(formatDate(filter.getEndDate()));
			}
		} else {
			// When there is no filter yet, the checkbox starts ticked, so pressing OK immediately
			// yields an applied filter.
			appliedButton.setSelection(true);
		}

		// One listener serves both Select buttons and tells them apart by the event source; any
		// source other than the start button is treated as the end button.
		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String dateString = null;
				// parse any string that needs to be pre-populated in the calendar
				if (e.getSource() == startDateSelectButton) {
					// A blank field opens the picker with no preset date. Text that does not parse
					// shows an error through parseDate, and the picker is not opened.
					if (startDateText.getText().trim().length() > 0) {
						dateString = startDateText.getText();
						// validate start date
						if (parseDate(dateString) == null) {
							return;
						}
					}
				} else {
					if (endDateText.getText().trim().length() > 0) {
						dateString = endDateText.getText();
						// validate end date
						if (parseDate(dateString) == null) {
							return;
						}
					}
				}
				// The picker receives the raw field text, already checked to parse.
				DateSelectionDialog dsd = new DateSelectionDialog(getShell(), dateString);
				if (dsd.open() == Window.OK) {
					Date date = dsd.getDate();
					// update dialog
					if (date != null) {
						if (e.getSource() == startDateSelectButton) {
							startDateText.setText(formatDate(date));
							startDateText.setData(date);
						} else {
							endDateText.setText(formatDate(date));
							endDateText.setData(date);
						}

					}
				}
			}
		};

		startDateSelectButton.addSelectionListener(selectionListener);
		endDateSelectButton.addSelectionListener(selectionListener);

		return composite;
	}

	@Override
	protected void okPressed() {
		Date startDate = null;
		Date endDate = null;
		// A blank field means no bound on that side.
		if (startDateText.getText().trim().length() > 0) {
			startDate = parseDate(startDateText.getText().trim());
			if (startDate == null) {
				return;
			}
		}
		if (endDateText.getText().trim().length() > 0) {
			endDate = parseDate(endDateText.getText().trim());
			if (endDate == null) {
				return;
			}
			// A short date parses to midnight, so the end date is moved to 23:59:59 of the same
			// day to make "on or before" include changes made during that day. Milliseconds are
			// not set and stay at the parsed value of zero.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(endDate);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			endDate = calendar.getTime();
		}
		// Start and end on the same day pass this check, because the end has been moved to the
		// last second of that day, so the range covers the whole day.
		if (startDate != null && endDate != null) {
			if (endDate.before(startDate)) {
				MessageDialog.openError(getShell(), Messages.AuditHistoryFilterDialog_title,
						Messages.AuditHistoryFilterDialog_endDateBeforeStartDate);
				return;
			}
		}
		// The filter is created only after every date check has passed, so a rejected OK leaves
		// getFilter unchanged.
		if (filter == null) {
			filter = new HistoryFilter();
		}
		filter.setStartDate(startDate);
		filter.setEndDate(endDate);
		// set text properties
		if (fieldText.getText().trim().length() == 0) {
			filter.setPropertyName(null);
		} else {
			filter.setPropertyName(fieldText.getText().trim());
		}
		if (oldValueText.getText().trim().length() == 0) {
			filter.setOldValue(null);
		} else {
			filter.setOldValue(oldValueText.getText().trim());
		}
		if (newValueText.getText().trim().length() == 0) {
			filter.setNewValue(null);
		} else {
			filter.setNewValue(newValueText.getText().trim());
		}
		if (performedByText.getText().trim().length() == 0) {
			filter.setModifierFullName(null);
		} else {
			filter.setModifierFullName(performedByText.getText().trim());
		}
		if (commentText.getText().trim().length() == 0) {
			filter.setComment(null);
		} else {
			filter.setComment(commentText.getText().trim());
		}
		filter.setApplied(appliedButton.getSelection());

		// Reached only when both dates are valid and in order; this closes the dialog with the OK
		// return code.
		super.okPressed();
	}

	public HistoryFilter getFilter() {
		return filter;
	}

	private String formatDate(Date date) {
		// Uses the same default-locale short style as parseDate, so text written here parses back
		// to the same day.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Shows the error itself and returns null; every caller just returns when it gets null.
	 * DateFormat.parse(String) is lenient by default and ignores text after a parsable prefix.
	 */
	private Date parseDate(String date) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).parse(date);
		} catch (ParseException e) {
			MessageDialog.openError(getShell(), Messages.AuditHistoryFilterDialog_title,
					Messages.AuditHistoryFilterDialog_dateParseError);
			return null;
		}
	}

}
