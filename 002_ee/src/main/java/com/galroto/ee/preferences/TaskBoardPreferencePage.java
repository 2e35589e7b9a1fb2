/*
 * Field-editor page for task board settings: polling for changes with its interval and automatic
 * refresh, card width, maximum card height, and a simple-tasks switch. The editors sit in groups
 * inside an inner one-column composite that spans the page grid. Each one is bound to a plug-in
 * preference key and registered with addField, so the base page loads, validates and stores it.
 * Interval and refresh are enabled only while polling is on, first from the stored flag and then
 * from the checkbox through propertyChange. OK flushes the instance preferences and then stores
 * the editor values.
 */
package com.galroto.ee.preferences;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class TaskBoardPreferencePage extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

  private Group pollingGroup;
  private BooleanFieldEditor pollingActiveEditor;
  private IntegerFieldEditor pollingIntervalEditor;
  private BooleanFieldEditor refreshAutomaticallyEditor;

  private IntegerFieldEditor widthEditor;
  private IntegerFieldEditor maximumHeightEditor;
  private BooleanFieldEditor simpleTasksEditor;

  public TaskBoardPreferencePage() {
    super(GRID);
    setPreferenceStore(Activator.getDefault().getPreferenceStore());
  }

  public void init(IWorkbench workbench) {
  }

  protected void createFieldEditors() {
    IPreferenceStore store = getPreferenceStore();
    Composite composite = getFieldEditorParent();
    
    // General Composite
    Composite prefComposite = new Composite(composite, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    prefComposite.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_BOTH
        | GridData.VERTICAL_ALIGN_FILL);
    gd.horizontalSpan = 2;
    prefComposite.setLayoutData(gd);

    // General: Polling Group
    pollingGroup = new Group(prefComposite, SWT.NONE);
    GridLayout pollingLayout = new GridLayout();
    pollingLayout.numColumns = 1;
    pollingGroup.setLayout(pollingLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    pollingGroup.setLayoutData(gd);
    pollingGroup.setText(Messages.TaskBoardPreferencePage_0);

    // General: Enable Polling
    pollingActiveEditor = new BooleanFieldEditor(
        "pref_taskboard_poll_for_changes",
        Messages.TaskBoardPreferencePage_1, pollingGroup);
    addField(pollingActiveEditor);

    // General: Polling Rate
    pollingIntervalEditor = new IntegerFieldEditor(
        "pref_taskboard_poll_interval",
        Messages.TaskBoardPreferencePage_2, pollingGroup);
    addField(pollingIntervalEditor);

    // General: Polling Rate - Text Size Modifier
    gd = new GridData();
    gd.widthHint = 50;
    pollingIntervalEditor.getTextControl(pollingGroup).setLayoutData(gd);

    // General: Refresh Automatically
    refreshAutomaticallyEditor = new BooleanFieldEditor(
        "pref_taskboard_refresh_automatically",
        Messages.TaskBoardPreferencePage_3, pollingGroup);
    addField(refreshAutomaticallyEditor);

    // Card Group
    Group cardGroup = new Group(prefComposite, SWT.NONE);
    GridLayout cardLayout = new GridLayout();
    cardLayout.numColumns = 1;
    cardGroup.setLayout(cardLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    cardGroup.setLayoutData(gd);
    cardGroup.setText(Messages.TaskBoardPreferencePage_4);

    // Card Width
    widthEditor = new IntegerFieldEditor(
        "pref_taskboard_card_width",
        Messages.TaskBoardPreferencePage_6, cardGroup);
    addField(widthEditor);
    // Each integer text box gets a 50 pixel width hint.
    gd = new GridData();
    gd.widthHint = 50;
    widthEditor.getTextControl(cardGroup).setLayoutData(gd);

    // Maximum card height
    maximumHeightEditor = new IntegerFieldEditor(
        "pref_taskboard_maximum_card_height",
        Messages.TaskBoardPreferencePage_5, cardGroup);
    addField(maximumHeightEditor);
    gd = new GridData();
    gd.widthHint = 50;
    maximumHeightEditor.getTextControl(cardGroup).setLayoutData(gd);

    // Selects the whole text on focus gain and sets it again on focus loss
    FocusListener focusListener = new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        ((Text) e.getSource()).selectAll();
      }

      public void focusLost(FocusEvent e) {
        ((Text) e.getSource()).setText(((Text) e.getSource()).getText());
      }
    };

    pollingIntervalEditor.getTextControl(pollingGroup).addFocusListener(
        focusListener);
    widthEditor.getTextControl(cardGroup).addFocusListener(focusListener);
    maximumHeightEditor.getTextControl(cardGroup).addFocusListener(
        focusListener);

    // The editors are not loaded yet while this method runs, so the stored flag sets the initial
    // state; a stored false disables both interval and refresh.
    pollingIntervalEditor.setEnabled(store
        .getBoolean("pref_taskboard_poll_for_changes"),
        pollingGroup);

    refreshAutomaticallyEditor.setEnabled(store
        .getBoolean("pref_taskboard_poll_for_changes"),
        pollingGroup);

    // Card width must lie between 200 and 1000
    widthEditor.setValidRange(200, 1000);
    
    // Placed directly in the inner composite, outside both groups, and given a literal label
    // instead of a Messages entry.
    simpleTasksEditor = new BooleanFieldEditor(
        "pref_taskboard_simple_tasks",
            "Use simple tasks", prefComposite);
    addField(simpleTasksEditor);
  }

  @Override
  public boolean performOk() {
    // The instance preferences node is flushed here, before super.performOk writes the editor
    // values into the store.
    try {
      Activator.getDefault().getInstancePreferences().flush();
    } catch (BackingStoreException e) {
      // A flush failure is reported, and OK still goes on to store the values and close.
      com.galroto.desktop.Activator.handleError(e);
    }
    return super.performOk();
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Runs on every change to a registered editor. After super updates validity, interval and
    // refresh follow the checkbox's current value, even before that value is stored.
    super.propertyChange(event);
    pollingIntervalEditor.setEnabled(pollingActiveEditor.getBooleanValue(),
        pollingGroup);
    refreshAutomaticallyEditor.setEnabled(pollingActiveEditor
        .getBooleanValue(), pollingGroup);
  }

}
