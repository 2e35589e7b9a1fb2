/*
 * Wizard that edits all kanban board configurations of one project on a single page and saves them
 * through the project's SOAP client. performFinish reads the configurations from the page and
 * sends them in one call while a busy cursor shows. If that succeeds, any open kanban board editor
 * for the same project gets its updated configuration, and its artifacts are reloaded when its
 * trackers changed. The wizard also holds shared state that other code fills through setters
 * (trackers, per-tracker field definitions, configurations). getTrackerStatuses derives sorted
 * status names from those field definitions. Cancelling a page with unsaved edits asks for
 * confirmation first.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.editor.KanbanBoardEditor;
import com.galroto.ee.editor.PlanningFolderEditorInput;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardTracker;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

public class KanbanBoardConfigurationsWizard extends Wizard {
  private ProjectSite projectSite;
  private SoapClient connector;
  private KanbanBoardConfiguration[] kanbanBoardConfigurations;
  private Set<IGalroToSite> trackers;
  private Map<String,Field[]> fieldsMap;
  private Exception exception;
  private KanbanBoardConfigurationsWizardPage configurationPage;
  
  /**
   * The connector is resolved once from the project's site and reused by the save and by
   * getConnector.
   */
  public KanbanBoardConfigurationsWizard(ProjectSite projectSite) {
    this.projectSite = projectSite;
    connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
  }
  
  public void addPages() {
    super.addPages();
    setWindowTitle(Messages.KanbanBoardConfigurationsWizard_0);
  
    configurationPage = new KanbanBoardConfigurationsWizardPage();
    addPage(configurationPage);
  }
  
  public boolean performFinish() {
    // Cleared first so a failure from an earlier finish attempt cannot block this one; the
    // Runnable cannot throw, so it records any failure here instead.
    exception = null;
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        try {
          kanbanBoardConfigurations = configurationPage.getKanbanBoardConfigurations();
          connector.setKanbanBoardConfiguration(projectSite.getProjectId(), kanbanBoardConfigurations);
        } catch (Exception e) {
          exception = e;
        }
      }
    });
    if (exception != null) {
      Activator.handleError(exception);
      MessageDialog.openError(getShell(), Messages.KanbanBoardConfigurationsWizard_1, exception.getMessage());      
    } else {
      refreshBoards();
    }
    // Returning false on failure keeps the wizard open so the user can retry after the error
    // dialog.
    return (exception == null ? true : false);
  }
  
  public void refreshBoards() {
    // If a kanban board of this project is already open, refresh the board
    IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
    getActivePage().getEditorReferences();
    for (IEditorReference editorReference : editorReferences) {
      // Passing false skips editors that have not been restored yet; those return null and are
      // left alone.
      IEditorPart editor = editorReference.getEditor(false);
      if (editor != null) {
        IEditorInput editorInput = editor.getEditorInput();
        if (editorInput instanceof PlanningFolderEditorInput) {
          PlanningFolderEditorInput planningFolderEditorInput = (PlanningFolderEditorInput)editorInput;
          if (planningFolderEditorInput.getPlanningFolderSite().getProjectId().equals(projectSite.getProjectId())) {
            if (editor instanceof KanbanBoardEditor) {
        
              KanbanBoardEditor kanbanBoardEditor = (KanbanBoardEditor)editor;
              KanbanBoardConfiguration editorConfiguration = kanbanBoardEditor.getKanbanBoardConfiguration();
              for (KanbanBoardConfiguration configuration : kanbanBoardConfigurations) {
                // Matching uses the saved configuration's original id against the id the editor
                // currently shows, so a board whose configuration was renamed in the wizard is
                // still found.
                if (configuration.getOriginalId().equals(editorConfiguration.getId())) {
                  kanbanBoardEditor.setKanbanBoardConfiguration(configuration);
                  // trackers changed: reload the artifacts
                  if (!trackersMatch(editorConfiguration, configuration)) {
                    // Clearing the cached tracker sites and project trackers makes
                    // refreshArtifacts fetch data for the new tracker list instead of reusing the
                    // old one.
                    kanbanBoardEditor.setTrackerSites(null);
                    kanbanBoardEditor.setProjectTrackers(null);
                    kanbanBoardEditor.refreshArtifacts();
                  }
                  kanbanBoardEditor.showKanbanBoard();
                  // Only the first configuration with a matching original id is applied to each
                  // editor.
                  break;
                }
              }                
            }
          }
        }
      }
    }
  }
  
  public boolean performCancel() {
    // A clean page cancels at once; a dirty one cancels only if the user confirms, and returning
    // false keeps the wizard open.
    if (configurationPage.isDirty()) {
      if (!MessageDialog.openQuestion(getShell(),
          Messages.KanbanBoardConfigurationsWizard_1, 
          Messages.KanbanBoardConfigurationsWizard_3)) {
        return false;
      }
    }
    return super.performCancel();
  }
  
  public boolean needsProgressMonitor() {
    return true;
  }
  
  public SoapClient getConnector() {
    return connector;
  }
  
  public ProjectSite getProjectSite() {
    return projectSite;
  }
  
  public KanbanBoardConfiguration[] getKanbanBoardConfigurations() {
    return kanbanBoardConfigurations;
  }
  
  public void setKanbanBoardConfigurations(KanbanBoardConfiguration[] kanbanBoardConfigs) {
    this.kanbanBoardConfigurations = kanbanBoardConfigs;
  }
  
  public Set<IGalroToSite> getTrackers() {
    return trackers;
  }
  
  public void setTrackers(Set<IGalroToSite> trackers) {
    this.trackers = trackers;
  }
  
  public Map<String,Field[]> getFieldsMap() {
    return fieldsMap;
  }
  
  /**
   * Finds the field whose name equals the status key in the tracker's field definitions and
   * returns its values sorted alphabetically. For example, Open, Closed and Pending become Closed,
   * Open, Pending. The result is null if no status field exists, and fieldsMap must already hold
   * an entry for trackerId.
   */
  public String[] getTrackerStatuses(String trackerId) {
    String[] statuses = null;
    Field[] fields = fieldsMap.get(trackerId);
    for (Field field : fields) {
      if (field.getName().equals(TrackerReportElement.STATUS.getKeyString())) {
        Set<Field.FieldValue> statusValues = field.getValues();
        List<String> statusList = new ArrayList<String>();
        for (Field.FieldValue statusValue : statusValues) {
          statusList.add(statusValue.getValue());
        }
        statuses = new String[statusList.size()];
        statusList.toArray(statuses);
        Arrays.sort(statuses);
        break;
      }
    }
    return statuses;
  }
  
  public void setFieldsMap(Map<String,Field[]> fieldsMap) {
    this.fieldsMap = fieldsMap;
  }
  
  /**
   * The comparison depends on order: lists [A, B] and [B, A] have the same size but differ at
   * index 0, so they count as different and the editor reloads its artifacts.
   */
  private boolean trackersMatch(KanbanBoardConfiguration configuration1, KanbanBoardConfiguration configuration2) {
    List<KanbanBoardTracker> trackers1 = configuration1.getTrackers();
    List<KanbanBoardTracker> trackers2 = configuration2.getTrackers();
    if (trackers1.size() != trackers2.size()) {
      return false;
    }
    for (int i = 0; i < trackers1.size(); i++) {
      KanbanBoardTracker tracker1 = trackers1.get(i);
      KanbanBoardTracker tracker2 = trackers2.get(i);
      if (!tracker1.getTrackerId().equals(tracker2.getTrackerId())) {
        return false;
      }
    }
    return true;
  }
}
