/*
 * Seeds the plug-in's default-scope node with values for the visibility switches and the task,
 * planning and kanban board preferences. Reads through the preference store fall back to these
 * values when nothing has been saved. The keys must match the string keys bound by the preference
 * pages, or those pages will find no default.
 */
package com.galroto.ee.preferences;

import com.galroto.ee.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogSettings;

public class TeamForgePreferenceInitializer extends
    AbstractPreferenceInitializer {

  public void initializeDefaultPreferences() {
    // Values written here are defaults only; choices saved in the instance scope take precedence
    // over them.
    IEclipsePreferences node = (new DefaultScope()).getNode("com.galroto.ee");

    node.putBoolean("pref_strikeout_closed_artifacts", true);

    node.putBoolean("pref_show_projectWideQueries", true);

    node.putBoolean("pref_show_discussions", true);
    node.putBoolean("pref_show_documents", true);
    node.putBoolean("pref_show_fileReleases", true);
    node.putBoolean("pref_show_planningFolders", true);
    node.putBoolean("pref_show_teams", true);
    node.putBoolean("pref_show_sourceCode", true);

    node.putBoolean("pref_show_trackers", true);
    node.putBoolean("pref_show_integrated_apps", true);

    node.putBoolean("pref_taskboard_simple_tasks", false);
    node.put("pref_taskboard_automation_effort",
        "none");

    node.put("pref_planningboard_highlight_color",
        Activator.DEFAULT_PLANNINGBOARD_HIGHLIGHT_COLOR);

    node.putBoolean("pref_taskboard_poll_for_changes", true);
    node.putInt("pref_taskboard_poll_interval", 20);
    node.putBoolean("pref_taskboard_refresh_automatically", true);
    // The card width of 270 lies inside the 200..1000 range that the task board page enforces.
    node.putInt("pref_taskboard_maximum_card_height", 385);
    node.putInt("pref_taskboard_card_width", 270);

    // The assign default depends on dialog settings. If project_openWith has a value, or failing
    // that planningFolder_openWith, the default is configure; if neither is set, it is myself.
    IDialogSettings dialogSettings = Activator.getDefault().getDialogSettings();
    String settings = dialogSettings
        .get("project_openWith");
    if (settings != null) {
      node.put("pref_taskboard_automation_assign",
          "configure");
    } else {
      settings = dialogSettings
          .get("planningFolder_openWith");
      if (settings != null) {
        node.put("pref_taskboard_automation_assign",
            "configure");
      } else {
        node.put("pref_taskboard_automation_assign",
            "myself");
      }
    }

    /*
     * Kanbanboard defaults
     */
    node.putBoolean("pref_kanbanboard_poll_for_changes", true);
    node.putInt("pref_kanbanboard_poll_interval", 20);
    node.putBoolean("pref_kanbanboard_refresh_automatically", true);

    // The kanban automation page offers only myself and none, so its default is one of those two.
    node.put("pref_kanbanboard_automation_assign",
        "myself");
    node.put("pref_kanbanboard_automation_effort",
        "none");

    // Kanbanboard column colors
    node.put("pref_kanbanboard_bottleneck_color",
        Activator.DEFAULT_KANBANBOARD_BOTTLENECK_COLOR);
    node.put("pref_kanbanboard_underused_color",
        Activator.DEFAULT_KANBANBOARD_UNDERUSED_COLOR);

    // By default, do not show children in Kanban board.
    node.putBoolean("pref_kanbanboard_show_children", false);
  }

}
