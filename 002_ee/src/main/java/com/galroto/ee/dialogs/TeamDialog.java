/*
 * Shows a board's users in a table and stores per-user include, highlight and colour choices in
 * the plugin's dialog settings, with one layout when not filtering and another when filtering.
 * Without filtering, the table has a check box per row, and each checked row becomes a stored
 * highlight flag. With filtering, the dialog adds a team combo, two editable flag columns, bulk
 * buttons and, for project admins, controls to save the current flags as a named team or delete
 * one through the board's SOAP client. The settings keys, built from the board class's simple
 * name, the project id and the user's full name, are the state shared by the table, the label and
 * content providers, the sorter and the save code. The dialog does not block on open, so callers
 * learn of changes through the registered selection listener and can poll isClosed.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.Messages;
import com.galroto.ee.TeamConfigurationArtifactBoard;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.BoardTeamMember;
import com.galroto.ee.editor.TaskBoardEditor;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

public class TeamDialog extends Dialog {

	private IArtifactBoard artifactBoard;

	/**
	 * Fixed at construction. The team combo, delete, members-only, include and save widgets exist
	 * only when this is true, so every use of them sits behind a filtering check or a
	 * filtering-only path.
	 */
	private boolean filtering;

	/**
	 * When false and a named team is selected, the flag cells, the bulk buttons and the colour
	 * button are disabled, and the delete and save controls are hidden.
	 */
	private boolean projectAdmin;

	/**
	 * External listener told about highlight changes, usually with a null event. refreshSelection
	 * and changeHighlightColor forward only when not filtering or when the combo shows "none",
	 * while selectTeam and saveTeam notify whenever a listener is set.
	 */
	private ISelectionChangedListener selectionChangedListener;

	/**
	 * Only stored and returned here; this class never reads it otherwise.
	 */
	private Object associatedPart;

	/**
	 * Set in close() before the shell is disposed. Because open() does not block, callers read it
	 * through isClosed.
	 */
	private boolean closed;

	private Combo teamCombo;

	private Button deleteButton;

	private Button teamMembersOnlyButton;

	private Table table;

	private TableViewer viewer;

	private Button includeAllButton;

	private Button unincludeAllButton;

	private Button highlightAllButton;

	private Button unhighlightAllButton;

	private Button colorButton;

	private Text saveText;

	private Button saveButton;

	/**
	 * Rebuilt on every getElements call, so it holds exactly the rows currently shown, after the
	 * members-only filter. The bulk actions and saveTeam act only on these users.
	 */
	private User[] userArray;

	/**
	 * Backing store for per-user flags and colours, sort column and direction, the previous team,
	 * the members-only flag and the dialog geometry.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();

	/**
	 * Prefix for the location and size keys. The ".filtering" suffix lets the two layouts remember
	 * separate geometry.
	 */
	private String dialogKey;

	/**
	 * Fetched from the SOAP client inside busy indicators. The delete handler removes a team from
	 * it and writes it back.
	 */
	private BoardTeamConfiguration configuration;

	/**
	 * Set by cell edits, the bulk buttons and colour changes, and cleared after a team switch or a
	 * successful save. It decides whether switching teams or closing prompts to save.
	 */
	private boolean pendingChanges = false;

	/**
	 * Runnables given to BusyIndicator cannot return a value, so the save runnable sets this when
	 * the user declines an overwrite and saveTeam checks it afterwards.
	 */
	private boolean canceled;

	/**
	 * Holds a failure caught inside a busy-indicator runnable so the caller can report it on the
	 * UI thread after showWhile returns. It is reset before each run.
	 */
	private Exception exception;

	private String[] columnHeaders = { Messages.HighlightTasksDialog_0, };

	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(450, 450,
			true), };

	/**
	 * These labels also serve as the viewer's column property names, so the cell modifier
	 * recognises the include column by index 1 and the highlight column by index 2.
	 */
	private String[] filteringColumnHeaders = { Messages.HighlightTasksDialog_24,
			Messages.HighlightTasksDialog_8, Messages.HighlightTasksDialog_10 };

	/**
	 * The weights are 200, 50 and 50, so the name column gets 200/300 of the width and each flag
	 * column gets 50/300.
	 */
	private ColumnLayoutData[] filteringColumnLayouts = {
			new ColumnWeightData(200, 200, true),
			new ColumnWeightData(50, 50, true),
			new ColumnWeightData(50, 50, true) };

	public TeamDialog(Shell parentShell, IArtifactBoard artifactBoard) {
		// Uses the highlight-only layout with no admin rights.
		this(parentShell, artifactBoard, false, false);
	}

	public TeamDialog(Shell parentShell, IArtifactBoard artifactBoard,
			boolean filtering, boolean projectAdmin) {
		super(parentShell);
		this.artifactBoard = artifactBoard;
		this.filtering = filtering;
		this.projectAdmin = projectAdmin;
		// No modality flag is set, so the shell is modeless. Together with setBlockOnOpen(false),
		// this makes open() return right away.
		int shellStyle = SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE;
		setShellStyle(shellStyle);
		setBlockOnOpen(false);
		// Keys the saved geometry by mode, for example "TeamDialog.filtering" when filtering and
		// "TeamDialog" otherwise.
		if (filtering == true) {
			dialogKey = this.getClass().getSimpleName() + ".filtering";
		} else {
			dialogKey = this.getClass().getSimpleName();
		}
	}

	/**
	 * Builds the widgets top to bottom: the title, the info text, the team row (filtering only),
	 * the members group with the table, the bulk and colour buttons, and the save row (filtering
	 * only). It then restores the check marks or the previous team and sets button enablement. The
	 * save row and the table must exist before any selectTeam call that touches them.
	 */
	protected Control createDialogArea(Composite parent) {
		if (artifactBoard instanceof TeamConfigurationArtifactBoard) {
			getShell().setText(
					Messages.TeamDialog_0
							+ ((TeamConfigurationArtifactBoard) artifactBoard)
									.getProjectTitle() + Messages.TeamDialog_1);
		} else if (artifactBoard instanceof TaskBoardEditor) {
			if (filtering) {
				getShell().setText(Messages.HighlightTasksDialog_12);
			} else {
				getShell().setText(Messages.HighlightTasksDialog_1);
			}
		} else {
			if (filtering) {
				getShell().setText(Messages.HighlightTasksDialog_13);
			} else {
				getShell().setText(Messages.HighlightTasksDialog_1a);
			}
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		Composite infoGroup = new Composite(composite, SWT.NONE);
		GridLayout infoLayout = new GridLayout();
		infoLayout.numColumns = 1;
		infoGroup.setLayout(infoLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);		
		infoGroup.setLayoutData(data);
		Label infoLabel = new Label(infoGroup, SWT.WRAP);
		if (filtering) {
			if (artifactBoard instanceof TeamConfigurationArtifactBoard) {
				infoLabel.setText(Messages.TeamDialog_2);
			} else {
				infoLabel.setText(Messages.HighlightTasksDialog_info);
			}
		} else {
			infoLabel.setText(Messages.HighlightTasksDialog_9);
		}
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		infoLabel.setLayoutData(data);

		if (filtering) {
			Composite teamGroup = new Composite(infoGroup, SWT.NONE);
			GridLayout teamLayout = new GridLayout();
			teamLayout.numColumns = 3;
			teamLayout.marginWidth = 0;
			teamGroup.setLayout(teamLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			teamGroup.setLayoutData(data);
			Label teamLabel = new Label(teamGroup, SWT.NONE);
			teamLabel.setText(Messages.HighlightTasksDialog_19);
			teamCombo = new Combo(teamGroup, SWT.READ_ONLY | SWT.BORDER);
			teamCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// With no teams or a null list, the combo holds only the "none" entry.
			if (artifactBoard.getTeams() != null
					&& artifactBoard.getTeams().size() > 0) {
				initializeTeamCombo();
			} else {
				teamCombo.add(Messages.HighlightTasksDialog_none);
				teamCombo.setText(teamCombo.getItem(0));
			}
			// Switching teams first offers to save pending admin edits under the name in the save
			// field. The save has to run before selectTeam overwrites that field with the new
			// team's name.
			teamCombo.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					if (pendingChanges == true && projectAdmin == true) {
						boolean save = MessageDialog.openQuestion(getShell(),
								Messages.TeamDialog_3,
										Messages.TeamDialog_4 + saveText.getText() + Messages.TeamDialog_5);
						if (save) {
							saveTeam(true);
						}
					}
					if (teamCombo.getText().equals(Messages.HighlightTasksDialog_none)) {
						selectTeam(null);
					} else {
						// Combo items are the teams in getTeams() order with "none" appended last,
						// so a selection index below the team count maps directly to
						// getTeams().get(index).
						selectTeam(artifactBoard.getTeams().get(
								teamCombo.getSelectionIndex()));
					}
					deleteButton.setEnabled(!teamCombo.getText().equals(
							Messages.HighlightTasksDialog_none));
					pendingChanges = false;
					setButtonEnablement();
				}
			});
			// Created even for non-admins and only hidden, because setButtonEnablement and
			// selectTeam always reference it when filtering.
			deleteButton = new Button(teamGroup, SWT.PUSH);
			deleteButton.setText(Messages.HighlightTasksDialog_27);
			deleteButton.setVisible(projectAdmin);
			deleteButton.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					boolean delete = MessageDialog.openQuestion(getShell(),
							Messages.SelectBoardTeamDialog_1,
									Messages.HighlightTasksDialog_28 + teamCombo.getText() + Messages.HighlightTasksDialog_14);
					if (!delete) {
						return;
					}

					// Reset before each delete, because the runnable only ever sets it on failure.
					exception = null;
					BusyIndicator.showWhile(Display.getDefault(),
							new Runnable() {

								// Reads a fresh configuration, removes the team at the combo's
								// current index and writes the whole configuration back. Only the
								// write call sits inside the try.
								public void run() {
									configuration = artifactBoard
											.getSoapClient()
											.getBoardTeamConfiguration(
													artifactBoard
															.getProjectId());
									BoardTeam team = artifactBoard.getTeams()
											.get(
													teamCombo
															.getSelectionIndex());
									configuration.removeTeam(team);
									try {
										artifactBoard.getSoapClient()
												.setBoardTeamConfiguration(
														configuration);
									} catch (Exception ex) {
										exception = ex;
									}
								}
							});
					// After a successful delete, the board's team list and the combo are rebuilt
					// and the dialog falls back to "none".
					if (exception == null) {
						artifactBoard.refreshTeams();
						initializeTeamCombo();
						teamCombo.setText(Messages.HighlightTasksDialog_none);
						selectTeam(null);
						deleteButton.setEnabled(false);
					} else {
						com.galroto.desktop.Activator
								.handleError(
										Messages.SelectBoardTeamDialog_7,
										exception);
						ExceptionDetailsErrorDialog
								.openError(
										Display.getDefault().getActiveShell(),
										Messages.SelectBoardTeamDialog_1,
										Messages.SaveBoardTeamDialog_7,
										new Status(
												IStatus.ERROR,
												"com.galroto.ee", exception //$NON-NLS-1$
														.getLocalizedMessage(),
												exception));
					}
				}
			});
		}

		Group memberGroup = new Group(composite, SWT.NONE);
		if (filtering) {
			memberGroup.setText(Messages.HighlightTasksDialog_25);
		} else {
			memberGroup.setText(Messages.HighlightTasksDialog_29);
		}
		GridLayout memberLayout = new GridLayout();
		memberLayout.numColumns = 1;
		memberGroup.setLayout(memberLayout);
		data = new GridData(GridData.FILL_BOTH);
		memberGroup.setLayoutData(data);

		if (filtering) {
			teamMembersOnlyButton = new Button(memberGroup, SWT.CHECK);
			teamMembersOnlyButton
					.setText(Messages.HighlightTasksDialog_30);
			// Defaults to unchecked when the key is absent or unreadable. The key is scoped to the
			// board class and the project.
			boolean includedOnly = false;
			try {
				includedOnly = settings.getBoolean(artifactBoard.getClass()
						.getSimpleName()
						+ ".includedonly." + artifactBoard.getProjectId()); //$NON-NLS-1$
			} catch (Exception ex) {
			}
			teamMembersOnlyButton.setSelection(includedOnly);
			// Persists the members-only choice and refreshes the table, so getElements reapplies
			// the filter at once.
			teamMembersOnlyButton.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					settings.put(artifactBoard.getClass().getSimpleName()
							+ ".includedonly." + artifactBoard.getProjectId(), //$NON-NLS-1$
							teamMembersOnlyButton.getSelection());
					viewer.refresh();
				}
			});
		}

		// Check boxes appear only without filtering, where the checked state is the highlight
		// flag.
		int style = SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL;
		if (!filtering) {
			style |= SWT.CHECK;
		}
		table = new Table(memberGroup, style);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		table.setLayoutData(gd);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(filtering);
		viewer = new TableViewer(table);
		viewer.setContentProvider(new UsersContentProvider());
		viewer.setLabelProvider(new UsersLabelProvider());
		String[] headers = filtering ? filteringColumnHeaders : columnHeaders;
		ColumnLayoutData[] layouts = filtering ? filteringColumnLayouts
				: columnLayouts;
		SelectionListener headerListener = null;
		if (filtering) {
			headerListener = getColumnListener();
		}
		// Headers and layouts are paired by index, so both arrays must have the same length.
		for (int i = 0; i < headers.length; i++) {
			tableLayout.addColumnData(layouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(layouts[i].resizable);
			tc.setText(headers[i]);
			if (filtering) {
				tc.addSelectionListener(headerListener);
			}
		}
		if (filtering) {
			viewer.setColumnProperties(filteringColumnHeaders);
			CellEditor[] cellEditors = new CellEditor[filteringColumnHeaders.length];
			// Column 0 gets a text editor, but canModify never allows the name column, so names
			// cannot be edited.
			cellEditors[0] = new TextCellEditor(table);
			cellEditors[1] = new CheckboxCellEditor(table);
			cellEditors[2] = new CheckboxCellEditor(table);
			viewer.setCellEditors(cellEditors);

			ICellModifier cellModifier = new ICellModifier() {

				// JFace passes the TableItem here but the bare User to getValue, which is why this
				// method unwraps getData(). Each flag is written as "true" or "false" under
				// ".includedUsers." or ".highlightedUsers.", for example
				// "TaskBoardEditor.includedUsers.42.Ann Lee" for project 42. When the combo shows
				// "none", the same value is mirrored under ".none." keys.
				public void modify(Object element, String property, Object value) {
					User user = ((User) ((TableItem) element).getData());
					if (property.equals(filteringColumnHeaders[1])) {
						if (((Boolean) value).booleanValue() == true) {
							settings.put(artifactBoard.getClass()
									.getSimpleName()
									+ ".includedUsers." //$NON-NLS-1$
									+ artifactBoard.getProjectId()
									+ "." //$NON-NLS-1$
									+ user.getFullName(), "true"); //$NON-NLS-1$
							if (teamCombo
									.getText().equals(
											Messages.HighlightTasksDialog_none)) {
								settings.put(artifactBoard.getClass()
										.getSimpleName()
										+ ".none.includedUsers." //$NON-NLS-1$
										+ artifactBoard.getProjectId()
										+ "." //$NON-NLS-1$
										+ user.getFullName(), "true"); //$NON-NLS-1$
							}
						} else {
							settings.put(artifactBoard.getClass()
									.getSimpleName()
									+ ".includedUsers." //$NON-NLS-1$
									+ artifactBoard.getProjectId()
									+ "." //$NON-NLS-1$
									+ user.getFullName(), "false"); //$NON-NLS-1$
							if (teamCombo.getText().equals(
									Messages.HighlightTasksDialog_none)) {
								settings.put(artifactBoard.getClass()
										.getSimpleName()
										+ ".none.includedUsers." //$NON-NLS-1$
										+ artifactBoard.getProjectId()
										+ "." //$NON-NLS-1$
										+ user.getFullName(), "false"); //$NON-NLS-1$
							}
						}
						// With no team selected on a task board, the editor's own team combo is
						// rebuilt after an include change.
						if (artifactBoard instanceof TaskBoardEditor) {
							if (teamCombo.getText().equals(
									Messages.HighlightTasksDialog_none)) {
								((TaskBoardEditor) artifactBoard)
										.initializeTeamCombo();
							}
						}
					} else if (property.equals(filteringColumnHeaders[2])) {
						if (((Boolean) value).booleanValue() == true) {
							settings.put(artifactBoard.getClass()
									.getSimpleName()
									+ ".highlightedUsers." //$NON-NLS-1$
									+ artifactBoard.getProjectId()
									+ "." //$NON-NLS-1$
									+ user.getFullName(), "true"); //$NON-NLS-1$
							if (teamCombo.getText().equals(
									Messages.HighlightTasksDialog_none)) {
								settings.put(artifactBoard.getClass()
										.getSimpleName()
										+ ".none.highlightedUsers." //$NON-NLS-1$
										+ artifactBoard.getProjectId()
										+ "." //$NON-NLS-1$
										+ user.getFullName(), "true"); //$NON-NLS-1$
							}
						} else {
							settings.put(artifactBoard.getClass()
									.getSimpleName()
									+ ".highlightedUsers." //$NON-NLS-1$
									+ artifactBoard.getProjectId()
									+ "." //$NON-NLS-1$
									+ user.getFullName(), "false"); //$NON-NLS-1$
							if (teamCombo.getText().equals(
									Messages.HighlightTasksDialog_none)) {
								settings.put(artifactBoard.getClass()
										.getSimpleName()
										+ ".none.highlightedUsers." //$NON-NLS-1$
										+ artifactBoard.getProjectId()
										+ "." //$NON-NLS-1$
										+ user.getFullName(), "false"); //$NON-NLS-1$
							}
						}
					}
					// Only the edited row is redrawn, and the edit counts as an unsaved change.
					viewer.update(user, null);
					pendingChanges = true;
				}

				public Object getValue(Object element, String property) {
					User user = (User) element;
					boolean checked = false;
					if (property.equals(filteringColumnHeaders[1])) {
						checked = isIncluded(user);
					} else if (property.equals(filteringColumnHeaders[2])) {
						checked = isHighlighted(user);
					}
					return Boolean.valueOf(checked);
				}

				// Non-admins may edit flags only while "none" is selected. Only the include and
				// highlight columns are ever editable.
				public boolean canModify(Object element, String property) {
					if (!projectAdmin
							&& !teamCombo.getText().equals(
									Messages.HighlightTasksDialog_none)) {
						return false;
					}
					if (property.equals(filteringColumnHeaders[1])
							|| property.equals(filteringColumnHeaders[2])) {
						return true;
					}
					return false;
				}
			};
			viewer.setCellModifier(cellModifier);
		}
		if (filtering) {
			// Column 0 ascending is the default. getInt throws when a key is absent, so if the
			// column reads but the direction does not, the read column is kept with SWT.UP.
			int sortColumn = 0;
			int sortDirection = SWT.UP;
			try {
				sortColumn = settings.getInt(artifactBoard.getClass()
						.getSimpleName()
						+ ".sortcolumn." + artifactBoard.getProjectId()); //$NON-NLS-1$
				sortDirection = settings.getInt(artifactBoard.getClass()
						.getSimpleName()
						+ ".sortdirection." + artifactBoard.getProjectId()); //$NON-NLS-1$
			} catch (Exception ex) {
	            // ignore
			}
			// A stored SWT.DOWN direction maps to a reversed sorter, so the header arrow and the
			// row order agree.
			TeamMemberSorter sorter = new TeamMemberSorter(sortColumn);
			sorter.setReversed(sortDirection == SWT.DOWN);
			viewer.setSorter(sorter);
			table.setSortDirection(sortDirection);
			table.setSortColumn(table.getColumn(sortColumn));
		}

		// The input object is ignored; UsersContentProvider always reads the users from
		// artifactBoard.
		viewer.setInput(this);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			// Without filtering, this writes the current check marks into the highlight settings
			// before the enablement update.
			public void selectionChanged(SelectionChangedEvent event) {
				refreshSelection(event);
				setButtonEnablement();
			}
		});
		viewer.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				// Double-clicking a row opens the colour chooser under the same rule as the colour
				// button: always when not filtering, otherwise only for admins or under "none".
				if (!filtering
						|| projectAdmin == true
						|| teamCombo.getText().equals(
								Messages.HighlightTasksDialog_none)) {
					changeHighlightColor();
				}
			}
		});

		Composite buttonGroup = new Composite(memberGroup, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		if (filtering) {
			// Five equal columns hold the include, uninclude, highlight, unhighlight and colour
			// buttons; three are enough when only the highlight and colour buttons exist.
			buttonLayout.numColumns = 5;
		} else {
			buttonLayout.numColumns = 3;
		}
		buttonLayout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(buttonLayout);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(gd);

		if (filtering) {
			includeAllButton = new Button(buttonGroup, SWT.PUSH);
			includeAllButton.setText(Messages.HighlightTasksDialog_15);
			gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			includeAllButton.setLayoutData(gd);
			unincludeAllButton = new Button(buttonGroup, SWT.PUSH);
			unincludeAllButton.setText(Messages.HighlightTasksDialog_16);
			gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			unincludeAllButton.setLayoutData(gd);
		}

		highlightAllButton = new Button(buttonGroup, SWT.PUSH);
		if (filtering) {
			highlightAllButton.setText(Messages.HighlightTasksDialog_17);
		} else {
			highlightAllButton.setText(Messages.HighlightTasksDialog_2);
		}
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		highlightAllButton.setLayoutData(gd);
		unhighlightAllButton = new Button(buttonGroup, SWT.PUSH);
		if (filtering) {
			unhighlightAllButton.setText(Messages.HighlightTasksDialog_18);
		} else {
			unhighlightAllButton.setText(Messages.HighlightTasksDialog_3);
		}
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		unhighlightAllButton.setLayoutData(gd);

		// One listener handles all bulk buttons by comparing the event source.
		// refreshSelection(null) then persists the check marks in the non-filtering layout and
		// notifies the listener.
		SelectionListener buttonListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == highlightAllButton) {
					highlightAll();
				} else if (e.getSource() == unhighlightAllButton) {
					unhighlightAll();
				} else if (e.getSource() == includeAllButton) {
					includeAll();
				} else if (e.getSource() == unincludeAllButton) {
					unincludeAll();
				}
				refreshSelection(null);
				pendingChanges = true;
			}
		};
		highlightAllButton.addSelectionListener(buttonListener);
		unhighlightAllButton.addSelectionListener(buttonListener);
		if (filtering) {
			includeAllButton.addSelectionListener(buttonListener);
			unincludeAllButton.addSelectionListener(buttonListener);
		}

		colorButton = new Button(buttonGroup, SWT.PUSH);
		colorButton.setText(Messages.HighlightTasksDialog_4);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		colorButton.setLayoutData(gd);
		// Stays disabled until setButtonEnablement sees a row selected.
		colorButton.setEnabled(false);
		colorButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeHighlightColor();
			}
		});

		if (filtering) {
			Composite saveGroup = new Composite(composite, SWT.NONE);
			GridLayout saveLayout = new GridLayout();
			saveLayout.numColumns = 3;
			saveGroup.setLayout(saveLayout);
			saveGroup.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			Label nameLabel = new Label(saveGroup, SWT.NONE);
			nameLabel.setText(Messages.HighlightTasksDialog_31);
			saveText = new Text(saveGroup, SWT.BORDER);
			saveText.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			saveButton = new Button(saveGroup, SWT.PUSH);
			saveButton.setText(Messages.HighlightTasksDialog_37);
			// Non-admins cannot save teams, so the whole save row is hidden rather than removed.
			if (projectAdmin == false) {
				nameLabel.setVisible(false);
				saveText.setVisible(false);
				saveButton.setVisible(false);
			} else {
				// The save button is enabled only while the trimmed name is non-empty.
				saveText.addModifyListener(new ModifyListener() {

					public void modifyText(ModifyEvent e) {
						saveButton
								.setEnabled((saveText.getText().trim().length() > 0));
					}
				});
				saveButton.addSelectionListener(new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						saveTeam();
					}
				});
				// Starts enabled only when a named team is already selected in the combo.
				saveButton
						.setEnabled(!teamCombo
								.getText()
								.equals(
										Messages.HighlightTasksDialog_none));
			}
		}

		// Restores each row's check mark from the stored highlight flag, because the check state
		// is not part of the viewer's model.
		if (!filtering) {
			for (TableItem item : table.getItems()) {
				User user = (User) item.getData();
				item.setChecked(isHighlighted(user));
			}
		}

		// Restores the team stored under ".previousteam." for this board class and project. A
		// missing value, the literal "none", or a team absent from a freshly fetched configuration
		// leaves "none" selected.
		if (filtering) {
			String previousTeam = null;
			try {
				previousTeam = settings.get(artifactBoard.getClass()
						.getSimpleName()
						+ ".previousteam." //$NON-NLS-1$
						+ artifactBoard.getProjectId());
			} catch (Exception ex) {
	            // ignore
			}
			if (previousTeam == null || previousTeam.equals("none")) { //$NON-NLS-1$
				teamCombo.setText(Messages.HighlightTasksDialog_none);
			} else {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					public void run() {
						configuration = artifactBoard.getSoapClient()
								.getBoardTeamConfiguration(
										artifactBoard.getProjectId());
					}
				});
				if (configuration != null
						&& configuration.getTeam(previousTeam) != null) {
					selectTeam(configuration.getTeam(previousTeam));
				} else {
					teamCombo.setText(Messages.HighlightTasksDialog_none);
				}
			}
		}

		setButtonEnablement();

		return composite;
	}

	/**
	 * The colour button needs a selection and, when filtering, an admin user or the "none" team.
	 * The bulk buttons follow the same admin-or-"none" rule, and delete is enabled only for a
	 * named team.
	 */
	private void setButtonEnablement() {
		if (viewer.getSelection().isEmpty()) {
			colorButton.setEnabled(false);
		} else {
			if (filtering) {
				if (projectAdmin == false
						&& !teamCombo.getText().equals(
								Messages.HighlightTasksDialog_none)) {
					colorButton.setEnabled(false);
				} else {
					colorButton.setEnabled(true);
				}
			} else {
				colorButton.setEnabled(true);
			}
		}
		if (filtering) {
			deleteButton.setEnabled(!teamCombo.getText().equals(
					Messages.HighlightTasksDialog_none));
			includeAllButton
					.setEnabled(projectAdmin == true
							|| teamCombo.getText().equals(
									Messages.HighlightTasksDialog_none));
			unincludeAllButton.setEnabled(projectAdmin == true
					|| teamCombo.getText().equals(
							Messages.HighlightTasksDialog_none));
			highlightAllButton.setEnabled(projectAdmin == true
					|| teamCombo.getText().equals(
							Messages.HighlightTasksDialog_none));
			unhighlightAllButton.setEnabled(projectAdmin == true
					|| teamCombo.getText().equals(
							Messages.HighlightTasksDialog_none));
		}
	}

	private SelectionListener getColumnListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int column = viewer.getTable().indexOf((TableColumn) e.widget);
				setSortColumn(viewer, column);
			}
		};
	}

	/**
	 * Clicking the current sort column toggles its direction; clicking another column installs a
	 * new ascending sorter. Clicking column 1 twice, for example, gives an ascending then a
	 * descending sort. Both the column and the direction are stored so the next opening restores
	 * them.
	 */
	public void setSortColumn(TableViewer tableViewer, int column) {
		TeamMemberSorter oldSorter = (TeamMemberSorter) tableViewer
				.getSorter();
		if (oldSorter != null && column == oldSorter.getColumnNumber()) {
			oldSorter.setReversed(!oldSorter.isReversed());
			if (oldSorter.isReversed()) {
				tableViewer.getTable().setSortDirection(SWT.DOWN);
			} else {
				tableViewer.getTable().setSortDirection(SWT.UP);
			}
			tableViewer.refresh();
		} else {
			TeamMemberSorter newSorter = new TeamMemberSorter(column);
			tableViewer.setSorter(newSorter);
			tableViewer.getTable().setSortDirection(SWT.UP);
		}
		tableViewer.getTable().setSortColumn(
				tableViewer.getTable().getColumn(column));
		settings.put(artifactBoard.getClass().getSimpleName()
				+ ".sortcolumn." + artifactBoard.getProjectId(), column); //$NON-NLS-1$
		settings.put(artifactBoard.getClass().getSimpleName()
				+ ".sortdirection." + artifactBoard.getProjectId(), //$NON-NLS-1$
				tableViewer.getTable().getSortDirection());
	}

	/**
	 * A null team shows "none", clears the save name and disables delete and save. The choice is
	 * then pushed to the board, the table is refreshed, and the listener is notified.
	 */
	private void selectTeam(BoardTeam team) {
		if (team == null) {
			teamCombo.setText(Messages.HighlightTasksDialog_none);
			deleteButton.setEnabled(false);
			saveText.setText(""); //$NON-NLS-1$
			saveButton.setEnabled(false);
		} else {
			teamCombo.setText(team.getName());
			deleteButton.setEnabled(true);
			saveText.setText(team.getName());
			saveButton.setEnabled(true);
		}
		artifactBoard.selectTeam(team);
		viewer.refresh();
		if (selectionChangedListener != null) {
			selectionChangedListener.selectionChanged(null);
		}
	}

	/**
	 * Marks only the rows in userArray, so users hidden by the members-only filter keep their
	 * previous flag.
	 */
	private void includeAll() {
		for (User user : userArray) {
			settings.put(artifactBoard.getClass().getSimpleName()
					+ ".includedUsers." + artifactBoard.getProjectId() + "." //$NON-NLS-1$ //$NON-NLS-2$
					+ user.getFullName(), "true"); //$NON-NLS-1$
		}
		viewer.refresh();
	}

	private void unincludeAll() {
		for (User user : userArray) {
			settings.put(artifactBoard.getClass().getSimpleName()
					+ ".includedUsers." + artifactBoard.getProjectId() + "." //$NON-NLS-1$ //$NON-NLS-2$
					+ user.getFullName(), "false"); //$NON-NLS-1$
		}
		viewer.refresh();
	}

	/**
	 * In the filtering layout the flag is written to settings directly. Otherwise only the check
	 * boxes change, and the caller's refreshSelection persists them.
	 */
	private void highlightAll() {
		if (filtering) {
			for (User user : userArray) {
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
						+ "." + user.getFullName(), "true"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			viewer.refresh();
		} else {
			for (TableItem item : table.getItems()) {
				item.setChecked(true);
			}
		}
	}

	private void unhighlightAll() {
		if (filtering) {
			for (User user : userArray) {
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
						+ "." + user.getFullName(), "false"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			viewer.refresh();
		} else {
			for (TableItem item : table.getItems()) {
				item.setChecked(false);
			}
		}
	}

	/**
	 * Refreshes teams in every open board editor of the active page. getEditor(false) does not
	 * restore editors that have not been created yet, so those are skipped.
	 */
	private void refreshOpenBoards() {
		for (IEditorReference editorReference : PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage()
				.getEditorReferences()) {
			IEditorPart editor = editorReference.getEditor(false);
			if (editor instanceof IArtifactBoard) {
				((IArtifactBoard) editor).refreshTeams();
			}
		}
	}

	private void saveTeam() {
		saveTeam(false);
	}

	/**
	 * Builds a team from the visible included users plus the shared NONE_USER, then saves it
	 * through the SOAP client inside a busy indicator. An explicit save under a name that differs
	 * from the selected team asks for confirmation when that name already exists. When called
	 * during a team switch, the combo is left alone because its listener is about to change it.
	 */
	private void saveTeam(final boolean onSelectionChange) {
		canceled = false;
		exception = null;
		final BoardTeam team = new BoardTeam(saveText.getText());
		for (User user : userArray) {
			addUserIfSelected(team, user);
		}
		// Adding NONE_USER is safe even when it is already among the visible rows, because
		// addUserIfSelected skips users already in the team.
		addUserIfSelected(team, IApplicationFolderConstants.NONE_USER);
		
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			public void run() {
				if (onSelectionChange == false
						&& !saveText.getText().equals(teamCombo.getText())) {
					BoardTeamConfiguration configuration = artifactBoard
							.getSoapClient().getBoardTeamConfiguration(
									artifactBoard.getProjectId());
					if (configuration != null
							&& configuration
									.getTeam(saveText.getText()) != null) {
						if (!MessageDialog.openQuestion(
								getShell(),
								Messages.SaveBoardTeamDialog_0,
										Messages.SaveBoardTeamDialog_3 + saveText.getText() + Messages.SaveBoardTeamDialog_4)) {
							canceled = true;
							return;
						}
					}
				}
				try {
					team.setName(saveText.getText());
					artifactBoard.getSoapClient()
							.updateBoardTeamConfigurationTeam(
									artifactBoard.getProjectId(),
									team);
					if (artifactBoard instanceof TeamConfigurationArtifactBoard) {
						refreshOpenBoards();
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		});
		// Declining the overwrite ends the save before any state changes.
		if (canceled) {
			return;
		}
		if (exception == null) {
			// A different name means a new or renamed team. It becomes the stored previous team,
			// the board reloads its teams and selects it, and the combo is rebuilt so it lists the
			// new name.
			if (!teamCombo.getText().equals(saveText.getText())) {
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".previousteam." + artifactBoard.getProjectId(), //$NON-NLS-1$
						saveText.getText());
				artifactBoard.refreshTeams();
				artifactBoard.selectTeam(team);
				if (selectionChangedListener != null) {
					selectionChangedListener.selectionChanged(null);
				}
				if (!onSelectionChange) {
					initializeTeamCombo();
				}
			} else if (selectionChangedListener != null
					&& !teamCombo.getText().equals(
							Messages.HighlightTasksDialog_none)) {
				selectionChangedListener.selectionChanged(null);
			}

			// Shows the saved name in the combo after an explicit save, then clears the pending
			// flag so close() will not ask again.
			if (!onSelectionChange) {
				teamCombo.setText(saveText.getText());
			}
			pendingChanges = false;
			setButtonEnablement();
		} else {
			com.galroto.desktop.Activator.handleError(Messages.SaveBoardTeamDialog_5,
					exception);
			ExceptionDetailsErrorDialog.openError(Display.getDefault()
					.getActiveShell(), Messages.SaveBoardTeamDialog_0,
					Messages.SaveBoardTeamDialog_7, new Status(
							IStatus.ERROR, "com.galroto.ee", exception //$NON-NLS-1$
									.getLocalizedMessage(), exception));
		}
	}

	/**
	 * Skips users the team already contains and users whose include flag is "false". For each
	 * added member, the highlight flag and any stored "r,g,b" colour are copied from the settings.
	 */
	public void addUserIfSelected(BoardTeam team, User user) {
		if (team.includeUser(user.getUserName())) {
			return;
		}
		if (isIncluded(user)) {
			boolean highlight = settings.getBoolean(artifactBoard.getClass()
					.getSimpleName()
					+ ".highlightedUsers." //$NON-NLS-1$
					+ artifactBoard.getProjectId()
					+ "." + user.getFullName());
			BoardTeamMember teamMember = new BoardTeamMember(user
					.getUserName(), user.getFullName(), highlight);
			String rgb = null;
			try {
				rgb = settings.get(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
						+ "." + user.getFullName() + ".color"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception ex) {
	            // ignore
			}
			if (rgb != null && rgb.length() > 0) {
				Color color = Activator.getDefault().getTaskBoardColor(rgb);
				if (color != null) {
					teamMember.setHighlightColor(color.getRGB());
				}
			}
			team.addTeamMember(teamMember);
		}
	}

	/**
	 * Reads the checked rows. In the filtering layout the table has no check boxes, so this set is
	 * empty there.
	 */
	public Set<User> getHighlightedUsers() {
		Set<User> highlightedUsers = new HashSet<User>();
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				highlightedUsers.add((User) item.getData());
			}
		}
		return highlightedUsers;
	}

	public void setSelectionChangedListener(
			ISelectionChangedListener selectionChangedListener) {
		this.selectionChangedListener = selectionChangedListener;
	}

	/**
	 * Offers only a Close button, bound to the cancel id, so every exit goes through close().
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Asks to save only when filtering, with unsaved edits, as an admin, and with a named team
	 * selected. The geometry is saved before super.close() disposes the shell.
	 */
	public boolean close() {
		// prompt to save changes
		if (filtering && pendingChanges && projectAdmin == true
				&& teamCombo.getText().length() > 0
				&& !teamCombo.getText().equals(Messages.HighlightTasksDialog_none)) {
			if (MessageDialog.openQuestion(getShell(),
					Messages.HighlightTasksDialog_34,
							Messages.HighlightTasksDialog_35 + teamCombo.getText() + Messages.HighlightTasksDialog_36)) {
				saveTeam();
			}
		}
		saveLocation();
		closed = true;
		return super.close();
	}

	public boolean isClosed() {
		return closed;
	}

	public Object getAssociatedPart() {
		return associatedPart;
	}

	public void setAssociatedPart(Object associatedPart) {
		this.associatedPart = associatedPart;
	}

	/**
	 * Uses -1 to mean no stored position. A missing key makes getInt throw NumberFormatException,
	 * which also falls back to the default placement.
	 */
	protected Point getInitialLocation(Point initialSize) {
		int x = -1;
		try {
			x = settings.getInt(dialogKey + ".location.x"); //$NON-NLS-1$
			if (x != -1) {
				int y = settings.getInt(dialogKey + ".location.y"); //$NON-NLS-1$
				return new Point(x, y);
			}
		} catch (NumberFormatException e) {
            // ignore
		}
		return super.getInitialLocation(initialSize);
	}

	/**
	 * A stored size is used only when both width and height were read.
	 */
	protected Point getInitialSize() {
		int x = -1;
		int y = -1;
		try {
			x = settings.getInt(dialogKey + ".size.x"); //$NON-NLS-1$
			y = settings.getInt(dialogKey + ".size.y"); //$NON-NLS-1$
		} catch (NumberFormatException e) {
            // ignore
		}
		if (x != -1 && y != -1) {
			return new Point(x, y);
		}
		return super.getInitialSize();
	}

	/**
	 * Returns early if the shell is already disposed, since its location and size can no longer be
	 * read.
	 */
	protected void saveLocation() {
		if (getShell().isDisposed()) {
			return;
		}
		int x = getShell().getLocation().x;
		int y = getShell().getLocation().y;
		settings.put(dialogKey + ".location.x", x); //$NON-NLS-1$
		settings.put(dialogKey + ".location.y", y); //$NON-NLS-1$

		x = getShell().getSize().x;
		y = getShell().getSize().y;
		settings.put(dialogKey + ".size.x", x); //$NON-NLS-1$
		settings.put(dialogKey + ".size.y", y); //$NON-NLS-1$
	}

	/**
	 * Shows names in column 0 and, when filtering, on/off images for the include and highlight
	 * columns. Each row is drawn in its user's stored highlight colour.
	 */
	class UsersLabelProvider extends LabelProvider implements
			ITableLabelProvider, IColorProvider, IFontProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			if (filtering == false) {
				return null;
			}
			User user = (User) element;
			switch (columnIndex) {
			case 0:
				return null;
			case 1:
				if (isIncluded(user)) {
					return Activator.getDefault().getImage(
							"autoSummingOn.gif"); //$NON-NLS-1$
				} else {
					return Activator.getDefault().getImage(
							"autoSummingOff.gif"); //$NON-NLS-1$
				}
			case 2:
				if (isHighlighted(user)) {
					return Activator.getDefault().getImage(
							"autoSummingOn.gif"); //$NON-NLS-1$
				} else {
					return Activator.getDefault().getImage(
							"autoSummingOff.gif"); //$NON-NLS-1$
				}
			default:
				return null;
			}
		}

		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return ((User) element).getFullName();
			default:
				return ""; //$NON-NLS-1$
			}
		}

		public Font getFont(Object element) {
			return null;
		}

		/**
		 * Returns null, so the default foreground is used, when the user has no stored colour or
		 * the colour string is empty.
		 */
		public Color getForeground(Object element) {
			Color color = null;
			User user = (User) element;
			String rgb = null;
			try {
				rgb = settings.get(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
						+ "." + user.getFullName() + ".color"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception ex) {
	            // ignore
			}
			if (rgb != null && rgb.length() > 0) {
				color = Activator.getDefault().getTaskBoardColor(rgb);
			}
			return color;
		}

		public Color getBackground(Object element) {
			return null;
		}
	}

	class UsersContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Returns the board's users sorted by full name, with NONE_USER placed first. When
		 * filtering with members-only checked, users whose stored include flag reads false are
		 * dropped. The result is also kept in userArray for the bulk and save actions.
		 */
		public Object[] getElements(Object obj) {
			Set<User> userSet = artifactBoard.getUsers();
			List<User> users = new ArrayList<User>();
			for (User user : userSet) {
				boolean includeUser = true;
				if (filtering && teamCombo.getText().length() > 0
						&& teamMembersOnlyButton.getSelection() == true) {
					try {
						includeUser = settings.getBoolean(artifactBoard
								.getClass().getSimpleName()
								+ ".includedUsers." //$NON-NLS-1$
								+ artifactBoard.getProjectId()
								+ "." + user.getFullName()); //$NON-NLS-1$
					} catch (Exception ex) {
	                    // ignore
					}
				}
				if (includeUser) {
					users.add(user);
				}
			}
			Collections.sort(users, User.FULL_NAME_COMPARATOR);
			
			boolean includeNone = true;
			if (filtering && teamCombo.getText().length() > 0
					&& teamMembersOnlyButton.getSelection() == true) {
				try {
					includeNone = settings.getBoolean(artifactBoard.getClass()
						.getSimpleName() + ".includedUsers." //$NON-NLS-1$
						+ artifactBoard.getProjectId()
						+ "." + IApplicationFolderConstants.NONE_USER.getFullName()); //$NON-NLS-1$
				} catch (Exception ex) {
	                // ignore
				}
			}
			// Removing before inserting keeps NONE_USER from appearing twice when the board's user
			// set already contains it.
			if (includeNone) {
				users.remove(IApplicationFolderConstants.NONE_USER);
				users.add(0, IApplicationFolderConstants.NONE_USER);
			}

			userArray = new User[users.size()];
			users.toArray(userArray);
			return userArray;
		}
	}

	/**
	 * Sorts by the primary column, then breaks ties with the remaining columns in the order given
	 * by SORT_ORDERS_BY_COLUMN. Reversal negates the combined result.
	 */
	class TeamMemberSorter extends ViewerSorter {
		private boolean reversed = false;

		private int columnNumber;

		/**
		 * Column sort order indices, one row per primary sort column
		 * (0 = name, 1 = included, 2 = highlighted).
		 */
		private int[][] SORT_ORDERS_BY_COLUMN = {
				new int[] { 0, 1, 2, },
				new int[] { 1, 0, 2, },
				new int[] { 2, 0, 1, }, };

		/**
		 * Creates a view sorter that uses the specified column as the primary
		 * key.
		 * 
		 * @param columnNumber
		 *            the column number
		 */
		public TeamMemberSorter(int columnNumber) {
			this.columnNumber = columnNumber;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
		 *      java.lang.Object, java.lang.Object)
		 */
		public int compare(Viewer viewer, Object o1, Object o2) {
			int result = 0;
			User u1 = (User) o1;
			User u2 = (User) o2;
			if (o1 != null && o2 != null) {
				// Walks the tie-break order until a column differs. For primary column 2, for
				// example, highlight is compared first, then name, then include.
				final int[] columnSortOrder = SORT_ORDERS_BY_COLUMN[columnNumber];
				for (int i = 0; i < columnSortOrder.length; i++) {
					result = compareColumnValue(columnSortOrder[i], u1,
							u2);
					if (result != 0) {
						break;
					}
				}
			} else {
				result = super.compare(viewer, o1, o2);
			}

			if (reversed) {
				result = -result;
			}

			return result;

		}

		/**
		 * Compares the object for the column and direction
		 */
		int compareColumnValue(int columnNumber, User u1, User u2) {
			String value1 = null;
			String value2 = null;
			switch (columnNumber) {
			case 0:
				if (u1.getFullName() != null && !u1.getFullName().equals(
						IApplicationFolderConstants.NONE_USER.getFullName())) {
					value1 = u1.getFullName();
				} else {
					value1 = ""; //$NON-NLS-1$
				}
				if (u2.getFullName() != null && !u2.getFullName().equals(
						IApplicationFolderConstants.NONE_USER.getFullName())) {
					value2 = u2.getFullName();
				} else {
					value2 = ""; //$NON-NLS-1$
				}
				// When reversed, a name used only as a tie-breaker is swapped here, so the later
				// negation still leaves it ascending. Sorting by included descending, for example,
				// lists included users first with names still running A to Z.
				if (reversed && columnNumber != this.columnNumber) {
					String v1 = value1;
					value1 = value2;
					value2 = v1;
				}
				break;
			case 1:
				if (includeUser(u1)) {
					value1 = "1"; //$NON-NLS-1$
				} else {
					value1 = "0"; //$NON-NLS-1$
				}
				if (includeUser(u2)) {
					value2 = "1"; //$NON-NLS-1$
				} else {
					value2 = "0"; //$NON-NLS-1$
				}
				break;
			case 2:
				if (highlightUser(u1)) {
					value1 = "1"; //$NON-NLS-1$
				} else {
					value1 = "0"; //$NON-NLS-1$
				}
				if (highlightUser(u2)) {
					value2 = "1"; //$NON-NLS-1$
				} else {
					value2 = "0"; //$NON-NLS-1$
				}
				break;
			default:
				value1 = ""; //$NON-NLS-1$
				value2 = ""; //$NON-NLS-1$
			}

			return value1.compareTo(value2);
		}

		/**
		 * Returns the column number being used as the primary sort key
		 */
		public int getColumnNumber() {
			return columnNumber;
		}

		public boolean isReversed() {
			return reversed;
		}

		public void setReversed(boolean newReversed) {
			reversed = newReversed;
		}
	};

	/**
	 * Only an exact "true" counts as highlighted; a missing or unreadable key counts as not
	 * highlighted.
	 */
	private boolean isHighlighted(User user) {
		String highlight = null;
		try {
			highlight = settings.get(artifactBoard.getClass().getSimpleName()
					+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
					+ "." + user.getFullName()); //$NON-NLS-1$
		} catch (Exception ex) {
	        // ignore
		}
		if (highlight != null && highlight.equals("true")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Only an exact "false" excludes a user, so users with no stored value count as included.
	 */
	private boolean isIncluded(User user) {
		String included = null;
		try {
			included = settings.get(artifactBoard.getClass().getSimpleName()
					+ ".includedUsers." + artifactBoard.getProjectId() + "." //$NON-NLS-1$ //$NON-NLS-2$
					+ user.getFullName());
		} catch (Exception ex) {
            // ignore
		}
		if (included != null && included.equals("false")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Used by the sorter. It reads the flag with getBoolean and keeps the default true if the read
	 * throws.
	 */
	private boolean includeUser(User user) {
		boolean includeUser = true;
		try {
			includeUser = settings.getBoolean(artifactBoard.getClass()
					.getSimpleName()
					+ ".includedUsers." + artifactBoard.getProjectId() + "." //$NON-NLS-1$ //$NON-NLS-2$
					+ user.getFullName());

		} catch (Exception ex) {
            // ignore
		}
		return includeUser;
	}

	/**
	 * The sorter's highlight check; it keeps false if the read throws.
	 */
	private boolean highlightUser(User user) {
		boolean highlightUser = false;
		try {
			highlightUser = settings.getBoolean(artifactBoard.getClass()
					.getSimpleName()
					+ ".highlightedUsers." //$NON-NLS-1$
					+ artifactBoard.getProjectId() + "." //$NON-NLS-1$
					+ user.getFullName());
		} catch (Exception ex) {
            // ignore
		}
		return highlightUser;
	}

	/**
	 * Without filtering, copies the check state of every visible user into the highlight settings,
	 * so the settings follow the table. The listener is forwarded the event only when not
	 * filtering or when "none" is selected.
	 */
	private void refreshSelection(SelectionChangedEvent event) {
		if (filtering == false) {
			Set<User> highlightedUsers = getHighlightedUsers();
			for (User user : userArray) {
				if (highlightedUsers.contains(user)) {
					settings.put(artifactBoard.getClass().getSimpleName()
							+ ".highlightedUsers." //$NON-NLS-1$
							+ artifactBoard.getProjectId() + "." //$NON-NLS-1$
							+ user.getFullName(), "true"); //$NON-NLS-1$
				} else {
					settings.put(artifactBoard.getClass().getSimpleName()
							+ ".highlightedUsers." //$NON-NLS-1$
							+ artifactBoard.getProjectId() + "." //$NON-NLS-1$
							+ user.getFullName(), "false"); //$NON-NLS-1$
				}
			}
		}
		if (selectionChangedListener != null
				&& (!filtering || teamCombo.getText().equals(
						Messages.HighlightTasksDialog_none))) {
			selectionChangedListener.selectionChanged(event);
		}
	}

	/**
	 * A single selection titles the chooser with the user's name and preloads the stored colour;
	 * several selected users get a generic title. Cancelling the chooser returns null and changes
	 * nothing. The chosen colour is stored as "r,g,b", for example "255,0,0" for red, on every
	 * selected user.
	 */
	private void changeHighlightColor() {
		ColorDialog dialog = new ColorDialog(getShell());
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		String text;
		if (selection.size() == 1) {
			User user = (User) selection.getFirstElement();
			text = Messages.HighlightTasksDialog_5 + user.getFullName();
			String rgb = null;
			try {
				rgb = settings.get(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
						+ "." + user.getFullName() + ".color"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception ex) {
	            // ignore
			}
			if (rgb != null) {
				Color color = Activator.getDefault().getTaskBoardColor(rgb);
				if (color != null) {
					dialog.setRGB(color.getRGB());
				}
			}
		} else {
			text = Messages.HighlightTasksDialog_6;
		}

		dialog.setText(text);
		RGB rgb = dialog.open();
		if (rgb != null) {
			pendingChanges = true;
			Iterator iter = selection.iterator();
			while (iter.hasNext()) {
				User user = (User) iter.next();
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId() //$NON-NLS-1$
						+ "." + user.getFullName() + ".color", //$NON-NLS-1$ //$NON-NLS-2$
						rgb.red + "," + rgb.green + "," + rgb.blue); //$NON-NLS-1$ //$NON-NLS-2$
				// Under "none", the colour is also mirrored into the ".none." key, matching how
				// the flag edits are stored.
				if (filtering
						&& teamCombo.getText().equals(
								Messages.HighlightTasksDialog_none)) {
					settings.put(artifactBoard.getClass().getSimpleName()
							+ ".none.highlightedUsers." //$NON-NLS-1$
							+ artifactBoard.getProjectId() + "." //$NON-NLS-1$
							+ user.getFullName() + ".color", //$NON-NLS-1$
							rgb.red + "," + rgb.green + "," + rgb.blue); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			viewer.refresh();
			if (selectionChangedListener != null
					&& (!filtering || teamCombo.getText().equals(
							Messages.HighlightTasksDialog_none))) {
				selectionChangedListener.selectionChanged(null);
			}
		}
	}

	/**
	 * Rebuilds the combo with the teams first and "none" last, so combo indices match getTeams().
	 * It then selects the previous team stored under this dialog's class name,
	 * Messages.TaskBoardEditor_29 and the project id. If nothing was selected, it falls back to
	 * "none".
	 */
	private void initializeTeamCombo() {
		teamCombo.removeAll();
		for (BoardTeam team : artifactBoard.getTeams()) {
			teamCombo.add(team.getName());
		}
		teamCombo.add(Messages.HighlightTasksDialog_none);
		String previousTeam = null;
		try {
			previousTeam = settings.get(this.getClass().getSimpleName()
					+ Messages.TaskBoardEditor_29 + artifactBoard.getProjectId());
		} catch (Exception ex) {
            // ignore
		}
		if (previousTeam != null && !previousTeam.equals("none")) { //$NON-NLS-1$
			for (Iterator<BoardTeam> iterator = artifactBoard.getTeams()
					.iterator(); iterator.hasNext();) {
				BoardTeam team = iterator.next();
				if (team.getName().equals(previousTeam)) {
					selectTeam(team);
					break;
				}
			}
		}
		if (teamCombo.getText() == null || teamCombo.getText().length() == 0) {
			teamCombo.setText(Messages.HighlightTasksDialog_none);
		}
	}

}
