/*
 * Builds a scrollable wizard form that either edits an existing board artifact or creates a new
 * one, optionally as a child of the artifact it was given, and copies the form back into an
 * artifact when the page finishes. createControl first scans the tracker's field definitions to
 * decide which widgets exist. It then builds the widgets, fills them from the artifact or from
 * field defaults, and wires the listeners that keep page completion up to date. Effort texts carry
 * their value in base units as widget data, and the unit combos use that data to redisplay the
 * figure in another unit. performFinish compares each widget with the artifact, sets dirty flags
 * only when editing, and for a new artifact adds tracker context and flex fields gathered from the
 * FieldValuesProvider list.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.desktop.wizards.GalroToWizardDialogPage;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Field.FieldValue;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * One page instance serves one dialog: createControl fills the field descriptors and widget
 * references below, and performFinish, canFinish and setEffortEnablement read them, so none of
 * those may run before createControl.
 */
public class KanbanBoardArtifactUpdatePage extends GalroToWizardDialogPage {

	private TrackerSite trackerSite;
	private Tracker tracker;
	private KanbanBoardEditor editor;
	/**
	 * When true, the artifact passed in, if any, is treated as the parent of the item being
	 * created rather than as the item being edited.
	 */
	private boolean newTask = false;
	private String planningFolderId;
	/**
	 * Read only at the end of createControl; the values "remainingEffort", "estimatedEffort",
	 * "actualEffort" and "points" pick which text gets the initial focus and selection.
	 */
	private String focusField;

	private Composite taskComposite;
	private Text titleText;
	private Text descriptionText;
	private Combo priorityCombo;
	private Combo statusCombo;
	private Combo groupCombo;
	private Combo customerCombo;
	private Combo categoryCombo;
	private Combo teamsCombo;
	private UserDialogComboViewer assignedToDialogCombo;
	private Button calculateEffortButton;
	private Label estimatedEffortLabel;
	private Text estimatedEffortText;
	private Combo estimatedEffortUnitsCombo;
	private Label remainingEffortLabel;
	private Text remainingEffortText;
	private Combo remainingEffortUnitsCombo;
	private Label actualEffortLabel;
	private Text actualEffortText;
	private Combo actualEffortUnitsCombo;
	private Button calculatePointsButton;
	private Text storyPointsText;
	/**
	 * The descriptors are assigned during the field scan in createControl. Status and priority are
	 * taken even when disabled; the others stay null when absent or disabled, and a null
	 * descriptor means its widgets are never created.
	 */
	private TrackerFieldDO statusField;
	private TrackerFieldDO priorityField;
	private TrackerFieldDO customerField;
	private TrackerFieldDO groupField;
	private TrackerFieldDO categoryField;
	private TrackerFieldDO estimatedEffortField;
	private TrackerFieldDO remainingEffortField;
	private TrackerFieldDO actualEffortField;
	private TrackerFieldDO calculateEffortField;
	private TrackerFieldDO calculatePointsField;
	private TrackerFieldDO pointsField;
	private TrackerFieldDO teamField;
	private Artifact artifact;
	/**
	 * One entry for each required user-defined widget built by createFields; canFinish asks each
	 * one for completeness, and getFieldValues concatenates their values.
	 */
	private List<FieldValuesProvider> fieldValuesProviders = new ArrayList<FieldValuesProvider>();
	/**
	 * Maps a parent field id to the single-select combo whose values depend on it; a second child
	 * with the same parent replaces the first entry.
	 */
	private Map<String, Combo> childComboMap = new HashMap<String, Combo>();
	/**
	 * Every single-select combo from createFields, in creation order, so initializeCombos can set
	 * its selection and filter its children.
	 */
	private List<Combo> combos = new ArrayList<Combo>();
	/**
	 * May be null, in which case effort is treated as a plain number and the unit combos are
	 * hidden. When set, a unit combo's selection index doubles as an index into this array,
	 * because each combo is filled from it in order.
	 */
	private TrackerUnit[] trackerUnits;
	/**
	 * Each tracks the unit chosen in its combo. They start at the tracker's unit and are used to
	 * convert the artifact's stored efforts for display; they stay null when no unit matches.
	 */
	private TrackerUnit selectedEstimatedEffortUnit;
	private TrackerUnit selectedRemainingEffortUnit;
	private TrackerUnit selectedActualEffortUnit;
	/**
	 * Only board teams with a non-null id, in the same order as the team combo entries; the combo
	 * holds one extra trailing entry, at index teams.size(), meaning no team.
	 */
	private List<BoardTeam> teams;
	/**
	 * Shared by all pages in the process and incremented after each use, so the first new artifact
	 * gets the temporary id "new1" and the counter moves to 2.
	 */
	public static int newArtifactCount = 1;

	/**
	 * Constructor for any artifact dialog page
	 * 
	 * @param tracker
	 *            the tracker for the new artifact
	 * @param trackerSite
	 *            the tracker site for the new artifact
	 * @param planningFolderId
	 *            the planning folder to add the new artifact
	 * @param artifact
	 *            the currently selected artifact
	 * @param editor
	 *            the kanban board editor
	 * @param newTask
	 *            indicates we are adding a new artifact
	 */
	public KanbanBoardArtifactUpdatePage(Tracker tracker,
			TrackerSite trackerSite, Artifact artifact,
			KanbanBoardEditor editor, boolean newTask, String planningFolderId) {
		// The planning folder id recorded here overrides the editor's selected id when
		// performFinish places a new artifact without a parent.
		this(tracker, trackerSite, artifact, editor, newTask);
		this.planningFolderId = planningFolderId;
	}

	/**
	 * Constructor for any artifact dialog page
	 * 
	 * @param tracker
	 *            the tracker for the new artifact
	 * @param trackerSite
	 *            the tracker site for the new artifact
	 * @param artifact
	 *            the currently selected artifact
	 * @param editor
	 *            the kanban board editor
	 * @param newTask
	 *            indicates we are adding a new artifact
	 */
	public KanbanBoardArtifactUpdatePage(Tracker tracker,
			TrackerSite trackerSite, Artifact artifact,
			KanbanBoardEditor editor, boolean newTask) {
		// The page title depends only on newTask.
		super(
				"kanbanBoardArtifactUpdatePage2", newTask ? Messages.TaskBoardArtifactUpdatePage_0 : Messages.TaskBoardArtifactUpdatePage_1, null); //$NON-NLS-1$
		this.tracker = tracker;
		this.trackerSite = trackerSite;
		this.artifact = artifact;
		this.editor = editor;
		this.newTask = newTask;
		// Units are fetched once; createControl, both effort listeners and getConvertedEffort
		// index into this same array.
		trackerUnits = editor.getTrackerUnits();

		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"edit_artifact_wizban.png")); //$NON-NLS-1$
	}

	@Override
	public void createButtonsForButtonBar(Composite parent,
			GalroToWizardDialog wizardDialog) {
	}

	/**
	 * Builds every control in a fixed order and fills it. The scroll area size is fixed only after
	 * all controls exist, and page completion and focus are set last, so new controls belong
	 * before the setMinSize call.
	 */
	@Override
	public void createControl(Composite parent) {
		// Fields are matched by exact name. If two fields share a name, the later one wins.
		TrackerFieldDO[] trackerFields = editor.getTrackerFields(trackerSite
				.getTrackerId());
		for (TrackerFieldDO field : trackerFields) {
			if (field.getName().equals("status")) { //$NON-NLS-1$
				statusField = field;
			} else if (field.getName().equals("priority")) { //$NON-NLS-1$
				priorityField = field;
			} else if (field.getName().equals("customer")
					&& !field.getDisabled()) { //$NON-NLS-1$
				customerField = field;
			} else if (field.getName().equals("category")
					&& !field.getDisabled()) { //$NON-NLS-1$
				categoryField = field;
			} else if (field.getName().equals("group")
					&& !field.getDisabled()) { //$NON-NLS-1$
				groupField = field;
			} else if (field.getName().equals("estimatedEffort")
					&& !field.getDisabled()) { //$NON-NLS-1$
				estimatedEffortField = field;
			} else if (field.getName().equals("remainingEffort")
					&& !field.getDisabled()) { //$NON-NLS-1$
				remainingEffortField = field;
			} else if (field.getName().equals("actualEffort")
					&& !field.getDisabled()) { //$NON-NLS-1$
				actualEffortField = field;
			} else if (field.getName().equals("autosumming")
					&& !field.getDisabled()) { //$NON-NLS-1$
				calculateEffortField = field;
			} else if (field.getName().equals("autoSummingPoints")
					&& !field.getDisabled()) { //$NON-NLS-1$
				calculatePointsField = field;
			} else if (field.getName().equals("points") && !field.getDisabled()) { //$NON-NLS-1$
				pointsField = field;
			} else if (field.getName().equals("team") && !field.getDisabled()) { //$NON-NLS-1$
				teamField = field;
			}
			// For required user-list fields, each default username is looked up through the editor
			// before any widget is built.
			if (field.getRequired()
					&& field.getFieldType().equals(
							IApplicationFolderConstants.FieldType.MULTISELECT_USER)) {
				String[] defaultUsers = field.getDefaultUsernames();
				for (String user : defaultUsers) {
					editor.getUser(user);
				}
			}
		}

		// The scrolled composite only scrolls vertically. Its content is the outer composite,
		// which holds the two-column task composite.
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent,
				SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setLayout(new FillLayout());
		Composite outerComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout outerLayout = new GridLayout();
		outerLayout.numColumns = 1;
		outerComposite.setLayout(outerLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		outerComposite.setLayoutData(data);
		// Two columns: a label and its control share a row, and every section below spans both
		// columns.
		taskComposite = new Composite(outerComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		taskComposite.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		taskComposite.setLayoutData(data);
		scrolledComposite.setContent(outerComposite);

		Label titleLabel = new Label(taskComposite, SWT.NONE);
		titleLabel.setText(Messages.TaskBoardArtifactUpdatePage_30);
		titleText = new Text(taskComposite, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 250;
		titleText.setLayoutData(data);
		// Title and description are prefilled only when editing. When creating, the artifact is
		// the parent and its text must not be copied in.
		if (!newTask && artifact != null) {
			titleText.setText(artifact.getTitle());
		}

		Group descriptionGroup = new Group(taskComposite, SWT.NONE);
		GridLayout descriptionLayout = new GridLayout();
		descriptionLayout.numColumns = 1;
		descriptionGroup.setLayout(descriptionLayout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		descriptionGroup.setLayoutData(data);
		descriptionGroup.setText(Messages.TaskBoardArtifactUpdatePage_31);
		descriptionText = new Text(descriptionGroup, SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 2;
		descriptionText.setLayoutData(data);
		if (!newTask && artifact != null) {
			descriptionText.setText(artifact.getDescription());
		}

		// With supports65, points sit in a titled one-column group, with the optional auto-sum
		// checkbox above the text. Otherwise a plain two-column composite puts a label beside the
		// text.
		if (pointsField != null) {
			Composite pointsGroup;
			if (editor.getSoapClient().supports65()) {
				pointsGroup = new Group(taskComposite, SWT.NONE);
				((Group) pointsGroup)
						.setText(Messages.KanbanBoardArtifactUpdatePage_0);
			} else {
				pointsGroup = new Composite(taskComposite, SWT.NONE);
			}
			GridLayout pointsLayout = new GridLayout();
			if (editor.getSoapClient().supports65()) {
				pointsLayout.numColumns = 1;
			} else {
				pointsLayout.numColumns = 2;
			}
			pointsGroup.setLayout(pointsLayout);
			data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.horizontalSpan = 2;
			pointsGroup.setLayoutData(data);

			if (editor.getSoapClient().supports65()) {
				if (calculatePointsField != null) {
					calculatePointsButton = new Button(pointsGroup, SWT.CHECK);
					calculatePointsButton
							.setText(Messages.TaskBoardArtifactUpdatePage_4);
				}
			} else {
				Label pointsLabel = new Label(pointsGroup, SWT.NONE);
				pointsLabel.setText(Messages.TaskBoardArtifactUpdatePage_2);
			}

			storyPointsText = new Text(pointsGroup, SWT.BORDER);
			data = new GridData();
			data.widthHint = 75;
			storyPointsText.setLayoutData(data);
		}

		// Nine columns hold three label, text and unit-combo triples on one row, and the auto-sum
		// checkbox spans all nine.
		if (estimatedEffortField != null || actualEffortField != null
				|| remainingEffortField != null) {
			Group effortGroup = new Group(taskComposite, SWT.NONE);
			GridLayout effortLayout = new GridLayout();
			effortLayout.numColumns = 9;
			effortGroup.setLayout(effortLayout);
			data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.horizontalSpan = 2;
			effortGroup.setLayoutData(data);
			effortGroup.setText(Messages.TaskBoardArtifactUpdatePage_3);

			if (calculateEffortField != null) {
				calculateEffortButton = new Button(effortGroup, SWT.CHECK);
				calculateEffortButton
						.setText(Messages.TaskBoardArtifactUpdatePage_4);
				data = new GridData();
				data.horizontalSpan = 9;
				calculateEffortButton.setLayoutData(data);
			}

			// Unit choice falls back in order: the editor's unit, then the unit whose id equals
			// the tracker's unit id. If neither is found, unit stays null.
			TrackerUnit unit = editor.getTrackerUnit();
			if (unit == null) {
				if (trackerUnits != null) {
					for (TrackerUnit tu : trackerUnits) {
						if (tu.getId().equals(
								trackerSite.getTracker().getTrackerUnitId())) {
							unit = tu;
							break;
						}
					}
				}
			}
			// effortIndex stays 0, so the first unit is shown, when no unit is found or it is not
			// in the array; in that case the three selected units stay null.
			int effortIndex = 0;
			if (unit != null) {
				for (int i = 0; i < trackerUnits.length; i++) {
					if (trackerUnits[i].getId().equals(unit.getId())) {
						effortIndex = i;
						selectedActualEffortUnit = trackerUnits[i];
						selectedEstimatedEffortUnit = trackerUnits[i];
						selectedRemainingEffortUnit = trackerUnits[i];
						break;
					}
				}
			}
			// stores the effort in base units as the text's data
			ModifyListener effortListener = new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Blank text or a lone "." is skipped so parseFloat is not called while the
					// user is still typing a decimal. With units, the typed number is multiplied
					// by the chosen unit's multiplier and rounded; for example, 1.5 in a unit with
					// multiplier 8 stores 12. Without units, 2.4 is stored as 2.
					Text text = (Text) e.getSource();
					if (text.getText().trim().length() == 0 || text.getText().trim().equals(".")) { //$NON-NLS-1$
						return;
					}
					if (trackerUnits == null) {
						text.setData(Integer.valueOf(Math.round(Float
								.parseFloat(text.getText()))));
					} else {
						Combo unitsCombo;
						// One listener serves all three effort texts, so the matching unit combo
						// is found by comparing the source with each text; anything that is
						// neither estimated nor remaining is taken as actual.
						if (text == estimatedEffortText) {
							unitsCombo = estimatedEffortUnitsCombo;
						} else if (text == remainingEffortText) {
							unitsCombo = remainingEffortUnitsCombo;
						} else {
							unitsCombo = actualEffortUnitsCombo;
						}
						// Valid because each combo was filled from trackerUnits in array order.
						TrackerUnit trackerUnit = trackerUnits[unitsCombo
								.getSelectionIndex()];
						float effort = Float.parseFloat(text.getText())
								* trackerUnit.getBaseUnitMultiplier();
						int intEffort = Math.round(effort);
						text.setData(Integer.valueOf(intEffort));
					}
				}
			};

			// Estimated and remaining effort appear whenever their fields are enabled, but actual
			// effort appears only for an existing artifact that is not marked new.
			if (estimatedEffortField != null) {
				estimatedEffortLabel = new Label(effortGroup, SWT.NONE);
				estimatedEffortLabel
						.setText(Messages.TaskBoardArtifactUpdatePage_5);
				estimatedEffortText = new Text(effortGroup, SWT.BORDER);
				estimatedEffortText.addModifyListener(effortListener);
				data = new GridData();
				data.widthHint = 60;
				estimatedEffortText.setLayoutData(data);
				estimatedEffortUnitsCombo = new Combo(effortGroup,
						SWT.BORDER | SWT.READ_ONLY);
				// The combo is still created and occupies its grid cell while hidden, so the row
				// layout holds and setEffortEnablement finds a combo beside every effort text.
				estimatedEffortUnitsCombo.setVisible(trackerUnits != null);
			}
			if (remainingEffortField != null) {
				remainingEffortLabel = new Label(effortGroup, SWT.NONE);
				remainingEffortLabel
						.setText(Messages.TaskBoardArtifactUpdatePage_6);
				remainingEffortText = new Text(effortGroup, SWT.BORDER);
				remainingEffortText.addModifyListener(effortListener);
				data = new GridData();
				data.widthHint = 60;
				remainingEffortText.setLayoutData(data);
				remainingEffortUnitsCombo = new Combo(effortGroup,
						SWT.BORDER | SWT.READ_ONLY);
				remainingEffortUnitsCombo.setVisible(trackerUnits != null);
			}
			if (actualEffortField != null && (!newTask && !artifact.isNew())) {
				actualEffortLabel = new Label(effortGroup, SWT.NONE);
				actualEffortLabel.setText(Messages.TaskBoardArtifactUpdatePage_7);
				actualEffortText = new Text(effortGroup, SWT.BORDER);
				actualEffortText.addModifyListener(effortListener);
				data = new GridData();
				data.widthHint = 60;
				actualEffortText.setLayoutData(data);
				actualEffortUnitsCombo = new Combo(effortGroup, SWT.BORDER
						| SWT.READ_ONLY);
				actualEffortUnitsCombo.setVisible(trackerUnits != null);
			}
			// Each combo gets the unit names in array order, keeping combo index and array index
			// equal.
			if (trackerUnits != null) {
				for (TrackerUnit trackerUnit : trackerUnits) {
					if (estimatedEffortUnitsCombo != null) {
						estimatedEffortUnitsCombo.add(trackerUnit.getName());
					}
					if (remainingEffortUnitsCombo != null) {
						remainingEffortUnitsCombo.add(trackerUnit.getName());
					}
					if (actualEffortUnitsCombo != null) {
						actualEffortUnitsCombo.add(trackerUnit.getName());
					}
				}
				// Redisplays an effort in the newly chosen unit from the base value kept in the
				// text's data. For example, base 12 shown in a unit with multiplier 8 becomes 1.5,
				// formatted by getRoundedUnits, while a multiplier of 1 shows the rounded integer.
				SelectionListener unitsListener = new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						Text textControl = null;
						Combo unitsCombo = (Combo) e.getSource();
						if (e.getSource() == estimatedEffortUnitsCombo) {
							textControl = estimatedEffortText;
						} else if (e.getSource() == remainingEffortUnitsCombo) {
							textControl = remainingEffortText;
						} else if (e.getSource() == actualEffortUnitsCombo) {
							textControl = actualEffortText;
						}
						// Only a non-blank text is converted; its data must already hold the base
						// value, set by the modify listener or setEffortData.
						if (textControl.getText() != null
								&& textControl.getText().trim().length() > 0) {
							// setText below fires the modify listener, which would recompute the
							// data from the rounded display text. Restoring the saved data keeps
							// the base value exact across repeated unit changes.
							Object oldData = textControl.getData();
							float baseUnits = Float.valueOf(
									textControl.getData().toString())
									.floatValue();
							float convertedUnits = baseUnits
									/ trackerUnits[unitsCombo
											.getSelectionIndex()]
											.getBaseUnitMultiplier();
							if (trackerUnits[unitsCombo.getSelectionIndex()]
									.getBaseUnitMultiplier() == 1) {
								textControl.setText(Integer.toString(Math
										.round(convertedUnits)));
							} else {
								String convertedString = Float
										.toString(convertedUnits);
								// Float.toString contains '-' for negative values and for the
								// exponent of very small values such as 1.0E-4; both cases display
								// 0.00.
								if (convertedString.indexOf("-") == -1) { //$NON-NLS-1$
									textControl
											.setText(TrackerCorePlugin.getRoundedUnits(convertedUnits));
								} else {
									textControl.setText("0.00"); //$NON-NLS-1$
								}
							}
							textControl.setData(oldData);
						}

						// The selected unit for that combo follows its new selection.
						if (e.getSource() == estimatedEffortUnitsCombo) {
							selectedEstimatedEffortUnit = trackerUnits[unitsCombo
									.getSelectionIndex()];
						} else if (e.getSource() == remainingEffortUnitsCombo) {
							selectedRemainingEffortUnit = trackerUnits[unitsCombo
									.getSelectionIndex()];
						} else if (e.getSource() == actualEffortUnitsCombo) {
							selectedActualEffortUnit = trackerUnits[unitsCombo
									.getSelectionIndex()];
						}
					}
				};
				// Each combo starts on the same index as the selected unit fields, so the
				// displayed unit and the conversion agree.
				if (estimatedEffortUnitsCombo != null) {
					estimatedEffortUnitsCombo.select(effortIndex);
					estimatedEffortUnitsCombo
							.addSelectionListener(unitsListener);
				}
				if (remainingEffortUnitsCombo != null) {
					remainingEffortUnitsCombo.select(effortIndex);
					remainingEffortUnitsCombo
							.addSelectionListener(unitsListener);
				}
				if (actualEffortUnitsCombo != null) {
					actualEffortUnitsCombo.select(effortIndex);
					actualEffortUnitsCombo.addSelectionListener(unitsListener);
				}
			}
		}

		// Stored efforts are in base units, so they are converted into the selected unit for
		// display, and setEffortData then recomputes the data from the displayed text. Checkboxes
		// take the artifact's auto-sum flags.
		if (!newTask && artifact != null) {
			if (storyPointsText != null) {
				storyPointsText.setText(Integer.toString(artifact.getPoints()));
			}
			if (estimatedEffortText != null) {
				estimatedEffortText.setText(TrackerCorePlugin
						.getConvertedUnits(artifact.getEstimatedEffort(),
								selectedEstimatedEffortUnit));
				setEffortData(estimatedEffortText, selectedEstimatedEffortUnit);
			}
			if (actualEffortText != null) {
				actualEffortText
						.setText(TrackerCorePlugin.getConvertedUnits(artifact
								.getActualEffort(), selectedActualEffortUnit));
				setEffortData(actualEffortText, selectedActualEffortUnit);
			}
			if (remainingEffortText != null) {
				remainingEffortText.setText(TrackerCorePlugin
						.getConvertedUnits(artifact.getRemainingEffort(),
								selectedRemainingEffortUnit));
				setEffortData(remainingEffortText, selectedRemainingEffortUnit);
			}
			if (calculateEffortButton != null) {
				calculateEffortButton.setSelection(artifact.isAutosumEfforts());
			}
			if (calculatePointsButton != null) {
				calculatePointsButton.setSelection(artifact.isAutosumPoints());
			}
		}

		// Both checkboxes share one listener that reapplies enablement, since either one can
		// disable inputs.
		if (calculateEffortButton != null || calculatePointsButton != null) {
			SelectionListener calculateListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					setEffortEnablement();
				}
			};
			if (calculateEffortButton != null) {
				calculateEffortButton.addSelectionListener(calculateListener);
			}
			if (calculatePointsButton != null) {
				calculatePointsButton.addSelectionListener(calculateListener);
			}
		}

		// e.text is the inserted text, whether typed or pasted; any non-digit rejects the whole
		// insertion, and deletions carry empty text and always pass.
		VerifyListener pointsVerifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				String text = e.text;
				for (int i = 0; i < text.length(); i++) {
					if ("0123456789".indexOf(text.substring(i, i + 1)) == -1) { //$NON-NLS-1$
						e.doit = false;
						break;
					}
				}
			}
		};

		// Once the trimmed text is 10 characters long, a single-character insertion is refused.
		// Otherwise only digits and '.' are allowed, and a lone '.' is refused when the text
		// already has one.
		VerifyListener effortVerifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Text textControl = (Text) e.getSource();
				String text = e.text;
				if (text.length() == 1 && textControl.getText().trim().length() == 10) {
					e.doit = false;
				} else {
					for (int i = 0; i < text.length(); i++) {
						if (".0123456789".indexOf(text.substring(i, i + 1)) == -1) { //$NON-NLS-1$
							e.doit = false;
							break;
						}
						if (text.equals(".") && textControl.getText() != null //$NON-NLS-1$
								&& textControl.getText().contains(".")) { //$NON-NLS-1$
							e.doit = false;
							break;
						}
					}
				}
			}
		};

		if (storyPointsText != null) {
			storyPointsText.addVerifyListener(pointsVerifyListener);
		}
		if (estimatedEffortText != null) {
			estimatedEffortText.addVerifyListener(effortVerifyListener);
		}
		if (remainingEffortText != null) {
			remainingEffortText.addVerifyListener(effortVerifyListener);
		}
		if (actualEffortText != null) {
			actualEffortText.addVerifyListener(effortVerifyListener);
		}

		// Run once after the checkboxes take the artifact's flags, so auto-summed inputs start
		// disabled.
		setEffortEnablement();

		// Four columns place two label and control pairs on each row.
		Composite attributesGroup = new Composite(taskComposite, SWT.NONE);
		GridLayout attributesLayout = new GridLayout();
		attributesLayout.numColumns = 4;
		attributesGroup.setLayout(attributesLayout);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 2;
		attributesGroup.setLayoutData(data);

		Label priorityLabel = new Label(attributesGroup, SWT.NONE);
		priorityLabel.setText(Messages.TaskBoardArtifactUpdatePage_8);
		priorityCombo = new Combo(attributesGroup, SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		priorityCombo.setLayoutData(data);
		// performFinish reads the number back from the first character of the chosen text, so
		// every entry other than "None" must begin with its digit.
		priorityCombo.add("None"); //$NON-NLS-1$
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_9);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_10);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_11);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_12);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_13);
		if (!newTask && artifact != null) {
			// A priority outside 0 to 5 leaves the combo blank, and performFinish then leaves the
			// priority unchanged.
			switch (artifact.getPriority()) {
			case 0:
				priorityCombo.setText("None"); //$NON-NLS-1$
				break;
			case 1:
				priorityCombo.setText(Messages.TaskBoardArtifactUpdatePage_14);
				break;
			case 2:
				priorityCombo.setText(Messages.TaskBoardArtifactUpdatePage_15);
				break;
			case 3:
				priorityCombo.setText(Messages.TaskBoardArtifactUpdatePage_16);
				break;
			case 4:
				priorityCombo.setText(Messages.TaskBoardArtifactUpdatePage_17);
				break;
			case 5:
				priorityCombo.setText(Messages.TaskBoardArtifactUpdatePage_18);
				break;
			}
		} else {
			// For a new artifact, the first value marked default is passed to getPriorityText;
			// null is passed when there is no default or no priority field.
			String defaultPriority = null;
			if (priorityField != null) {
				TrackerFieldValueDO[] values = priorityField.getFieldValues();
				for (TrackerFieldValueDO value : values) {
					if (value.getIsDefault()) {
						defaultPriority = value.getValue();
						break;
					}
				}
			}
			priorityCombo.setText(Activator.getPriorityText(defaultPriority));
		}

		Label statusLabel = new Label(attributesGroup, SWT.NONE);
		statusLabel.setText(Messages.TaskBoardArtifactUpdatePage_20);
		statusCombo = new Combo(attributesGroup, SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		statusCombo.setLayoutData(data);
		// The first field named "status" supplies the entries, in its own order.
		String[] statuses = null;
		for (TrackerFieldDO field : trackerFields) {
			if (field.getName().equals("status")) { //$NON-NLS-1$
				List<String> valueList = new ArrayList<String>();
				TrackerFieldValueDO[] values = field.getFieldValues();
				for (TrackerFieldValueDO value : values) {
					valueList.add(value.getValue());
				}
				statuses = new String[valueList.size()];
				valueList.toArray(statuses);
				break;
			}
		}
		if (statuses != null) {
			for (String status : statuses) {
				statusCombo.add(status);
			}
		}
		// Editing shows the artifact's status. Creating uses the field's default text, else its
		// first value, and leaves the combo blank if both are missing.
		if (!newTask && artifact != null) {
			statusCombo.setText(artifact.getStatus());
		} else {
			String status = statusField.getDefaultTextValue();
			if (status == null) {
				TrackerFieldValueDO[] statusValues = statusField
						.getFieldValues();
				if (statusValues.length > 0) {
					status = statusValues[0].getValue();
				}
			}
			if (status != null) {
				statusCombo.setText(status);
			}
		}

		// Group, category and customer follow the same pattern. Values are added in field order,
		// and the last value marked default wins because the loop does not stop. A value missing
		// from the list gives indexOf -1, which Combo.select ignores, leaving the combo blank.
		if (groupField != null) {
			Label groupLabel = new Label(attributesGroup, SWT.NONE);
			groupLabel.setText(Messages.NewArtifactPage_16);
			groupCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			groupCombo.setLayoutData(data);
			TrackerFieldValueDO[] fieldValues = groupField.getFieldValues();
			if (fieldValues != null) {
				TrackerFieldValueDO defaultValue = null;
				for (TrackerFieldValueDO fieldValue : fieldValues) {
					groupCombo.add(fieldValue.getValue());
					if (fieldValue.getIsDefault()) {
						defaultValue = fieldValue;
					}
				}
				// Defaults apply only when creating; when editing, the artifact's own group
				// replaces any selection below.
				if ((newTask || artifact == null) && defaultValue != null) {
					groupCombo
							.select(groupCombo.indexOf(defaultValue.getValue()));
				}
			}
			if (!newTask && artifact != null && artifact.getGroup() != null) {
				groupCombo.select(groupCombo.indexOf(artifact.getGroup()));
			}
		}
		// Same filling rules as the group combo.
		if (categoryField != null) {
			Label categoryLabel = new Label(attributesGroup, SWT.NONE);
			categoryLabel.setText(Messages.NewArtifactPage_17);
			categoryCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			categoryCombo.setLayoutData(data);
			TrackerFieldValueDO[] fieldValues = categoryField.getFieldValues();
			if (fieldValues != null) {
				TrackerFieldValueDO defaultValue = null;
				for (TrackerFieldValueDO fieldValue : fieldValues) {
					categoryCombo.add(fieldValue.getValue());
					if (fieldValue.getIsDefault()) {
						defaultValue = fieldValue;
					}
				}
				if ((newTask || artifact == null) && defaultValue != null) {
					categoryCombo.select(categoryCombo.indexOf(defaultValue
							.getValue()));
				}
			}
			if (!newTask && artifact != null && artifact.getCategory() != null) {
				categoryCombo.select(categoryCombo.indexOf(artifact
						.getCategory()));
			}
		}
		// Same filling rules as the group combo.
		if (customerField != null) {
			Label customerLabel = new Label(attributesGroup, SWT.NONE);
			customerLabel.setText(Messages.NewArtifactPage_18);
			customerCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			customerCombo.setLayoutData(data);
			TrackerFieldValueDO[] fieldValues = customerField.getFieldValues();
			if (fieldValues != null) {
				TrackerFieldValueDO defaultValue = null;
				for (TrackerFieldValueDO fieldValue : fieldValues) {
					customerCombo.add(fieldValue.getValue());
					if (fieldValue.getIsDefault()) {
						defaultValue = fieldValue;
					}
				}
				if ((newTask || artifact == null) && defaultValue != null) {
					customerCombo.select(customerCombo.indexOf(defaultValue
							.getValue()));
				}
			}
			if (!newTask && artifact != null && artifact.getCustomer() != null) {
				customerCombo.select(customerCombo.indexOf(artifact
						.getCustomer()));
			}
		}

		Label assignedToLabel = new Label(attributesGroup, SWT.NONE);
		assignedToLabel.setText(Messages.TaskBoardArtifactUpdatePage_21);
		// Shows a User by full name and any other element by toString.
		assignedToDialogCombo = new UserDialogComboViewer(attributesGroup,
				attributesGroup.getStyle(), trackerSite.getConnectionUrl());
		assignedToDialogCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof User) {
					User user = (User) element;
					return user.getFullName();
				} else {
					return element.toString();
				}
			}
		});

		// When editing, the first user in the editor's set whose username or full name equals the
		// artifact's assignee is chosen; no match falls back to NONE_USER.
		User assignedTo = null;
		if (!newTask) {
			Set<User> userSet = editor.getUsers();
			for (User user : userSet) {
				if (user.getUserName().equals(artifact.getAssignedTo())
						|| user.getFullName()
								.equals(artifact.getAssignedTo())) {
					assignedTo = user;
					break;
				}
			}
		}
		if (assignedTo == null) {
			assignedTo = IApplicationFolderConstants.NONE_USER;
		}

		assignedToDialogCombo.setSelection(new StructuredSelection(assignedTo));
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		assignedToDialogCombo.getControl().setLayoutData(data);
		// The user provider is built around the current selection and becomes the viewer's input.
		IUserProvider userProvider = editor.getUserProvider(assignedTo);
		assignedToDialogCombo.setInput(userProvider);

		// The team combo exists only with supports65 and an enabled team field, and only when at
		// least one board team has an id.
		if (editor.getSoapClient().supports65() && teamField != null) {
			List<BoardTeam> boardTeams = editor.getTeams();
			teams = new ArrayList<BoardTeam>();
			for (BoardTeam team : boardTeams) {
				if (team.getId() != null) {
					teams.add(team);
				}
			}
			if (teams.size() > 0) {
				Label teamLabel = new Label(attributesGroup, SWT.NONE);
				teamLabel.setText(Messages.TaskBoardArtifactUpdatePage_33);
				teamsCombo = new Combo(attributesGroup, SWT.BORDER
						| SWT.READ_ONLY);
				teamsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
						true, false));

				for (BoardTeam team : teams) {
					teamsCombo.add(team.toString());
				}
				teamsCombo.add(Messages.TaskBoardArtifactUpdatePage_34);
				// New artifacts and artifacts without a team select the trailing no-team entry. If
				// the artifact's team id matches no listed team, the combo stays unselected and
				// performFinish leaves the team as it is.
				if (newTask || artifact.getTeamId() == null) {
					teamsCombo.setText(Messages.TaskBoardArtifactUpdatePage_34);
				} else {
					for (int i = 0; i < teams.size(); i++) {
						BoardTeam team = teams.get(i);
						if (team.getId() != null
								&& team.getId().equals(artifact.getTeamId())) {
							teamsCombo.setText(team.toString());
							break;
						}
					}
				}
			}
		}

		// Required custom fields are offered only when creating with a known tracker. Fields are
		// sorted by display order first.
		if (newTask && tracker != null) {
			boolean hasRequiredFields = false;
			Field[] fields = editor.getFields(tracker.getId());
			Arrays.sort(fields, new Comparator<Field>() {
				public int compare(Field f1, Field f2) {
					if (f1.getDisplayOrder() != f2.getDisplayOrder()) {
						try {
							return new Integer(f1.getDisplayOrder())
									.compareTo(new Integer(f2.getDisplayOrder()));
						} catch (Exception e) {
							return -1;
						}
					} else {
						return -1;
					}
				}
			});
			// The section is built only if at least one user-defined field is required.
			for (Field field : fields) {
				if (field.isUserDefined()) {
					if (field.isRequired()) {
						hasRequiredFields = true;
						break;
					}
				}
			}
			if (hasRequiredFields) {
				Composite requiredGroup = new Composite(taskComposite, SWT.NONE);
				GridLayout requiredLayout = new GridLayout();
				requiredLayout.numColumns = 4;
				requiredGroup.setLayout(requiredLayout);
				data = new GridData(SWT.FILL, SWT.FILL, true, true);
				data.horizontalSpan = 2;
				requiredGroup.setLayoutData(data);

				// One pass per type groups the widgets by type in this order: single select, text,
				// multi select, users, dates. Within each type, display order is kept.
				createFields(
						IApplicationFolderConstants.FieldType.SINGLE_SELECT
								.getKeyString(), fields, requiredGroup);
				createFields(IApplicationFolderConstants.FieldType.TEXT
						.getKeyString(), fields, requiredGroup);
				createFields(IApplicationFolderConstants.FieldType.MULTISELECT
						.getKeyString(), fields, requiredGroup);
				createFields(
						IApplicationFolderConstants.FieldType.MULTISELECT_USER
								.getKeyString(), fields, requiredGroup);
				createFields(IApplicationFolderConstants.FieldType.DATE
						.getKeyString(), fields, requiredGroup);
				// Runs after every combo exists, so each parent's selection can filter its child
				// combo.
				initializeCombos();
			}
		}

		// The minimum size comes from the finished task composite; controls added after this point
		// would not enlarge the scroll area.
		scrolledComposite.setMinSize(taskComposite.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		setMessage();

		// Title and description recheck completion; the custom field widgets register their own
		// listeners in createFields.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				setPageComplete(canFinish());
			}
		};

		titleText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);

		// Sets the initial state before any edit, for example incomplete when the title is empty.
		setPageComplete(canFinish());

		setControl(scrolledComposite);

		// A focus field whose text was not created is ignored, and then no control gets focus
		// here.
		if (focusField != null) {
			if (focusField.equals("remainingEffort") && remainingEffortText != null) { //$NON-NLS-1$
				remainingEffortText.selectAll();
				remainingEffortText.setFocus();
			} else if (focusField.equals("estimatedEffort") && estimatedEffortText != null) { //$NON-NLS-1$
				estimatedEffortText.selectAll();
				estimatedEffortText.setFocus();
			} else if (focusField.equals("actualEffort") && actualEffortText != null) { //$NON-NLS-1$
				actualEffortText.selectAll();
				actualEffortText.setFocus();
			} else if (focusField.equals("points") && storyPointsText != null) { //$NON-NLS-1$
				storyPointsText.selectAll();
				storyPointsText.setFocus();
			}
		} else {
			// set default input focus in case the user just starts typing, the
			// title field is always the most important thing
			titleText.setFocus();
		}
	}

	/**
	 * Recomputes the base-unit integer from the displayed text. For example, "2.5" with multiplier
	 * 8 stores 20. The text must parse as a float, and a null unit leaves the data untouched.
	 */
	private void setEffortData(Text text, TrackerUnit trackerUnit) {
		if (trackerUnit != null) {
			float effort = Float.parseFloat(text.getText())
					* trackerUnit.getBaseUnitMultiplier();
			int intEffort = Math.round(effort);
			text.setData(intEffort);
		}
	}

	/**
	 * A checked auto-sum box disables each effort label, text and unit combo, and the points
	 * checkbox likewise disables the points text. Each label and combo is created together with
	 * its text, so checking the text for null covers all three.
	 */
	private void setEffortEnablement() {
		if (calculateEffortButton != null) {
			if (estimatedEffortText != null) {
				estimatedEffortLabel.setEnabled(!calculateEffortButton
						.getSelection());
				estimatedEffortText.setEnabled(!calculateEffortButton
						.getSelection());
				estimatedEffortUnitsCombo.setEnabled(!calculateEffortButton
						.getSelection());
			}
			if (remainingEffortText != null) {
				remainingEffortLabel.setEnabled(!calculateEffortButton
						.getSelection());
				remainingEffortText.setEnabled(!calculateEffortButton
						.getSelection());
				remainingEffortUnitsCombo.setEnabled(!calculateEffortButton
						.getSelection());
			}
			if (actualEffortText != null) {
				actualEffortLabel.setEnabled(!calculateEffortButton
						.getSelection());
				actualEffortText.setEnabled(!calculateEffortButton
						.getSelection());
				actualEffortUnitsCombo.setEnabled(!calculateEffortButton
						.getSelection());
			}
		}
		if (calculatePointsButton != null) {
			if (storyPointsText != null) {
				storyPointsText.setEnabled(!calculatePointsButton.getSelection());
			}
		}
	}

	/**
	 * After performFinish on a new item, this returns the newly built artifact rather than the
	 * parent passed in.
	 */
	public Artifact getArtifact() {
		return artifact;
	}

	@Override
	public void createControls(Composite parent) {
	}

	/**
	 * When editing, the window title ends with the artifact's id.
	 */
	@Override
	public String getWindowTitle() {
		if (newTask) {
			return Messages.TaskBoardArtifactUpdatePage_22;
		} else {
			return Messages.TaskBoardArtifactUpdatePage_23 + artifact.getId();
		}
	}

	/**
	 * Nothing needs undoing on cancel, because only performFinish writes to the artifact.
	 */
	@Override
	public boolean performCancel() {
		return true;
	}

	/**
	 * Copies widget values into the artifact. When editing, each dirty flag is set by comparing
	 * before the value is overwritten, so compare-then-set must keep this order. Always returns
	 * true.
	 */
	@Override
	public boolean performFinish() {
		// The artifact held so far becomes the parent, and a fresh empty artifact replaces it in
		// the field.
		if (newTask) {
			Artifact parentArtifact = null;
			String parentId = null;
			if (artifact != null) {
				parentArtifact = artifact;
				parentId = artifact.getId();
			}
			artifact = new Artifact(null, null, null, null);
			// The parent link is marked dirty only for a non-empty parent id.
			if (parentId != null && parentId.length() > 0) {
				artifact.setParentArtifactDirty(true);
			}
			artifact.setParentId(parentId);
			artifact.setParentArtifact(parentArtifact);
			String pfId;
			// An explicit planning folder id from the constructor takes precedence over the
			// editor's current selection.
			if (planningFolderId == null) {
				pfId = editor.getSelectedId();
			} else {
				pfId = planningFolderId;
			}
			// A child takes its parent's planning folder. Without a parent, the selected id is
			// used unless it starts with "proj", in which case no folder is set.
			if (parentArtifact != null) {
				artifact.setPlanningFolderId(parentArtifact
						.getPlanningFolderId());
				artifact.setPlanningFolder(parentArtifact.getPlanningFolder());
			} else {
				if (pfId != null && !pfId.startsWith("proj")) { //$NON-NLS-1$
					artifact.setPlanningFolderId(pfId);
					artifact.setPlanningFolder(((PlanningFolderSite) editor
							.getPlanningFolderMap().get(pfId))
							.getPlanningFolder());
				}
			}
			// Post-increment: the id uses the current count, then the shared counter advances.
			artifact.setId("new" + newArtifactCount++); //$NON-NLS-1$
		}

		// A blank priority leaves the artifact unchanged; "None" maps to 0, and any other entry
		// maps to its leading digit.
		if (priorityCombo.getText().length() > 0) {
			int priority;
			if (priorityCombo.getText().equals("None")) { //$NON-NLS-1$
				priority = 0;
			} else {
				priority = Integer.parseInt(priorityCombo.getText().substring(
						0, 1));
			}
			if (!newTask) {
				if (priority != artifact.getPriority()) {
					artifact.setPriorityDirty(true);
				}
			}
			artifact.setPriority(priority);
		}
		// The status is written only when it differs; "differs" includes the case where the
		// artifact's status is null.
		if (!statusCombo.getText().equals(artifact.getStatus())) {
			if (!newTask) {
				artifact.setStatusDirty(true);
			}
			artifact.setStatus(statusCombo.getText());
		}

		// An unselected read-only combo yields "", so a null category on the artifact compares
		// unequal and is marked dirty, then set to "".
		if (categoryCombo != null) {
			if (!newTask) {
				if (!categoryCombo.getText().equals(artifact.getCategory())) {
					artifact.setCategoryDirty(true);
				}
			}
			artifact.setCategory(categoryCombo.getText());
		}

		if (customerCombo != null) {
			if (!newTask) {
				if (!customerCombo.getText().equals(artifact.getCustomer())) {
					artifact.setCustomerDirty(true);
				}
			}
			artifact.setCustomer(customerCombo.getText());
		}

		if (groupCombo != null) {
			if (!newTask) {
				if (!groupCombo.getText().equals(artifact.getGroup())) {
					artifact.setGroupDirty(true);
				}
			}
			artifact.setGroup(groupCombo.getText());
		}

		// Auto-sum flags are compared here but written only further down, so the comparison sees
		// the old values.
		if (calculateEffortButton != null && !newTask) {
			if (calculateEffortButton.getSelection() != artifact
					.isAutosumEfforts()) {
				artifact.setAutosumEffortsDirty(true);
			}
		}
		if (calculatePointsButton != null && !newTask) {
			if (calculatePointsButton.getSelection() != artifact.isAutosumPoints()) {
				artifact.setAutosumPointsDirty(true);
			}
		}
		// Points are taken only when auto-summing is off; a blank text counts as 0.
		if (calculatePointsButton == null || !calculatePointsButton.getSelection()) {
			if (storyPointsText != null) {
				int storyPoints;
				if (storyPointsText.getText().trim().length() == 0) {
					storyPoints = 0;
				} else {
					storyPoints = Integer.parseInt(storyPointsText.getText());
				}
				if (storyPoints != artifact.getPoints()) {
					if (!newTask) {
						artifact.setPointsDirty(true);
					}
					artifact.setPoints(storyPoints);
				}
			}
		}
		if (calculateEffortButton != null) {
			artifact.setAutosumEfforts(calculateEffortButton.getSelection());
		}
		if (calculatePointsButton != null) {
			artifact.setAutosumPoints(calculatePointsButton.getSelection());
		}
		// Efforts are taken only when auto-summing is off. A blank text counts as 0; otherwise the
		// text is converted to base units in its selected unit.
		if (calculateEffortButton == null
				|| !calculateEffortButton.getSelection()) {
			if (estimatedEffortText != null) {
				int estimatedEffort;
				if (estimatedEffortText.getText().trim().length() == 0) {
					estimatedEffort = 0;
				} else {
					estimatedEffort = getConvertedEffort(estimatedEffortText);
				}
				if (estimatedEffort != artifact.getEstimatedEffort()) {
					if (!newTask) {
						artifact.setEstimatedEffortDirty(true);
					}
					artifact.setEstimatedEffort(estimatedEffort);
				}
			}
			if (remainingEffortText != null) {
				int remainingEffort;
				if (remainingEffortText.getText().trim().length() == 0) {
					remainingEffort = 0;
				} else {
					remainingEffort = getConvertedEffort(remainingEffortText);
				}
				if (remainingEffort != artifact.getRemainingEffort()) {
					if (!newTask) {
						artifact.setRemainingEffortDirty(true);
					}
					artifact.setRemainingEffort(remainingEffort);
				}
			}
			if (actualEffortText != null) {
				int actualEffort;
				if (actualEffortText.getText().trim().length() == 0) {
					actualEffort = 0;
				} else {
					actualEffort = getConvertedEffort(actualEffortText);
				}
				if (actualEffort != artifact.getActualEffort()) {
					if (!newTask) {
						artifact.setActualEffortDirty(true);
					}
					artifact.setActualEffort(actualEffort);
				}
			}
		}
		// canFinish requires a description when editing, so the title fallback below takes effect
		// only for new artifacts.
		if (!newTask
				&& !artifact.getDescription().equals(
						descriptionText.getText().trim())) {
			artifact.setDescriptionDirty(true);
		}
		if (descriptionText.getText().trim().length() == 0) {
			artifact.setDescription(titleText.getText().trim());
		} else {
			artifact.setDescription(descriptionText.getText().trim());
		}
		if (!newTask && !artifact.getTitle().equals(titleText.getText().trim())) {
			artifact.setTitleDirty(true);
		}
		artifact.setTitle(titleText.getText().trim());

		// The viewer's first selected element is itself a list of users, and only its first user
		// becomes the assignee.
		IStructuredSelection userSelection = (IStructuredSelection) assignedToDialogCombo
				.getSelection();
		List assignedToList = (List) userSelection.getFirstElement();
		User assignedTo = (User) assignedToList.get(0);
		String oldAssignedTo = artifact.getAssignedTo();
		// A null or "No user" assignee is treated as "None" before it is compared with the chosen
		// user's full name.
		if (oldAssignedTo == null || oldAssignedTo.equals("No user")) { //$NON-NLS-1$
			oldAssignedTo = "None"; //$NON-NLS-1$
		}
		if (!newTask) {
			if (!oldAssignedTo.equals(assignedTo.getFullName())) {
				artifact.setAssignedToDirty(true);
			}
		}
		artifact.setAssignedTo(assignedTo.getFullName());

		// The trailing entry, at index teams.size(), clears the team and is marked dirty only if a
		// team was set. Index -1, meaning no selection, leaves the team untouched.
		if (teamsCombo != null) {
			int index = teamsCombo.getSelectionIndex();
			if (index == teams.size()) {
				if (artifact.getTeamId() != null) {
					artifact.setTeamIdDirty(true);
				}
				artifact.setTeamId(null);
				artifact.setTeamTitle(null);
			} else if (index >= 0) {
				BoardTeam team = teams.get(index);
				if (!team.getId().equals(artifact.getTeamId())) {
					artifact.setTeamIdDirty(true);
				}
				artifact.setTeamId(team.getId());
				artifact.setTeamTitle(team.toString());
			}
		}

		// Only new artifacts get tracker, project and icon context and the flex fields gathered
		// from the required-field widgets.
		if (newTask) {
			SoapClient connector = SoapClient.getSoapClient(trackerSite
					.getSourceForgeSite());
			artifact.setChildrenIds(new String[0]);
			artifact.setFolderId(trackerSite.getTrackerId());
			artifact.setFolderTitle(trackerSite.getTracker().getTitle());
			artifact.setIcon(connector.getIcon(trackerSite.getTrackerId()));
			artifact.setProjectId(editor.getProjectId());
			artifact.setTrackerId(trackerSite.getTrackerId());
			artifact.setProjectTitle(trackerSite.getProjectText());
			artifact.setFlexFields(getFieldValues());
		}
		return true;
	}

	/**
	 * Converts the text to base units using the unit chosen in the matching combo. For example,
	 * "1.5" with multiplier 8 gives 12. Without units, the plain value is rounded. Callers pass
	 * only non-blank text.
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
		if (text != null && text.trim().length() > 0 && trackerUnits != null
				&& trackerUnits.length > 0) {
			TrackerUnit trackerUnit = trackerUnits[unitsCombo
					.getSelectionIndex()];
			float effort = Float.parseFloat(text)
					* trackerUnit.getBaseUnitMultiplier();
			intEffort = Math.round(effort);
		} else {
			intEffort = Math.round(Float.parseFloat(text));
		}
		return intEffort;
	}

	/**
	 * Concatenates the providers' names, types and values, in provider order, into three parallel
	 * arrays. A multi-value field contributes one entry per value, each with the same name.
	 */
	private FieldValues getFieldValues() {
		List<String> nameList = new ArrayList<String>();
		List<String> typeList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();

		for (FieldValuesProvider fieldValuesProvider : fieldValuesProviders) {
			FieldValues fieldValues = fieldValuesProvider.getFieldValues();
			String[] names = fieldValues.getNames();
			String[] types = fieldValues.getTypes();
			Object[] values = fieldValues.getValues();
			for (String name : names) {
				nameList.add(name);
			}
			for (String type : types) {
				typeList.add(type);
			}
			for (Object value : values) {
				valueList.add(value);
			}
		}

		String[] names = new String[nameList.size()];
		nameList.toArray(names);

		String[] types = new String[typeList.size()];
		typeList.toArray(types);

		Object[] values = new Object[valueList.size()];
		valueList.toArray(values);

		FieldValues allFieldValues = new FieldValues();
		allFieldValues.setNames(names);
		allFieldValues.setTypes(types);
		allFieldValues.setValues(values);

		return allFieldValues;
	}

	@Override
	public void saveSettings() {
	}

	/**
	 * The prompt depends on newTask and ends with the tracker's title.
	 */
	public void setMessage() {
		if (newTask) {
			setMessage(Messages.TaskBoardArtifactUpdatePage_27
					+ trackerSite.getTracker().getTitle());
		} else {
			setMessage(Messages.TaskBoardArtifactUpdatePage_28
					+ trackerSite.getTracker().getTitle());
		}
	}

	/**
	 * Takes effect only if called before createControl, the one place the value is read.
	 */
	public void setFocusField(String focusField) {
		this.focusField = focusField;
	}

	/**
	 * The title is always required, but the description is required only when editing. After that,
	 * every required-field provider must report a value.
	 */
	private boolean canFinish() {
		if (titleText.getText().trim().length() == 0
				|| (!newTask && descriptionText.getText().trim().length() == 0)) {
			return false;
		} else {
			for (FieldValuesProvider fieldValuesProvider : fieldValuesProviders) {
				if (!fieldValuesProvider.canFinish()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Handles only named, user-defined, required fields of the given type. fieldCount counts
	 * fields in the current four-column row and resets after two pairs; three text fields, for
	 * example, fill one row and leave the second half-filled for padding.
	 */
	private void createFields(String fieldType, Field[] fields,
			Composite requiredGroup) {
		int fieldCount = 0;

		for (final Field field : fields) {
			if (field.getName() == null || !field.isUserDefined()
					|| !field.isRequired()) {
				continue;
			}

			if (field.getFieldType().equals(fieldType)) {
				fieldCount++;

				Label label = new Label(requiredGroup, SWT.NONE);
				label.setText(field.getName());

				if (fieldType.equals(IApplicationFolderConstants.FieldType.TEXT
						.getKeyString())) {
					final Text text = new Text(requiredGroup, SWT.BORDER);
					GridData data = new GridData(SWT.FILL, SWT.CENTER, true,
							false);
					text.setLayoutData(data);
					if (field.getDefaultTextValue() != null) {
						text.setText(field.getDefaultTextValue());
					}

					ModifyListener modifyListener = new ModifyListener() {
						public void modifyText(ModifyEvent arg0) {
							setPageComplete(canFinish());
						}
					};
					text.addModifyListener(modifyListener);

					// Supplies the trimmed text as a "String" value, and the field is complete
					// when that text is non-blank.
					fieldValuesProviders.add(new FieldValuesProvider() {

						@Override
						public FieldValues getFieldValues() {
							FieldValues fieldValues = new FieldValues();
							String[] names = { field.getName() };
							String[] types = { "String" }; //$NON-NLS-1$
							String[] values = { text.getText().trim() };
							fieldValues.setNames(names);
							fieldValues.setTypes(types);
							fieldValues.setValues(values);

							return fieldValues;
						}

						@Override
						public boolean canFinish() {
							if (text.getText().trim().length() > 0) {
								return true;
							}
							return false;
						}
					});
				}

				if (fieldType
						.equals(IApplicationFolderConstants.FieldType.SINGLE_SELECT
								.getKeyString())) {
					// The Field is kept as widget data so initializeCombos and refreshChildValues
					// can read its values, id and parent.
					final Combo combo = new Combo(requiredGroup, SWT.READ_ONLY);
					GridData data = new GridData(SWT.FILL, SWT.CENTER, true,
							false);
					combo.setLayoutData(data);
					combo.setData(field);

					combos.add(combo);

					if (field.getParentFieldId() != null) {
						childComboMap.put(field.getParentFieldId(), combo);
					}

					// The last value marked default is selected, because the loop keeps
					// overwriting.
					Set<FieldValue> fieldValues = field.getValues();
					if (fieldValues != null) {
						FieldValue defaultValue = null;

						for (FieldValue fieldValue : fieldValues) {
							combo.add(fieldValue.getValue());
							if (fieldValue.isDefault()) {
								defaultValue = fieldValue;
							}
						}
						if (defaultValue != null) {
							combo.select(combo.indexOf(defaultValue.getValue()));
						}
					}

					// When editing, the first flex value with this field's name is selected; a
					// value not in the list leaves the default.
					if (!newTask && artifact != null) {
						FieldValues artifactFieldValues = artifact
								.getFlexFields();
						String[] names = artifactFieldValues.getNames();
						Object[] values = artifactFieldValues.getValues();

						for (int j = 0; j < names.length; j++) {
							String name = names[j];
							if (name.equals(field.getName())) {
								Object value = values[j];
								combo.select(combo.indexOf(value.toString()));
								break;
							}
						}
					}

					// A change first re-filters any child combo and only then rechecks completion,
					// so the check sees the updated child.
					SelectionListener selectionListener = new SelectionAdapter() {
						public void widgetSelected(SelectionEvent arg0) {
							refreshChildValues(combo);
							setPageComplete(canFinish());
						}
					};
					combo.addSelectionListener(selectionListener);

					fieldValuesProviders.add(new FieldValuesProvider() {

						@Override
						public FieldValues getFieldValues() {
							FieldValues fieldValues = new FieldValues();
							String[] names = { field.getName() };
							String[] types = { "String" }; //$NON-NLS-1$
							// Supplies the combo's trimmed text as a single "String" value; an
							// empty selection is incomplete.
							String[] values = { combo.getText().trim() };
							fieldValues.setNames(names);
							fieldValues.setTypes(types);
							fieldValues.setValues(values);

							return fieldValues;
						}

						@Override
						public boolean canFinish() {
							if (combo.getText().trim().length() > 0) {
								return true;
							}
							return false;
						}
					});
				}

				if (fieldType
						.equals(IApplicationFolderConstants.FieldType.MULTISELECT
								.getKeyString())) {
					final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(
							requiredGroup, SWT.MULTI | SWT.BORDER
									| SWT.V_SCROLL);
					GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
					data.heightHint = 75;
					list.setLayoutData(data);

					// Every value marked default is preselected; when editing, every flex value
					// with this field's name replaces that selection.
					Set<FieldValue> fieldValues = field.getValues();
					if (fieldValues != null) {
						List<String> defaultValues = new ArrayList<String>();

						for (FieldValue fieldValue : fieldValues) {
							list.add(fieldValue.getValue());
							if (fieldValue.isDefault()) {
								defaultValues.add(fieldValue.getValue());
							}
						}
						if (defaultValues.size() > 0) {
							String[] selection = new String[defaultValues
									.size()];
							defaultValues.toArray(selection);
							list.setSelection(selection);
						}
					}

					if (!newTask && artifact != null) {
						List<String> valuesList = new ArrayList<String>();
						FieldValues artifactFieldValues = artifact
								.getFlexFields();
						String[] names = artifactFieldValues.getNames();
						Object[] values = artifactFieldValues.getValues();

						for (int j = 0; j < names.length; j++) {
							String name = names[j];
							if (name.equals(field.getName())) {
								Object value = values[j];
								valuesList.add(value.toString());
							}
						}
						if (valuesList.size() > 0) {
							String[] valueArray = new String[valuesList.size()];
							valuesList.toArray(valueArray);
							list.setSelection(valueArray);
						}
					}

					SelectionListener selectionListener = new SelectionAdapter() {
						public void widgetSelected(SelectionEvent arg0) {
							setPageComplete(canFinish());
						}
					};
					list.addSelectionListener(selectionListener);

					// Emits one "String" entry per selected item, all under this field's name; the
					// field is complete when anything is selected.
					fieldValuesProviders.add(new FieldValuesProvider() {

						@Override
						public FieldValues getFieldValues() {
							FieldValues fieldValues = new FieldValues();
							String[] values = list.getSelection();
							String[] names = new String[values.length];

							for (int i = 0; i < values.length; i++) {
								names[i] = field.getName();
							}

							String[] types = new String[values.length];

							for (int i = 0; i < values.length; i++) {
								types[i] = "String"; //$NON-NLS-1$
							}

							fieldValues.setNames(names);
							fieldValues.setTypes(types);
							fieldValues.setValues(values);

							return fieldValues;
						}

						@Override
						public boolean canFinish() {
							if (list.getSelection().length > 0) {
								return true;
							}
							return false;
						}
					});
				}

				if (fieldType
						.equals(IApplicationFolderConstants.FieldType.MULTISELECT_USER
								.getKeyString())) {
					// Multi-selection is enabled only when supports53 is true.
					int style = requiredGroup.getStyle();
					if (editor.getSoapClient().supports53()) {
						style |= SWT.MULTI;
					}
					final UserDialogComboViewer userViewer = new UserDialogComboViewer(
							requiredGroup, style, trackerSite.getConnectionUrl());
					GridData data = new GridData(SWT.FILL, SWT.CENTER, true,
							false);
					userViewer.getControl().setLayoutData(data);
					userViewer.setLabelProvider(new LabelProvider() {
						@Override
						public String getText(Object element) {
							return element instanceof User ? ((User) element)
									.getFullName() : element.toString();
						}
					});
					// Unlike the assignee viewer, this one takes the editor's user set directly as
					// input.
					userViewer.setInput(editor.getUsers());

					// Default usernames the editor cannot resolve, which come back as null, are
					// skipped.
					String[] defaultUserNames = field.getDefaultUsernames();
					List<User> selectedUsers = new ArrayList<User>();

					if (defaultUserNames != null && defaultUserNames.length > 0) {
						for (String defaultUserName : defaultUserNames) {
							User selectedUser = editor.getUser(defaultUserName);
							if (selectedUser != null) {
								selectedUsers.add(selectedUser);
							}
						}
					}
					userViewer.setSelection(new StructuredSelection(
							selectedUsers));

					// The selection's first element is a list of users, and each user yields one
					// "User" entry holding the username.
					fieldValuesProviders.add(new FieldValuesProvider() {

						@Override
						public FieldValues getFieldValues() {
							IStructuredSelection selection = (IStructuredSelection) userViewer
									.getSelection();
							FieldValues fieldValues = new FieldValues();
							List selectionList = (List) selection
									.getFirstElement();
							Object[] selectedUsers = selectionList.toArray();
							String[] names = new String[selectedUsers.length];
							String[] types = new String[selectedUsers.length];
							String[] values = new String[selectedUsers.length];

							for (int i = 0; i < selectedUsers.length; i++) {
								names[i] = field.getName();
								types[i] = "User"; //$NON-NLS-1$
								values[i] = ((User) selectedUsers[i])
										.getUserName();
							}

							fieldValues.setNames(names);
							fieldValues.setTypes(types);
							fieldValues.setValues(values);

							return fieldValues;
						}

						// An empty selection, or an empty or null user list inside it, leaves the
						// field incomplete.
						@Override
						public boolean canFinish() {
							IStructuredSelection selection = (IStructuredSelection) userViewer
									.getSelection();
							if (selection.isEmpty()) {
								return false;
							} else {
								ArrayList userList = (ArrayList) selection
										.getFirstElement();
								if (userList == null || userList.size() == 0) {
									return false;
								}
							}
							return true;
						}
					});
				}

				if (fieldType
						.equals(IApplicationFolderConstants.FieldType.DATE
								.getKeyString())) {
					// A text and a "..." button share a two-column composite with no margins, so
					// together they take one control cell.
					Composite dateGroup = new Composite(requiredGroup, SWT.NONE);
					GridLayout dateLayout = new GridLayout();
					dateLayout.numColumns = 2;
					dateLayout.marginWidth = 0;
					dateLayout.marginHeight = 0;
					dateGroup.setLayout(dateLayout);
					GridData data = new GridData(SWT.FILL, SWT.CENTER, true,
							false);
					dateGroup.setLayoutData(data);

					final Text dateText = new Text(dateGroup, SWT.BORDER);
					data = new GridData(SWT.FILL, SWT.CENTER, true, false);
					dateText.setLayoutData(data);

					// When editing, the first flex value with this field's name is cast to Date
					// and shown in the short date format of the default locale.
					if (!newTask && artifact != null) {
						FieldValues artifactFieldValues = artifact
								.getFlexFields();
						String[] names = artifactFieldValues.getNames();
						Object[] values = artifactFieldValues.getValues();

						for (int j = 0; j < names.length; j++) {
							String name = names[j];
							if (name.equals(field.getName())) {
								Date date = (Date) values[j];
								dateText.setText(formatDate(date));
								break;
							}
						}
					}

					Button dateSelectButton = new Button(dateGroup, SWT.PUSH);
					dateSelectButton.setText("..."); //$NON-NLS-1$
					// If the typed text does not parse, parseDate has already shown an error
					// dialog, and the picker does not open. Otherwise the picker opens on the
					// parsed date, or with a null calendar when the text is blank. On OK, the
					// chosen date is formatted into the text and also kept as data.
					dateSelectButton.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							Date date = null;
							Calendar calendar = null;
							String dateString = null;
							if (dateText.getText().trim().length() > 0) {
								dateString = dateText.getText().trim();
								date = parseDate(dateString, true);
								if (date == null) {
									// dialog opened on error so don't do
									// anything
									return;
								} else {
									calendar = GregorianCalendar.getInstance();
									calendar.setTime(date);
								}
							}

							DateSelectionDialog dsd = new DateSelectionDialog(
									getShell(), calendar, field.getName());
							if (dsd.open() == Dialog.OK) {
								date = dsd.getDate();
								if (date != null) {
									dateText.setText(formatDate(date));
									dateText.setData(date);
								}
							}
						}
					});

					ModifyListener modifyListener = new ModifyListener() {
						public void modifyText(ModifyEvent arg0) {
							setPageComplete(canFinish());
						}
					};

					dateText.addModifyListener(modifyListener);

					fieldValuesProviders.add(new FieldValuesProvider() {

						@Override
						public FieldValues getFieldValues() {
							// The text is parsed again here with the error dialog enabled;
							// canFinish parses silently, so typing never triggers a dialog.
							FieldValues fieldValues = new FieldValues();
							String[] names = { field.getName() };
							String[] types = { "Date" }; //$NON-NLS-1$
							Date date = parseDate(dateText.getText().trim(),
									true);
							Object[] values = { date };
							fieldValues.setNames(names);
							fieldValues.setTypes(types);
							fieldValues.setValues(values);

							return fieldValues;
						}

						@Override
						public boolean canFinish() {
							if (dateText.getText().trim().length() == 0) {
								return false;
							} else {
								Date date = parseDate(dateText.getText()
										.trim(), false);
								if (date == null) {
									return false;
								}
							}
							return true;
						}
					});
				}

				// After two pairs the row is full, and counting restarts for the next row.
				if (fieldCount == 2) {
					fieldCount = 0;
				}
			}
		}
		// pad the last row when it holds only one field
		if (fieldCount == 1) {
			new Label(requiredGroup, SWT.NONE);
			new Label(requiredGroup, SWT.NONE);
		}
	}

	/**
	 * Processes combos in creation order. Each one selects the artifact's flex value when editing,
	 * or otherwise the first default value met in the field's set order, if the combo lists it. It
	 * then filters its descendants.
	 */
	private void initializeCombos() {
		for (Combo combo : combos) {
			Field field = (Field) combo.getData();
			if (!newTask && artifact != null) {
				FieldValues artifactFieldValues = artifact.getFlexFields();
				String[] names = artifactFieldValues.getNames();
				Object[] values = artifactFieldValues.getValues();

				for (int j = 0; j < names.length; j++) {
					String name = names[j];
					if (name.equals(field.getName())) {
						Object value = values[j];
						combo.select(combo.indexOf(value.toString()));
						break;
					}
				}
			} else {
				Set<FieldValue> fieldValues = field.getValues();
				for (FieldValue fieldValue : fieldValues) {
					if (fieldValue.isDefault()) {
						if (combo.indexOf(fieldValue.getValue()) != -1) {
							combo.select(combo.indexOf(fieldValue.getValue()));
						}
						break;
					}
				}
			}
			refreshChildValues(combo);
		}
	}

	/**
	 * Rebuilds the child combo registered under this combo's field id with only the values whose
	 * parent values include this combo's current text. It keeps the child's previous choice if
	 * that value is still offered, then recurses down the chain until a combo has no child.
	 */
	private void refreshChildValues(Combo combo) {
		Field field = (Field) combo.getData();
		Combo childCombo = (Combo) childComboMap.get(field.getId());
		if (childCombo != null) {
			String currentValue = childCombo.getText();
			childCombo.removeAll();

			Field childField = (Field) childCombo.getData();
			Set<FieldValue> fieldValues = childField.getValues();
			for (FieldValue fieldValue : fieldValues) {
				String[] parentValues = fieldValue.getParentValues();
				for (String parentValue : parentValues) {
					// A child value stays at most once, even if several of its parent values
					// match.
					if (parentValue.equals(combo.getText())) {
						childCombo.add(fieldValue.getValue());
						break;
					}
				}
			}
			if (currentValue != null
					&& childCombo.indexOf(currentValue) != -1) {
				childCombo.select(childCombo.indexOf(currentValue));
			}
			refreshChildValues(childCombo);
		}
	}

	/**
	 * Uses the short date style of the default locale; parseDate uses the same style, so the
	 * formatted text parses back.
	 */
	private String formatDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Returns null when the text cannot be parsed, showing an error dialog only when asked to.
	 * DateFormat.parse(String) reads from the start of the text and need not consume all of it.
	 */
	private Date parseDate(String date, boolean showErrorDialog) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).parse(date);
		} catch (ParseException e) {
			if (showErrorDialog) {
				MessageDialog.openError(getShell(), getWindowTitle(),
						Messages.CreatePlanningFolderDialog_7);
			}
		}

		return null;
	}

	/**
	 * Each required custom widget has one provider: getFieldValues returns parallel name, type and
	 * value arrays of equal length, and canFinish reports whether a value is present.
	 */
	interface FieldValuesProvider {
		FieldValues getFieldValues();

		boolean canFinish();
	}
}
