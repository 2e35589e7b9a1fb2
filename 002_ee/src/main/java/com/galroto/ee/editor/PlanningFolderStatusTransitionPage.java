/*
 * Asks the user for one artifact field value that a status change requires, then writes that value
 * into both the artifact's transfer object and its model. The constructor resolves the field once
 * through getFieldName, which sets fieldType and numericField and may fetch tracker field
 * definitions through the SOAP connector. createControls then builds one editor to match that
 * type: a combo, text box, list, user picker or date box. Each editor's listener stores the input
 * in value and toggles page completion. On finish, an attachment is uploaded and its file id and
 * content type are kept for the getters; any other field goes through setMissingValue, and the
 * checkbox state is captured for isUseForAll.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.desktop.wizards.GalroToWizardDialogPage;
import com.galroto.ee.Activator;
import com.galroto.ee.FrsPackageSite;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.ITrackerConstants;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.tracker.ArtifactDO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for a single required field, chosen by the key passed to the constructor. The page
 * name appends that key, so pages built for different fields get distinct names.
 */
public class PlanningFolderStatusTransitionPage extends
		GalroToWizardDialogPage {

	/**
	 * Model-side artifact. It supplies the id, title, statuses, project id and tracker id, and
	 * setMissingValue mirrors most new values into it so it matches artifactDO.
	 */
	private Artifact artifact;

	/**
	 * Transfer object that setMissingValue writes the entered value into, including its flex field
	 * name, type and value arrays.
	 */
	private ArtifactDO artifactDO;

	/**
	 * Key of the field the status transition requires. It selects the label, the editor type and
	 * the branch taken in setMissingValue.
	 */
	private String statusTransitionViolationField;

	private SoapClient connector;

	/**
	 * Display label computed once in the constructor by getFieldName.
	 */
	private String fieldName;

	/**
	 * One of the FIELD_TYPE_* constants for built-in keys, or the tracker field's own type string
	 * for other keys. It falls back to text when no tracker field matches.
	 */
	private String fieldType;

	/**
	 * True for effort and points keys. It adds a digits-only filter to the text box, and
	 * setMissingValue parses those values with Integer.parseInt.
	 */
	private boolean numericField;

	private Button useForAllButton;

	/**
	 * Copied from useForAllButton only in performFinish, so isUseForAll returns false until finish
	 * succeeds.
	 */
	private boolean useForAll;

	/**
	 * Lazily filled cache for getTrackerFields; null means nothing has been fetched yet or the
	 * fetch threw.
	 */
	private Field[] trackerFields;

	/**
	 * Cached user choices with the none-user entry first, built by getUsers.
	 */
	private Collection<User> users;

	/**
	 * Current input, and its type depends on the editor. Text gives a trimmed String (a file path
	 * for attachments), single select gives an entry of values, multi select gives a String[], the
	 * user picker gives a collection of users, and date gives a Date or null.
	 */
	private Object value;

	/**
	 * Parallel to the editor's items, so the combo item at index i stands for values[i]. For
	 * releases it holds release ids while the combo shows package and release names.
	 */
	private String[] values;

	/**
	 * Set by uploadAttachment when the upload throws; a non-null value makes performFinish return
	 * false.
	 */
	private Exception exception;

	private String attachmentContentType;

	private String attachmentFileId;

	/**
	 * fieldType values read from a tracker Field are compared with these by equals, so only an
	 * exact match gets an editor in createControls.
	 */
	public final static String FIELD_TYPE_DATE = "date";
	public final static String FIELD_TYPE_MULTI_SELECT = "multi-select";
	public final static String FIELD_TYPE_MULTI_SELECT_USER = "multi-select-user";
	public final static String FIELD_TYPE_SINGLE_SELECT = "single-select";
	public final static String FIELD_TYPE_TEXT = "text";

	/**
	 * The page starts incomplete, and only an editor listener can mark it complete once valid
	 * input is present.
	 */
	public PlanningFolderStatusTransitionPage(Artifact artifact,
			ArtifactDO artifactDO, String statusTransitionViolationField,
			SoapClient connector) {
		super("planningFolderStatusTransitionPage."
				+ statusTransitionViolationField, Messages.PlanningFolderSavePage_1, Activator
				.getDefault().getImageDescriptor("save_changes_wizban.png"));
		this.artifact = artifact;
		this.artifactDO = artifactDO;
		this.statusTransitionViolationField = statusTransitionViolationField;
		this.connector = connector;
		// Must run after artifact, connector and statusTransitionViolationField are assigned,
		// because getFieldName reads all three and sets fieldType, which createControls needs.
		this.fieldName = this.getFieldName();
		setPageComplete(false);
	}

	public void createButtonsForButtonBar(Composite parent,
			GalroToWizardDialog wizardDialog) {
	}

	/**
	 * Lays out a three-column grid: a label, the read-only artifact id (75 pixels wide) and the
	 * title filling the rest. The value group spans all three columns, and the use-for-all
	 * checkbox sits below it.
	 */
	public void createControls(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		Label artifactLabel = new Label(composite, SWT.NONE);
		artifactLabel.setText(Messages.PlanningFolderStatusTransitionPage_5);

		Text artifactText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData();
		data.widthHint = 75;
		artifactText.setLayoutData(data);
		artifactText.setText(this.artifact.getId());

		Text titleText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		titleText.setLayoutData(data);
		titleText.setText(this.artifact.getTitle());

		Group valueGroup = new Group(composite, SWT.NONE);
		GridLayout valueLayout = new GridLayout();
		// Attachments get a second column so the Browse button sits beside the path text.
		if (fieldName.equals("attachment")) {
			valueLayout.numColumns = 2;
		} else {
			valueLayout.numColumns = 1;
		}
		valueGroup.setLayout(valueLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		valueGroup.setLayoutData(data);

		if (fieldName.equals("comment")) {
			valueGroup.setText("Comment:");
		} else if (fieldName.equals("attachment")) {
			valueGroup.setText("Attachment:");
		} else {
			valueGroup.setText(fieldName + ":");
		}

		// Dispatches on fieldType. A type matching none of the five constants leaves the group
		// empty, with no listener that could mark the page complete.
		if (fieldType.equals(FIELD_TYPE_SINGLE_SELECT)) {
			final Combo combo = new Combo(valueGroup, SWT.BORDER
					| SWT.READ_ONLY);
			data = new GridData(GridData.FILL_HORIZONTAL);
			combo.setLayoutData(data);

			// Fills both the combo and values before the listener is attached, so selection
			// indexes line up with values.
			this.addSingleSelectValues(combo);

			combo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setPageComplete(combo.getText().length() > 0);
					// Relies on combo items being added in the same order as values, which holds
					// for the sorted field values and for the sorted releases alike.
					value = values[combo.getSelectionIndex()];
				}
			});
			combo.setFocus();
		} else if (fieldType.equals(FIELD_TYPE_TEXT)) {
			final Text text = new Text(valueGroup, SWT.BORDER);
			if (fieldName.equals("comment"))
				data = new GridData(GridData.FILL_BOTH);
			else
				data = new GridData(GridData.FILL_HORIZONTAL);
			text.setLayoutData(data);

			// For attachments, completion needs a path to an existing file that is not a
			// directory. A path naming a folder keeps the page incomplete even though the text is
			// non-empty.
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					value = text.getText().trim();
					if (text.getText().trim().length() == 0) {
						setPageComplete(false);
					} else {
						if (fieldName.equals("attachment")) {
							File file = new File(text.getText().trim());
							setPageComplete(file.exists()
									&& !file.isDirectory());
						} else {
							setPageComplete(true);
						}
					}
				}
			});

			if (fieldName.equals("attachment")) {
				Button browseButton = new Button(valueGroup, SWT.PUSH);
				browseButton.setText("Browse...");
				// Setting the text fires the modify listener above, which also stores the path in
				// value. Path.toOSString turns the chosen file into native separators first.
				browseButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						FileDialog d = new FileDialog(getShell(), SWT.OPEN
								| SWT.PRIMARY_MODAL);
						d.setText("Add Attachment");
						String file = d.open();
						if (file != null) {
							IPath path = new Path(file);
							text.setText(path.toOSString());
							File checkFile = new File(file);
							setPageComplete(checkFile.exists()
									&& !checkFile.isDirectory());
						}
					}
				});
			}

			// Rejects any inserted text that contains a non-digit, so pasting "12a" or typing "-"
			// inserts nothing. Deletions carry empty text, skip the loop and are allowed. Only
			// non-negative whole numbers can be entered, which keeps Integer.parseInt in
			// setMissingValue fed with digits.
			if (this.numericField) {
				VerifyListener verifyListener = new VerifyListener() {
					public void verifyText(VerifyEvent e) {
						String digits = "0123456789";
						String string = e.text;
						for (int i = 0; i < string.length(); ++i) {
							String s = string.substring(i, i + 1);
							if (digits.indexOf(s) == -1) {
								e.doit = false;
								break;
							}
						}
					}
				};
				text.addVerifyListener(verifyListener);
			}

			text.setFocus();
		} else if (fieldType.equals(FIELD_TYPE_MULTI_SELECT)) {
			final List list = new List(valueGroup, SWT.MULTI | SWT.READ_ONLY
					| SWT.BORDER);
			data = new GridData(GridData.FILL_BOTH);
			list.setLayoutData(data);

			this.addMultiSelectValues(list);

			list.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setPageComplete(list.getSelectionCount() > 0);
					value = list.getSelection();
				}
			});
			list.setFocus();
		} else if (fieldType.equals(FIELD_TYPE_MULTI_SELECT_USER)) {
			// User picker for assignment fields. Whenever its label changes, value takes the
			// picker's current users, and the page is complete unless the label reads "None".
			final UserDialogComboViewer assignedToDialogCombo = new UserDialogComboViewer(
					valueGroup, valueGroup.getStyle(), connector.getServerUrl());
			data = new GridData(GridData.FILL_HORIZONTAL);
			assignedToDialogCombo.getControl().setLayoutData(data);
			assignedToDialogCombo.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					return element instanceof User ? ((User) element)
							.getFullName() : element.toString();
				}
			});
			assignedToDialogCombo.setInput(this.getUsers());
			// Preselects the none-user entry, so the page stays incomplete until a real user is
			// picked.
			assignedToDialogCombo.setSelection(new StructuredSelection(
					ITrackerConstants.NONE_USER));
			assignedToDialogCombo.getUserDialogCombo().getDefaultLabel()
					.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent e) {
							value = assignedToDialogCombo.getUserDialogCombo()
									.getUsers();
							setPageComplete(!assignedToDialogCombo
									.getUserDialogCombo().getDefaultLabel()
									.getText().equals("None"));
						}
					});
		} else if (fieldType.equals(FIELD_TYPE_DATE)) {
			Composite dateGroup = new Composite(valueGroup, SWT.NONE);
			GridLayout dateLayout = new GridLayout();
			dateLayout.numColumns = 2;
			dateGroup.setLayout(dateLayout);
			dateGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
			final Text dateText = new Text(dateGroup, SWT.BORDER);
			dateText.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			// Parses typed text quietly in the default locale's short date format. Unparsable or
			// partial text sets value to null, which keeps the page incomplete.
			dateText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					value = parseDate(dateText.getText().trim(), false);
					setPageComplete(value != null);
				}
			});

			Button dateButton = new Button(dateGroup, SWT.PUSH);
			dateButton.setText(Messages.PlanningFolderStatusTransitionPage_1);
			// Empty text opens the date dialog with no starting date. Non-empty text that won't
			// parse shows an error and returns without opening the dialog. Otherwise the dialog
			// starts at the parsed date.
			SelectionListener selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					String dateString = null;
					Date date = null;
					Calendar calendar = null;
					String dateDialogTitle = null;

					dateDialogTitle = Messages.CreatePlanningFolderDialog_8;

					if (dateText.getText().trim().length() > 0) {
						dateString = dateText.getText();
						date = parseDate(dateString, true);
						if (date == null)
							return;
					}

					if (date != null) {
						calendar = GregorianCalendar.getInstance();
						calendar.setTime(date);
					}

					DateSelectionDialog dsd = new DateSelectionDialog(
							getShell(), calendar, dateDialogTitle);
					if (dsd.open() == DateSelectionDialog.OK) {
						date = dsd.getDate();
						if (date != null) {
							// setText fires the modify listener, which reparses the formatted text
							// into value and marks the page complete.
							dateText.setText(formatDate(date));
							dateText.setData(date);
						}
					}

				}
			};
			dateButton.addSelectionListener(selectionListener);
			dateText.setFocus();
		}

		this.useForAllButton = new Button(composite, SWT.CHECK);
		data = new GridData();
		data.horizontalSpan = 3;
		this.useForAllButton.setLayoutData(data);

		// &#8658; is the right arrow
		this.useForAllButton.setText(Messages.PlanningFolderStatusTransitionPage_0
				+ fieldName + Messages.PlanningFolderStatusTransitionPage_2
				+ this.artifact.getPreviousStatus() + " " + "\u21d2" + " "
				+ this.artifact.getStatus()
				+ Messages.PlanningFolderStatusTransitionPage_3);
		// Starts checked, so the entered value is offered for reuse on matching transitions unless
		// the user unchecks it.
		this.useForAllButton.setSelection(true);
	}

	public String getWindowTitle() {
		return Messages.PlanningFolderStatusTransitionPage_13;
	}

	/**
	 * Cancel is always allowed and discards nothing, since no value is written before finish.
	 */
	public boolean performCancel() {
		return true;
	}

	/**
	 * A failed upload returns false and leaves useForAll unchanged. The checkbox state is copied
	 * only when finish succeeds.
	 */
	public boolean performFinish() {
		if (fieldName.equals("attachment")) {
			this.uploadAttachment();
			if (exception != null) {
				return false;
			}
		} else {
			this.setMissingValue();
		}
		this.useForAll = this.useForAllButton.getSelection();
		return true;
	}

	public void saveSettings() {
	}

	/**
	 * Builds the page prompt from message parts, the field label and the previous and current
	 * status joined by a right arrow.
	 */
	public void setMessage() {
		// &#8658; is the right arrow
		setMessage(Messages.PlanningFolderStatusTransitionPage_14
				+ this.fieldName + Messages.PlanningFolderStatusTransitionPage_15
				+ this.artifact.getPreviousStatus() + " " + "\u21d2" + " "
				+ this.artifact.getStatus()
				+ Messages.PlanningFolderStatusTransitionPage_17);
	}

	public String getAttachmentContentType() {
		return attachmentContentType;
	}

	public String getAttachmentFileId() {
		return attachmentFileId;
	}

	public boolean isUseForAll() {
		return this.useForAll;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Writes value into artifactDO and then copies the stored value back into artifact, so both
	 * agree. Numeric keys parse the digits entered in the text box, so "8" becomes 8; a number
	 * beyond int range makes Integer.parseInt throw NumberFormatException. Release keys are
	 * written only to artifactDO. Any other key is treated as a flex field.
	 */
	public void setMissingValue() {
		if (this.statusTransitionViolationField.equals("estimatedHours")
				|| this.statusTransitionViolationField
						.equals("estimatedEffort")) {
			this.artifactDO.setEstimatedEffort(Integer.parseInt(this.value
					.toString()));
			this.artifact.setEstimatedEffort(this.artifactDO
					.getEstimatedEffort());
		} else if (this.statusTransitionViolationField.equals("actualHours")
				|| this.statusTransitionViolationField.equals("actualEffort")) {
			this.artifactDO.setActualEffort(Integer.parseInt(this.value
					.toString()));
			this.artifact.setActualEffort(this.artifactDO.getActualEffort());
		} else if (this.statusTransitionViolationField
				.equals("remainingEffort")) {
			this.artifactDO.setRemainingEffort(Integer.parseInt(this.value
					.toString()));
			this.artifact.setRemainingEffort(this.artifactDO
					.getRemainingEffort());
		} else if (this.statusTransitionViolationField.equals("points")) {
			this.artifactDO.setPoints(Integer.parseInt(this.value.toString()));
			this.artifact.setPoints(this.artifactDO.getPoints());
		} else if (this.statusTransitionViolationField.equals("assignedTo")) {
			// Uses only the first element of the picker's collection. An empty collection, or a
			// first element that is not a User, leaves the assignment unchanged.
			@SuppressWarnings("unchecked")
			Collection collection = (Collection) this.value;
			Object[] users = collection.toArray();
			if (users.length > 0 && users[0] instanceof User) {
				User user = (User) users[0];
				this.artifactDO.setAssignedTo(user.getUserName());
				this.artifact.setAssignedToFullName(user.getFullName());
				this.artifact.setAssignedTo(this.artifactDO.getAssignedTo());
			}
		} else if (this.statusTransitionViolationField.equals("category")) {
			this.artifactDO.setCategory(this.value.toString());
			this.artifact.setCategory(this.artifactDO.getCategory());
		} else if (this.statusTransitionViolationField
				.equals("reportedInRelease")) {
			this.artifactDO.setReportedReleaseId(this.value.toString());
		} else if (this.statusTransitionViolationField
				.equals("resolvedInRelease")) {
			this.artifactDO.setResolvedReleaseId(this.value.toString());
		} else if (this.statusTransitionViolationField.equals("points")) {
			this.artifactDO.setPoints(Integer.parseInt(this.value.toString()));
			this.artifact.setPoints(this.artifactDO.getPoints());
		} else if (this.statusTransitionViolationField.equals("group")) {
			this.artifactDO.setGroup(this.value.toString());
			this.artifact.setGroup(this.artifactDO.getGroup());
		} else if (this.statusTransitionViolationField.equals("customer")) {
			this.artifactDO.setCustomer(this.value.toString());
			this.artifact.setCustomer(this.artifactDO.getCustomer());
		} else {
			// Flex fields are parallel arrays of names, types and values, so each branch finds
			// entries by matching the name against statusTransitionViolationField.
			FieldValues flexFields = this.artifactDO.getFlexFields();
			// Single-valued types replace the value at the first entry with a matching name. If no
			// name matches, nothing is written.
			if (fieldType.equals(FIELD_TYPE_TEXT)
					|| fieldType.equals(FIELD_TYPE_SINGLE_SELECT)
					|| fieldType.equals(FIELD_TYPE_DATE)) {
				String[] fieldNames = flexFields.getNames();
				Object[] fieldValues = flexFields.getValues();
				for (int i = 0; i < fieldNames.length; i++) {
					if (fieldNames[i].equals(this.statusTransitionViolationField)) {
						fieldValues[i] = this.value;
						break;
					}
				}
			} else if (fieldType.equals(FIELD_TYPE_MULTI_SELECT)) {
				// A multi-select flex field holds one entry per chosen value. This branch removes
				// every entry with this name and appends one entry per selection, reusing the
				// removed entry's type. For example, names [a, sev, sev] with selection ["x"]
				// become [a, sev], with x as sev's value. If no entry had the name, the appended
				// entries get a null type.
				String[] fieldNames = flexFields.getNames();
				String[] fieldTypes = flexFields.getTypes();
				Object[] fieldValues = flexFields.getValues();

				String fieldType = null;

				java.util.List<String> nameList = new ArrayList<String>();
				java.util.List<String> typeList = new ArrayList<String>();
				java.util.List<Object> valueList = new ArrayList<Object>();
				for (int i = 0; i < fieldNames.length; i++) {
					if (!fieldNames[i].equals(this.statusTransitionViolationField)) {
						nameList.add(fieldNames[i]);
						typeList.add(fieldTypes[i]);
						valueList.add(fieldValues[i]);
					} else {
						fieldType = fieldTypes[i];
					}
				}

				// The list editor stores List.getSelection's String[], which makes this cast
				// valid.
				String[] newValues = (String[]) this.value;
				for (int i = 0; i < newValues.length; i++) {
					nameList.add(this.statusTransitionViolationField);
					typeList.add(fieldType);
					valueList.add(newValues[i]);
				}

				String[] nameArray = new String[nameList.size()];
				nameList.toArray(nameArray);
				String[] typeArray = new String[typeList.size()];
				typeList.toArray(typeArray);

				flexFields.setNames(nameArray);
				flexFields.setTypes(typeArray);
				flexFields.setValues(valueList.toArray());
			} else if (fieldType.equals(FIELD_TYPE_MULTI_SELECT_USER)) {
				String[] fieldNames = flexFields.getNames();
				Object[] fieldValues = flexFields.getValues();
				for (int i = 0; i < fieldNames.length; i++) {
					if (fieldNames[i].equals(this.statusTransitionViolationField)) {
						@SuppressWarnings("unchecked")
						Collection collection = (Collection) this.value;
						Object[] users = collection.toArray();
						if (users.length > 0 && users[0] instanceof User) {
							User user = (User) users[0];
							fieldValues[i] = user.getUserName();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs from the constructor. It first caches tracker fields, reporting a RemoteException
	 * through handleError and carrying on. Built-in keys map to a fixed type and a label message.
	 * Any other key takes its type from the tracker field of the same name.
	 */
	private String getFieldName() {
		try {
			this.trackerFields = this.getTrackerFields();
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		if (statusTransitionViolationField.equals("estimatedHours")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_31;
		} else if (statusTransitionViolationField.equals("estimatedEffort")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_33;
		} else if (statusTransitionViolationField.equals("actualHours")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_35;
		} else if (statusTransitionViolationField.equals("actualEffort")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_37;
		} else if (statusTransitionViolationField.equals("remainingEffort")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_39;
		} else if (statusTransitionViolationField.equals("points")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_7;
		} else if (statusTransitionViolationField.equals("assignedTo")) {
			fieldType = FIELD_TYPE_MULTI_SELECT_USER;
			return Messages.PlanningFolderStatusTransitionPage_41;
		} else if (statusTransitionViolationField.equals("category")) {
			fieldType = FIELD_TYPE_SINGLE_SELECT;
			return Messages.PlanningFolderStatusTransitionPage_43;
		} else if (statusTransitionViolationField.equals("reportedInRelease")) {
			fieldType = FIELD_TYPE_SINGLE_SELECT;
			return Messages.PlanningFolderStatusTransitionPage_45;
		} else if (statusTransitionViolationField.equals("resolvedInRelease")) {
			fieldType = FIELD_TYPE_SINGLE_SELECT;
			return Messages.PlanningFolderStatusTransitionPage_47;
		} else if (statusTransitionViolationField.equals("points")) {
			fieldType = FIELD_TYPE_TEXT;
			numericField = true;
			return Messages.PlanningFolderStatusTransitionPage_49;
		} else if (statusTransitionViolationField.equals("group")) {
			fieldType = FIELD_TYPE_SINGLE_SELECT;
			return Messages.PlanningFolderStatusTransitionPage_51;
		} else if (statusTransitionViolationField.equals("customer")) {
			fieldType = FIELD_TYPE_SINGLE_SELECT;
			return Messages.PlanningFolderStatusTransitionPage_53;
		} else {
			try {
				// Returns the cached array unless the first fetch failed, in which case it tries
				// the connector again.
				this.trackerFields = this.getTrackerFields();
				for (Field field : trackerFields) {
					if (field.getName() != null
							&& field.getName().equals(
									statusTransitionViolationField)) {
						fieldType = field.getFieldType();
						break;
					}
				}
			} catch (RemoteException e) {
				com.galroto.desktop.Activator.handleError(e);
			}

			// A key with no matching tracker field, or a failed fetch, is edited as plain text.
			if (fieldType == null) {
				fieldType = FIELD_TYPE_TEXT;
			}

			// Drops one trailing colon from the label, so "Severity:" is displayed as "Severity".
			if (statusTransitionViolationField.endsWith(":")) {
				return statusTransitionViolationField.substring(0,
						statusTransitionViolationField.length() - 1);
			}
			return statusTransitionViolationField;
		}
	}

	/**
	 * Runs under a busy cursor. It loads the field's allowed values, sorts them alphabetically
	 * into values and adds them to the list in that order. Errors go to handleError, leaving the
	 * list empty.
	 */
	private void addMultiSelectValues(final List list) {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					trackerFields = getTrackerFields();
					for (Field field : trackerFields) {
						if (field.getName() != null
								&& field.getName().equals(
										statusTransitionViolationField)) {
							Set<Field.FieldValue> fieldValues = field
									.getValues();
							values = new String[fieldValues.size()];
							int i = 0;
							for (Field.FieldValue fieldValue : fieldValues) {
								values[i++] = fieldValue.getValue();
							}
							Arrays.sort(values);
							for (int j = 0; j < values.length; j++) {
								list.add(values[j]);
							}
							break;
						}
					}
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		});
	}

	private void addSingleSelectValues(final Combo combo) {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					// Release keys show "package > release" labels in the combo and keep the
					// matching release ids in values at the same index. A null releases array
					// leaves both untouched.
					if (statusTransitionViolationField
							.equals("reportedInRelease")
							|| statusTransitionViolationField
									.equals("resolvedInRelease")) {
						// Releases need to be handled differently
						FrsReleaseSite[] releases = getReleases();
						if (releases != null) {
							values = new String[releases.length];
							for (int i = 0; i < releases.length; i++) {
								FrsPackageSite packageSite = (FrsPackageSite) releases[i]
										.getParent();
								combo.add(packageSite.getTitle() + " > "
										+ releases[i].getText());
								values[i] = releases[i].getId();
							}
						}
					} else {
						// Handle an ordinary tracker field
						trackerFields = getTrackerFields();
						for (Field field : trackerFields) {
							if (field.getName() != null
									&& field.getName().equals(
											statusTransitionViolationField)) {
								Set<Field.FieldValue> fieldValues = field
										.getValues();
								values = new String[fieldValues.size()];
								int i = 0;
								for (Field.FieldValue fieldValue : fieldValues) {
									values[i++] = fieldValue.getValue();
								}
								Arrays.sort(values);
								for (int j = 0; j < values.length; j++) {
									combo.add(values[j]);
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		});
	}

	/**
	 * Walks the project's packages and then each package's releases, skipping sites of other
	 * kinds. It sets each release's parent to its package so labels and sorting can read the
	 * package title. Releases are sorted by package title concatenated with release text, so
	 * "Core" with "1.0" comes before "Core" with "2.0".
	 */
	private FrsReleaseSite[] getReleases() throws RemoteException {
		ArrayList<FrsReleaseSite> releases = new ArrayList<FrsReleaseSite>();
		Set<IGalroToSite> packageSites = connector
				.getProjectFileReleasePackages(artifact.getProjectId());
		if (packageSites != null) {
			for (IGalroToSite site : packageSites) {
				if (site instanceof FrsPackageSite) {
					FrsPackageSite packageSite = (FrsPackageSite) site;
					Set<IGalroToSite> releaseSites = connector
							.getFrsPackageReleases(artifact.getProjectId(),
									packageSite.getId());
					if (releaseSites != null) {
						for (IGalroToSite relSite : releaseSites) {
							if (relSite instanceof FrsReleaseSite) {
								FrsReleaseSite releaseSite = (FrsReleaseSite) relSite;
								releaseSite.setParent(packageSite);
								releases.add(releaseSite);
							}
						}
					}
				}
			}
		}
		Collections.sort(releases, new Comparator<FrsReleaseSite>() {
			public int compare(FrsReleaseSite r1, FrsReleaseSite r2) {
				FrsPackageSite p1 = (FrsPackageSite) r1.getParent();
				String release1 = p1.getTitle() + r1.getText();
				FrsPackageSite p2 = (FrsPackageSite) r2.getParent();
				String release2 = p2.getTitle() + r2.getText();
				return release1.compareTo(release2);
			}
		});
		FrsReleaseSite[] releaseArray = new FrsReleaseSite[releases.size()];
		releases.toArray(releaseArray);
		return releaseArray;
	}

	/**
	 * Fetches fields once per page and caches them. category, group and customer request non-flex
	 * fields only, and every other key requests flex fields only. For example, "category" asks for
	 * includeFlexFields=false and includeNonFlexFields=true.
	 */
	private Field[] getTrackerFields() throws RemoteException {
		if (this.trackerFields == null) {
			boolean includeNonFlexFields = statusTransitionViolationField
					.equals("category")
					|| statusTransitionViolationField.equals("group")
					|| statusTransitionViolationField.equals("customer");
			boolean includeFlexFields = !includeNonFlexFields;
			this.trackerFields = this.connector.getTrackerFields(
					this.artifact.getTrackerId(), includeFlexFields,
					includeNonFlexFields);
		}
		return this.trackerFields;
	}

	/**
	 * Builds the picker input once: the none-user entry first, then the project's users sorted by
	 * full name. If the lookup throws, the error is reported and the list keeps just the none-user
	 * entry.
	 */
	private Collection<User> getUsers() {
		if (this.users == null) {
			this.users = new ArrayList<User>();
			this.users.add(IApplicationFolderConstants.NONE_USER);
			try {
				Set<User> projectUsers = connector
						.getAllUsersForProject(artifact.getProjectId());
				java.util.List<User> userList = new ArrayList<User>(
						projectUsers);
				if (userList != null) {
					Collections.sort(userList, User.FULL_NAME_COMPARATOR);
					users.addAll(userList);
				}
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return this.users;
	}

	/**
	 * Uses the default locale's short date style, the same style parseDate reads, so formatted
	 * dates parse back.
	 */
	private String formatDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Returns null instead of throwing on bad input. The error dialog appears only when the caller
	 * asks for it, so keystroke parsing stays silent.
	 */
	private Date parseDate(String date, boolean showErrorMessage) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).parse(date);
		} catch (ParseException e) {
			if (showErrorMessage) {
				MessageDialog.openError(this.getShell(),
						Messages.PlanningFolderSavePage_1,
						Messages.CreatePlanningFolderDialog_7);
			}
			return null;
		}
	}

	/**
	 * Reads the path from value and derives the content type from the file name with
	 * MimetypesFileTypeMap. It uploads through one of two routes depending on size and stores the
	 * returned id in attachmentFileId. Any exception is kept in exception and reported once the
	 * busy indicator ends.
	 */
	private void uploadAttachment() {
		// Cleared first, so an earlier failure cannot fail a later finish.
		exception = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					final File file = new File(value.toString());
					MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
					attachmentContentType = mimetypesFileTypeMap
							.getContentType(file);

					Connection connection = connector.getConnection();
					long fileLength = file.length();
					// The threshold is 124 * 1024 * 1024 = 130,023,424 bytes. Larger files are
					// streamed through the connector with their length, and smaller ones are
					// wrapped in a DataHandler for the connection's file storage client.
					if (fileLength > 124 * 1024 * 1024) {
						attachmentFileId = connector.uploadFile(
								new FileInputStream(file), fileLength,
								new NullProgressMonitor());
					} else {
						DataHandler attachment = new DataHandler(
								new DataSource() {
									public String getContentType() {
										return attachmentContentType;
									}

									public InputStream getInputStream()
											throws IOException {
										return new FileInputStream(file);
									}

									public String getName() {
										return file.getName();
									}

									public OutputStream getOutputStream()
											throws IOException {
										return new FileOutputStream(file);
									}
								});

						attachmentFileId = connection.getFileStorageClient()
								.uploadFile(attachment);
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		});
		// Shows the stored exception with its details in an error dialog. performFinish then sees
		// the non-null exception and returns false.
		if (exception != null) {
			ExceptionDetailsErrorDialog.openError(Display.getDefault()
					.getActiveShell(), "Add Attachment", "Unexpected Error",
					new Status(Status.ERROR, "com.galroto.ee",
							exception.getLocalizedMessage(), exception));
			return;
		}
	}

}
