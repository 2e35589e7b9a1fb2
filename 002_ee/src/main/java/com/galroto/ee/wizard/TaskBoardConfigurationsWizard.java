/*
 * Wizard that edits a project's task board configurations on a single
 * TaskBoardConfigurationsWizardPage and saves them through a SOAP client made for the project's
 * site. On finish it sends the page's array to the server behind a busy cursor. If that succeeds,
 * it pushes the new configurations into any open task board editor for the same project. Cancel
 * asks for confirmation when the page reports unsaved edits. Trackers and a field map are only
 * stored here through their setters.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.editor.PlanningFolderEditorInput;
import com.galroto.ee.editor.TaskBoardEditor;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.webclient.SoapClient;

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

public class TaskBoardConfigurationsWizard extends Wizard
{
  // data variables
  private ProjectSite projectSite;
  private SoapClient connector;
  private TaskBoardConfiguration[] taskBoardConfigurations;
  private Set<IGalroToSite> trackers;
  private Map<String, Field[]> fieldsMap;
  private Exception exception;
  private TaskBoardConfigurationsWizardPage configurationPage;

  public TaskBoardConfigurationsWizard(ProjectSite projectSite)
  {
    super();

    this.projectSite = projectSite;
    // The connector is created once, when the wizard is built, and is shared with the page through
    // getConnector.
    this.connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
  }

  public void addPages()
  {
    super.addPages();
    setWindowTitle(Messages.TaskBoardConfigurationsWizard_0);
    configurationPage = new TaskBoardConfigurationsWizardPage();
    addPage(configurationPage);
  }

  public boolean performFinish()
  {
    exception = null;
    // Reads the page's configurations and uploads them while showing a busy cursor. Any exception
    // is captured in the field rather than thrown, so the code after showWhile can report it.
    BusyIndicator.showWhile(Display.getDefault(), new Runnable()
    {
      public void run()
      {
        try
        {
          taskBoardConfigurations = configurationPage.getTaskBoardConfigurations();
          connector.setTaskBoardConfiguration(projectSite.getProjectId(), taskBoardConfigurations);
        }
        catch (Exception e)
        {
          exception = e;
        }
      }
    });
    if (exception != null)
    {
      Activator.handleError(exception);
      MessageDialog.openError(getShell(), Messages.TaskBoardConfigurationsWizard_1, exception.getMessage());
    }
    else
    {
      refreshBoards();
    }
    // Returning false on failure keeps the wizard open so the user can retry or cancel.
    if (exception == null)
      return true;
    else
      return false;
  }

  /**
   * Scans the editors of the active workbench page. Editors that are not restored return null from
   * getEditor(false) and are skipped. For each task board editor on this project, it applies the
   * first saved configuration whose original id equals the editor's current configuration id, then
   * reloads the editor's artifacts and planning folder and redraws its selected board. For
   * example, an editor showing X matches a configuration renamed from X to Y.
   */
  public void refreshBoards()
  {
    // updating task board
    IEditorPart editor = null;
    for (IEditorReference editorReference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences())
    {

      editor = editorReference.getEditor(false);
      if (editor != null)
      {
        IEditorInput editorInput = editor.getEditorInput();
        if (editorInput instanceof PlanningFolderEditorInput)
        {
          PlanningFolderEditorInput planningFolderEditorInput = (PlanningFolderEditorInput)editorInput;

          if (planningFolderEditorInput.getPlanningFolderSite().getProjectId().equals(projectSite.getProjectId())
            && editor instanceof TaskBoardEditor)
          {
            TaskBoardEditor taskBoardEditor = (TaskBoardEditor)editor;
            TaskBoardConfiguration editorConfiguration = taskBoardEditor.getTaskBoardConfiguration();
            for (TaskBoardConfiguration configuration : taskBoardConfigurations)
            {
              if (configuration.getOriginalId().equals(editorConfiguration.getId()))
              {
                taskBoardEditor.setTaskBoardConfiguration(configuration);
                taskBoardEditor.refreshArtifacts();
                taskBoardEditor.refreshPlanningFolder(taskBoardEditor.getSelectedId());
                taskBoardEditor.showTaskBoard(taskBoardEditor.getSelectedId(), false);
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returning false keeps the wizard open when the user declines to discard unsaved edits.
   */
  public boolean performCancel()
  {
    if (configurationPage.isDirty())
    {
      if (!MessageDialog.openQuestion(getShell(), Messages.TaskBoardConfigurationsWizard_2,
        Messages.TaskBoardConfigurationsWizard_3))
      {
        return false;
      }
    }
    return super.performCancel();
  }

  /**
   * Asks the dialog to provide a progress monitor area, which the page needs to show progress when
   * it runs operations through getContainer().run.
   */
  public boolean needsProgressMonitor()
  {
    return true;
  }

  public SoapClient getConnector()
  {
    return connector;
  }

  public ProjectSite getProjectSite()
  {
    return projectSite;
  }

  public TaskBoardConfiguration[] getTaskBoardConfigurations()
  {
    return taskBoardConfigurations;
  }

  public void setTaskBoardConfigurations(TaskBoardConfiguration[] taskBoardConfigurations)
  {
    this.taskBoardConfigurations = taskBoardConfigurations;
  }

  public Set<IGalroToSite> getTrackers()
  {
    return trackers;
  }

  public void setTrackers(Set<IGalroToSite> trackers)
  {
    this.trackers = trackers;
  }

  public Map<String, Field[]> getFieldsMap()
  {
    return fieldsMap;
  }

  public void setFieldsMap(Map<String, Field[]> fieldsMap)
  {
    this.fieldsMap = fieldsMap;
  }
}
