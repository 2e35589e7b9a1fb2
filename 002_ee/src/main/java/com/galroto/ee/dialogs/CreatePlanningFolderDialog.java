/*
 * Builds an SWT dialog that creates a new planning folder or edits an existing one through a
 * SoapClient. When the client reports supports54, the constructor loads status values, file
 * releases and tracker units from the server under a busy cursor, before any widget exists.
 * createDialogArea then lays out only the rows that the client's supportsNN checks allow and fills
 * them from the folder. Modify and selection listeners keep the OK button and the capacity fields
 * in step with canFinish and the folder type. okPressed checks the dates and writes every field
 * back into planningFolder, which the caller reads through getPlanningFolder once the dialog
 * closes with OK.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.FrsPackageSite;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.Messages;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.planning.PlanningStatusValueDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Works in two modes: a null folder means create, a non-null folder means edit. In edit mode
 * getPlanningFolder may return a fresh server copy rather than the instance passed to the
 * constructor, because getStatusesAndReleases replaces it.
 */
public class CreatePlanningFolderDialog extends GalroToTrayDialog {
	
	/**
	 * Null until okPressed creates one in create mode. okPressed fills it in place, so in edit
	 * mode the changes land on this object.
	 */
	private PlanningFolder planningFolder;


	/**
	 * Set in createDialogArea and reused as the title of the error dialogs shown by parseDate and
	 * okPressed.
	 */
	private String dialogTitle;
	
	private Text nameText;

	private Text descriptionText;
	
	private Combo statusCombo;
	
	private Combo releaseCombo;

	private Text capacityText;
	
	private Text pointsCapacityText;
	
	private Combo unitCombo;
	
	private Combo burndownViewModeCombo;
	
	private Text startDateText;
	
	private Text endDateText;
	
	private Button startDateSelectButton;
	
	private Button endDateSelectButton;
	
	private Combo folderTypeCombo;

	private String projectId;

	private SoapClient soapClient;

	/**
	 * Null when the fetch failed. In create mode it excludes every value whose value class is
	 * "Freeze". Combo index i+1 maps to statusValues[i], because index 0 holds "None".
	 */
	private PlanningStatusValueDO[] statusValues;  
	
	/**
	 * Sorted by package title followed by release text. Release combo index i+1 maps to
	 * releases.get(i), because index 0 holds "None".
	 */
	private List<FrsReleaseSite> releases;

	/**
	 * Unlike statuses and releases, the unit combo has no "None" entry, so the combo index equals
	 * the array index.
	 */
	private TrackerUnit[] trackerUnits;
	
	/**
	 * Gates the whole status, release, capacity, unit and burndown group. getStatusesAndReleases
	 * clears it again when status values cannot be loaded.
	 */
	private boolean supports54; 
	
	/**
	 * Captured in createButton and read by the modify and selection listeners. Those listeners
	 * only fire after the button bar exists, so it is set by then.
	 */
	private Button okButton;
	
	/**
	 * The server calls run here, synchronously on the calling thread, so the dialog does not open
	 * until they finish.
	 */
	public CreatePlanningFolderDialog(Shell parentShell, PlanningFolder planningFolder, String projectId, SoapClient soapClient) {
		super(parentShell);
		
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
		
		this.planningFolder = planningFolder;
		this.projectId = projectId;
		this.soapClient = soapClient;
		
		// Everything that createDialogArea needs for the extended group must be loaded before
		// widget creation, so the fetch happens in the constructor.
		if (soapClient.supports54()) {
			supports54 = true;
			getStatusesAndReleases();
		}
		
	}

	protected Control createDialogArea(Composite parent) {
		
		// Picks the title for create or edit mode. The same text later heads the error dialogs.
		if (planningFolder == null) {
			dialogTitle = Messages.CreatePlanningFolderDialog_0;
		} else {
			dialogTitle = Messages.CreatePlanningFolderDialog_1;
		}
		getShell().setText(dialogTitle);
		
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		
		// Unknown or unmatched folder types fall back to index 0, which is "standard". Without
		// this combo, every other method treats the folder as standard.
		if (soapClient.supports67()) {
			// Folder Type select
			Label folderTypeLabel = new Label(composite, SWT.NULL);
			folderTypeLabel.setText(Messages.CreatePlanningFolderDialog_18);
			folderTypeCombo = new Combo(composite, SWT.READ_ONLY);
			data = new GridData(GridData.FILL_HORIZONTAL);
			folderTypeCombo.setLayoutData(data);
			folderTypeCombo.add("standard"); //$NON-NLS-1$
			folderTypeCombo.add("release"); //$NON-NLS-1$
			folderTypeCombo.add("iteration"); //$NON-NLS-1$
			int selectedIndex = 0;
			if (planningFolder != null) {
				selectedIndex = folderTypeCombo.indexOf(planningFolder.getFolderType());
			}
			folderTypeCombo.select(selectedIndex<0?0:selectedIndex);
		}
		
		// Name
		Label nameLabel = new Label(composite, SWT.NULL);
		nameLabel.setText(Messages.CreatePlanningFolderDialog_2);
		nameText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		
		Label descriptionLabel = new Label(composite, SWT.NULL);
		descriptionLabel.setText(Messages.CreatePlanningFolderDialog_3);
		data = new GridData();
		data.horizontalSpan = 2;
		descriptionLabel.setLayoutData(data);

		descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 2;
		descriptionText.setLayoutData(data);
		
		// A nested two-column composite spanning both outer columns holds the optional rows, so
		// their labels align with each other.
		if (supports54 == true) {
				
			Composite group54 = new Composite(composite, SWT.NULL);
			layout = new GridLayout();
			layout.numColumns = 2;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			group54.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			group54.setLayoutData(data);
			
			Label statusLabel = new Label(group54, SWT.NULL);
			statusLabel.setText(Messages.CreatePlanningFolderDialog_10);
			statusCombo = new Combo(group54, SWT.READ_ONLY);
			data = new GridData(GridData.FILL_HORIZONTAL);
			statusCombo.setLayoutData(data);
			// "None" at index 0 shifts every status one place. For example, a default at
			// statusValues[2] is selected as item 3.
			statusCombo.add("None"); //$NON-NLS-1$
			int defaultValue = -1;
			for (int i = 0; i < statusValues.length; i++) {
				statusCombo.add(statusValues[i].getValue());
				// In create mode the last value flagged as default wins. In edit mode only the
				// setText call below decides the selection.
				if (planningFolder == null && statusValues[i].getIsDefault()) {
					defaultValue = i;
				}
				if (planningFolder != null && statusValues[i].getValue().equals(planningFolder.getStatus())) {
					defaultValue = i;
				}
			}
			// A blank or null status shows "None". Otherwise the stored text is matched against
			// the read-only combo's items.
			if (planningFolder != null) {
				if (planningFolder.getStatus() != null && planningFolder.getStatus().trim().length() != 0) {
					statusCombo.setText(planningFolder.getStatus());
				} else {
					statusCombo.setText("None"); //$NON-NLS-1$
				}
			} else {
				if (defaultValue != -1) {
					statusCombo.select(defaultValue + 1);
				} else {
					statusCombo.setText("None"); //$NON-NLS-1$
				}
			}
			
			// With no releases the row is skipped, releaseCombo stays null, and okPressed leaves
			// the folder's release fields untouched.
			if (releases != null && releases.size() > 0) {
				Label releaseLabel = new Label(group54, SWT.NULL);
				releaseLabel.setText(Messages.CreatePlanningFolderDialog_11);
				releaseCombo = new Combo(group54, SWT.READ_ONLY);
				data = new GridData(GridData.FILL_HORIZONTAL);
				releaseCombo.setLayoutData(data);
				FrsReleaseSite releaseSite = null;
				releaseCombo.add("None"); //$NON-NLS-1$
				if (releases != null) {
					for (FrsReleaseSite release : releases) {
						FrsPackageSite packageSite = (FrsPackageSite) release.getParent();
						// Each label is "package > release". The selection below rebuilds the same
						// string, so two identical labels resolve to the first one.
						releaseCombo.add(packageSite.getTitle() + " > " + release.getText()); //$NON-NLS-1$
						if (planningFolder != null && planningFolder.getReleaseId() != null) {
							if (planningFolder.getReleaseId().equals(release.getId())) {
								releaseSite = release;
							}
						} 
					}
				}
				if (releaseSite != null) {
					FrsPackageSite packageSite = (FrsPackageSite) releaseSite.getParent();
					releaseCombo.select(releaseCombo.indexOf(packageSite.getTitle()
							+ " > " + releaseSite.getText())); //$NON-NLS-1$
				} else {
					releaseCombo.select(0);
				}
			}
			
			Label capacityLabel = new Label(group54, SWT.NULL);
			capacityLabel.setText(Messages.CreatePlanningFolderDialog_12);
			capacityText = new Text(group54, SWT.BORDER);
			data = new GridData();
			data.widthHint = 75;
			capacityText.setLayoutData(data);
			// A negative capacity means unset and leaves the field empty. On OK an empty field is
			// written back as -1.
			if (planningFolder != null && planningFolder.getCapacity() >= 0) {
				capacityText.setText(Integer.toString(planningFolder.getCapacity()));
			}
			
			if(soapClient.supports63()){
				Label pointsCapacityLabel = new Label(group54, SWT.NULL);
				pointsCapacityLabel.setText(Messages.CreatePlanningFolderDialog_16);
				pointsCapacityText = new Text(group54, SWT.BORDER);
				data = new GridData();
				data.widthHint = 75;
				pointsCapacityText.setLayoutData(data);
				if (planningFolder != null && planningFolder.getPointsCapacity() >= 0) {
					pointsCapacityText.setText(Integer.toString(planningFolder.getPointsCapacity()));
				}
			}
			
			// Rejects a whole insertion if any character is not a digit, so pasting "12a" inserts
			// nothing. Deletions carry empty text and always pass.
			VerifyListener verifyListener = new VerifyListener() {
				public void verifyText(VerifyEvent e) {
					// accept only numeric input
					final String numericInput = "0123456789"; //$NON-NLS-1$
					String text = e.text;
					for (int i = 0; i < text.length(); i++) {
						if (numericInput.indexOf(text.substring(i, i+1)) == -1) {
							e.doit = false;
							break;
						}
					}
				}
			};
			capacityText.addVerifyListener(verifyListener);
			// The points field exists only when supports63 is true, so the listener is attached
			// under the same check.
			if(soapClient.supports63()){
				pointsCapacityText.addVerifyListener(verifyListener);
			}
			
			// Shown only when supports62 is true and the units were loaded. Without a matching id,
			// the first unit is selected.
			if (soapClient.supports62() && trackerUnits != null) {
				Label unitLabel = new Label(group54, SWT.NULL);
				unitLabel.setText(Messages.CreatePlanningFolderDialog_13);
				unitCombo = new Combo(group54, SWT.BORDER | SWT.READ_ONLY);
				int selectionIndex = 0;
				String trackerUnitId = null;
				if (planningFolder != null) {
					trackerUnitId = planningFolder.getTrackerUnitId();
				}
				for (int i=0; i<trackerUnits.length; i++) {
					unitCombo.add(trackerUnits[i].getName());
					if(trackerUnitId != null && trackerUnitId.equals(trackerUnits[i].getId()))
						selectionIndex = i;
				}
				unitCombo.select(selectionIndex);
			}
			
			if(soapClient.supports64()){
				Label burnDownViewModeLabel = new Label(group54, SWT.NULL);
				burnDownViewModeLabel.setText(Messages.CreatePlanningFolderDialog_17);
				burndownViewModeCombo = new Combo(group54, SWT.BORDER | SWT.READ_ONLY);
				burndownViewModeCombo.add("Effort"); //$NON-NLS-1$
				burndownViewModeCombo.add("Points"); //$NON-NLS-1$
				// A stored value of "points" selects Points, and any other non-null value selects
				// Effort. In edit mode a null value leaves the combo empty.
				if (planningFolder != null && planningFolder.getBurndownViewMode() != null) {
					if (planningFolder.getBurndownViewMode().equals("points")) { //$NON-NLS-1$
						burndownViewModeCombo.setText("Points"); //$NON-NLS-1$
					} else {
						burndownViewModeCombo.setText("Effort"); //$NON-NLS-1$
					}
				} else {
					if (planningFolder == null) {
						burndownViewModeCombo.setText("Effort"); //$NON-NLS-1$
					}
				}
			}
		}
		
		// Start and end dates
		Composite dateGroup = new Composite(composite, SWT.NULL);
		// Three columns per row: label, text field, and picker button.
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		dateGroup.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		dateGroup.setLayoutData(data);
		
		Label startDateLabel = new Label(dateGroup, SWT.NULL);
		startDateLabel.setText(Messages.CreatePlanningFolderDialog_4);
		startDateText = new Text(dateGroup, SWT.BORDER);
		startDateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		startDateSelectButton = new Button(dateGroup, SWT.PUSH);
		startDateSelectButton.setText(Messages.CreatePlanningFolderDialog_14);
		
		Label endDateLabel = new Label(dateGroup, SWT.NULL);
		endDateLabel.setText(Messages.CreatePlanningFolderDialog_5);
		endDateText = new Text(dateGroup, SWT.BORDER);
		endDateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		endDateSelectButton = new Button(dateGroup, SWT.PUSH);
		endDateSelectButton.setText(Messages.CreatePlanningFolderDialog_15);

		// Dates are shown in the short date format of the default locale, the same format
		// parseDate reads, so prefilled values round-trip.
		if (planningFolder != null) {
			if (planningFolder.getTitle() != null) {
				nameText.setText(planningFolder.getTitle());
			}
			if (planningFolder.getDescription() != null) {
				descriptionText.setText(planningFolder.getDescription());
			}
			if (planningFolder.getStartDate() != null) {
				startDateText.setText(formatDate(planningFolder.getStartDate()));
			}
			if (planningFolder.getEndDate() != null) {
				endDateText.setText(formatDate(planningFolder.getEndDate()));
			}
			
		}
		// Re-runs canFinish on every keystroke in each text field, so OK is enabled only while the
		// required fields are valid.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);
		startDateText.addModifyListener(modifyListener);
		endDateText.addModifyListener(modifyListener);
		
		if (capacityText != null) {
			capacityText.addModifyListener(modifyListener);
		}
		if (pointsCapacityText != null) {
			pointsCapacityText.addModifyListener(modifyListener);
		}
		if (folderTypeCombo != null) {
			// Changing the folder type toggles the capacity and burndown fields and rechecks OK,
			// because canFinish has a rule for iterations.
			SelectionListener typeSelectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					updateUIForFolderType();
					okButton.setEnabled(canFinish());
				}
			};
			folderTypeCombo.addSelectionListener(typeSelectionListener);
		}
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource()).getText());				
			}
		};
		nameText.addFocusListener(focusListener);
		descriptionText.addFocusListener(focusListener);
		// Shared by both picker buttons. e.getSource() tells whether the start or the end field is
		// the target.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String dateString = null;
				Date date = null;
				Calendar calendar = null;
				String dateDialogTitle = null;
				if (e.getSource() == startDateSelectButton) {
					dateDialogTitle = Messages.CreatePlanningFolderDialog_8;
					// Existing text seeds the picker. Unparseable text makes parseDate show an
					// error, and the handler returns without opening the picker.
					if (startDateText.getText().trim().length() > 0) {
						dateString = startDateText.getText();
						date = parseDate(dateString);
						if (date == null) {
							return;
						}
					}
				} else {
					dateDialogTitle = Messages.CreatePlanningFolderDialog_9;
					if (endDateText.getText().trim().length() > 0) {
						dateString = endDateText.getText();
						date = parseDate(dateString);
						if (date == null) {
							return;
						}
					}
				}
				// An empty field leaves calendar null, and the picker receives null as its initial
				// value.
				if (date != null) {
					calendar = GregorianCalendar.getInstance();
					calendar.setTime(date);
				}
				DateSelectionDialog dsd = new DateSelectionDialog(getShell(), calendar, dateDialogTitle);
				if (dsd.open() == Window.OK) {
					date = dsd.getDate();
					if (date != null) {
						if (e.getSource() == startDateSelectButton) {
							startDateText.setText(formatDate(date));
							// The chosen Date is also stored on the widget, but okPressed reparses
							// the text instead of reading this data.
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
		
		// Applies the enable rules once for the initially selected type, before the user changes
		// anything.
		updateUIForFolderType();

		nameText.setFocus();
		return composite;
	}
	
	/**
	 * Any validation failure returns without super.okPressed, so the dialog stays open. In create
	 * mode the new PlanningFolder, with its title and description, is already assigned by then.
	 */
	protected void okPressed() {
		if (planningFolder == null) {
			planningFolder = new PlanningFolder();
		}
		planningFolder.setDescription(descriptionText.getText().trim());
		planningFolder.setTitle(nameText.getText().trim());
		// "standard" is the default when the folder-type combo is absent or empty.
		String folderType = "standard"; //$NON-NLS-1$
		if (folderTypeCombo != null && folderTypeCombo.getText().trim().length() > 0) {
			folderType = folderTypeCombo.getText();
		}
		Date startDate = null;
		Date endDate = null;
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
			// Moves the end date to 23:59:59 of its day. For example, a start and end both on the
			// same date then pass the check below, because 23:59:59 is not before midnight.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(endDate);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			endDate = calendar.getTime();
		}
		// Order is checked only when both dates are present. canFinish already requires both or
		// neither.
		if (startDate != null && endDate != null) {
			if (endDate.before(startDate)) {
				MessageDialog.openError(getShell(), dialogTitle, Messages.CreatePlanningFolderDialog_6);
				return;
			}
		}
		planningFolder.setStartDate(startDate);
		planningFolder.setEndDate(endDate);
		// "None" clears the status to null. Without a status combo the folder's status is left as
		// it was.
		if (statusCombo != null && statusCombo.getText().trim().length() > 0) {
			if (statusCombo.getText().equals("None")) { //$NON-NLS-1$
				planningFolder.setStatus(null);
			} else {
				planningFolder.setStatus(statusCombo.getText());
			}
		}
		if (releaseCombo != null && releaseCombo.getText().length() > 0) {
			String releaseId = null;
			String releaseTitle = null;
			// Index 0 ("None") clears both release fields. For example, index 3 reads
			// releases.get(2).
			if (releaseCombo.getSelectionIndex() > 0) {
				FrsReleaseSite release = releases.get(releaseCombo.getSelectionIndex() - 1);
				releaseId = release.getId();
				releaseTitle = release.getFrsRelease().getTitle();
			} 
			planningFolder.setReleaseId(releaseId);
			planningFolder.setReleaseTitle(releaseTitle);
		}
		// isIteration is false whenever the type is "release", so each folder type disables at
		// most one of the two capacity fields.
		boolean isRelease = "release".equalsIgnoreCase(folderType); //$NON-NLS-1$
		boolean isIteration = !isRelease && "iteration".equalsIgnoreCase(folderType); //$NON-NLS-1$
		// Release folders skip this, keeping any previous capacity. An empty field stores -1, the
		// same unset marker that prefilling treats as empty.
		if (capacityText != null && !isRelease) {
			int capacity;
			if (capacityText.getText().trim().length() == 0) {
				capacity = -1;
			} else {
				capacity = Integer.parseInt(capacityText.getText().trim());
			}
			planningFolder.setCapacity(capacity);
		}
		// Iteration folders skip points capacity. An empty field stores -1.
		if (pointsCapacityText != null && !isIteration) {
			int capacity;
			if (pointsCapacityText.getText().trim().length() == 0) {
				capacity = -1;
			} else {
				capacity = Integer.parseInt(pointsCapacityText.getText().trim());
			}
			planningFolder.setPointsCapacity(capacity);
		}
		if(unitCombo != null){
			// Index 0 is a real unit here, because the unit combo has no "None" entry.
			TrackerUnit trackerUnit = trackerUnits[unitCombo.getSelectionIndex()];
			planningFolder.setTrackerUnitId(trackerUnit.getId());
		}
		if (burndownViewModeCombo != null && !isRelease) {
			// Lowercased so that "Points" is stored as "points", the value the prefill logic
			// compares against.
			planningFolder.setBurndownViewMode(burndownViewModeCombo.getText().toLowerCase());
		}
		planningFolder.setFolderType(folderType);
		super.okPressed();
		
	}

	/**
	 * In create mode OK starts disabled because the name is empty. In edit mode it starts enabled,
	 * even before the modify listener runs.
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			if (planningFolder == null) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}

	public PlanningFolder getPlanningFolder() {
		return planningFolder;
	}

	/**
	 * Requires a non-blank name and either both dates or neither. Iterations need at least one
	 * date, so together they need both. Example: a standard folder named "A" with only a start
	 * date returns false.
	 */
	private boolean canFinish() {
		if (folderTypeCombo != null) {
			String folderType = folderTypeCombo.getText().trim();
			if ("iteration".equalsIgnoreCase(folderType) && startDateText.getText().trim().length() == 0 && endDateText.getText().trim().length() == 0) { //$NON-NLS-1$
				return false;
			}
		}
		if (startDateText.getText().trim().length() > 0 && endDateText.getText().trim().length() == 0) {
			return false;
		} else if (endDateText.getText().trim().length() > 0 && startDateText.getText().trim().length() == 0) {
			return false;
		} else if (nameText.getText().trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mirrors the skips in okPressed: release folders disable capacity and burndown mode, and
	 * iteration folders disable points capacity.
	 */
	private void updateUIForFolderType() {
		String folderType = "standard"; //$NON-NLS-1$
		if (folderTypeCombo != null)
			folderType = folderTypeCombo.getText().trim();
		boolean isRelease = "release".equalsIgnoreCase(folderType); //$NON-NLS-1$
		boolean isIteration = !isRelease && "iteration".equalsIgnoreCase(folderType); //$NON-NLS-1$
		if (capacityText != null) {
			capacityText.setEnabled(!isRelease);
		}
		if (pointsCapacityText != null) {
			pointsCapacityText.setEnabled(!isIteration);
		}
		if (burndownViewModeCombo != null) {
			burndownViewModeCombo.setEnabled(!isRelease);
		}
	}

	/**
	 * Uses the short date style of the default locale, which parseDate expects.
	 */
	private String formatDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}
	
	/**
	 * Returns null after showing an error dialog. Every caller treats null as a signal to abort
	 * its action.
	 */
	private Date parseDate(String date) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).parse(date);
		}
		catch(ParseException pe) {
			MessageDialog.openError(getShell(), dialogTitle, Messages.CreatePlanningFolderDialog_7);
			return null;
		}
	}

	/**
	 * Runs on the calling thread inside BusyIndicator.showWhile. It loads, in order, the fresh
	 * folder, the status values, the releases, and the tracker units (the last only when
	 * supports62 is true).
	 */
	private void getStatusesAndReleases() {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					if (planningFolder != null) {
						// In edit mode the dialog is filled from the server's current copy of the
						// folder.
						planningFolder = soapClient.getPlanningFolder(planningFolder.getId());
					}
					try {
						statusValues = soapClient.getPlanningStatusValues(projectId);
						if (planningFolder == null) {
							List<PlanningStatusValueDO> statusValueList = new ArrayList<PlanningStatusValueDO>();
							for (PlanningStatusValueDO statusValue : statusValues) {
								// The "Freeze" filter applies only when creating. In edit mode
								// every status stays available.
								if (!statusValue.getValueClass().equals("Freeze")) {
									statusValueList.add(statusValue);
								}
							}
							statusValues = new PlanningStatusValueDO[statusValueList.size()];
							statusValueList.toArray(statusValues);
						}
					} catch (RemoteException re) {
						// A "No such operation" message turns the whole extended group off and
						// skips loading releases and units. Any other error goes to the outer
						// handler.
						if (re.getMessage() != null && re.getMessage().startsWith("No such operation")) { //$NON-NLS-1$
							supports54 = false;
							return;
						} else {
							throw re;
						}
					}
					// The list is created only after the status values have loaded, so it stays
					// null when that step returns early or fails.
					releases = new ArrayList<FrsReleaseSite>();
					Set<IGalroToSite> packageSites = soapClient.getProjectFileReleasePackages(projectId);
					if (packageSites != null) {
						for (IGalroToSite site : packageSites) {
							if (!(site instanceof FrsPackageSite)) {
								continue;
							}
							FrsPackageSite packageSite = (FrsPackageSite) site;
							Set<IGalroToSite> releaseSites = soapClient.getFrsPackageReleases(projectId, packageSite.getId());
							if (releaseSites != null) {
								for (IGalroToSite relSite : releaseSites) {
									if (relSite instanceof FrsReleaseSite) {
										FrsReleaseSite releaseSite = (FrsReleaseSite) relSite;
										// Links each release to its package so that the combo
										// labels and the comparator can read the package title.
										releaseSite.setParent(packageSite);
										releases.add(releaseSite);
									}
								}
							}
						}
					}
					// Sorts by package title concatenated directly with release text. For example,
					// package "A" with release "1.0" sorts under the key "A1.0".
					Collections.sort(releases, new Comparator<FrsReleaseSite>() {
						public int compare(FrsReleaseSite r1, FrsReleaseSite r2) {
							FrsPackageSite p1 = (FrsPackageSite) r1.getParent();
							String release1 = p1.getTitle() + r1.getText();
							FrsPackageSite p2 = (FrsPackageSite) r2.getParent();
							String release2 = p2.getTitle() + r2.getText();
							return release1.compareTo(release2);
						}
					});
					if(soapClient.supports62()){
						trackerUnits = soapClient.getUnitsByProject(projectId);
					}
				} catch (RemoteException e) {
					// When the status values loaded before the failure, the group is still shown
					// with what was fetched: releases may be partial, and null trackerUnits hide
					// the unit row.
					if (statusValues == null) {
						supports54 = false;
					}
					Activator.handleError(e);
				}
			}
		});
		
	}

}
