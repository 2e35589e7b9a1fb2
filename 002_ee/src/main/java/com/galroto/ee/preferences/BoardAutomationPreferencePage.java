/*
 * Shared preference page that edits two board automation settings as radio-button choices saved as
 * strings: what happens to effort, and whom to assign. The type passed to the constructor picks
 * the pair of preference keys and decides which widgets exist. The task board variant adds an
 * effort group and a third assign option, while the kanban variant shows only two assign buttons.
 * createContents builds the widgets and then loads the stored strings into them. performOk maps
 * the selected buttons back to strings, and performDefaults only resets the buttons, leaving the
 * store alone until OK is pressed.
 */
package com.galroto.ee.preferences;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class BoardAutomationPreferencePage extends PreferencePage
    implements IWorkbenchPreferencePage {

  /**
   * Board variant, TYPE_TASKBOARD or TYPE_KANBANBOARD. Every method branches on it because the
   * three effort buttons and the configure button are created only for the task board and stay
   * null otherwise.
   */
  private int type;

  private Button noneButton;
  private Button zeroButton;
  private Button transferButton;

  private Button assignMyselfButton;
  private Button assignNoneButton;
  private Button assignConfigureButton;

  /**
   * Fetched from the plug-in's preference store when the page object is built; all reads and
   * writes go straight to this store.
   */
  private IPreferenceStore store = Activator.getDefault().getPreferenceStore();

  /**
   * Keys chosen by the constructor from the type; for example, TYPE_KANBANBOARD gives
   * pref_kanbanboard_automation_effort and pref_kanbanboard_automation_assign.
   */
  private String automationEffortPreference;
  private String automationAssignPreference;

  public static final int TYPE_TASKBOARD = 0;
  public static final int TYPE_KANBANBOARD = 1;

  public BoardAutomationPreferencePage(int type) {
    this.type = type;

    switch (type) {
    case TYPE_TASKBOARD:
      automationEffortPreference = "pref_taskboard_automation_effort";
      automationAssignPreference = "pref_taskboard_automation_assign";
      break;
    case TYPE_KANBANBOARD:
      automationEffortPreference = "pref_kanbanboard_automation_effort";
      automationAssignPreference = "pref_kanbanboard_automation_assign";
      break;
    }
  }

  public void init(IWorkbench workbench) {
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    composite.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_BOTH
        | GridData.VERTICAL_ALIGN_FILL);
    composite.setLayoutData(gd);

    // Effort choices exist only for the task board, so the effort group and its buttons are built
    // only in this branch.
    if (type == TYPE_TASKBOARD) {
      // Effort group
      Group effortGroup = new Group(composite, SWT.NONE);
      effortGroup.setText(Messages.TaskBoardAutomationPreferencePage_0);
      GridLayout effortLayout = new GridLayout();
      effortLayout.numColumns = 1;
      effortGroup.setLayout(effortLayout);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      effortGroup.setLayoutData(gd);

      noneButton = new Button(effortGroup, SWT.RADIO);
      noneButton.setText(Messages.TaskBoardAutomationPreferencePage_1);
      zeroButton = new Button(effortGroup, SWT.RADIO);
      zeroButton.setText(Messages.TaskBoardAutomationPreferencePage_2);
      transferButton = new Button(effortGroup, SWT.RADIO);
      transferButton.setText(Messages.TaskBoardAutomationPreferencePage_3);
    }

    // Assign group
    Group assignGroup = new Group(composite, SWT.NONE);
    if (type == TYPE_TASKBOARD) {
      assignGroup.setText(Messages.TaskBoardAutomationPreferencePage_4);
    } else {
      assignGroup.setText(Messages.BoardAutomationPreferencePage_0);
    }
    GridLayout assignLayout = new GridLayout();
    assignLayout.numColumns = 1;
    assignGroup.setLayout(assignLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    assignGroup.setLayoutData(gd);

    // Radio buttons sharing one Group form a single exclusive choice for the user.
    assignMyselfButton = new Button(assignGroup, SWT.RADIO);
    assignMyselfButton.setText(Messages.TaskBoardAutomationPreferencePage_5);
    assignNoneButton = new Button(assignGroup, SWT.RADIO);
    assignNoneButton.setText(Messages.TaskBoardAutomationPreferencePage_6);

    // A kanban page has no configure option, so every later use of assignConfigureButton checks
    // the type first.
    if (type == TYPE_TASKBOARD) {
      assignConfigureButton = new Button(assignGroup, SWT.RADIO);
      assignConfigureButton.setText(Messages.TaskBoardAutomationPreferencePage_7);
    }

    // Must run after all buttons exist, because it selects them from the stored values.
    initializeValues();

    return composite;
  }

  @Override
  public boolean performOk() {
    // Effort preferences
    if (type == TYPE_TASKBOARD) {
      // Zero and transfer are checked first, and anything else, including no selection at all, is
      // saved as none.
      if (zeroButton.getSelection()) {
        store.setValue(automationEffortPreference, "zero");
      } else if (transferButton.getSelection()) {
        store.setValue(automationEffortPreference, "transfer");
      } else {
        store.setValue(automationEffortPreference, "none");
      }
    }

    // Assign preferences
    if (type == TYPE_TASKBOARD && assignConfigureButton.getSelection()) {
      store.setValue(automationAssignPreference, "configure");
    } else if (assignNoneButton.getSelection()) {
      store.setValue(automationAssignPreference, "none");
    } else {
      store.setValue(automationAssignPreference, "myself");
    }

    return super.performOk();
  }

  @Override
  protected void performDefaults() {
    // Task board effort preferences
    if (type == TYPE_TASKBOARD) {
      // Each sibling is cleared explicitly, because selecting a radio button from code does not
      // deselect the others in SWT.
      noneButton.setSelection(true);
      zeroButton.setSelection(false);
      transferButton.setSelection(false);

      // Task board assign preferences
      assignConfigureButton.setSelection(false);
    }

    // Task / Card assign preferences
    assignMyselfButton.setSelection(true);
    assignNoneButton.setSelection(false);

    super.performDefaults();
  }

  private void initializeValues() {
    // Task board effort preferences
    if (type == TYPE_TASKBOARD) {
      // Unknown or empty stored strings fall through to none, which matches the fallback in
      // performOk.
      String updateEffort = store.getString(automationEffortPreference);
      if (updateEffort.equals("zero")) {
        zeroButton.setSelection(true);
      } else if (updateEffort.equals("transfer")) {
        transferButton.setSelection(true);
      } else {
        noneButton.setSelection(true);
      }
    }

    // Task / Card assign preferences
    String autoAssign = store.getString(automationAssignPreference);
    // On the kanban page a stored configure falls through to myself, since that button is absent
    // there.
    if (type == TYPE_TASKBOARD && autoAssign.equals("configure")) {
      assignConfigureButton.setSelection(true);
    } else if (autoAssign.equals("none")) {
      assignNoneButton.setSelection(true);
    } else {
      assignMyselfButton.setSelection(true);
    }
  }

}
