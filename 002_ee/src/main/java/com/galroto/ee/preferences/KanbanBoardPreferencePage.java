/*
 * Field-editor page for kanban board settings: two column highlight colors, polling for changes
 * with its interval and automatic refresh, and whether child items are shown. Each editor is bound
 * to a key in the plug-in preference store and registered with addField, so the base page loads,
 * validates, restores and stores it. The interval and refresh editors are enabled only while
 * polling is on. That state is read from the store when the page is built and from the checkbox
 * afterwards, through propertyChange. On OK the values are stored and the instance preferences are
 * flushed.
 */
package com.galroto.ee.preferences;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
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

public class KanbanBoardPreferencePage extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

  private ColorFieldEditor bottleneckColorEditor;
  private ColorFieldEditor underusedColorEditor;

  private Group pollingGroup;
  private BooleanFieldEditor pollingActiveEditor;
  private IntegerFieldEditor pollingIntervalEditor;
  private BooleanFieldEditor refreshAutomaticallyEditor;

  private BooleanFieldEditor showChildrenEditor;

  public KanbanBoardPreferencePage() {
    // GRID lays out each editor's label and control in columns of the field editor parent; each
    // group spans two of those columns.
    super(GRID);
    setPreferenceStore(Activator.getDefault().getPreferenceStore());
  }

  public void init(IWorkbench workbench) {
  }

  /**
   * FieldEditorPreferencePage calls this before it loads the editors' values, so any state needed
   * here must come from the store rather than from the editors.
   */
  protected void createFieldEditors() {
    IPreferenceStore store = getPreferenceStore();
    Composite composite = getFieldEditorParent();

    // General: Colors Group
    Group colorGroup = new Group(composite, SWT.NONE);
    GridLayout colorLayout = new GridLayout();
    // Two columns hold each color editor's label and color button side by side.
    colorLayout.numColumns = 2;
    colorGroup.setLayout(colorLayout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    colorGroup.setLayoutData(gd);
    colorGroup.setText(Messages.KanbanBoardPreferencePage_2);

    // General: Bottleneck Column Color
    bottleneckColorEditor = createColorFieldEditor(
            "pref_kanbanboard_bottleneck_color",
            Messages.KanbanBoardPreferencePage_3, colorGroup);
    addField(bottleneckColorEditor);

    // General: Underused Column Color
    underusedColorEditor = createColorFieldEditor(
            "pref_kanbanboard_underused_color",
            Messages.KanbanBoardPreferencePage_4, colorGroup);
    addField(underusedColorEditor);

    // General: Polling Group
    pollingGroup = new Group(composite, SWT.NONE);
    GridLayout pollingLayout = new GridLayout();
    pollingLayout.numColumns = 2;
    pollingGroup.setLayout(pollingLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    pollingGroup.setLayoutData(gd);
    pollingGroup.setText(Messages.TaskBoardPreferencePage_0);

    // General: Enable Polling
    pollingActiveEditor = new BooleanFieldEditor(
            "pref_kanbanboard_poll_for_changes",
            Messages.TaskBoardPreferencePage_1, pollingGroup);
    addField(pollingActiveEditor);

    // General: Polling Rate
    pollingIntervalEditor = new IntegerFieldEditor(
            "pref_kanbanboard_poll_interval",
            Messages.TaskBoardPreferencePage_2, pollingGroup);
    addField(pollingIntervalEditor);

    // General: Polling Rate - Text Size Modifier
    gd = new GridData();
    gd.widthHint = 50;
    pollingIntervalEditor.getTextControl(pollingGroup).setLayoutData(gd);

    // General: Refresh Automatically
    refreshAutomaticallyEditor = new BooleanFieldEditor(
            "pref_kanbanboard_refresh_automatically",
            Messages.KanbanBoardPreferencePage_5, pollingGroup);
    addField(refreshAutomaticallyEditor);

    // Dependencies Group
    Group dependenciesGroup = new Group(composite, SWT.NONE);
    GridLayout dependenciesLayout = new GridLayout();
    dependenciesLayout.numColumns = 1;
    dependenciesGroup.setLayout(dependenciesLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    dependenciesGroup.setLayoutData(gd);
    dependenciesGroup.setText(Messages.KanbanBoardPreferencePage_6);

    // Show children
    showChildrenEditor = new BooleanFieldEditor(
            "pref_kanbanboard_show_children",
            Messages.KanbanBoardPreferencePage_7, dependenciesGroup);
    addField(showChildrenEditor);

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

    // The initial enabled state comes from the stored flag because the checkbox is not loaded yet;
    // for example, a stored false greys out both the interval and the refresh option.
    pollingIntervalEditor.setEnabled(store
            .getBoolean("pref_kanbanboard_poll_for_changes"),
            pollingGroup);

    refreshAutomaticallyEditor.setEnabled(store
            .getBoolean("pref_kanbanboard_poll_for_changes"),
            pollingGroup);
  }

  @Override
  public boolean performOk() {
    // The field editors first write their values to the store, and only then is the instance
    // preferences node flushed to persist them.
    boolean returnCode = super.performOk();

    try {
      Activator.getDefault().getInstancePreferences().flush();
    } catch (BackingStoreException e) {
      // A flush failure is reported through the desktop plug-in's error handler and does not
      // change the returned result, so the dialog still closes if super accepted.
      com.galroto.desktop.Activator.handleError(e);
    }

    return returnCode;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Called when any registered field editor changes. Super keeps the page's validity up to date,
    // and then both polling options follow the checkbox's current value, even before it is saved.
    super.propertyChange(event);
    pollingIntervalEditor.setEnabled(pollingActiveEditor.getBooleanValue(),
        pollingGroup);
    refreshAutomaticallyEditor.setEnabled(pollingActiveEditor
        .getBooleanValue(), pollingGroup);
  }

  /**
   * Sets the page and the store on the editor directly, so it is fully wired before addField is
   * called.
   */
  private ColorFieldEditor createColorFieldEditor(String preferenceName,
      String label, Composite parent) {
    ColorFieldEditor editor = new ColorFieldEditor(preferenceName, label,
        parent);
    editor.setPage(this);
    editor.setPreferenceStore(getPreferenceStore());

    return editor;
  }

}
