/*
 * Edits the query values of one user-defined field inside a modal dialog, building a different
 * editor according to the field's type: a user picker for "multi-select-user", a range-or-days
 * panel for "date", a free text box for "text", a two-list chooser when OR filtering is supported,
 * and a single read-only combo otherwise. createDialogArea reads the criteria's saved values,
 * which are joined by "_%", to preset the editor. okPressed encodes the widget state back into
 * that same "_%" form, or null for no filter, and writes it to the shared FlexFieldQueryCriteria
 * before closing. The date controls call back into datesValid and setEnablement to keep the OK
 * button and the enabled controls in step.
 */
package com.galroto.ee.tracker.ui.widget;

import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.ITrackerConstants;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.ui.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TrackerQueryFlexFieldValueDialog extends Dialog {

	/**
	 * Shared with the caller: the dialog reads its field and saved values when building the editor
	 * and overwrites the values only in okPressed.
	 */
	private FlexFieldQueryCriteria flexFieldQueryCriteria;

	/**
	 * Chooses the two-list multi-value editor over the single combo for fields that are neither
	 * user, date nor text.
	 */
	private boolean supportsOrFiltering;

	/**
	 * Used to look up the repository client that supplies the project's users and the user search.
	 */
	private String repositoryUrl;

	private String projectId;

	/**
	 * Cached user choices offered by the user picker; replaced by updateUserList and scanned when
	 * presetting the saved user selection.
	 */
	private Collection<User> users = new ArrayList<User>();

	/**
	 * Each entry becomes a pseudo-user named "Team:" plus the entry when the user list is built.
	 */
	private String teams[];

	// text values
	private Text textFieldText;

	// multiselect user_id
	private UserDialogComboViewer userViewer;

	// date
	private Button rangeButton;

	/**
	 * Radio paired with rangeButton; when selected the saved value is a day count plus last/next
	 * flags instead of a date range.
	 */
	private Button daysButton;

	private Label fromLabel;

	private Text fromText;

	private Button fromButton;

	private Label toLabel;

	private Text toText;

	private Button toButton;

	private Label maxLabel;

	private Combo daysCombo;

	/**
	 * Available values not yet chosen; items move between this list and valuesList through the add
	 * and remove buttons.
	 */
	private List choicesList;

	/**
	 * Chosen values; okPressed joins its items with "_%" in list order.
	 */
	private List valuesList;

	private Combo valuesCombo;

	private Button addButton;

	private Button removeButton;

	private Button daysLastButton;

	private Button daysNextButton;

	/**
	 * Captured in createButton so the date listeners can enable or disable OK as the dates change.
	 */
	private Button okButton;

	/**
	 * Static and shared by every instance; the pattern yields ten-character strings such as
	 * year-month-day with dashes, which the substring(0, 10) calls rely on.
	 */
	private static final SimpleDateFormat formatter;

	static {
		formatter = new SimpleDateFormat();
		formatter.applyPattern("yyyy-MM-dd");
	}

	public TrackerQueryFlexFieldValueDialog(Shell parentShell,
			FlexFieldQueryCriteria flexFieldQueryCriteria,
			boolean supportsOrFiltering, String repositoryUrl, String projectId) {
		super(parentShell);
		int shellStyle = getShellStyle();
		// Adds resizing on top of the default dialog shell style.
		setShellStyle(shellStyle | SWT.RESIZE);

		this.flexFieldQueryCriteria = flexFieldQueryCriteria;
		this.supportsOrFiltering = supportsOrFiltering;
		this.repositoryUrl = repositoryUrl;
		this.projectId = projectId;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(
				Messages.TrackerQueryFlexFieldValueDialog_userDefinedFieldQueryValues);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL);
		composite.setLayoutData(data);

		// Field Name
		Group nameGroup = new Group(composite, SWT.NONE);
		GridLayout nameLayout = new GridLayout();
		nameLayout.numColumns = 1;
		nameGroup.setLayout(nameLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		nameGroup.setLayoutData(data);
		nameGroup.setText(Messages.TrackerQueryFlexFieldValueDialog_fieldName);
		Text nameText = new Text(nameGroup, SWT.READ_ONLY | SWT.BORDER);
		nameText.setText(this.flexFieldQueryCriteria.getField().getName());
		data = new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(data);

		// The first three branches compare the field type with fixed strings; any other type falls
		// through to the value-list editors.
		if (this.flexFieldQueryCriteria.getField().getFieldType().equals(
				"multi-select-user")) {
			// User multi select - use a pop-up dialog
			Group userGroup = new Group(composite, SWT.NONE);
			userGroup.setText(Messages.TrackerQueryFlexFieldValueDialog_4);
			GridLayout userLayout = new GridLayout();
			userLayout.numColumns = 1;
			userGroup.setLayout(userLayout);
			data = new GridData(GridData.FILL_BOTH);
			userGroup.setLayoutData(data);

			createMultiSelectInfoLabel(userGroup, 1);

			userViewer = createUserDialogViewer(userGroup);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint = 100;
			userViewer.getControl().setLayoutData(data);

			// preset the selected users from the saved query values
			if (this.flexFieldQueryCriteria.getQueryValues() != null) {
				java.util.List<Object> selectedUsers = new ArrayList<Object>();
				// Saved users are usernames separated by "_%", with "Any" and "nobody" as special
				// tokens.
				String[] flexUsers = this.flexFieldQueryCriteria
						.getQueryValues().split("_%");
				IStructuredSelection selection = null;
				// The "Any" check sits inside the loop over cached users, so it is only reached
				// when updateUserList filled that list; finding it replaces the whole selection
				// with the any-user constant.
				userloop: for (User user : this.users) {
					for (int i = 0; i < flexUsers.length; i++) {
						if (flexUsers[i].equals("Any")) {
							selection = new StructuredSelection(
									ITrackerConstants.ANY_USER);
							break userloop;
						}
						if (user.getUserName().equals(flexUsers[i])) {
							selectedUsers.add(user);
						}
					}
				}
				// Without "Any", the matched users are selected, plus the none-user constant once
				// if any token is "nobody".
				if (selection == null) {
					for (String user : flexUsers) {
						if (user.equals("nobody")) {
							selectedUsers.add(IApplicationFolderConstants.NONE_USER);
							break;
						}
					}
					selection = new StructuredSelection(selectedUsers);
				}
				userViewer.setSelection(selection);
			}
			return composite;
		} else if (this.flexFieldQueryCriteria.getField().getFieldType().equals(
				"date")) {
			// Date Selection
			Group dateGroup = new Group(composite, SWT.NONE);
			GridLayout dateLayout = new GridLayout();
			dateLayout.numColumns = 2;
			dateGroup.setLayout(dateLayout);
			data = new GridData(GridData.FILL_BOTH);
			dateGroup.setLayoutData(data);
			// Appends a colon to the group title unless the field name already ends with one.
			if (this.flexFieldQueryCriteria.getField().getName()
					.endsWith(":")) { //$NON-NLS-1$
				dateGroup.setText(this.flexFieldQueryCriteria.getField()
						.getName());
			} else {
				dateGroup.setText(this.flexFieldQueryCriteria.getField()
						.getName()
						+ ":"); //$NON-NLS-1$
			}

			// range values - [from ... to ...]
			rangeButton = new Button(dateGroup, SWT.RADIO);
			rangeButton.setText(Messages.TrackerQueryFlexFieldValueDialog_2);
			Composite rangeGroup = new Composite(dateGroup, SWT.NONE);
			GridLayout rangeLayout = new GridLayout();
			rangeLayout.numColumns = 7;
			rangeGroup.setLayout(rangeLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			rangeGroup.setLayoutData(data);
			fromLabel = new Label(rangeGroup, SWT.NONE);
			fromLabel.setText(Messages.TrackerQueryFlexFieldValueDialog_3);
			fromText = new Text(rangeGroup, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 150;
			fromText.setLayoutData(data);
			fromButton = new Button(rangeGroup, SWT.PUSH);
			fromButton.setText("..."); //$NON-NLS-1$
			toLabel = new Label(rangeGroup, SWT.NONE);
			toLabel.setText(Messages.TrackerQueryFlexFieldValueDialog_5);
			toText = new Text(rangeGroup, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 150;
			toText.setLayoutData(data);
			toButton = new Button(rangeGroup, SWT.PUSH);
			toButton.setText("..."); //$NON-NLS-1$
			maxLabel = new Label(rangeGroup, SWT.NONE);
			maxLabel.setText(Messages.TrackerQueryFlexFieldValueDialog_7);

			// day values - [last/next option] [drop down] [days]
			daysButton = new Button(dateGroup, SWT.RADIO);
			daysButton.setText(Messages.TrackerQueryFlexFieldValueDialog_8);
			Composite daysGroup = new Composite(dateGroup, SWT.NONE);
			GridLayout daysLayout = new GridLayout();
			daysLayout.numColumns = 4;
			daysGroup.setLayout(daysLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			daysGroup.setLayoutData(data);

			daysLastButton = new Button(daysGroup, SWT.CHECK);
			daysLastButton.setText(Messages.TrackerQueryFlexFieldValueDialog_10);
			daysNextButton = new Button(daysGroup, SWT.CHECK);
			daysNextButton.setText(Messages.TrackerQueryFlexFieldValueDialog_11);
			daysCombo = new Combo(daysGroup, SWT.READ_ONLY | SWT.BORDER);
			daysCombo.add(Messages.TrackerQueryFlexFieldValueDialog_9);
			// Item 0 is the message placeholder and items 1 to 100 are the counts 0 to 99, so
			// okPressed can treat item 0 as no selection.
			for (int i = 0; i < 100; i++) {
				daysCombo.add(Integer.toString(i));
			}
			Label daysLabel = new Label(daysGroup, SWT.NONE);
			daysLabel.setText(Messages.TrackerQueryFlexFieldValueDialog_12);

			// values setup - currently [range] is preselected, unless [days] is
			// saved
			if ((this.flexFieldQueryCriteria.getQueryValues() != null)
					&& (this.flexFieldQueryCriteria.getQueryValues().indexOf(
							"-")) == -1) { //$NON-NLS-1$
				String daysString = this.flexFieldQueryCriteria.getQueryValues();
				String[] daysValues = daysString.split("_%");
				boolean last = true;
				boolean next = false;
				// A value with fewer or more than three parts keeps the defaults last=true and
				// next=false and still uses its first part as the day count.
				if (daysValues.length == 3) {
					last = "1".equalsIgnoreCase(daysValues[1]);
					next = "1".equalsIgnoreCase(daysValues[2]);
				}
				daysLastButton.setSelection(last);
				daysNextButton.setSelection(next);
				daysCombo.setText(daysValues[0]);
				daysButton.setSelection(true);
			} else {
				// preselect [range]
				daysCombo.setText(daysCombo.getItem(0));
				daysLastButton.setSelection(true);
				daysNextButton.setSelection(false);
				rangeButton.setSelection(true);
				// preset dates if they exist
				if (this.flexFieldQueryCriteria.getQueryValues() != null) {
					String[] values = this.flexFieldQueryCriteria.getQueryValues()
							.split("_%"); //$NON-NLS-1$
					// A single saved date without a "_%" separator is not copied into the range
					// fields.
					if (values.length > 1) {
						fromText.setText(values[0]);
						toText.setText(values[1]);
					}
				}
			}

			SelectionListener selectionListener = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					setEnablement();
				}
			};

			rangeButton.addSelectionListener(selectionListener);
			daysButton.addSelectionListener(selectionListener);

			SelectionListener dateListener = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The picker starts at the current time unless the matching text field holds a
					// parsable date; unparsable text is ignored so the picker still opens.
					Calendar newCalendar = GregorianCalendar.getInstance();
					newCalendar.setTimeZone(TimeZone
							.getTimeZone("GMT"));

					// preset date if it exists
					if (e.getSource() == fromButton) {
						if (fromText.getText().trim().length() > 0) {
							try {
								Date parsedDate = formatter.parse(fromText
										.getText().trim());
								newCalendar.setTime(parsedDate);
							} catch (Exception ex) {
								// ignore parse error for from date
							}
						}
					}
					if (e.getSource() == toButton) {
						if (toText.getText().trim().length() > 0) {
							try {
								Date parsedDate = formatter.parse(toText
										.getText().trim());
								newCalendar.setTime(parsedDate);
							} catch (Exception ex) {
								// ignore parse error for to date
							}
						}
					}

					DateSelectionDialog dialog = new DateSelectionDialog(
							getShell(),
							newCalendar,
							Messages.TrackerQueryCriteriaPage_chooseDate);
					// A picked date goes only into the field whose button was pressed, and then
					// the OK button is re-validated.
					if (dialog.open() == Window.OK && dialog.getDate() != null) {
						if (e.getSource() == fromButton) {
							fromText.setText(formatter.format(dialog.getDate())
									.substring(0, 10));
						}
						if (e.getSource() == toButton) {
							toText.setText(formatter.format(dialog.getDate())
									.substring(0, 10));
						}
						okButton.setEnabled(datesValid());
					}
				}
			};
			fromButton.addSelectionListener(dateListener);
			toButton.addSelectionListener(dateListener);

			// Every keystroke in either date field re-runs datesValid, so OK stays disabled while
			// the range is incomplete or invalid.
			ModifyListener modifyListener = new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					okButton.setEnabled(datesValid());
				}
			};
			fromText.addModifyListener(modifyListener);
			toText.addModifyListener(modifyListener);

			// Sets the initial enabled state to match whichever radio the preset chose.
			setEnablement();

			return composite;
		}

		// values fields
		else if (this.flexFieldQueryCriteria.getField().getFieldType().equals(
				"text")) {
			Group textGroup = new Group(composite, SWT.NONE);
			GridLayout textLayout = new GridLayout();
			textLayout.numColumns = 1;
			textGroup.setLayout(textLayout);
			data = new GridData(GridData.FILL_BOTH);
			textGroup.setLayoutData(data);
			textGroup
					.setText(Messages.TrackerQueryFlexFieldValueDialog_enterValue);
			textFieldText = new Text(textGroup, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 500;
			textFieldText.setLayoutData(data);
			// Saved parts are shown joined by commas; okPressed stores the trimmed text as typed,
			// without converting commas back to "_%".
			if (this.flexFieldQueryCriteria.getQueryValues() != null) {
				String values[] = this.flexFieldQueryCriteria.getQueryValues()
						.split("_%");
				StringBuffer commaSeparatedValues = new StringBuffer();
				for (int i = 0; i < values.length; i++) {
					if (i > 0) {
						commaSeparatedValues.append(",");
					}
					commaSeparatedValues.append(values[i]);
				}
				textFieldText.setText(commaSeparatedValues.toString());
			}
			textFieldText.setFocus();
		} else if (this.supportsOrFiltering) {
			Group valuesGroup = new Group(composite, SWT.NONE);
			GridLayout valuesLayout = new GridLayout();
			valuesLayout.numColumns = 3;
			valuesGroup.setLayout(valuesLayout);
			data = new GridData(GridData.FILL_BOTH);
			valuesGroup.setLayoutData(data);
			valuesGroup
					.setText(Messages.TrackerQueryFlexFieldValueDialog_selectValues);

			createMultiSelectInfoLabel(valuesGroup, 3);

			Group choicesGroup = new Group(valuesGroup, SWT.NONE);
			choicesGroup
					.setText(Messages.TrackerQueryFlexFieldValueDialog_choices);
			GridLayout choicesLayout = new GridLayout();
			choicesLayout.numColumns = 1;
			choicesGroup.setLayout(choicesLayout);
			data = new GridData(GridData.FILL_BOTH);
			choicesGroup.setLayoutData(data);

			choicesList = new List(choicesGroup, SWT.V_SCROLL | SWT.H_SCROLL
					| SWT.MULTI | SWT.BORDER);
			data = new GridData(GridData.FILL_BOTH);
			data.heightHint = 200;
			data.widthHint = 200;
			choicesList.setLayoutData(data);

			Composite buttonGroup = new Composite(valuesGroup, SWT.NONE);
			GridLayout buttonLayout = new GridLayout();
			buttonLayout.numColumns = 1;
			buttonGroup.setLayout(buttonLayout);
			buttonGroup.setLayoutData(new GridData());

			addButton = new Button(buttonGroup, SWT.PUSH);
			addButton
					.setText(Messages.TrackerQueryFlexFieldValueDialog_add);
			data = new GridData(GridData.VERTICAL_ALIGN_CENTER
					| GridData.FILL_HORIZONTAL);
			addButton.setLayoutData(data);
			addButton.setEnabled(false);

			removeButton = new Button(buttonGroup, SWT.PUSH);
			removeButton
					.setText(Messages.TrackerQueryFlexFieldValueDialog_remove);
			data = new GridData(GridData.VERTICAL_ALIGN_CENTER
					| GridData.FILL_HORIZONTAL);
			removeButton.setLayoutData(data);
			removeButton.setEnabled(false);

			Group selectedGroup = new Group(valuesGroup, SWT.NONE);
			selectedGroup
					.setText(Messages.TrackerQueryFlexFieldValueDialog_selectedValues);
			GridLayout selectedLayout = new GridLayout();
			selectedLayout.numColumns = 1;
			selectedGroup.setLayout(selectedLayout);
			data = new GridData(GridData.FILL_BOTH);
			selectedGroup.setLayoutData(data);

			valuesList = new List(selectedGroup, SWT.V_SCROLL | SWT.H_SCROLL
					| SWT.MULTI | SWT.BORDER);
			data = new GridData(GridData.FILL_BOTH);
			data.heightHint = 200;
			data.widthHint = 200;
			valuesList.setLayoutData(data);

			// Add and remove are enabled only while their source list has a selection.
			SelectionListener selectionListener = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent evt) {
					addButton
							.setEnabled(choicesList.getSelectionCount() > 0);
					removeButton.setEnabled(valuesList.getSelectionCount() > 0);
				}
			};
			choicesList.addSelectionListener(selectionListener);
			valuesList.addSelectionListener(selectionListener);

			SelectionListener buttonListener = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent evt) {
					// Each selected string is moved one by one; remove(String) takes the first
					// item equal to it.
					if (evt.getSource() == addButton) {
						for (String choice : choicesList.getSelection()) {
							valuesList.add(choice);
							choicesList.remove(choice);
						}
					}
					if (evt.getSource() == removeButton) {
						for (String value : valuesList.getSelection()) {
							choicesList.add(value);
							valuesList.remove(value);
						}
					}
					// Both buttons are disabled after a move because the moved items leave the
					// source list's selection.
					addButton.setEnabled(false);
					removeButton.setEnabled(false);
				}
			};
			addButton.addSelectionListener(buttonListener);
			removeButton.addSelectionListener(buttonListener);

			// preset values
			if (this.flexFieldQueryCriteria.getQueryValues() != null) {
				String[] values = this.flexFieldQueryCriteria.getQueryValues()
						.split("_%"); //$NON-NLS-1$
				// Blank parts are skipped so a value such as "a_%_%b" presets only "a" and "b".
				for (String value : values) {
					if (value.trim().length() > 0) {
						valuesList.add(value);
					}
				}
			}

			// preset choices
			Set<Field.FieldValue> fieldValues = this.flexFieldQueryCriteria
					.getField().getValues();
			if (fieldValues != null) {
				for (Field.FieldValue fieldValue : fieldValues) {
					String value = fieldValue.getValue();
					// Values already chosen are left out of the choices, so no value appears in
					// both lists.
					if (valuesList.indexOf(value) == -1) {
						choicesList.add(value);
					}
				}
			}

		} else {
			Group valuesGroup = new Group(composite, SWT.NONE);
			GridLayout valuesLayout = new GridLayout();
			valuesLayout.numColumns = 1;
			valuesGroup.setLayout(valuesLayout);
			data = new GridData(GridData.FILL_BOTH);
			valuesGroup.setLayoutData(data);
			valuesGroup
					.setText(Messages.TrackerQueryFlexFieldValueDialog_selectValue);
			valuesCombo = new Combo(valuesGroup, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 400;
			valuesCombo.setLayoutData(data);

			Set<Field.FieldValue> fieldValues = this.flexFieldQueryCriteria
					.getField().getValues();
			if (fieldValues != null) {
				for (Field.FieldValue fieldValue : fieldValues) {
					valuesCombo.add(fieldValue.getValue());
				}
			}
			// On a read-only combo setText only takes effect when the saved value equals one of
			// the items.
			if (this.flexFieldQueryCriteria.getQueryValues() != null) {
				valuesCombo.setText(this.flexFieldQueryCriteria.getQueryValues());
			}
		}

		return composite;
	}

	/**
	 * Adds the wrapping info label used by both multi-select editors, spanning the given number of
	 * layout columns.
	 */
	private void createMultiSelectInfoLabel(Group group, int horizontalSpan) {
		Label infoLabel = new Label(group, SWT.WRAP);
		infoLabel.setText(Messages.TrackerQueryFlexFieldValueDialog_6);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		data.horizontalSpan = horizontalSpan;
		infoLabel.setLayoutData(data);
	}

	@Override
	protected void okPressed() {
		if (this.flexFieldQueryCriteria.getField().getFieldType().equals(
				"date")) {
			if (daysButton.getSelection()) {
				// An empty combo or the placeholder item clears the filter by storing null.
				if (daysCombo.getText().length() == 0
						|| daysCombo.getText().equals(daysCombo.getItem(0))) {
					this.flexFieldQueryCriteria.setQueryValues(null);
				} else {
					StringBuffer sb = new StringBuffer(daysCombo.getText()
							.trim());
					// When next is unchecked, last is forced to true; for example 7 days with next
					// checked and last unchecked is stored as "7_%0_%1", and with neither checked
					// as "7_%1_%0".
					boolean isNext = daysNextButton.getSelection();
					boolean isLast = isNext ? daysLastButton.getSelection()
							: true;
					sb.append("_%" + (isLast ? "1" : "0"));
					sb.append("_%" + (isNext ? "1" : "0"));
					this.flexFieldQueryCriteria.setQueryValues(sb.toString());
				}
			} else {
				String fromDate = fromText.getText().trim();
				String toDate = toText.getText().trim();

				// case: one date selected
				if (toDate.length() == 0) {
					Calendar newCalendar = GregorianCalendar.getInstance();
					Date fromTime = null;
					try {
						fromTime = formatter.parse(fromText.getText().trim());
					} catch (ParseException ex) {
						// ignore invalid values
					}
					if (fromTime != null) {
						newCalendar.setTime(fromTime);
						newCalendar.add(Calendar.DATE, 1);
						Date toDateTime = newCalendar.getTime();
						toDate = formatter.format(toDateTime).substring(0, 10);
					}
				}

				StringBuffer dateValues = new StringBuffer(fromDate);
				if (toDate.length() > 0) {
					dateValues.append("_%" + toDate);
				}
				this.flexFieldQueryCriteria.setQueryValues(dateValues
						.toString());
			}
		} else if (this.flexFieldQueryCriteria.getField().getFieldType().equals(
				"multi-select-user")) {
			String flexUsers = null;
			String selectedUsers = getSelectedUsers();
			// "Any" is stored as null, meaning no filter on this field.
			if (!selectedUsers.equals("Any")) {
				flexUsers = selectedUsers;
			}
			this.flexFieldQueryCriteria.setQueryValues(flexUsers);
		} else if (this.flexFieldQueryCriteria.getField().getFieldType().equals(
				"text")) {
			if (textFieldText.getText().trim().length() == 0) {
				this.flexFieldQueryCriteria.setQueryValues(null);
			} else {
				this.flexFieldQueryCriteria.setQueryValues(textFieldText
						.getText().trim());
			}
		} else if (this.supportsOrFiltering) {
			// An empty selected list stores null rather than an empty string.
			String[] values = valuesList.getItems();
			StringBuffer valueBuffer = new StringBuffer();
			for (String value : values) {
				if (valueBuffer.length() > 0) {
					valueBuffer.append("_%");
				}
				valueBuffer.append(value);
			}
			if (valueBuffer.length() == 0) {
				this.flexFieldQueryCriteria.setQueryValues(null);
			} else {
				this.flexFieldQueryCriteria.setQueryValues(valueBuffer
						.toString());
			}
		} else {
			if (valuesCombo.getText().trim().length() == 0) {
				this.flexFieldQueryCriteria.setQueryValues(null);
			} else {
				this.flexFieldQueryCriteria.setQueryValues(valuesCombo
						.getText());
			}
		}
		super.okPressed();
	}

	/**
	 * Keeps a reference to the OK button as the button bar is created; other buttons pass through
	 * unchanged.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
		}
		return button;
	}

	/**
	 * Reads the first element of the viewer's selection and, when that element is a collection,
	 * joins the usernames of its User entries with "_%", skipping other objects; it returns null
	 * when the first element is not a collection.
	 */
	private String getSelectedUsers() {
		StringBuffer userBuffer = new StringBuffer();

		Object selected = unwrapSelection(userViewer);

		if (selected instanceof Collection) {
			Iterator iter = ((Collection) selected).iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof User) {
					if (userBuffer.length() > 0) {
						userBuffer.append("_%");
					}
					User user = (User) obj;
					userBuffer.append(user.getUserName());
				}
			}

			return userBuffer.toString();
		}

		return null;
	}

	/**
	 * Returns the first element of a non-empty structured selection, and null for a null viewer,
	 * an empty selection or another selection type.
	 */
	private Object unwrapSelection(Viewer viewer) {
		Object result = null;

		if (viewer != null) {
			ISelection sel = viewer.getSelection();

			if (!sel.isEmpty() && sel instanceof StructuredSelection) {
				result = ((StructuredSelection) sel).getFirstElement();
			}
		}

		return result;
	}

	/**
	 * The viewer takes the parent's style plus SWT.MULTI, is filled from updateUserList with any
	 * and none entries enabled, and starts with "Any" selected.
	 */
	private UserDialogComboViewer createUserDialogViewer(Composite parent) {
		int style = parent.getStyle() | SWT.MULTI;
		final UserDialogComboViewer viewer = new UserDialogComboViewer(parent,
				style, repositoryUrl);
		updateUserList(viewer, true, true);

		viewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof User) {
					User user = (User) element;
					// Without a project the label adds the username in parentheses after the full
					// name, except for the any and none entries.
					if (projectId == null
							&& !user.equals(IApplicationFolderConstants.ANY_USER)
							&& !user.equals(IApplicationFolderConstants.NONE_USER)) {
						return user.getFullName() + " (" + user.getUserName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					return user.getFullName();
				}

				return element.toString();
			}
		});
		// start with "Any"
		viewer.setSelection(new StructuredSelection(
				IApplicationFolderConstants.ANY_USER));

		return viewer;
	}

	/**
	 * Rebuilds the cached choices in a fixed order: any entry, none entry, team pseudo-users, then
	 * project users sorted by full name; nothing happens when there is no project id or the
	 * project is not found.
	 */
	private void updateUserList(final UserDialogComboViewer viewer,
			boolean anySupport, boolean noneSupport) {

		if (this.projectId != null) {
			Project project = getTrackerClientData().getProject(this.projectId);

			if (project != null) {
				// Cache this user list.
				this.users = new ArrayList<User>();

				if (anySupport) {
					this.users.add(IApplicationFolderConstants.ANY_USER);
				}
				if (noneSupport) {
					this.users.add(IApplicationFolderConstants.NONE_USER);
				}
				if (teams != null) {
					for (String team : teams) {
						// pre-pend "Team:" and make the user with userId and
						// fullName as team
						String userName = "Team:" + team;
						this.users.add(new User(userName, userName, null));
					}
				}

				java.util.List<User> projectUsers = new ArrayList<User>(
						project.getUsers());
				Collections.sort(projectUsers, User.FULL_NAME_COMPARATOR);
				this.users.addAll(projectUsers);
				viewer.setInput(new IUserProvider() {

					// Searches users through the repository data; on any exception it shows an
					// error dialog and returns an empty set so the caller still gets a collection.
					public Collection findUsers(String query) {
						try {
							return getTrackerClientData().getUsers(query);
						} catch (Exception e) {
							MessageDialog
									.openError(
											getShell(),
											com.galroto.ee.tracker.ui.editor.Messages.FindUsers_0,
											e.getMessage());
							return new HashSet<User>();
						}
					}

					// Returns the cached list itself, so later rebuilds of users are not seen
					// through this provider.
					public Collection getChoiceOfUsers() {
						return TrackerQueryFlexFieldValueDialog.this.users;
					}

					public java.util.List getCurrentUsers() {
						return new ArrayList<User>(viewer.getUserDialogCombo()
								.getUsers());
					}

					public void updateCurrentUsers(Collection users) {
					}

					public boolean isQuery() {
						return true;
					}
				});
			}
		}
	}

	private TrackerClientData getTrackerClientData() {
		return getSoapClient().getRepositoryData();
	}

	/**
	 * Looks up the repository client for this dialog's repository URL through the core plugin's
	 * connector.
	 */
	private TrackerSoapClient getSoapClient() {
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager();
		return clientManager.getClient(this.repositoryUrl);
	}

	/**
	 * A from date is required and both fields must parse; an empty to date is allowed, and
	 * okPressed later fills it in as the next day.
	 */
	private boolean datesValid() {
		if (fromText.getText().trim().length() == 0) {
			return false;
		}

		Date fromDate = null;
		Date toDate = null;
		try {
			fromDate = formatter.parse(fromText.getText().trim());
		} catch (ParseException ex) {
			return false;
		}

		if (toText.getText().trim().length() > 0) {
			try {
				toDate = formatter.parse(toText.getText().trim());
			} catch (ParseException ex) {
				return false;
			}
		}

		if ((fromDate != null) && (toDate != null)) {
			// check date range
			if (toDate.after(fromDate)) {
				Calendar newCalendar = GregorianCalendar.getInstance();
				newCalendar.setTime(fromDate);
				newCalendar.add(Calendar.DATE, 99);
				Date checkDate = newCalendar.getTime();
				if (checkDate.before(toDate)) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Enables the range controls and disables the days controls when the range radio is selected,
	 * and the reverse otherwise.
	 */
	private void setEnablement() {
		if (rangeButton.getSelection()) {
			daysCombo.setEnabled(false);
			daysLastButton.setEnabled(false);
			daysNextButton.setEnabled(false);

			fromLabel.setEnabled(true);
			fromText.setEnabled(true);
			fromButton.setEnabled(true);

			toLabel.setEnabled(true);
			toText.setEnabled(true);
			toButton.setEnabled(true);

			maxLabel.setEnabled(true);
		} else {
			daysCombo.setEnabled(true);
			daysLastButton.setEnabled(true);
			daysNextButton.setEnabled(true);

			fromLabel.setEnabled(false);
			fromText.setEnabled(false);
			fromButton.setEnabled(false);

			toLabel.setEnabled(false);
			toText.setEnabled(false);
			toButton.setEnabled(false);

			maxLabel.setEnabled(false);
		}
	}
}
