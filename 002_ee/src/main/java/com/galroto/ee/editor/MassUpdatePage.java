/*
 * Wizard page that applies one set of edits to many tracker artifacts at once. createControls
 * first runs getFields under a busy cursor. getFields loads the field definitions of each distinct
 * tracker and keeps a field only if it is enabled, allowed by includedFields and has the same
 * value list in every tracker. When the artifacts share one project it may also fetch effort
 * units. The surviving fields decide which widgets are built, and canFinish enables Finish only
 * once some combo leaves index 0 or some update checkbox is ticked. performFinish then copies the
 * choices into each Artifact in memory, flags changed values as dirty and keeps the comment for
 * getComment.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.desktop.wizards.GalroToWizardDialogPage;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MassUpdatePage extends GalroToWizardDialogPage {

	/**
	 * Artifacts to edit; performFinish changes them in place and never sends anything to the
	 * server itself.
	 */
	private List<Artifact> artifacts;
	private SourceForgeSite sourceForgeSite;
	/**
	 * Field definitions keyed by tracker id; getFields reuses entries already present and adds the
	 * ones it has to fetch, creating the map if it was passed as null.
	 */
	private Map<String, TrackerFieldDO[]> fieldMap;
	private IUserProvider userProvider;
	/**
	 * Names of the fields that may be offered; null allows every field, while a non-null list
	 * drops any field not named in it.
	 */
	private List<String> includedFields;
	private boolean includeComment;
	private SoapClient soapClient;
	/**
	 * Set by getFields to the project of the last artifact read, then used to look up teams and
	 * releases for the combos.
	 */
	private String projectId;
	/**
	 * Releases sorted once, then shared by both release combos; combo index i maps to
	 * releaseArray[i - 1] because index 0 is the no-change entry.
	 */
	private Release[] releaseArray;

	private Combo priorityCombo;
	private Combo statusCombo;
	private Combo groupCombo;
	private Combo customerCombo;
	private Combo categoryCombo;
	private Combo reportedInReleaseCombo;
	private Combo resolvedInReleaseCombo;
	private UserDialogComboViewer assignedToDialogCombo;
	private Button updateAssignedToButton;
	private Button calculateEffortButton;
	private Button updateCalculateEffortButton;
	private Label estimatedEffortLabel;
	private Text estimatedEffortText;
	private Combo estimatedEffortUnitsCombo;
	private Button updateEstimatedEffortButton;
	private Label remainingEffortLabel;
	private Text remainingEffortText;
	private Combo remainingEffortUnitsCombo;
	private Button updateRemainingEffortButton;
	private Label actualEffortLabel;
	private Text actualEffortText;
	private Combo actualEffortUnitsCombo;
	private Button updateActualEffortButton;
	private Text storyPointsText;
	private Button updateStoryPointsButton;
	private Text commentText;
	private Combo teamCombo;
	private Button calculatePointsButton;
	private Button updateCalculatePointsButton;

	/**
	 * Units loaded for a single project, or null when units are not supported, no effort field
	 * survives or the artifacts span projects; units combo indexes align with this array.
	 */
	private TrackerUnit[] trackerUnits;

	/**
	 * Unit each effort text is currently expressed in, used as the source unit when the user
	 * switches that row's unit combo.
	 */
	private TrackerUnit selectedEstimatedEffortUnit;
	private TrackerUnit selectedRemainingEffortUnit;
	private TrackerUnit selectedActualEffortUnit;

	/**
	 * Unit id to preselect in the units combos; when null, getFields fills it from the tracker of
	 * the last artifact.
	 */
	private String trackerUnitId;
	/**
	 * Merged field definitions from getFields; a null here means no widget is built for that
	 * field.
	 */
	private TrackerFieldDO statusField;
	private TrackerFieldDO customerField;
	private TrackerFieldDO groupField;
	private TrackerFieldDO categoryField;
	private TrackerFieldDO reportedInReleaseField;
	private TrackerFieldDO resolvedInReleaseField;
	private TrackerFieldDO estimatedEffortField;
	private TrackerFieldDO remainingEffortField;
	private TrackerFieldDO actualEffortField;
	private TrackerFieldDO calculateEffortField;
	private TrackerFieldDO calculatePointsField;
	private TrackerFieldDO pointsField;

	private TrackerFieldDO teamField;
	/**
	 * Teams shown in the team combo, kept so performFinish can map a combo index back to a team
	 * id.
	 */
	private Set<Team> teams;

	/**
	 * Trimmed comment text captured by performFinish; stays null when the comment box is absent or
	 * blank.
	 */
	private String comment;

	public MassUpdatePage(List<Artifact> artifacts, SourceForgeSite sourceForgeSite,
			Map<String, TrackerFieldDO[]> fieldMap, IUserProvider userProvider, List<String> includedFields,
			boolean includeComment) {
		// Passing a null unit id lets getFields take the default unit from the artifacts' tracker.
		this(artifacts, sourceForgeSite, fieldMap, userProvider, includedFields, includeComment, null);
	}

	public MassUpdatePage(List<Artifact> artifacts, SourceForgeSite sourceForgeSite,
			Map<String, TrackerFieldDO[]> fieldMap, IUserProvider userProvider, List<String> includedFields,
			boolean includeComment, String trackerUnitId) {
		super("massUpdatePage", Messages.MassUpdatePage_1, null); //$NON-NLS-1$
		this.artifacts = artifacts;
		this.sourceForgeSite = sourceForgeSite;
		this.fieldMap = fieldMap;
		this.userProvider = userProvider;
		this.includedFields = includedFields;
		this.includeComment = includeComment;
		this.trackerUnitId = trackerUnitId;
	}

	public void createControls(Composite parent) {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				// Must finish before any widget is built, because the field and unit state it sets
				// decides which sections and columns exist.
				getFields();
			}
		});
		// Create a ScrolledComposite to contain the page
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
		// The scrolled content is laid out manually below, with the minimum size computed after
		// all widgets exist.
		scrolledComposite.setLayout(new FillLayout());
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.FILL_VERTICAL);
		scrolledComposite.setLayoutData(data);

		// Dummy composite to put in the scrolled composite since we need to
		// control the layout
		Composite outerComposite = new Composite(scrolledComposite, SWT.NULL);
		GridLayout outerLayout = new GridLayout();
		outerLayout.numColumns = 1;
		outerComposite.setLayout(outerLayout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
		outerComposite.setLayoutData(data);

		Composite taskComposite = new Composite(outerComposite, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		taskComposite.setLayout(layout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
		taskComposite.setLayoutData(data);

		scrolledComposite.setContent(outerComposite);

		// Shared by every combo and update checkbox so that Finish is re-evaluated on each change.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(canFinish());
			}
		};

		// With autosum points available the section is a titled two-column group: autosum checkbox
		// and its update box, then text and its update box. Otherwise it is a plain row of label,
		// text and update box.
		if (pointsField != null) {
			Composite pointsGroup;
			if (calculatePointsField != null) {
				pointsGroup = new Group(taskComposite, SWT.NULL);
				((Group) pointsGroup).setText(Messages.MassUpdatePage_0);
			} else {
				pointsGroup = new Composite(taskComposite, SWT.NULL);
			}
			GridLayout pointsLayout = new GridLayout();
			if (calculatePointsField != null) {
				pointsLayout.numColumns = 2;
			} else {
				pointsLayout.numColumns = 3;
			}
			pointsGroup.setLayout(pointsLayout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			pointsGroup.setLayoutData(data);

			if (calculatePointsField == null) {
				Label pointsLabel = new Label(pointsGroup, SWT.NONE);
				pointsLabel.setText(Messages.MassUpdatePage_3);
			} else {
				calculatePointsButton = new Button(pointsGroup, SWT.CHECK);
				calculatePointsButton.setText(Messages.MassUpdatePage_4);
				calculatePointsButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						// Auto-calculated points disable manual entry, so enablement is refreshed
						// before completeness is checked.
						setEffortEnablement();
						setPageComplete(canFinish());
					}
				});
				updateCalculatePointsButton = new Button(pointsGroup, SWT.CHECK);
				updateCalculatePointsButton.setText(Messages.MassUpdatePage_5);
				updateCalculatePointsButton.addSelectionListener(selectionListener);
			}
			storyPointsText = new Text(pointsGroup, SWT.BORDER);
			data = new GridData();
			data.widthHint = 75;
			storyPointsText.setLayoutData(data);
			updateStoryPointsButton = new Button(pointsGroup, SWT.CHECK);
			updateStoryPointsButton.setText(Messages.MassUpdatePage_6);
			updateStoryPointsButton.addSelectionListener(selectionListener);
		}

		// Columns are label, text and update box, plus a units combo between text and box when
		// units were loaded; the autosum checkbox spans all but the last column so its update box
		// lines up.
		if (calculateEffortField != null || estimatedEffortField != null || remainingEffortField != null
				|| actualEffortField != null) {
			Group effortGroup = new Group(taskComposite, SWT.NULL);
			GridLayout effortLayout = new GridLayout();
			if (trackerUnits == null) {
				effortLayout.numColumns = 3;
			} else {
				effortLayout.numColumns = 4;
			}
			effortGroup.setLayout(effortLayout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			effortGroup.setLayoutData(data);
			effortGroup.setText(Messages.TaskBoardArtifactUpdatePage_3);

			if (calculateEffortField != null) {
				calculateEffortButton = new Button(effortGroup, SWT.CHECK);
				calculateEffortButton.setText(Messages.MassUpdatePage_8);
				data = new GridData();
				if (trackerUnits == null) {
					data.horizontalSpan = 2;
				} else {
					data.horizontalSpan = 3;
				}
				calculateEffortButton.setLayoutData(data);
				calculateEffortButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						setEffortEnablement();
						setPageComplete(canFinish());
					}
				});
				updateCalculateEffortButton = new Button(effortGroup, SWT.CHECK);
				updateCalculateEffortButton.setText(Messages.MassUpdatePage_9);
				updateCalculateEffortButton.addSelectionListener(selectionListener);
			}
			if (estimatedEffortField != null) {
				estimatedEffortLabel = new Label(effortGroup, SWT.NONE);
				estimatedEffortLabel.setText(Messages.MassUpdatePage_10);
				estimatedEffortText = new Text(effortGroup, SWT.BORDER);
				data = new GridData();
				data.widthHint = 75;
				estimatedEffortText.setLayoutData(data);
				if (trackerUnits != null) {
					// Units combo exists only when units were loaded, so later code must
					// null-check it.
					estimatedEffortUnitsCombo = new Combo(effortGroup, SWT.BORDER | SWT.READ_ONLY);
				}
				updateEstimatedEffortButton = new Button(effortGroup, SWT.CHECK);
				updateEstimatedEffortButton.setText(Messages.MassUpdatePage_11);
				updateEstimatedEffortButton.addSelectionListener(selectionListener);
			}
			if (remainingEffortField != null) {
				remainingEffortLabel = new Label(effortGroup, SWT.NONE);
				remainingEffortLabel.setText(Messages.MassUpdatePage_13);
				remainingEffortText = new Text(effortGroup, SWT.BORDER);
				data = new GridData();
				data.widthHint = 75;
				remainingEffortText.setLayoutData(data);
				if (trackerUnits != null) {
					remainingEffortUnitsCombo = new Combo(effortGroup, SWT.BORDER | SWT.READ_ONLY);
				}
				updateRemainingEffortButton = new Button(effortGroup, SWT.CHECK);
				updateRemainingEffortButton.setText(Messages.MassUpdatePage_15);
				updateRemainingEffortButton.addSelectionListener(selectionListener);
			}
			if (actualEffortField != null) {
				actualEffortLabel = new Label(effortGroup, SWT.NONE);
				actualEffortLabel.setText(Messages.MassUpdatePage_16);
				actualEffortText = new Text(effortGroup, SWT.BORDER);
				data = new GridData();
				data.widthHint = 75;
				actualEffortText.setLayoutData(data);
				if (trackerUnits != null) {
					actualEffortUnitsCombo = new Combo(effortGroup, SWT.BORDER | SWT.READ_ONLY);
				}
				updateActualEffortButton = new Button(effortGroup, SWT.CHECK);
				updateActualEffortButton.setText(Messages.MassUpdatePage_17);
				updateActualEffortButton.addSelectionListener(selectionListener);
			}

			// Defaults to the first unit when trackerUnitId is null or matches no loaded unit.
			int unitIndex = 0;
			if (trackerUnits != null) {
				for (int i = 0; i < trackerUnits.length; i++) {
					if (estimatedEffortUnitsCombo != null) {
						estimatedEffortUnitsCombo.add(trackerUnits[i].getName());
					}
					if (remainingEffortUnitsCombo != null) {
						remainingEffortUnitsCombo.add(trackerUnits[i].getName());
					}
					if (actualEffortUnitsCombo != null) {
						actualEffortUnitsCombo.add(trackerUnits[i].getName());
					}
					if (trackerUnitId != null && trackerUnitId.equals(trackerUnits[i].getId())) {
						unitIndex = i;
					}
				}
				// All three rows start in the same unit, which becomes the source unit for the
				// first conversion in each row.
				selectedEstimatedEffortUnit = trackerUnits[unitIndex];
				selectedRemainingEffortUnit = trackerUnits[unitIndex];
				selectedActualEffortUnit = trackerUnits[unitIndex];
			}
			if (estimatedEffortUnitsCombo != null) {
				estimatedEffortUnitsCombo.select(unitIndex);
			}
			if (remainingEffortUnitsCombo != null) {
				remainingEffortUnitsCombo.select(unitIndex);
			}
			if (actualEffortUnitsCombo != null) {
				actualEffortUnitsCombo.select(unitIndex);
			}

			// Converts whatever is typed in a row from its previous unit to the newly chosen one,
			// then remembers the new unit.
			SelectionListener unitsListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Text textControl = null;
					Combo unitsCombo = (Combo) e.getSource();
					TrackerUnit selectedTrackerUnit = null;
					if (e.getSource() == estimatedEffortUnitsCombo) {
						textControl = estimatedEffortText;
						selectedTrackerUnit = selectedEstimatedEffortUnit;
					} else if (e.getSource() == remainingEffortUnitsCombo) {
						textControl = remainingEffortText;
						selectedTrackerUnit = selectedRemainingEffortUnit;
					} else if (e.getSource() == actualEffortUnitsCombo) {
						textControl = actualEffortText;
						selectedTrackerUnit = selectedActualEffortUnit;
					}
					// Example: text "2" in a unit with multiplier 60 gives 120 base units;
					// switching to a unit with multiplier 1 shows "120", and switching to one with
					// multiplier 480 shows "0.25".
					if (textControl.getText() != null && textControl.getText().trim().length() > 0) {
						float baseUnits = Float.parseFloat(textControl.getText().trim())
								* selectedTrackerUnit.getBaseUnitMultiplier();
						float convertedUnits = baseUnits
								/ trackerUnits[unitsCombo.getSelectionIndex()].getBaseUnitMultiplier();
						// A multiplier of 1 means base units, shown as a rounded whole number;
						// other units keep the fraction.
						if (trackerUnits[unitsCombo.getSelectionIndex()].getBaseUnitMultiplier() == 1) {
							textControl.setText(Integer.toString(Math.round(convertedUnits)));
						} else {
							textControl.setText(Float.toString(convertedUnits));
						}
					}
					// Updating the remembered unit only after converting keeps the next conversion
					// starting from the unit the text is really in.
					if (e.getSource() == estimatedEffortUnitsCombo) {
						selectedEstimatedEffortUnit = trackerUnits[unitsCombo.getSelectionIndex()];
					} else if (e.getSource() == remainingEffortUnitsCombo) {
						selectedRemainingEffortUnit = trackerUnits[unitsCombo.getSelectionIndex()];
					} else if (e.getSource() == actualEffortUnitsCombo) {
						selectedActualEffortUnit = trackerUnits[unitsCombo.getSelectionIndex()];
					}

				}
			};
			if (estimatedEffortUnitsCombo != null) {
				estimatedEffortUnitsCombo.addSelectionListener(unitsListener);
			}
			if (remainingEffortUnitsCombo != null) {
				remainingEffortUnitsCombo.addSelectionListener(unitsListener);
			}
			if (actualEffortUnitsCombo != null) {
				actualEffortUnitsCombo.addSelectionListener(unitsListener);
			}
		}

		// Filters typed or pasted text for effort fields; deletions carry empty text, skip the
		// loop and are always allowed.
		VerifyListener effortListener = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Text textControl = (Text) e.getSource();
				String text = e.text;
				// Blocks a single-character insert once the trimmed text already holds 10
				// characters; multi-character pastes are not checked by this length test.
				if (text.length() == 1 && textControl.getText().trim().length() == 10) {
					e.doit = false;
					return;
				}
				for (int i = 0; i < text.length(); i++) {
					// Only digits and a dot pass; any other character rejects the whole insertion.
					if (".0123456789".indexOf(text.substring(i, i + 1)) == -1) { //$NON-NLS-1$
						e.doit = false;
						return;
					} else if (text.equals(".")) { //$NON-NLS-1$
						if (textControl.getText() != null && textControl.getText().contains(".")) { //$NON-NLS-1$
							e.doit = false;
							return;
						}
					}
				}
			}
		};
		// Story points accept digits only, so performFinish can parse them as an int; deletions
		// pass because their text is empty.
		VerifyListener pointsListener = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				String text = e.text;
				for (int i = 0; i < text.length(); i++) {
					if ("0123456789".indexOf(text.substring(i, i + 1)) == -1) { //$NON-NLS-1$
						e.doit = false;
						return;
					}
				}
			}
		};
		if (storyPointsText != null) {
			storyPointsText.addVerifyListener(pointsListener);
		}
		if (estimatedEffortText != null) {
			estimatedEffortText.addVerifyListener(effortListener);
		}
		if (remainingEffortText != null) {
			remainingEffortText.addVerifyListener(effortListener);
		}
		if (actualEffortText != null) {
			actualEffortText.addVerifyListener(effortListener);
		}

		// Four columns hold two label-and-combo pairs per row.
		Composite attributesGroup = new Composite(taskComposite, SWT.NULL);
		GridLayout attributesLayout = new GridLayout();
		attributesLayout.numColumns = 4;
		attributesGroup.setLayout(attributesLayout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		attributesGroup.setLayoutData(data);

		Label priorityLabel = new Label(attributesGroup, SWT.NONE);
		priorityLabel.setText(Messages.MassUpdatePage_20);
		priorityCombo = new Combo(attributesGroup, SWT.READ_ONLY);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		priorityCombo.setLayoutData(data);
		// Index 0 means no change and index 1 is "None", which performFinish maps to priority 0;
		// the remaining labels must start with their digit.
		priorityCombo.add(Messages.MassUpdatePage_7);
		priorityCombo.add("None"); //$NON-NLS-1$
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_9);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_10);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_11);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_12);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_13);
		priorityCombo.select(0);
		priorityCombo.addSelectionListener(selectionListener);

		if (statusField != null) {
			Label statusLabel = new Label(attributesGroup, SWT.NONE);
			statusLabel.setText(Messages.MassUpdatePage_22);
			statusCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			statusCombo.setLayoutData(data);
			// Unlike the other attribute combos, status has no "None" entry, so index 1 is the
			// first status value.
			statusCombo.add(Messages.MassUpdatePage_7);
			TrackerFieldValueDO[] values = statusField.getFieldValues();
			for (TrackerFieldValueDO value : values) {
				statusCombo.add(value.getValue());
			}
			statusCombo.select(0);
			statusCombo.addSelectionListener(selectionListener);
		}

		if (groupField != null) {
			Label groupLabel = new Label(attributesGroup, SWT.NONE);
			groupLabel.setText(Messages.MassUpdatePage_23);
			groupCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			groupCombo.setLayoutData(data);
			groupCombo.add(Messages.MassUpdatePage_7);
			groupCombo.add("None"); //$NON-NLS-1$
			TrackerFieldValueDO[] values = groupField.getFieldValues();
			for (TrackerFieldValueDO value : values) {
				groupCombo.add(value.getValue());
			}
			groupCombo.select(0);
			groupCombo.addSelectionListener(selectionListener);
		}

		if (categoryField != null) {
			Label categoryLabel = new Label(attributesGroup, SWT.NONE);
			categoryLabel.setText(Messages.MassUpdatePage_25);
			categoryCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			categoryCombo.setLayoutData(data);
			categoryCombo.add(Messages.MassUpdatePage_7);
			categoryCombo.add("None"); //$NON-NLS-1$
			TrackerFieldValueDO[] values = categoryField.getFieldValues();
			for (TrackerFieldValueDO value : values) {
				categoryCombo.add(value.getValue());
			}
			categoryCombo.select(0);
			categoryCombo.addSelectionListener(selectionListener);
		}

		if (customerField != null) {
			Label customerLabel = new Label(attributesGroup, SWT.NONE);
			customerLabel.setText(Messages.MassUpdatePage_27);
			customerCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			customerCombo.setLayoutData(data);
			customerCombo.add(Messages.MassUpdatePage_7);
			customerCombo.add("None"); //$NON-NLS-1$
			TrackerFieldValueDO[] values = customerField.getFieldValues();
			for (TrackerFieldValueDO value : values) {
				customerCombo.add(value.getValue());
			}
			customerCombo.select(0);
			customerCombo.addSelectionListener(selectionListener);
		}

		if (teamField != null) {
			Label teamLabel = new Label(attributesGroup, SWT.NONE);
			teamLabel.setText(Messages.MassUpdatePage_29);
			teamCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			teamCombo.setLayoutData(data);
			teamCombo.add(Messages.MassUpdatePage_7);
			teamCombo.add("None"); //$NON-NLS-1$
			// Team list comes from the repository data for projectId; the combo order here must
			// match the order performFinish rebuilds from the same set.
			teams = getClientData().getTeams(projectId);
			for (Team team : teams) {
				teamCombo.add(team.toString());
			}
			teamCombo.select(0);
			teamCombo.addSelectionListener(selectionListener);
		}

		// Fetched once when either release field survives, so both combos share releaseArray and
		// its index mapping.
		if (reportedInReleaseField != null || resolvedInReleaseField != null) {
			Set<Release> releases = getClientData().getProjectReleases(projectId);
			releaseArray = new Release[releases.size()];
			releases.toArray(releaseArray);

			// Releases are later looked up by combo index, so keep them in a stable sorted order.
			Arrays.sort(releaseArray);
		}

		if (reportedInReleaseField != null) {
			Label reportedInReleaseLabel = new Label(attributesGroup, SWT.NONE);
			reportedInReleaseLabel.setText(Messages.MassUpdatePage_31);
			reportedInReleaseCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			reportedInReleaseCombo.setLayoutData(data);
			reportedInReleaseCombo.add(Messages.MassUpdatePage_7);
			for (Release release : releaseArray) {
				reportedInReleaseCombo.add(release.toString());
			}
			reportedInReleaseCombo.select(0);
			reportedInReleaseCombo.addSelectionListener(selectionListener);
		}

		if (resolvedInReleaseField != null) {
			Label resolvedInReleaseLabel = new Label(attributesGroup, SWT.NONE);
			resolvedInReleaseLabel.setText(Messages.MassUpdatePage_32);
			resolvedInReleaseCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			resolvedInReleaseCombo.setLayoutData(data);
			resolvedInReleaseCombo.add(Messages.MassUpdatePage_7);
			for (Release release : releaseArray) {
				resolvedInReleaseCombo.add(release.toString());
			}
			resolvedInReleaseCombo.select(0);
			resolvedInReleaseCombo.addSelectionListener(selectionListener);
		}

		Composite assignedToGroup = new Composite(taskComposite, SWT.NULL);
		GridLayout assignedToLayout = new GridLayout();
		assignedToLayout.numColumns = 3;
		assignedToGroup.setLayout(assignedToLayout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		assignedToGroup.setLayoutData(data);

		Label assignedToLabel = new Label(assignedToGroup, SWT.NONE);
		assignedToLabel.setText(Messages.MassUpdatePage_33);

		// The viewer gets the site's connection URL and takes the users to list from userProvider,
		// set as its input below.
		assignedToDialogCombo = new UserDialogComboViewer(assignedToGroup, attributesGroup.getStyle(), sourceForgeSite
				.getConnectionUrl());
		assignedToDialogCombo.setLabelProvider(new LabelProvider() {
			// Users display by full name; any other element, such as a placeholder, uses its
			// toString.
			public String getText(Object element) {
				if (element instanceof User) {
					User user = (User) element;
					return user.getFullName();
				}
				return element.toString();
			}
		});

		User assignedTo = null;

		if (assignedTo == null) {
			// The viewer starts on the shared no-user entry, so an unchanged selection reads as no
			// assignee.
			assignedTo = IApplicationFolderConstants.NONE_USER;
		}
		assignedToDialogCombo.setSelection(new StructuredSelection(assignedTo));

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		assignedToDialogCombo.getControl().setLayoutData(data);

		assignedToDialogCombo.setInput(userProvider);

		// Assigned-to always has an update checkbox, which is why canFinish reads it without a
		// null check.
		updateAssignedToButton = new Button(assignedToGroup, SWT.CHECK);
		updateAssignedToButton.setText(Messages.MassUpdatePage_34);
		updateAssignedToButton.addSelectionListener(selectionListener);

		// The comment box exists only when the caller asked for it; otherwise getComment returns
		// null.
		if (includeComment) {
			Label commentLabel = new Label(taskComposite, SWT.NONE);
			commentLabel.setText(Messages.PlanningFolderSavePage_3);

			commentText = new Text(taskComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
					| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
			data.heightHint = 100;
			data.widthHint = 350;
			data.grabExcessHorizontalSpace = true;
			commentText.setLayoutData(data);
		}

		// Minimum size must be computed after every widget is added, or the scroll range would not
		// cover the later sections.
		scrolledComposite.setMinSize(taskComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		// The page is not complete until at least one field is checked
		setPageComplete(false);
		// Shows the page's instruction text from the message bundle.
		setMessage();
		setControl(scrolledComposite);
	}

	/**
	 * The page adds no buttons of its own to the wizard's button bar.
	 */
	public void createButtonsForButtonBar(Composite parent, GalroToWizardDialog wizardDialog) {
		// Nothing to do here
	}

	public String getWindowTitle() {
		return Messages.MassUpdatePage_12;
	}

	public void setMessage() {
		setMessage(Messages.MassUpdatePage_14);
	}

	/**
	 * Applies the chosen values to every artifact; a value is written only when its combo is off
	 * index 0 or its update box is ticked, and the dirty flag is set only where it differs from
	 * the artifact's current value.
	 */
	public boolean performFinish() {

		for (Artifact artifact : artifacts) {
			// Priority
			if (priorityCombo.getSelectionIndex() != 0 && priorityCombo.getText().length() > 0) {
				// Priority is written even when unchanged, but the dirty flag only marks real
				// changes.
				int priority;
				if (priorityCombo.getText().equals("None")) { //$NON-NLS-1$
					priority = 0;
				} else {
					// Takes the leading character of the label, so a label beginning with "2"
					// gives priority 2.
					priority = Integer.parseInt(priorityCombo.getText().substring(0, 1));
				}
				if (priority != artifact.getPriority()) {
					artifact.setPriorityDirty(true);
				}
				artifact.setPriority(priority);
			}

			// Status
			if (statusCombo != null && statusCombo.getSelectionIndex() != 0) {
				// The text comparison means artifacts already at the chosen status are left
				// neither changed nor dirty.
				if (!statusCombo.getText().equals(artifact.getStatus())) {
					artifact.setStatusDirty(true);
					artifact.setStatus(statusCombo.getText());
				}
			}

			// Category
			if (categoryCombo != null && categoryCombo.getSelectionIndex() != 0) {
				if (!categoryCombo.getText().equals(artifact.getCategory())) {
					artifact.setCategoryDirty(true);
					artifact.setCategory(categoryCombo.getText());
				}
			}

			// Customer
			if (customerCombo != null && customerCombo.getSelectionIndex() != 0) {
				if (!customerCombo.getText().equals(artifact.getCustomer())) {
					artifact.setCustomerDirty(true);
					artifact.setCustomer(customerCombo.getText());
				}
			}

			// ReportedInRelease
			if (reportedInReleaseCombo != null) {
				// Index 0 is no change; index i maps to releaseArray[i - 1], which depends on the
				// sort done when the combo was filled.
				int index = reportedInReleaseCombo.getSelectionIndex();
				if (index != 0) {
					if (!reportedInReleaseCombo.getText().equals(artifact.getReportedInReleaseTitle())) {
						artifact.setReportedInReleaseDirty(true);
						artifact.setReportedInReleaseId(releaseArray[index - 1].getReleaseId());
						artifact.setReportedInReleaseTitle(reportedInReleaseCombo.getText());
					}
				}
			}

			// ResolvedInRelease
			if (resolvedInReleaseCombo != null) {
				int index = resolvedInReleaseCombo.getSelectionIndex();
				if (index != 0) {
					if (!resolvedInReleaseCombo.getText().equals(artifact.getResolvedInReleaseTitle())) {
						artifact.setResolvedInReleaseDirty(true);
						artifact.setResolvedInReleaseId(releaseArray[index - 1].getReleaseId());
						artifact.setResolvedInReleaseTitle(resolvedInReleaseCombo.getText());
					}
				}
			}

			// Group
			if (groupCombo != null && groupCombo.getSelectionIndex() != 0) {
				if (!groupCombo.getText().equals(artifact.getGroup())) {
					artifact.setGroupDirty(true);
					artifact.setGroup(groupCombo.getText());
				}
			}

			// Team
			if (teamCombo != null && teamCombo.getSelectionIndex() != 0) {
				// A null team id stands for the "None" entry at index 1 and clears the team.
				String teamId = null;
				if (teamCombo.getSelectionIndex() != 1) {
					Team[] teamArray = new Team[teams.size()];
					teams.toArray(teamArray);
					// Indexes 2 and up map to the teams array, which assumes the set iterates in
					// the same order as when the combo was filled.
					teamId = teamArray[teamCombo.getSelectionIndex() - 2].getId();
				}
				// Null-aware comparison: a change is flagged when a team is set where none was, or
				// when an existing team differs or is cleared.
				if ((artifact.getTeamId() == null && teamId != null)
						|| (artifact.getTeamId() != null && !artifact.getTeamId().equals(teamId))) {
					artifact.setTeamIdDirty(true);
					artifact.setTeamId(teamId);
				}
			}

			// Calculate Success Points (aka Story Points)
			if (calculatePointsButton != null && updateCalculatePointsButton.getSelection()) {
				// Dirty flags for autosum are computed here, before the values are assigned
				// further down, so the comparison still sees the artifact's old setting.
				if (calculatePointsButton.getSelection() != artifact.isAutosumPoints()) {
					artifact.setAutosumPointsDirty(true);
				}
			}

			// Calculate Effort
			if (calculateEffortButton != null && updateCalculateEffortButton.getSelection()) {
				if (calculateEffortButton.getSelection() != artifact.isAutosumEfforts()) {
					artifact.setAutosumEffortsDirty(true);
				}
			}

			// Story Points
			if ((calculatePointsButton == null || !calculatePointsButton.getSelection()) && storyPointsText != null) {
				// Manual points apply only while auto-calculated points are off;
				// setEffortEnablement also unticks this box when they are turned on.
				if (updateStoryPointsButton.getSelection()) {
					int storyPoints;
					// An empty box writes zero points rather than skipping the field.
					if (storyPointsText.getText().trim().length() == 0) {
						storyPoints = 0;
					} else {
						storyPoints = Integer.parseInt(storyPointsText.getText());
					}
					if (storyPoints != artifact.getPoints()) {
						artifact.setPointsDirty(true);
						artifact.setPoints(storyPoints);
					}
				}
			}

			// Calculate Success Points (aka Story Points)
			if (calculatePointsButton != null && updateCalculatePointsButton.getSelection()) {
				// Assigned after the points step and the dirty check above, so both still read the
				// artifact's old autosum setting.
				artifact.setAutosumPoints(calculatePointsButton.getSelection());
			}

			// Calculate Effort
			if (calculateEffortButton != null && updateCalculateEffortButton.getSelection()) {
				artifact.setAutosumEfforts(calculateEffortButton.getSelection());
			}

			// Manual effort values are skipped entirely while effort autosum is ticked.
			if (calculateEffortButton == null || !calculateEffortButton.getSelection()) {
				// Estimation Effort
				if (estimatedEffortText != null && updateEstimatedEffortButton.getSelection()) {
					// Text is converted to base units, so "2" in a unit with multiplier 60 is
					// stored as 120.
					int estimatedEffort = getConvertedEffort(estimatedEffortText);
					if (estimatedEffort != artifact.getEstimatedEffort()) {
						artifact.setEstimatedEffortDirty(true);
						artifact.setEstimatedEffort(estimatedEffort);
					}
				}

				// Remaining Effort
				if (remainingEffortText != null && updateRemainingEffortButton.getSelection()) {
					int remainingEffort = getConvertedEffort(remainingEffortText);
					if (remainingEffort != artifact.getRemainingEffort()) {
						artifact.setRemainingEffortDirty(true);
						artifact.setRemainingEffort(remainingEffort);
					}
				}
				// Actual Effort
				if (actualEffortText != null && updateActualEffortButton.getSelection()) {
					int actualEffort = getConvertedEffort(actualEffortText);
					if (actualEffort != artifact.getActualEffort()) {
						artifact.setActualEffortDirty(true);
						artifact.setActualEffort(actualEffort);
					}
				}
			}

			// Assigned To
			if (assignedToDialogCombo != null && updateAssignedToButton.getSelection()) {
				IStructuredSelection userSelection = (IStructuredSelection) assignedToDialogCombo.getSelection();
				// The selection's first element is itself read as a list, and its first entry is
				// taken as the chosen user.
				List assignedToList = (List) userSelection.getFirstElement();
				User assignedTo = (User) assignedToList.get(0);
				String oldAssignedTo = artifact.getAssignedTo();
				// Null and "No user" are both treated as "None" so they compare equal to the
				// no-user entry's full name.
				if (oldAssignedTo == null || oldAssignedTo.equals("No user")) { //$NON-NLS-1$
					oldAssignedTo = "None"; //$NON-NLS-1$
				}
				if (!oldAssignedTo.equals(assignedTo.getFullName())) {
					artifact.setAssignedToDirty(true);
				}
				// Assigned-to is written even when unchanged; only the dirty flag depends on the
				// comparison.
				artifact.setAssignedTo(assignedTo.getFullName());
			}
		}

		// Comment is captured once for the whole batch, not per artifact.
		if (commentText != null && commentText.getText().trim().length() > 0) {
			comment = commentText.getText().trim();
		}

		// Always succeeds; parse errors from the number fields are not caught here.
		return true;
	}

	public boolean performCancel() {
		return true;
	}

	public void saveSettings() {
		// Nothing to do here
	}

	/**
	 * Null unless performFinish ran with a non-blank comment.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Builds the merged field set for the artifacts: each tracker's fields are read once, from
	 * fieldMap or the server, and then reduced by disabled flags, value mismatches, project spread
	 * and includedFields. Effort units are fetched afterwards if needed.
	 */
	private void getFields() {
		if (fieldMap == null) {
			fieldMap = new HashMap<String, TrackerFieldDO[]>();
		}
		List<String> trackers = new ArrayList<String>();
		List<String> disabledFields = new ArrayList<String>();
		// Becomes false as soon as two artifacts report different projects; release fields are
		// then dropped because releases belong to one project.
		boolean sameProject = true;
		for (Artifact artifact : artifacts) {
			if (projectId != null && !projectId.equals(artifact.getProjectId())) {
				sameProject = false;
			}
			// Overwritten for every artifact, so it ends as the last artifact's project.
			projectId = artifact.getProjectId();
			// Each tracker's fields are merged only once, however many artifacts share that
			// tracker.
			if (!trackers.contains(artifact.getTrackerId())) {
				trackers.add(artifact.getTrackerId());
				TrackerFieldDO[] trackerFields = fieldMap.get(artifact.getTrackerId());
				// Server results are added to fieldMap, so a reused map saves later lookups for
				// the same trackers.
				if (trackerFields == null) {
					try {
						trackerFields = getSoapClient().getConnection().getTrackerClient().getFields(
								artifact.getTrackerId());
						fieldMap.put(artifact.getTrackerId(), trackerFields);
					} catch (RemoteException e) {
						Activator.handleError(e);
					}
				}
				for (TrackerFieldDO field : trackerFields) {
					// Once a field name is disabled, later trackers' definitions of it are
					// ignored.
					if (!disabledFields.contains(field.getName())) {
						// A field disabled in any one tracker is removed for the whole batch.
						if (field.getDisabled()) {
							disabledFields.add(field.getName());
						} else if (field.getName().equals("status")) { //$NON-NLS-1$
							// A choice field offered by several trackers survives only if every
							// tracker has the same set of values, so one combo list fits all
							// artifacts.
							if (statusField != null) {
								if (!compareValues(statusField, field)) {
									disabledFields.add(field.getName());
								}
							}
							// Keeps the latest definition; its values equal the earlier ones
							// unless the name was just disabled.
							statusField = field;
						} else if (field.getName().equals("customer")) { //$NON-NLS-1$
							if (customerField != null) {
								if (!compareValues(customerField, field)) {
									disabledFields.add(field.getName());
								}
							}
							customerField = field;
						} else if (field.getName().equals("reportedInRelease")) { //$NON-NLS-1$
							if (reportedInReleaseField != null) {
								if (!compareValues(reportedInReleaseField, field)) {
									disabledFields.add(field.getName());
								}
							}
							reportedInReleaseField = field;
						} else if (field.getName().equals("resolvedInRelease")) { //$NON-NLS-1$
							if (resolvedInReleaseField != null) {
								if (!compareValues(resolvedInReleaseField, field)) {
									disabledFields.add(field.getName());
								}
							}
							resolvedInReleaseField = field;
						} else if (field.getName().equals("category")) { //$NON-NLS-1$
							if (categoryField != null) {
								if (!compareValues(categoryField, field)) {
									disabledFields.add(field.getName());
								}
							}
							categoryField = field;
						} else if (field.getName().equals("group")) { //$NON-NLS-1$
							if (groupField != null) {
								if (!compareValues(groupField, field)) {
									disabledFields.add(field.getName());
								}
							}
							groupField = field;
						} else if (field.getName().equals("team")) { //$NON-NLS-1$
							if (teamField != null) {
								if (!compareValues(teamField, field)) {
									disabledFields.add(field.getName());
								}
							}
							teamField = field;
						} else if (field.getName().equals("estimatedEffort")) { //$NON-NLS-1$
							// Effort, autosum and points fields carry no value lists, so they are
							// taken without comparison.
							estimatedEffortField = field;
						} else if (field.getName().equals("remainingEffort")) { //$NON-NLS-1$
							remainingEffortField = field;
						} else if (field.getName().equals("actualEffort")) { //$NON-NLS-1$
							actualEffortField = field;
						} else if (field.getName().equals("autosumming")) { //$NON-NLS-1$
							calculateEffortField = field;
						} else if (field.getName().equals("autoSummingPoints")) { //$NON-NLS-1$
							calculatePointsField = field;
						} else if (field.getName().equals("points")) { //$NON-NLS-1$
							pointsField = field;
						}
					}
				}
			}
		}

		if (!sameProject) {
			reportedInReleaseField = null;
			resolvedInReleaseField = null;
		}

		// Each field is cleared if any tracker disabled it, or if a non-null includedFields omits
		// it.
		if (disabledFields.contains("status") || (includedFields != null && !includedFields.contains("status"))) { //$NON-NLS-1$ //$NON-NLS-2$
			statusField = null;
		}
		if (disabledFields.contains("customer") || (includedFields != null && !includedFields.contains("customer"))) { //$NON-NLS-1$ //$NON-NLS-2$
			customerField = null;
		}
		if (disabledFields.contains("resolvedInRelease") //$NON-NLS-1$
				|| (includedFields != null && !includedFields.contains("resolvedInRelease"))) { //$NON-NLS-1$
			resolvedInReleaseField = null;
		}
		if (disabledFields.contains("reportedInRelease") //$NON-NLS-1$
				|| (includedFields != null && !includedFields.contains("reportedInRelease"))) { //$NON-NLS-1$
			reportedInReleaseField = null;
		}
		if (disabledFields.contains("category") || (includedFields != null && !includedFields.contains("category"))) { //$NON-NLS-1$ //$NON-NLS-2$
			categoryField = null;
		}
		if (disabledFields.contains("group") || (includedFields != null && !includedFields.contains("group"))) { //$NON-NLS-1$ //$NON-NLS-2$
			groupField = null;
		}
		if (disabledFields.contains("team") || (includedFields != null && !includedFields.contains("team"))) { //$NON-NLS-1$ //$NON-NLS-2$
			teamField = null;
		}
		if (disabledFields.contains("estimatedEffort") //$NON-NLS-1$
				|| (includedFields != null && !includedFields.contains("estimatedEffort"))) { //$NON-NLS-1$
			estimatedEffortField = null;
		}
		if (disabledFields.contains("remainingEffort") //$NON-NLS-1$
				|| (includedFields != null && !includedFields.contains("remainingEffort"))) { //$NON-NLS-1$
			remainingEffortField = null;
		}
		if (disabledFields.contains("actualEffort") || (includedFields != null && !includedFields.contains("actualEffort"))) { //$NON-NLS-1$ //$NON-NLS-2$
			actualEffortField = null;
		}
		if (disabledFields.contains("autosumming") || (includedFields != null && !includedFields.contains("autosumming"))) { //$NON-NLS-1$ //$NON-NLS-2$
			calculateEffortField = null;
		}
		if (disabledFields.contains("autoSummingPoints") //$NON-NLS-1$
				|| (includedFields != null && !includedFields.contains("autoSummingPoints"))) { //$NON-NLS-1$
			calculatePointsField = null;
		}
		if (disabledFields.contains("points") || (includedFields != null && !includedFields.contains("points"))) { //$NON-NLS-1$ //$NON-NLS-2$
			pointsField = null;
		}

		// Get tracker units
		if (getSoapClient().supports62()
				&& (estimatedEffortField != null || remainingEffortField != null || actualEffortField != null)) {
			// Units are per project, so every artifact must share one project; the tracker of the
			// last artifact supplies the default unit.
			String lastProjectId = null;
			String lastTrackerId = null;
			for (Artifact artifact : artifacts) {
				if (lastProjectId == null || lastProjectId.equals(artifact.getProjectId())) {
					lastProjectId = artifact.getProjectId();
					lastTrackerId = artifact.getTrackerId();
				} else {
					// Artifacts are in two different projects so don't turn on estimation
					estimatedEffortField = null;
					remainingEffortField = null;
					actualEffortField = null;
					lastProjectId = null;
					break;
				}
			}
			// A null here means the project check failed, and units stay null.
			if (lastProjectId != null) {
				try {
					trackerUnits = getSoapClient().getUnitsByProject(lastProjectId);
					// A unit id passed by the caller wins over the tracker's own default.
					if (trackerUnitId == null) {
						TrackerDO tracker = getSoapClient().getTracker(lastTrackerId);
						if (tracker != null) {
							trackerUnitId = tracker.getTrackerUnitId();
						}
					}
				} catch (RemoteException e) {
					Activator.handleError(e);
				}
			}
		}
	}

	/**
	 * True as soon as any combo is off its no-change index 0 or any update checkbox is ticked;
	 * unbuilt widgets are null and skipped.
	 */
	private boolean canFinish() {
		if (priorityCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (statusCombo != null && statusCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (groupCombo != null && groupCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (teamCombo != null && teamCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (customerCombo != null && customerCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (reportedInReleaseCombo != null && reportedInReleaseCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (resolvedInReleaseCombo != null && resolvedInReleaseCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (categoryCombo != null && categoryCombo.getSelectionIndex() != 0) {
			return true;
		}
		if (updateCalculatePointsButton != null && updateCalculatePointsButton.getSelection()) {
			return true;
		}
		if (updateCalculateEffortButton != null && updateCalculateEffortButton.getSelection()) {
			return true;
		}
		if (updateEstimatedEffortButton != null && updateEstimatedEffortButton.getSelection()) {
			return true;
		}
		if (updateRemainingEffortButton != null && updateRemainingEffortButton.getSelection()) {
			return true;
		}
		if (updateActualEffortButton != null && updateActualEffortButton.getSelection()) {
			return true;
		}
		if (updateStoryPointsButton != null && updateStoryPointsButton.getSelection()) {
			return true;
		}
		if (updateAssignedToButton.getSelection()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when both fields offer the same set of value strings, ignoring order and
	 * duplicates; for example A,B versus B,A matches, while A,B versus A,C does not.
	 */
	private boolean compareValues(TrackerFieldDO field1, TrackerFieldDO field2) {
		List<String> fieldValues1 = new ArrayList<String>();
		TrackerFieldValueDO[] fieldValues = field1.getFieldValues();
		for (TrackerFieldValueDO fieldValue : fieldValues) {
			fieldValues1.add(fieldValue.getValue());
		}
		List<String> fieldValues2 = new ArrayList<String>();
		fieldValues = field2.getFieldValues();
		for (TrackerFieldValueDO fieldValue : fieldValues) {
			fieldValues2.add(fieldValue.getValue());
		}

		for (String value : fieldValues1) {
			if (!fieldValues2.contains(value)) {
				return false;
			}
		}

		for (String value : fieldValues2) {
			if (!fieldValues1.contains(value)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * While an autosum box is ticked, the matching manual inputs are disabled and their update
	 * boxes unticked, so performFinish writes no manual value that autosum would conflict with.
	 */
	private void setEffortEnablement() {
		if (calculatePointsButton != null) {
			if (storyPointsText != null) {
				storyPointsText.setEnabled(!calculatePointsButton.getSelection());
				if (calculatePointsButton.getSelection()) {
					// Unticking first means a hidden tick cannot survive into performFinish once
					// the box is disabled.
					updateStoryPointsButton.setSelection(false);
				}
				updateStoryPointsButton.setEnabled(!calculatePointsButton.getSelection());
			}
		}
		if (calculateEffortButton != null) {
			if (estimatedEffortText != null) {
				estimatedEffortLabel.setEnabled(!calculateEffortButton.getSelection());
				estimatedEffortText.setEnabled(!calculateEffortButton.getSelection());
				if (calculateEffortButton.getSelection()) {
					updateEstimatedEffortButton.setSelection(false);
				}
				updateEstimatedEffortButton.setEnabled(!calculateEffortButton.getSelection());
				if (estimatedEffortUnitsCombo != null) {
					estimatedEffortUnitsCombo.setEnabled(!calculateEffortButton.getSelection());
				}
			}
			if (remainingEffortText != null) {
				remainingEffortLabel.setEnabled(!calculateEffortButton.getSelection());
				remainingEffortText.setEnabled(!calculateEffortButton.getSelection());
				if (calculateEffortButton.getSelection()) {
					updateRemainingEffortButton.setSelection(false);
				}
				updateRemainingEffortButton.setEnabled(!calculateEffortButton.getSelection());
				if (remainingEffortUnitsCombo != null) {
					remainingEffortUnitsCombo.setEnabled(!calculateEffortButton.getSelection());
				}
			}
			if (actualEffortText != null) {
				actualEffortLabel.setEnabled(!calculateEffortButton.getSelection());
				actualEffortText.setEnabled(!calculateEffortButton.getSelection());
				if (calculateEffortButton.getSelection()) {
					updateActualEffortButton.setSelection(false);
				}
				updateActualEffortButton.setEnabled(!calculateEffortButton.getSelection());
				if (actualEffortUnitsCombo != null) {
					actualEffortUnitsCombo.setEnabled(!calculateEffortButton.getSelection());
				}
			}
		}
	}

	/**
	 * Created on first use and then reused for every later call on this page.
	 */
	private SoapClient getSoapClient() {
		if (soapClient == null) {
			soapClient = SoapClient.getSoapClient(sourceForgeSite);
		}
		return soapClient;
	}

	/**
	 * Returns the typed effort in base units, rounded to an int; the unit comes from the row's
	 * units combo when units were loaded.
	 */
	private int getConvertedEffort(Text effortText) {
		String text = effortText.getText();
		Combo unitsCombo;
		if (effortText == estimatedEffortText) {
			unitsCombo = estimatedEffortUnitsCombo;
		} else if (effortText == remainingEffortText) {
			unitsCombo = remainingEffortUnitsCombo;
		} else {
			unitsCombo = actualEffortUnitsCombo;
		}
		int intEffort;
		// Blank text counts as zero effort.
		if (text == null || text.trim().length() <= 0) {
			intEffort = 0;
		} else if (trackerUnits == null || trackerUnits.length <= 0) {
			intEffort = Math.round(Float.parseFloat(text));
		} else {
			// Example: "1.5" with a multiplier of 60 gives 90.0, which rounds to 90.
			TrackerUnit trackerUnit = trackerUnits[unitsCombo.getSelectionIndex()];
			float effort = Float.parseFloat(text) * trackerUnit.getBaseUnitMultiplier();
			intEffort = Math.round(effort);
		}
		return intEffort;
	}
	private TrackerSoapClient getTrackerClient() {
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
		// Builds a repository descriptor for the site URL so the plugin's client manager can
		// return a client for this site and user.
		TaskRepository taskRepository = new TaskRepository("galroto.tracker", sourceForgeSite.getSiteUrl()); //$NON-NLS-1$
		TrackerSoapClient client = null;
		try {
			// A MalformedURLException is swallowed, leaving the returned client null.
			client = clientManager.getClient(taskRepository, sourceForgeSite.getUserId(), sourceForgeSite.getPassword());
		} catch (MalformedURLException e) {
			// Continue
		}
		return client;
	}

	private TrackerClientData getClientData() {
		// Supplies the team and release lists that createControls reads for projectId.
		return getTrackerClient().getRepositoryData();
	}
}
