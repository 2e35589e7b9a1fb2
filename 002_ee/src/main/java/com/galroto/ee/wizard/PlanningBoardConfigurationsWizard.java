/*
 * Runs a single-page wizard that edits a project's planning board configurations and saves them to
 * the server through a SOAP client built from the project's site. On finish, the page's
 * configurations are sent under a busy cursor. If saving succeeds, each open planning board editor
 * for the same project receives the saved configuration whose original id matches the editor's
 * configuration id. Such an editor has its tracker cache flushed and artifacts refreshed only when
 * the tracker list changed. Cancel asks for confirmation while the page has unsaved edits.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.editor.PlanningBoardEditor;
import com.galroto.ee.editor.PlanningFolderEditorInput;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardTracker;
import com.galroto.ee.webclient.SoapClient;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

public class PlanningBoardConfigurationsWizard extends Wizard {

    private ProjectSite projectSite;
    private SoapClient connector;
    private PlanningBoardConfiguration[] planningBoardConfigurations;
    private Exception exception;

    private PlanningBoardConfigurationsWizardPage configurationPage;

    public PlanningBoardConfigurationsWizard(ProjectSite projectSite) {
        this.projectSite = projectSite;
        // One connector is resolved per wizard, and getConnector exposes it.
        this.connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
    }

    @Override
    public void addPages() {
        super.addPages();
        setWindowTitle("Planning Board Configurations"); //$NON-NLS-1$
        configurationPage = new PlanningBoardConfigurationsWizardPage();
        addPage(configurationPage);
    }

    @Override
    public boolean performFinish() {
        // Cleared so that only a failure from this save decides the outcome.
        exception = null;
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            @Override
            public void run() {
                try {
                    // Reading the page and saving both run inside the try, so a failure in either
                    // is captured and reported below.
                    planningBoardConfigurations = configurationPage
                            .getPlanningBoardConfigurations();
                    connector.setPlanningBoardConfiguration(projectSite.getProjectId(),
                            planningBoardConfigurations);
                } catch (Exception e) {
                    exception = e;
                }
            }
        });
        if (exception == null) {
            // update any opened editors
            IEditorReference[] editorReferences = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage()
                    .getEditorReferences();
            for (IEditorReference editorReference : editorReferences) {
                // Passing false leaves editors that have not been restored alone; they return null
                // and are skipped.
                IEditorPart editor = editorReference.getEditor(false);
                if (editor != null) {
                    IEditorInput editorInput = editor.getEditorInput();
                    if (editorInput instanceof PlanningFolderEditorInput) {
                        PlanningFolderEditorInput planningFolderEditorInput = (PlanningFolderEditorInput) editorInput;
                        if (planningFolderEditorInput.getPlanningFolderSite()
                                .getProjectId().equals(projectSite.getProjectId())) {
                            if (editor instanceof PlanningBoardEditor) {
                                PlanningBoardEditor planningBoardEditor = (PlanningBoardEditor) editor;
                                PlanningBoardConfiguration editorConfiguration = planningBoardEditor
                                        .getPlanningBoardConfiguration();
                                for (PlanningBoardConfiguration configuration : planningBoardConfigurations) {
                                    // The saved configuration's original id is compared with the
                                    // id the editor currently shows. This lets an editor find its
                                    // configuration even if the edit changed the id.
                                    if (configuration.getOriginalId().equals(
                                            editorConfiguration.getId())) {
                                        planningBoardEditor
                                                .setPlanningBoardConfiguration(configuration);
                                        // When the tracker lists are unchanged, only the
                                        // configuration and display are updated, avoiding a cache
                                        // flush and artifact refresh.
                                        if (!trackersMatch(editorConfiguration, configuration)) {
                                            // flush tracker cache
                                            planningBoardEditor.setTrackerSites(null);
                                            // tell editor to update artifact
                                            // objects in the new trackers
                                            planningBoardEditor.refreshArtifacts();
                                        }
                                        // update editor
                                        planningBoardEditor.showPlanningBoard();
                                        // At most one saved configuration is applied to each
                                        // editor.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Activator.handleError(exception);
            MessageDialog.openError(getShell(), "Configure Planning Board", //$NON-NLS-1$
                    exception.getMessage());
        }
        // Returning false on failure keeps the wizard open so the user can retry or cancel.
        return exception == null ? true : false;
    }

    @Override
    public boolean performCancel() {
        // Without unsaved edits, cancel proceeds with no prompt.
        if (configurationPage.isDirty()) {
            if (!MessageDialog
                    .openQuestion(getShell(),
                            "Configure Planning Board", //$NON-NLS-1$
                            "Exit without saving changes to Planning Board configuration?")) { //$NON-NLS-1$
                return false;
            }
        }
        return super.performCancel();
    }

    @Override
    public boolean needsProgressMonitor() {
        return true;
    }

    public SoapClient getConnector() {
        return connector;
    }

    public ProjectSite getProjectSite() {
        return projectSite;
    }

    /**
     * Compares tracker ids position by position, so order matters. Lists [A, B] and [B, A] do not
     * match, which causes a refresh; lists of different lengths fail at once.
     */
    private boolean trackersMatch(PlanningBoardConfiguration configuration1,
            PlanningBoardConfiguration configuration2) {
        List<PlanningBoardTracker> trackers1 = configuration1.getTrackers();
        List<PlanningBoardTracker> trackers2 = configuration2.getTrackers();
        if (trackers1.size() != trackers2.size()) {
            return false;
        }
        for (int i = 0; i < trackers1.size(); ++i) {
            PlanningBoardTracker tracker1 = trackers1.get(i);
            PlanningBoardTracker tracker2 = trackers2.get(i);
            if (!tracker1.getTrackerId().equals(tracker2.getTrackerId())) {
                return false;
            }
        }
        return true;
    }

}
