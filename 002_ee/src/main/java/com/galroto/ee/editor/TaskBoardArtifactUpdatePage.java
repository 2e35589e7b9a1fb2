/*
 * Builds the wizard page that creates a new task or story, or edits an existing one, on the task
 * board. createControl reads the tracker's field definitions from the editor and keeps only the
 * fields it needs. It then builds SWT widgets, filled from the existing artifact when editing or
 * from field defaults when creating. performFinish copies the widget values back into an Artifact,
 * marking each changed value dirty when editing, or builds a fresh Artifact with a temporary "new"
 * id when creating. Effort texts carry their value in base units in each widget's data slot.
 * Required user-defined fields reach canFinish and the artifact's flex fields through the
 * FieldValuesProvider list, so createControl must run before canFinish or performFinish.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.desktop.wizards.GalroToWizardDialogPage;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Field;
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

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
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
 * This class represents the page on which task or story data can be updated.
 */
public class TaskBoardArtifactUpdatePage extends GalroToWizardDialogPage {

	/**
	 * Supplies the tracker id that decides task versus story, plus the connection URL, tracker
	 * title, project text and server site used when a new artifact is filled in.
	 */
	private TrackerSite trackerSite;

	/**
	 * Source of the user-defined fields offered for new items, and of the project id used when the
	 * artifact has none after finishing.
	 */
	private Tracker tracker;

	/**
	 * Supplies field definitions, tracker units, users, teams, the board configuration and the
	 * server client; the page reads from it but keeps no copy of that data.
	 */
	private TaskBoardEditor editor;

	/**
	 * When true the page creates an item: a null artifact means a new story, and a non-null
	 * artifact is the parent of a new task.
	 */
	private boolean newTask = false;

	/**
	 * Read only inside createControl, so setFocusField has to be called before the control is
	 * built to have any effect.
	 */
	private String focusField;

	/**
	 * Created only when adding a child to an existing artifact and the board has story templates;
	 * a null value means template mode is impossible.
	 */
	private Button templateButton;

	private Group templateGroup;

	private Button manualButton;

	/**
	 * Holds every manual-entry widget; the template radio button hides it so only the template
	 * choice remains visible.
	 */
	private Composite taskComposite;

	private Text titleText;

	private Text descriptionText;

	private Combo priorityCombo;

	private Combo statusCombo;

	private Combo groupCombo;

	private Combo customerCombo;

	private Combo categoryCombo;

	private UserDialogComboViewer assignedToDialogCombo;

	/**
	 * When checked, the effort inputs are disabled and performFinish writes no effort values back.
	 */
	private Button calculateEffortButton;

	private Label estimatedEffortLabel;

	/**
	 * Its widget data holds the effort as a rounded integer in base units, kept up to date by the
	 * modify listener in createControl.
	 */
	private Text estimatedEffortText;

	private Combo estimatedEffortUnitsCombo;

	private Label remainingEffortLabel;

	private Text remainingEffortText;

	private Combo remainingEffortUnitsCombo;

	private Label actualEffortLabel;

	/**
	 * Created only when editing an artifact that is not new, so it stays null on every create.
	 */
	private Text actualEffortText;

	private Combo actualEffortUnitsCombo;

	/**
	 * Exists only when the server client reports supports65 and the tracker has an enabled
	 * autoSummingPoints field.
	 */
	private Button calculatePointsButton;

	private Text storyPointsText;

	/**
	 * Assigned by createTemplateGroup, so it refers to whichever template group was built;
	 * performFinish reads a template from it only while it is enabled.
	 */
	private Combo templateCombo;

	private Combo teamsCombo;

	/**
	 * Taken even when the field is disabled, because new items read its default value to preselect
	 * a status.
	 */
	private TrackerFieldDO statusField;

	private TrackerFieldDO customerField;

	private TrackerFieldDO groupField;

	private TrackerFieldDO categoryField;

	private TrackerFieldDO estimatedEffortField;

	private TrackerFieldDO remainingEffortField;

	private TrackerFieldDO actualEffortField;

	private TrackerFieldDO calculateEffortField;

	private TrackerFieldDO pointsField;

	private TrackerFieldDO calculatePointsField;

	private TrackerFieldDO teamField;

	/**
	 * The edited artifact, or the parent (possibly null) while creating; performFinish replaces it
	 * with the newly built artifact when creating.
	 */
	private Artifact artifact;

	/**
	 * Set by performFinish from the template combo, or null when no template is chosen; callers
	 * read it through getStoryTemplate.
	 */
	private TaskBoardStoryTemplate storyTemplate;

	/**
	 * One provider per required flex-field widget, in creation order; canFinish asks each one, and
	 * getFieldValues concatenates their values.
	 */
	private List<FieldValuesProvider> fieldValuesProviders = new ArrayList<FieldValuesProvider>();

	/**
	 * Maps a parent field id to its dependent single-select combo; if two fields share a parent
	 * id, the later put replaces the earlier one.
	 */
	private Map<String, Combo> childComboMap = new HashMap<String, Combo>();

	/**
	 * Every single-select combo built for a required field; initializeCombos walks this list once
	 * all of them exist.
	 */
	private List<Combo> combos = new ArrayList<Combo>();

	/**
	 * May be null, in which case effort is entered as whole numbers and the unit combos are
	 * hidden; when present, its order matches the items of each unit combo.
	 */
	private TrackerUnit[] trackerUnits;

	private TrackerUnit selectedEstimatedEffortUnit;

	private TrackerUnit selectedRemainingEffortUnit;

	private TrackerUnit selectedActualEffortUnit;

	/**
	 * Its order matches the teamsCombo items, and one extra "none" item sits at index
	 * teams.size().
	 */
	private List<BoardTeam> teams;

	/**
	 * Static, so the counter is shared by every page instance: finishing two new items in a row
	 * gives ids "new1" then "new2".
	 */
	public static int newArtifactCount = 1;

	/**
	 * Persists the last chosen story template per project between openings of the page.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();

	/**
	 * Constructor.
	 * 
	 * @param tracker
	 * @param trackerSite
	 * @param artifact
	 * @param editor
	 * @param newTask
	 */
	public TaskBoardArtifactUpdatePage(Tracker tracker,
			TrackerSite trackerSite, Artifact artifact, TaskBoardEditor editor,
			boolean newTask) {
		// The page title depends on whether an item is being created or edited; no initial image
		// is passed here, and the banner image is set just below instead.
		super("taskBoardArtifactUpdatePage2",
				newTask ? Messages.TaskBoardArtifactUpdatePage_0
						: Messages.TaskBoardArtifactUpdatePage_1, null);
		this.tracker = tracker;
		this.trackerSite = trackerSite;
		this.artifact = artifact;
		this.editor = editor;
		this.newTask = newTask;
		// Captured once here; the unit combos, both effort listeners and getConvertedEffort all
		// index into this same array.
		this.trackerUnits = editor.getTrackerUnits();
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"edit_artifact_wizban.png"));
	}

	/**
	 * Adds no buttons of its own to the wizard's button bar.
	 */
	@Override
	public void createButtonsForButtonBar(Composite parent,
			GalroToWizardDialog wizardDialog) {
	}

	/**
	 * Builds the whole form in one pass: it classifies fields, creates the optional template
	 * chooser, then adds title, description, points, efforts, attributes, assignee, team and
	 * required flex fields. It then sets the initial completion state and focus. Each block tests
	 * whether its field exists, so later code relies on null widget members to mean "not shown".
	 */
	public void createControl(Composite parent) {
		// Determine the tracker fields for task or story.
		TrackerFieldDO[] trackerFields = null;
		// The task tracker configured on the board gives the task field set; any other tracker id
		// is treated as a story tracker.
		if (trackerSite.getTrackerId().equals(
				editor.getTaskBoardConfiguration().getTasksTrackerId())) {
			trackerFields = editor.getTaskFields();
		} else {
			trackerFields = editor.getStoryFields(trackerSite.getTrackerId());
		}
		String defaultPriority = null;

		// The else-if chain means each field fills at most one slot, and a disabled field leaves
		// its slot null so its widget is never created. For priority, only the first default value
		// found is kept.
		for (TrackerFieldDO field : trackerFields) {
			if (field.getName().equals("status")) {
				statusField = field;
			} else if (field.getName().equals("customer") && !field.getDisabled()) {
				customerField = field;
			} else if (field.getName().equals("category") && !field.getDisabled()) {
				categoryField = field;
			} else if (field.getName().equals("group") && !field.getDisabled()) {
				groupField = field;
			} else if (field.getName().equals("estimatedEffort") && !field.getDisabled()) {
				estimatedEffortField = field;
			} else if (field.getName().equals("remainingEffort") && !field.getDisabled()) {
				remainingEffortField = field;
			} else if (field.getName().equals("actualEffort") && !field.getDisabled()) {
				actualEffortField = field;
			} else if (field.getName().equals("autosumming") && !field.getDisabled()) {
				calculateEffortField = field;
			} else if (field.getName().equals("autoSummingPoints") && !field.getDisabled()) {
				calculatePointsField = field;
			} else if (field.getName().equals("points") && !field.getDisabled()) {
				pointsField = field;
			} else if (field.getName().equals("team") && !field.getDisabled()) {
				teamField = field;
			} else if (field.getName().equals("priority")) {
				TrackerFieldValueDO[] values = field.getFieldValues();
				for (TrackerFieldValueDO value : values) {
					if (value.getIsDefault()) {
						defaultPriority = value.getValue();
						break;
					}
				}
			}

			if (field.getRequired()
					&& field.getFieldType().equals(
							IApplicationFolderConstants.FieldType.MULTISELECT_USER)) {
				String[] defaultUsers = field.getDefaultUsernames();
				for (String user : defaultUsers) {
					editor.getUser(user);
				}
			}
		}

		// Only vertical scrolling is enabled; the content and minimum size are set after the form
		// is built, so the scroll range covers every widget.
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent,
				SWT.BORDER | SWT.V_SCROLL);
		scrolledComposite.setLayout(new FillLayout());

		// Add the template selection button group.
		Composite outerComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout outerLayout = new GridLayout();
		outerLayout.numColumns = 1;
		outerComposite.setLayout(outerLayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		outerComposite.setLayoutData(data);

		// The template/manual radio pair appears only when adding a child to an existing artifact
		// and the board has templates. Manual starts selected, so the template controls begin
		// disabled.
		if (artifact != null && newTask && editor.getTaskBoardConfiguration() != null
				&& editor.getTaskBoardConfiguration().getStoryTemplates().size() > 0) {
			templateButton = new Button(outerComposite, SWT.RADIO);
			templateButton.setText(Messages.TaskBoardArtifactUpdatePage_24);
			templateGroup = createTemplateGroup(outerComposite, Messages.TaskBoardArtifactUpdatePage_25, false);
			templateGroup.setEnabled(false);
			templateCombo.setEnabled(false);

			manualButton = new Button(outerComposite, SWT.RADIO);
			manualButton.setText(Messages.TaskBoardArtifactUpdatePage_26);
			manualButton.setSelection(true);
			// Enables the template chooser and hides the manual form, or the reverse, and then
			// recomputes completion, because canFinish returns true whenever template mode is
			// selected.
			SelectionListener templateListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					templateGroup.setEnabled(templateButton.getSelection());
					templateCombo.setEnabled(templateButton.getSelection());
					taskComposite.setVisible(manualButton.getSelection());
					setPageComplete(canFinish());
				}
			};
			templateButton.addSelectionListener(templateListener);
			manualButton.addSelectionListener(templateListener);
		}

		// Two columns, one label plus one control per row; the wider groups below span both
		// columns.
		taskComposite = new Composite(outerComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		taskComposite.setLayout(layout);
		data = new GridData(GridData.FILL_BOTH);
		taskComposite.setLayoutData(data);
		scrolledComposite.setContent(outerComposite);
		// Add the title field.
		Label titleLabel = new Label(taskComposite, SWT.NONE);
		titleLabel.setText(Messages.TaskBoardArtifactUpdatePage_30);
		titleText = new Text(taskComposite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		titleText.setLayoutData(data);
		// Title and description are filled only when editing; a new item starts blank.
		if (!newTask && artifact != null) {
			titleText.setText(artifact.getTitle());
		}

		// Add the description field.
		Group descriptionGroup = new Group(taskComposite, SWT.NONE);
		GridLayout descriptionLayout = new GridLayout();
		descriptionLayout.numColumns = 1;
		descriptionGroup.setLayout(descriptionLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		descriptionGroup.setLayoutData(data);
		descriptionGroup.setText(Messages.TaskBoardArtifactUpdatePage_31);
		descriptionText = new Text(descriptionGroup, SWT.WRAP | SWT.MULTI
				| SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 2;
		descriptionText.setLayoutData(data);
		if (!newTask && artifact != null) {
			descriptionText.setText(artifact.getDescription());
		}

		// Add the story point field.
		if (pointsField != null) {
			Composite dummyComposite = null;
			if (editor.getSoapClient().supports65()) {
				dummyComposite = new Group(taskComposite, SWT.NONE);
				((Group) dummyComposite)
						.setText(Messages.TaskBoardArtifactUpdatePage_32);
			} else {
				dummyComposite = new Composite(taskComposite, SWT.NONE);
			}
			GridLayout dummyLayout = new GridLayout();
			if (editor.getSoapClient().supports65()) {
				dummyLayout.numColumns = 1;
			} else {
				dummyLayout.numColumns = 2;
			}
			dummyComposite.setLayout(dummyLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			dummyComposite.setLayoutData(data);
			if (editor.getSoapClient().supports65()) {
				if (calculatePointsField != null) {
					calculatePointsButton = new Button(dummyComposite,
							SWT.CHECK);
					calculatePointsButton
							.setText(Messages.TaskBoardArtifactUpdatePage_4);
				}
			} else {
				Label pointsLabel = new Label(dummyComposite, SWT.NONE);
				pointsLabel.setText(Messages.TaskBoardArtifactUpdatePage_2);
			}
			storyPointsText = new Text(dummyComposite, SWT.BORDER);
			data = new GridData();
			data.widthHint = 75;
			storyPointsText.setLayoutData(data);
		}

		// Now, add the various effort fields.
		Group effortGroup = null;
		// The effort group is made only if at least one effort field is enabled. Its 9 columns fit
		// three label, text and unit triples on one row.
		if (calculateEffortField != null || estimatedEffortField != null
				|| remainingEffortField != null || actualEffortField != null) {
			effortGroup = new Group(taskComposite, SWT.NONE);
			GridLayout effortLayout = new GridLayout();
			effortLayout.numColumns = 9;
			effortGroup.setLayout(effortLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			effortGroup.setLayoutData(data);
			effortGroup.setText(Messages.TaskBoardArtifactUpdatePage_3);
		}

		// Spans all 9 columns so the checkbox occupies its own row above the effort inputs.
		if (calculateEffortField != null) {
			calculateEffortButton = new Button(effortGroup, SWT.CHECK);
			calculateEffortButton.setText(Messages.TaskBoardArtifactUpdatePage_4);
			data = new GridData();
			data.horizontalSpan = 9;
			calculateEffortButton.setLayoutData(data);
		}

		// Uses the editor's current unit first. Failing that, it looks for the tracker's unit id
		// in trackerUnits, and this lookup is skipped when there are no units.
		TrackerUnit unit = editor.getTrackerUnit();
		if (unit == null && trackerUnits != null) {
			for (TrackerUnit tu : trackerUnits) {
				if (tu.getId().equals(trackerSite.getTracker().getTrackerUnitId())) {
					unit = tu;
					break;
				}
			}
		}

		// Index 0 is used when no unit matches; in that case the selected-unit members stay null,
		// so setEffortData later does nothing for the prefilled texts.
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

		// Keeps each effort text's data equal to its value in base units. With units, "1.5" and a
		// multiplier of 8 give 12.0, stored as 12. Without units the text must be an integer, so
		// "1.5" fails. Empty or non-numeric text stores 0.
		ModifyListener effortListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Store the effort in base units in the 'data' field of the
				// text control so that we can retrieve the value later.
				Text text = (Text) e.getSource();
				try {
					if (trackerUnits == null) {
						text.setData(Integer.valueOf(text.getText()));
					} else {
						Combo unitsCombo;
						// Any text that is neither the estimated nor the remaining text is taken
						// as the actual-effort text.
						if (text == estimatedEffortText) {
							unitsCombo = estimatedEffortUnitsCombo;
						} else if (text == remainingEffortText) {
							unitsCombo = remainingEffortUnitsCombo;
						} else {
							unitsCombo = actualEffortUnitsCombo;
						}

						TrackerUnit trackerUnit = trackerUnits[unitsCombo
								.getSelectionIndex()];
						float effort = Float.parseFloat(text.getText())
								* trackerUnit.getBaseUnitMultiplier();
						int intEffort = Math.round(effort);
						text.setData(intEffort);
					}
				} catch (NumberFormatException ex) {
					text.setData(0);
				}
			}
		};

		// Label, text and unit combo are created together, which setEffortEnablement relies on.
		// The combo is hidden when there are no units but still takes its grid cell.
		if (estimatedEffortField != null) {
			estimatedEffortLabel = new Label(effortGroup, SWT.NONE);
			estimatedEffortLabel
					.setText(Messages.TaskBoardArtifactUpdatePage_5);
			estimatedEffortText = new Text(effortGroup, SWT.BORDER);
			estimatedEffortText.addModifyListener(effortListener);
			data = new GridData();
			data.widthHint = 60;
			estimatedEffortText.setLayoutData(data);
			estimatedEffortUnitsCombo = new Combo(effortGroup, SWT.BORDER
					| SWT.READ_ONLY);
			estimatedEffortUnitsCombo.setVisible(trackerUnits != null);
		}

		if (remainingEffortField != null) {
			remainingEffortLabel = new Label(effortGroup, SWT.NONE);
			remainingEffortLabel.setText(Messages.TaskBoardArtifactUpdatePage_6);
			remainingEffortText = new Text(effortGroup, SWT.BORDER);
			remainingEffortText.addModifyListener(effortListener);
			data = new GridData();
			data.widthHint = 60;
			remainingEffortText.setLayoutData(data);
			remainingEffortUnitsCombo = new Combo(effortGroup, SWT.BORDER
					| SWT.READ_ONLY);
			remainingEffortUnitsCombo.setVisible(trackerUnits != null);
		}

		if (actualEffortField != null) {
			// Actual effort is offered only when editing an artifact that is not itself new.
			if (!newTask && !artifact.isNew()) {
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
		}

		// Items are added in array order, so a unit combo's selection index is also the index into
		// trackerUnits.
		if (trackerUnits != null) {
			for (TrackerUnit trackerUnit : trackerUnits) {
				if(estimatedEffortUnitsCombo != null)
					estimatedEffortUnitsCombo.add(trackerUnit.getName());
				if(remainingEffortUnitsCombo != null)
					remainingEffortUnitsCombo.add(trackerUnit.getName());
				if(actualEffortUnitsCombo != null)
					actualEffortUnitsCombo.add(trackerUnit.getName());
			}

			// Re-expresses the shown value in the newly chosen unit without changing the stored
			// base value. Data 12 with a multiplier of 8 shows "1.5" through getRoundedUnits, and
			// with a multiplier of 1 shows "12". A converted value whose string contains a minus
			// sign is shown as "0.00".
			SelectionListener unitsListener = new SelectionAdapter() {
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

					// Blank text is left alone; only the selected unit is recorded below.
					if (textControl.getText() != null
							&& textControl.getText().trim().length() > 0) {
						// Get the existing data (the number of hours) and
						// convert the text
						// to the correct number of units based on the multiple
						// used.
						Object oldData = textControl.getData();
						float baseUnits = Float.valueOf(textControl.getData()
								.toString());
						float convertedUnits = baseUnits / trackerUnits[unitsCombo.getSelectionIndex()].getBaseUnitMultiplier();

						if (trackerUnits[unitsCombo.getSelectionIndex()].getBaseUnitMultiplier() == 1) {
							textControl.setText(Integer.toString(Math.round(convertedUnits)));
						} else {
							String convertedString = Float.toString(convertedUnits);
							if (convertedString.indexOf("-") == -1) {
								textControl.setText(TrackerCorePlugin.getRoundedUnits(convertedUnits));
							} else {
								textControl.setText("0.00");
							}
						}
						// setText fires the modify listener, which would recompute the data from
						// the rounded text; restoring the old data keeps the exact base value.
						textControl.setData(oldData);
					}

					// Remembers the unit for later prefills; performFinish reads the combo index
					// directly instead of these members.
					if (e.getSource() == estimatedEffortUnitsCombo) {
						selectedEstimatedEffortUnit = trackerUnits[unitsCombo.getSelectionIndex()];
					} else if (e.getSource() == remainingEffortUnitsCombo) {
						selectedRemainingEffortUnit = trackerUnits[unitsCombo.getSelectionIndex()];
					} else if (e.getSource() == actualEffortUnitsCombo) {
						selectedActualEffortUnit = trackerUnits[unitsCombo.getSelectionIndex()];
					}
				}
			};

			// All three combos start on the same unit index, chosen before the listener is
			// attached.
			if (estimatedEffortUnitsCombo != null) {
				estimatedEffortUnitsCombo.select(effortIndex);
				estimatedEffortUnitsCombo.addSelectionListener(unitsListener);
			}
			if (remainingEffortUnitsCombo != null) {
				remainingEffortUnitsCombo.select(effortIndex);
				remainingEffortUnitsCombo.addSelectionListener(unitsListener);
			}
			if (actualEffortUnitsCombo != null) {
				actualEffortUnitsCombo.select(effortIndex);
				actualEffortUnitsCombo.addSelectionListener(unitsListener);
			}
		}

		// When editing, each effort is shown in the selected unit and its base value is stored
		// again. The checkboxes take the artifact's current autosum flags before the enablement
		// pass below.
		if (!newTask && artifact != null) {
			if (storyPointsText != null) {
				storyPointsText.setText(Integer.toString(artifact.getPoints()));
			}
			if (estimatedEffortText != null) {
				estimatedEffortText.setText(TrackerCorePlugin.getConvertedUnits(
						artifact.getEstimatedEffort(),
						selectedEstimatedEffortUnit));
				// Make sure the integer value is stored in the 'data' field in
				// case the
				// user doesn't change the effort.
				setEffortData(estimatedEffortText, selectedEstimatedEffortUnit);
			}
			if (actualEffortText != null) {
				actualEffortText.setText(TrackerCorePlugin.getConvertedUnits(
						artifact.getActualEffort(), selectedActualEffortUnit));
				// Make sure the integer value is stored in the 'data' field in
				// case the
				// user doesn't change the effort.
				setEffortData(actualEffortText, selectedActualEffortUnit);
			}
			if (remainingEffortText != null) {
				remainingEffortText.setText(TrackerCorePlugin.getConvertedUnits(
						artifact.getRemainingEffort(),
						selectedRemainingEffortUnit));
				// Make sure the integer value is stored in the 'data' field in
				// case the
				// user doesn't change the effort.
				setEffortData(remainingEffortText, selectedRemainingEffortUnit);
			}
			if (calculateEffortButton != null) {
				calculateEffortButton.setSelection(artifact.isAutosumEfforts());
			}
			if (calculatePointsButton != null) {
				calculatePointsButton.setSelection(artifact.isAutosumPoints());
			}
		}

		// Both checkboxes share one listener that only re-evaluates which inputs are enabled.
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

		// This verify listener only allows digits to be entered into the
		// text field.
		VerifyListener pointsVerifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				String text = e.text;
				for (int i = 0; i < text.length(); i++) {
					if ("0123456789".indexOf(text.substring(i, i + 1)) == -1) {
						e.doit = false;
						break;
					}
				}
			}
		};

		// This verify listener only allows integers (0-9) and period characters
		// to
		// be entered into the text field. It also does not allow the key to be
		// processed if the max character count is exceeded.
		VerifyListener effortVerifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Text textControl = (Text) e.getSource();
				String text = e.text;
				if (text.length() == 1 && textControl.getText().trim().length() == 10) {
					e.doit = false;
				} else {
					for (int i = 0; i < text.length(); i++) {
						if (".0123456789".indexOf(text.substring(i, i + 1)) == -1) {
							e.doit = false;
							break;
						}
						if (text.equals(".") && textControl.getText() != null && textControl.getText().contains(".")) {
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

		// Runs after the checkboxes have been prefilled, so an artifact that auto-sums opens with
		// its inputs already disabled.
		setEffortEnablement();

		// Add the remaining fields.
		Composite attributesGroup = new Composite(taskComposite, SWT.NONE);
		GridLayout attributesLayout = new GridLayout();
		attributesLayout.numColumns = 4;
		attributesGroup.setLayout(attributesLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		attributesGroup.setLayoutData(data);

		Label priorityLabel = new Label(attributesGroup, SWT.NONE);
		priorityLabel.setText(Messages.TaskBoardArtifactUpdatePage_8);
		priorityCombo = new Combo(attributesGroup, SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		priorityCombo.setLayoutData(data);
		// performFinish takes the first character of a non-"None" selection as the priority
		// number, so each of these item texts must begin with its digit.
		priorityCombo.add("None");
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_9);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_10);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_11);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_12);
		priorityCombo.add(Messages.TaskBoardArtifactUpdatePage_13);
		if (!newTask && artifact != null) {
			// Priorities 0 to 5 map to item texts. Any other value selects nothing, and
			// performFinish then skips priority because the combo text is empty.
			switch (artifact.getPriority()) {
			case 0:
				priorityCombo.setText("None");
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
			default:
				break;
			}
		} else {
			// New items start from the tracker's default priority value, turned into display text.
			priorityCombo.setText(Activator.getPriorityText(defaultPriority));
		}

		Label statusLabel = new Label(attributesGroup, SWT.NONE);
		statusLabel.setText(Messages.TaskBoardArtifactUpdatePage_20);
		statusCombo = new Combo(attributesGroup, SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		statusCombo.setLayoutData(data);

		// Story statuses come from the story tracker's status field values in their given order;
		// task statuses come from the board configuration.
		String[] statuses = null;
		if (!trackerSite.getTrackerId().equals(
				editor.getTaskBoardConfiguration().getTasksTrackerId())) {
			TrackerFieldDO[] storyFields = editor.getStoryFields(trackerSite
					.getTrackerId());
			for (TrackerFieldDO storyField : storyFields) {
				if (storyField.getName().equals("status")) {
					// We assume the story has a status field here.
					List<String> valueList = new ArrayList<String>();
					TrackerFieldValueDO[] values = storyField.getFieldValues();
					for (TrackerFieldValueDO value : values) {
						valueList.add(value.getValue());
					}
					statuses = new String[valueList.size()];
					valueList.toArray(statuses);
					break;
				}
			}
		} else {
			statuses = editor.getTaskBoardConfiguration().getTasksStatuses();
		}

		if (statuses != null) {
			for (String status : statuses) {
				statusCombo.add(status);
			}
		}

		// New items take the field's default text, or else its first value; with neither, the
		// status is left unselected.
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
		// The options are the field's values. The last value marked default wins, since the loop
		// does not stop. Editing selects the artifact's group, and an index of -1 for a value that
		// is not listed is ignored by SWT's select.
		if (groupField != null) {
			Label groupLabel = new Label(attributesGroup, SWT.NONE);
			groupLabel.setText(Messages.NewArtifactPage_16);
			groupCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.FILL_HORIZONTAL);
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

				if ((newTask || artifact == null) && defaultValue != null) {
					groupCombo.select(groupCombo.indexOf(defaultValue.getValue()));
				}
			}

			if (!newTask && artifact != null && artifact.getGroup() != null) {
				groupCombo.select(groupCombo.indexOf(artifact.getGroup()));
			}
		}

		// Filled and preselected the same way as the group combo, from the category field's values
		// and the artifact's category.
		if (categoryField != null) {
			Label categoryLabel = new Label(attributesGroup, SWT.NONE);
			categoryLabel.setText(Messages.NewArtifactPage_17);
			categoryCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.FILL_HORIZONTAL);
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
					categoryCombo.select(categoryCombo.indexOf(defaultValue.getValue()));
				}
			}

			if (!newTask && artifact != null && artifact.getCategory() != null) {
				categoryCombo.select(categoryCombo.indexOf(artifact.getCategory()));
			}
		}

		// Filled and preselected the same way as the group combo, from the customer field's values
		// and the artifact's customer.
		if (customerField != null) {
			Label customerLabel = new Label(attributesGroup, SWT.NONE);
			customerLabel.setText(Messages.NewArtifactPage_18);
			customerCombo = new Combo(attributesGroup, SWT.READ_ONLY);
			data = new GridData(GridData.FILL_HORIZONTAL);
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
					customerCombo.select(customerCombo.indexOf(defaultValue.getValue()));
				}
			}

			if (!newTask && artifact != null && artifact.getCustomer() != null) {
				customerCombo.select(customerCombo.indexOf(artifact.getCustomer()));
			}
		}

		// Users are shown by full name, and any other element by its string form.
		Label assignedToLabel = new Label(attributesGroup, SWT.NONE);
		assignedToLabel.setText(Messages.TaskBoardArtifactUpdatePage_21);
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
		// When editing, the current assignee is matched by either user name or full name among the
		// editor's users. No match, and every new item, falls back to the NONE_USER value.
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
		data = new GridData(GridData.FILL_HORIZONTAL);
		assignedToDialogCombo.getControl().setLayoutData(data);

		// The input comes from the editor for the chosen user, so the viewer starts showing that
		// user.
		IUserProvider userProvider = editor.getUserProvider(assignedTo);
		assignedToDialogCombo.setInput(userProvider);

		// The team row appears only with supports65, an enabled team field and at least one team.
		// The "none" item is appended last, at index teams.size(), which performFinish relies on.
		if (editor.getSoapClient().supports65() && teamField != null) {
			teams = editor.getTeams();
			if (teams.size() > 0) {
				Label teamLabel = new Label(attributesGroup, SWT.NONE);
				teamLabel.setText(Messages.TaskBoardArtifactUpdatePage_33);
				teamsCombo = new Combo(attributesGroup, SWT.BORDER
						| SWT.READ_ONLY);
				teamsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				for (BoardTeam team : teams) {
					teamsCombo.add(team.toString());
				}
				
				// Add a 'none' option.
				teamsCombo.add(Messages.TaskBoardArtifactUpdatePage_34);

				// Editing selects the artifact's team; creating selects the editor's current team
				// when it has an id; anything else selects "none".
				if (!newTask && artifact.getTeamId() != null) {
					for (int i = 0; i < teams.size(); i++) {
						BoardTeam team = teams.get(i);
						if (team.getId().equals(artifact.getTeamId())) {
							teamsCombo.setText(team.toString());
							break;
						}
					}
				} else if (newTask) {
					BoardTeam team = editor.getTeam();
					if (team != null && team.getId() != null) {
						teamsCombo.setText(team.toString());
					} else {
						teamsCombo.setText(Messages.TaskBoardArtifactUpdatePage_34);
					}
				} else {
					teamsCombo.setText(Messages.TaskBoardArtifactUpdatePage_34);
				}
			}
		}

		// Now, add fields for each required flex field, if any.
		if (newTask && tracker != null) {
			boolean hasRequiredFields = false;
			Set<Field> fieldSet = tracker.getFields();
			Field[] fields = new Field[fieldSet.size()];
			fieldSet.toArray(fields);
			Arrays.sort(fields, new Comparator<Field>() {
				@Override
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

			// The extra composite is built only if at least one user-defined field is required.
			for (Field field : fields) {
				if (field.isUserDefined() && field.isRequired()) {
					hasRequiredFields = true;
					break;
				}
			}

			if (hasRequiredFields) {
				Composite requiredGroup = new Composite(taskComposite, SWT.NONE);
				GridLayout requiredLayout = new GridLayout();
				requiredLayout.numColumns = 4;
				requiredGroup.setLayout(requiredLayout);
				data = new GridData(GridData.FILL_BOTH);
				data.horizontalSpan = 2;
				requiredGroup.setLayoutData(data);

				// Widgets are grouped by type in this order: single-select, text, multiselect,
				// user and date; each call pads its own last row.
				createFields(
						IApplicationFolderConstants.FieldType.SINGLE_SELECT.getKeyString(),
						fields, requiredGroup);
				createFields(
						IApplicationFolderConstants.FieldType.TEXT.getKeyString(),
						fields, requiredGroup);
				createFields(
						IApplicationFolderConstants.FieldType.MULTISELECT.getKeyString(),
						fields, requiredGroup);
				createFields(
						IApplicationFolderConstants.FieldType.MULTISELECT_USER.getKeyString(),
						fields, requiredGroup);
				createFields(
						IApplicationFolderConstants.FieldType.DATE.getKeyString(),
						fields, requiredGroup);

				// Runs only after every combo exists, so each parent can filter the child combo
				// registered for it.
				initializeCombos();
			}
		}

		// If there are templates available, allow the user to select a
		// template.
		if (artifact == null && newTask
				&& editor.getTaskBoardConfiguration().getStoryTemplates() != null
				&& editor.getTaskBoardConfiguration().getStoryTemplates().size() > 0) {
			createTemplateGroup(taskComposite, Messages.TaskBoardArtifactUpdatePage_29, true);
		}

		// The minimum size comes from the manual form alone, and the scrolled content expands to
		// fill the available space.
		scrolledComposite.setMinSize(taskComposite.computeSize(-1, -1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		setMessage();

		// Title and description edits re-run canFinish so the finish state follows what is typed.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				setPageComplete(canFinish());
			}
		};
		titleText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);

		setPageComplete(canFinish());
		setControl(scrolledComposite);

		// Add the requested focus.
		if (focusField != null) {
			if (focusField.equals("remainingEffort") && remainingEffortText != null) {
				remainingEffortText.selectAll();
				remainingEffortText.setFocus();
			} else if (focusField.equals("estimatedEffort") && estimatedEffortText != null) {
				estimatedEffortText.selectAll();
				estimatedEffortText.setFocus();
			} else if (focusField.equals("actualEffort") && actualEffortText != null) {
				actualEffortText.selectAll();
				actualEffortText.setFocus();
			} else if (focusField.equals("points") && storyPointsText != null) {
				storyPointsText.selectAll();
				storyPointsText.setFocus();
			}
		} else {
			titleText.setFocus();
		}
	}

	/**
	 * Builds a group with a read-only template combo and stores that combo in the templateCombo
	 * field. It restores the project's last choice if that name is still listed, and otherwise
	 * selects the first item, which is "None" when includeNone is true. Each new selection is
	 * saved under "TaskBoardArtifactUpdatePage.<projectId>.lastTemplate".
	 */
	private Group createTemplateGroup(Composite composite, String groupHeader, boolean includeNone) {
		Group templateGroup = new Group(composite, SWT.NONE);
		templateGroup.setText(groupHeader);
		GridLayout templateLayout = new GridLayout();
		templateLayout.numColumns = 1;
		templateGroup.setLayout(templateLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		templateGroup.setLayoutData(data);
		templateCombo = new Combo(templateGroup, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		templateCombo.setLayoutData(data);
		if (includeNone) {
			templateCombo.add("None");
		}
		for (TaskBoardStoryTemplate storyTemplate : editor.getTaskBoardConfiguration().getStoryTemplates()) {
			templateCombo.add(storyTemplate.getName());
		}
		String lastTemplate = settings.get(new StringBuilder("TaskBoardArtifactUpdatePage.").append(editor.getTaskBoardConfiguration().getProjectId()).append(".lastTemplate").toString());
		if (lastTemplate != null && templateCombo.indexOf(lastTemplate) != -1) {
			templateCombo.select(templateCombo.indexOf(lastTemplate));
		} else {
			templateCombo.select(0);
		}
		templateCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.put(new StringBuilder("TaskBoardArtifactUpdatePage.").append(editor.getTaskBoardConfiguration().getProjectId()).append(".lastTemplate").toString(), templateCombo.getText());
			}
		});
		return templateGroup;
	}

	/**
	 * Stores the text's value in base units: "2" with a multiplier of 8 stores 16. A null unit
	 * leaves the data as the modify listener set it.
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
	 * Disables every effort label, text and unit combo while effort auto-sum is checked, and the
	 * points text while points auto-sum is checked. Each label and combo is assumed to exist
	 * whenever its text does, since they are created together.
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

		if (calculatePointsButton != null && storyPointsText != null) {
			storyPointsText.setEnabled(!calculatePointsButton.getSelection());
		}
	}

	/**
	 * The edited artifact, or after a create finishes, the newly built one.
	 */
	public Artifact getArtifact() {
		return artifact;
	}

	public TaskBoardStoryTemplate getStoryTemplate() {
		return storyTemplate;
	}

	@Override
	public void createControls(Composite composite) {
	}

	/**
	 * Editing shows the artifact id after the title prefix, so the artifact must be non-null in
	 * that case.
	 */
	@Override
	public String getWindowTitle() {
		if (newTask) {
			return Messages.TaskBoardArtifactUpdatePage_22;
		} else {
			return new StringBuilder(String.valueOf(Messages.TaskBoardArtifactUpdatePage_23))
					.append(artifact.getId()).toString();
		}
	}

	@Override
	public boolean performCancel() {
		return true;
	}

	/**
	 * Writes the form into the artifact. In template mode the artifact is left untouched, though
	 * the template, the project id fallback and the return value are still handled. When editing,
	 * a dirty flag is raised only where a value differs from the artifact's current one.
	 */
	@Override
	public boolean performFinish() {
		// First handle a template-based story/task create if applicable.
		if (templateButton != null && templateButton.getSelection()) {
			// Do nothing in this case. The caller is expected to handle
			// the template case.
		} else { // Handle creating or editing a story or task.
			// Captured before artifact is replaced below: a null artifact here means the new item
			// is a story with no parent.
			boolean isStory = artifact == null;
			if (newTask) {
				String parentId = null;
				if (artifact != null) {
					parentId = artifact.getId();
				}

				// The new artifact links to the old one as its parent and takes the editor's
				// selected planning folder. It gets a temporary id such as "new3", after which the
				// shared counter moves on to 4.
				artifact = new Artifact(null, null, null, null);
				artifact.setParentId(parentId);
				artifact.setPlanningFolderId(editor.getSelectedId());
				artifact.setId(new StringBuilder("new").append(newArtifactCount++).toString());
			}

			// "None" gives 0; any other text gives its first character, so an item starting with
			// "3" gives 3.
			if (priorityCombo.getText().length() > 0) {
				int priority = 0;
				if (priorityCombo.getText().equals("None")) {
					priority = 0;
				} else {
					priority = Integer.parseInt(priorityCombo.getText().substring(0, 1));
				}

				if (!newTask && priority != artifact.getPriority()) {
					artifact.setPriorityDirty(true);
				}
				artifact.setPriority(priority);
			}
			// A new artifact starts with no status, so its status always differs and is always
			// set, but only an edit is marked dirty.
			if (!statusCombo.getText().equals(artifact.getStatus())) {
				if (!newTask) {
					artifact.setStatusDirty(true);
				}
				artifact.setStatus(statusCombo.getText());
			}
			// Category, customer and group are always written when their combo exists; only an
			// edit with a differing value is marked dirty.
			if (categoryCombo != null) {
				if (!newTask && !categoryCombo.getText().equals(artifact.getCategory())) {
					artifact.setCategoryDirty(true);
				}
				artifact.setCategory(categoryCombo.getText());
			}
			if (customerCombo != null) {
				if (!newTask && !customerCombo.getText().equals(artifact.getCustomer())) {
					artifact.setCustomerDirty(true);
				}
				artifact.setCustomer(customerCombo.getText());
			}
			if (groupCombo != null) {
				if (!newTask && !groupCombo.getText().equals(artifact.getGroup())) {
					artifact.setGroupDirty(true);
				}
				artifact.setGroup(groupCombo.getText());
			}
			// The autosum flags are compared before they are overwritten further down, otherwise
			// the comparison would always find them equal.
			if(calculateEffortButton != null &&
					!newTask && calculateEffortButton.getSelection() != artifact.isAutosumEfforts()) {
				artifact.setAutosumEffortsDirty(true);
			}
			if(calculatePointsButton != null &&
					!newTask && calculatePointsButton.getSelection() != artifact.isAutosumPoints()) {
				artifact.setAutosumPointsDirty(true);
			}

			// Only update the point value if auto-calculate points is not selected.
			if ((calculatePointsButton == null || !calculatePointsButton.getSelection()) && storyPointsText != null) {
					int storyPoints;					
					if (storyPointsText.getText().trim().length() == 0) {
						storyPoints = 0;
					} else {
						storyPoints = Integer.parseInt(storyPointsText
								.getText());
					}
					
					if(storyPoints != artifact.getPoints()) {
						if (!newTask) {
							artifact.setPointsDirty(true);
						}
						artifact.setPoints(storyPoints);
					}
				}

			if (calculateEffortButton != null) {
				artifact.setAutosumEfforts(calculateEffortButton
						.getSelection());
			}
			if (calculatePointsButton != null) {
				artifact.setAutosumPoints(calculatePointsButton.getSelection());
			}
			
			int estimatedEffort;
			int remainingEffort;
			int actualEffort;
			// Efforts are written only while effort auto-sum is off. Each is recomputed from its
			// text and unit combo rather than taken from the widget data: "1.5" with a multiplier
			// of 8 gives 12, and blank text gives 0.
			if (calculateEffortButton == null || !calculateEffortButton.getSelection()) {
				if (estimatedEffortText != null) {
					if (estimatedEffortText.getText().trim().length() == 0) {
						estimatedEffort = 0;
					} else {
						estimatedEffort = getConvertedEffort(estimatedEffortText);
					}
					if(estimatedEffort != artifact.getEstimatedEffort()) {
						if (!newTask) {
							artifact.setEstimatedEffortDirty(true);
						}
						artifact.setEstimatedEffort(estimatedEffort);	
					}
				}
				if (remainingEffortText != null) {
					if (remainingEffortText.getText().trim().length() == 0) {
						remainingEffort = 0;
					} else {
						remainingEffort = getConvertedEffort(remainingEffortText);
					}
					if(remainingEffort != artifact.getRemainingEffort()) {
						if (!newTask) {
							artifact.setRemainingEffortDirty(true);
						}
						artifact.setRemainingEffort(remainingEffort);
					}
				}
				if (actualEffortText != null) {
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
			// Description dirtiness is checked against the trimmed text before the value is
			// replaced. An empty description is filled with the title.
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
			if (!newTask
					&& !artifact.getTitle().equals(titleText.getText().trim())) {
				artifact.setTitleDirty(true);
			}
			artifact.setTitle(titleText.getText().trim());

			// The viewer's first selected element is itself a list of users, and only the first
			// user in that list is taken.
			IStructuredSelection userSelection = (IStructuredSelection) assignedToDialogCombo
					.getSelection();
			List assignedToList = (List) userSelection.getFirstElement();
			User assignedTo = (User) assignedToList.get(0);
			String oldAssignedTo = artifact.getAssignedTo();
			// A missing or "No user" assignee is normalised to "None" before comparing it with the
			// chosen user's full name.
			if (oldAssignedTo == null || oldAssignedTo.equals("No user")) {
				oldAssignedTo = "None";
			}
			if (!newTask && !oldAssignedTo.equals(assignedTo.getFullName())) {
				artifact.setAssignedToDirty(true);
			}
			artifact.setAssignedTo(assignedTo.getFullName());
			// The last index is the "none" item, which clears the team id and title and marks them
			// dirty only if a team was set. An index of -1 means nothing is selected and leaves
			// the team as it was.
			if(teamsCombo != null) {
				int index = teamsCombo.getSelectionIndex();
				if(index == teams.size()) {
					if(artifact.getTeamId() != null) {
						artifact.setTeamIdDirty(true);
					}
					artifact.setTeamId(null);
					artifact.setTeamTitle(null);
				}
				else if (index >= 0) {
					BoardTeam team = teams.get(index);
					if(!team.getId().equals(artifact.getTeamId())) {
						artifact.setTeamIdDirty(true);
					}
					artifact.setTeamId(team.getId());
					artifact.setTeamTitle(team.toString());
				}
									
			}

			// A new artifact takes its folder, tracker, project and icon from the tracker site and
			// starts with no children. Its flex fields are gathered from every provider.
			if (newTask) {
				SoapClient connector = SoapClient
						.getSoapClient(trackerSite.getSourceForgeSite());
				artifact.setChildrenIds(new String[] {});
				artifact.setFolderId(trackerSite.getTrackerId());
				artifact.setFolderTitle(trackerSite.getTracker().getTitle());
				artifact.setIcon(connector.getIcon(trackerSite.getTrackerId()));
				artifact.setProjectId(trackerSite.getTracker().getProjectId());
				artifact.setTrackerId(trackerSite.getTrackerId());
				artifact.setProjectTitle(trackerSite.getProjectText());

				// Add any flex fields that exist.
				artifact.setFlexFields(getFieldValues());

				// A new task under a parent is flagged so that its parent link counts as changed.
				if (!isStory) {
					artifact.setParentArtifactDirty(true);
				}
			}
		}

		// When the combo starts with "None", indexes are shifted by one: with items None, A, B,
		// choosing B (index 2) picks template 1.
		if (templateCombo != null && templateCombo.isEnabled()
				&& !templateCombo.getText().equals("None")) {
			int index;
			if (templateCombo.getItem(0).equals("None")) {
				index = templateCombo.getSelectionIndex() - 1;
			}
			else {
				index = templateCombo.getSelectionIndex();
			}
			storyTemplate = editor.getTaskBoardConfiguration().getStoryTemplates().get(index);
		} else {
			storyTemplate = null;
		}
		// Fills the project id from the tracker when nothing above set it, for example in template
		// mode.
		if (artifact.getProjectId() == null  && tracker != null) {
			artifact.setProjectId(tracker.getProjectId());
		}
		return true;
	}

	/**
	 * Given a text control that holds an effort in tracker units,
	 * convert it to the correct number of hours (the base unit) based on the
	 * tracker unit chosen.
	 * 
	 * @param effortText The text control holding the effort in tracker units.
	 * @return An int that represents the number of hours entered by the user.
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

		// Without units the text is rounded as a plain number, so "2.4" gives 2; performFinish
		// calls this only for non-blank text.
		if (text == null || text.trim().length() == 0 || trackerUnits == null
				|| trackerUnits.length <= 0) {
			return Math.round(Float.parseFloat(text));
		} else {
			TrackerUnit trackerUnit = trackerUnits[unitsCombo.getSelectionIndex()];
			float effort = Float.parseFloat(text)
					* trackerUnit.getBaseUnitMultiplier();
			int intEffort = Math.round(effort);
			return intEffort;
		}
	}

	/**
	 * Concatenates every provider's parallel name, type and value arrays in creation order. A
	 * multiselect provider adds one entry per selected value, all under the same field name.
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
	 * The prefix shows whether the item is being created or edited, followed by the tracker's
	 * title.
	 */
	public void setMessage() {
		if (newTask) {
			setMessage(new StringBuilder(String.valueOf(Messages.TaskBoardArtifactUpdatePage_27))
					.append(trackerSite.getTracker().getTitle()).toString());
		} else {
			setMessage(new StringBuilder(String.valueOf(Messages.TaskBoardArtifactUpdatePage_28))
					.append(trackerSite.getTracker().getTitle()).toString());
		}
	}

	/**
	 * Set the field to put focus on ('points', 'estimatedEffort', 'remainingEffort' or 'actualEffort')
	 * @param focusField
	 */
	public void setFocusField(String focusField) {
		this.focusField = focusField;
	}

	/**
	 * Verify that the page is complete.
	 * 
	 * @return True if the page is complete and false otherwise.
	 */
	private boolean canFinish() {
		if (templateButton != null && templateButton.getSelection()) {
			return true;
		}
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
	 * Create the appropriate field type fields (single select, text)
	 * 
	 * @param fieldType
	 *            The field type (single select, text, etc).
	 * @param fields
	 *            The array of fields.
	 * @param composite
	 *            The parent composite.
	 */
	private void createFields(String fieldType, Field[] fields,
			Composite composite) {
		int fieldCount = 0;
		for (final Field field : fields) {
			if (field.getName() != null && field.isUserDefined()
					&& field.isRequired()) {
				// Only show the fields of the requested type. After
				// creating 2 labels or fields, reset so that the next row shows
				// up on the next line.
				if (field.getFieldType().equals(fieldType)) {
					fieldCount++;
					Label label = new Label(composite, SWT.NONE);
					label.setText(field.getName());
					// Text fields start from the default text value. They report one "String"
					// value, the trimmed text, and are complete when that text is not blank.
					if (fieldType
							.equals(IApplicationFolderConstants.FieldType.TEXT
									.getKeyString())) {
						final Text text = new Text(composite, SWT.BORDER);
						GridData data = new GridData(GridData.FILL_HORIZONTAL);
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
						fieldValuesProviders.add(new FieldValuesProvider() {
							@Override
							public FieldValues getFieldValues() {
								FieldValues fieldValues = new FieldValues();
								String[] names = { field.getName() };
								String[] types = { "String" };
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
								} else {
									return false;
								}
							}
						});
					}
					// The Field is stored in the combo's data for initializeCombos and
					// refreshChildValues. A field with a parent id is registered as that parent's
					// child combo.
					if (fieldType
							.equals(IApplicationFolderConstants.FieldType.SINGLE_SELECT
									.getKeyString())) {
						final Combo combo = new Combo(composite, SWT.READ_ONLY);
						GridData data = new GridData(GridData.FILL_HORIZONTAL);
						combo.setLayoutData(data);
						combo.setData(field);
						combos.add(combo);
						if (field.getParentFieldId() != null) {
							childComboMap.put(field.getParentFieldId(), combo);
						}
						Set<Field.FieldValue> fieldValues = field.getValues();
						if (fieldValues != null) {
							Field.FieldValue defaultValue = null;
							for (Field.FieldValue fieldValue : fieldValues) {
								combo.add(fieldValue.getValue());
								if (fieldValue.isDefault()) {
									defaultValue = fieldValue;
								}
							}

							if (defaultValue != null) {
								combo.select(combo.indexOf(defaultValue.getValue()));
							}
						}

						// Replaces the default with the artifact's stored flex value for this
						// field name when one exists.
						if (!newTask && artifact != null) {
							FieldValues artifactFieldValues = artifact
									.getFlexFields();
							String[] names = artifactFieldValues.getNames();
							Object[] values = artifactFieldValues.getValues();
							for (int i = 0; i < names.length; i++) {
								String name = names[i];
								if (name.equals(field.getName())) {
									Object value = values[i];
									combo.select(combo.indexOf(value.toString()));
									break;
								}
							}
						}

						// Choosing a value first filters the dependent combos and then re-checks
						// completion.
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
								String[] types = { "String" };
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
								} else {
									return false;
								}
							}
						});
					}
					// Every value marked default is preselected. The provider returns one "String"
					// entry per selected item and is complete once at least one item is selected.
					if (fieldType
							.equals(IApplicationFolderConstants.FieldType.MULTISELECT
									.getKeyString())) {
						final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(
								composite, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
						GridData data = new GridData(GridData.FILL_BOTH);
						data.heightHint = 75;
						list.setLayoutData(data);
						Set<Field.FieldValue> fieldValues = field.getValues();
						if (fieldValues != null) {
							List<String> defaultValues = new ArrayList<String>();
							for (Field.FieldValue fieldValue : fieldValues) {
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
							for (int i = 0; i < names.length; i++) {
								String name = names[i];
								if (name.equals(field.getName())) {
									Object value = values[i];
									valuesList.add(value.toString());
								}
							}

							if (valuesList.size() > 0) {
								String[] valueArray = new String[valuesList
										.size()];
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
									types[i] = "String";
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
								} else {
									return false;
								}
							}
						});
					}
					// Multiple selection is enabled only when the server client reports
					// supports53. Users are listed from the editor, and the default user names are
					// preselected if the editor knows them.
					if (fieldType
							.equals(IApplicationFolderConstants.FieldType.MULTISELECT_USER
									.getKeyString())) {
						int style = composite.getStyle();
						if (editor.getSoapClient().supports53()) {
							style |= SWT.MULTI;
						}
						final UserDialogComboViewer userViewer = new UserDialogComboViewer(
								composite, style, trackerSite.getConnectionUrl());
						GridData data = new GridData(GridData.FILL_HORIZONTAL);
						userViewer.getControl().setLayoutData(data);
						userViewer.setLabelProvider(new LabelProvider() {
							@Override
							public String getText(Object element) {
								return element instanceof User ? ((User) element)
										.getFullName() : element.toString();
							}
						});
						userViewer.setInput(editor.getUsers());
						String[] defaultUserNames = field.getDefaultUsernames();
						List<User> selectedUsers = new ArrayList<User>();
						if (defaultUserNames != null
								&& defaultUserNames.length > 0) {
							for (String defaultUserName : defaultUserNames) {
								User selectedUser = editor.getUser(defaultUserName);
								if (selectedUser != null) {
									selectedUsers.add(selectedUser);
								}
							}
						}

						userViewer.setSelection(new StructuredSelection(
								selectedUsers));
						// The selection holds one element that is itself the list of users; each
						// user adds a "User" entry carrying the user name.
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
									types[i] = "User";
									values[i] = ((User) selectedUsers[i])
											.getUserName();
								}
								fieldValues.setNames(names);
								fieldValues.setTypes(types);
								fieldValues.setValues(values);
								return fieldValues;
							}

							@Override
							public boolean canFinish() {
								IStructuredSelection selection = (IStructuredSelection) userViewer
										.getSelection();
								if (selection.isEmpty()) {
									return false;
								}
								ArrayList userList = (ArrayList) selection
										.getFirstElement();
								if (userList == null || userList.size() == 0) {
									return false;
								} else {
									return true;
								}
							}
						});
					}
					// A text plus a "..." button that opens a date dialog, seeded with the parsed
					// current text. Unparsable text shows an error and the dialog is not opened. A
					// chosen date is written back in the short date format.
					if (fieldType
							.equals(IApplicationFolderConstants.FieldType.DATE
									.getKeyString())) {
						Composite dateGroup = new Composite(composite, SWT.NONE);
						GridLayout dateLayout = new GridLayout();
						dateLayout.numColumns = 2;
						dateLayout.marginWidth = 0;
						dateLayout.marginHeight = 0;
						dateGroup.setLayout(dateLayout);
						GridData data = new GridData(GridData.FILL_HORIZONTAL);
						dateGroup.setLayoutData(data);
						final Text dateText = new Text(dateGroup, SWT.BORDER);
						data = new GridData(GridData.FILL_HORIZONTAL);
						dateText.setLayoutData(data);

						if (!newTask && artifact != null) {
							FieldValues artifactFieldValues = artifact
									.getFlexFields();
							String[] names = artifactFieldValues.getNames();
							Object[] values = artifactFieldValues.getValues();
							for (int i = 0; i < names.length; i++) {
								String name = names[i];
								if (name.equals(field.getName())) {
									Date date = (Date) values[i];
									dateText.setText(formatDate(date));
									break;
								}
							}
						}

						Button dateSelectButton = new Button(dateGroup, SWT.PUSH);
						dateSelectButton.setText("..."); //$NON-NLS-1$
						dateSelectButton
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										Date date = null;
										Calendar calendar = null;
										String dateString = null;
										if (dateText.getText().trim().length() > 0) {
											dateString = dateText.getText().trim();
											date = parseDate(dateString, true);
											if (date == null) {
												return;
											}
											calendar = GregorianCalendar
													.getInstance();
											calendar.setTime(date);

										}

										DateSelectionDialog dsd = new DateSelectionDialog(
												getShell(), calendar,
												field.getName());

										if (dsd.open() == Window.OK) {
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
						// Returns one "Date" value parsed from the text, or null after an error
						// dialog if parsing fails. canFinish parses silently and requires a valid
						// date.
						fieldValuesProviders.add(new FieldValuesProvider() {
							@Override
							public FieldValues getFieldValues() {
								FieldValues fieldValues = new FieldValues();
								String[] names = { field.getName() };
								String[] types = { "Date" };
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
									} else {
										return true;
									}
								}
							}
						});
					}
					// Two label and control pairs fill a 4-column row, so the count starts over.
					if (fieldCount == 2) {
						fieldCount = 0;
					}
				}
			}
		}

		if (fieldCount == 1) {
			new Label(composite, SWT.NONE);
			new Label(composite, SWT.NONE);
		}
	}

	/**
	 * For edits, selects each combo's stored flex value; for new items, selects the first default
	 * value listed. Then it filters each combo's children, in creation order.
	 */
	private void initializeCombos() {
		for (Combo combo : combos) {
			Field field = (Field) combo.getData();

			if (!newTask && artifact != null) {
				FieldValues artifactFieldValues = artifact.getFlexFields();
				String[] names = artifactFieldValues.getNames();
				Object[] values = artifactFieldValues.getValues();
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					if (name.equals(field.getName())) {
						Object value = values[i];
						combo.select(combo.indexOf(value.toString()));
						break;
					}
				}
			} else {
				Set<Field.FieldValue> fieldValues = field.getValues();
				for (Field.FieldValue fieldValue : fieldValues) {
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
	 * Rebuilds the child combo with only the values whose parent values include the parent's
	 * current text. The previous choice is kept if it is still offered. The method then recurses
	 * down the chain: with parent "A", a child value linked to A stays and one linked only to B is
	 * dropped.
	 */
	private void refreshChildValues(Combo combo) {
		Field field = (Field) combo.getData();
		Combo childCombo = childComboMap.get(field.getId());
		if (childCombo != null) {
			String currentValue = childCombo.getText();
			childCombo.removeAll();
			Field childField = (Field) childCombo.getData();
			Set<Field.FieldValue> fieldValues = childField.getValues();
			for (Field.FieldValue fieldValue : fieldValues) {
				for (String parentValue : fieldValue.getParentValues()) {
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
	 * Implemented once per required field widget: it supplies that field's name, type and value
	 * arrays, and reports whether the field is filled.
	 */
	interface FieldValuesProvider {
		public FieldValues getFieldValues();

		public boolean canFinish();
	}
	
	/**
	 * Uses the default locale's short date style, for both display and parsing.
	 */
	private String formatDate(Date date) {
		// The date string will be displayed using the short version of the date
		// format (ie. 5/31/06).
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
		return formatter.format(date);
	}

	/**
	 * Returns null when the text does not match the short date style, showing an error dialog only
	 * when asked to.
	 */
	private Date parseDate(String date, boolean showErrorDialog) {
		try {
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
			return formatter.parse(date);
		} catch (ParseException e) {
			if (showErrorDialog) {
				MessageDialog.openError(getShell(), getWindowTitle(),
						Messages.CreatePlanningFolderDialog_7);
			}
			return null;
		}
	}
}
