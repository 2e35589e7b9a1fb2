package com.galroto.desktop.dialogs;

import com.galroto.desktop.Messages;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick a day in a calendar; double-clicking a day picks it.
 */
public class DateSelectionDialog extends GalroToTrayDialog {

	private Calendar calendar;

	private String title;

	private DateTime dateTime;

	private Date date;

	/**
	 * @param calendar
	 *            the day shown first; today if <code>null</code>
	 * @param title
	 *            the title of the dialog
	 */
	public DateSelectionDialog(Shell shell, Calendar calendar, String title) {
		super(shell);
		this.calendar = calendar == null ? Calendar.getInstance() : (Calendar) calendar.clone();
		this.title = title == null ? Messages.DateSelectionDialog_title : title;
	}

	/**
	 * @param dateString
	 *            the day shown first, in the short date format of the locale;
	 *            today if it is empty or cannot be read
	 */
	public DateSelectionDialog(Shell shell, String dateString) {
		this(shell, parse(dateString), null);
	}

	private static Calendar parse(String dateString) {
		Calendar calendar = Calendar.getInstance();
		if (dateString != null && dateString.trim().length() > 0) {
			try {
				calendar.setTime(DateFormat.getDateInstance(DateFormat.SHORT).parse(dateString.trim()));
			} catch (ParseException e) {
				// show today
			}
		}
		return calendar;
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(title);
		Composite composite = (Composite) super.createDialogArea(parent);
		dateTime = new DateTime(composite, SWT.CALENDAR | SWT.BORDER);
		dateTime.setLayoutData(new GridData(GridData.FILL_BOTH));
		dateTime.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dateTime.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				okPressed();
			}
		});
		return composite;
	}

	protected void okPressed() {
		calendar.clear();
		calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
		date = calendar.getTime();
		super.okPressed();
	}

	/**
	 * The day picked (at midnight), or <code>null</code> if the dialog was
	 * cancelled.
	 */
	public Date getDate() {
		return date;
	}
}
