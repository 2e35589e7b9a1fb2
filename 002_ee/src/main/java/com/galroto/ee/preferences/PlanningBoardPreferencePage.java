/*
 * Field-editor page with one color editor for the planning board highlight, bound to the plug-in
 * preference store. On OK it drops the highlight color held by the Activator and flushes the
 * instance preferences, and only after that lets the base page store the editor value.
 */
package com.galroto.ee.preferences;

import com.galroto.ee.Activator;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class PlanningBoardPreferencePage extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

  private ColorFieldEditor highlightColorEditor;

  /**
   * No style is passed, so the base page uses its default layout rather than GRID.
   */
  public PlanningBoardPreferencePage() {
    setPreferenceStore(Activator.getDefault().getPreferenceStore());
  }

  public void init(IWorkbench workbench) {
  }

  protected void createFieldEditors() {
    Composite composite = getFieldEditorParent();

    // Highlight: Color
    highlightColorEditor = createColorFieldEditor(
        "pref_planningboard_highlight_color", "Highlight color:",
        composite);
    addField(highlightColorEditor);
  }

  @Override
  public boolean performOk() {
    // Clear the highlight color held by the Activator before flushing
    // preference changes.
    try {
      Activator.getDefault().clearPlanningBoardHighlightColor();
      Activator.getDefault().getInstancePreferences().flush();
    } catch (BackingStoreException e) {
      // A failed flush is reported, and super.performOk still runs, so the editor value is stored
      // regardless.
      com.galroto.desktop.Activator.handleError(e);
    }

    return super.performOk();
  }

  private ColorFieldEditor createColorFieldEditor(String preferenceName,
      String label, Composite parent) {
    ColorFieldEditor editor = new ColorFieldEditor(preferenceName, label,
        parent);
    editor.setPage(this);
    editor.setPreferenceStore(getPreferenceStore());

    return editor;
  }
}
