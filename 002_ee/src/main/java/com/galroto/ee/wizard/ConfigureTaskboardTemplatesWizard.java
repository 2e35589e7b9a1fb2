/*
 * Edits the story templates of one task board configuration and pushes the result to the open task
 * board editors of the same project. The constructor fetches the project's configurations from the
 * server and keeps the stored copy whose id matches the one passed in, falling back to the passed
 * object when none matches. The templates page supplies the new template list. performFinish
 * fetches the list again, replaces the templates on the matching entry and writes the whole array
 * back. It then hands that entry to each open TaskBoardEditor.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.editor.PlanningFolderEditorInput;
import com.galroto.ee.editor.TaskBoardEditor;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard for configuring story templates on task board
 */
public class ConfigureTaskboardTemplatesWizard extends Wizard {

    private ProjectSite projectSite;
    private SoapClient connector;
    /**
     * Server copy matched by id when one exists, otherwise the object given to the constructor;
     * after a successful finish it holds the freshly fetched entry that was written back.
     */
    private TaskBoardConfiguration configuration;
    private Exception exception;
    private ConfigureTaskBoardWizardTemplatesPage templatesPage; 

    public ConfigureTaskboardTemplatesWizard(final ProjectSite projectSite, final TaskBoardConfiguration configuration) {
        this.projectSite = projectSite;

        this.connector = SoapClient
                .getSoapClient(projectSite.getSourceForgeSite());
        
        // The server lookup runs inside BusyIndicator so the UI shows a busy cursor while the
        // remote call blocks the display thread.
        BusyIndicator.showWhile(Display.getDefault(),
                new Runnable() {
                    public void run() {
                    	try{
	                    	TaskBoardConfiguration[] configurations = 
	                    		connector.getTaskBoardConfigurations(projectSite.getProjectId());	                    	
	                    	for (final TaskBoardConfiguration checkConfiguration : configurations) {
	                    		if (checkConfiguration.getId().equals(configuration.getId())){
	                    			ConfigureTaskboardTemplatesWizard.this.configuration = checkConfiguration;
	                    			break;
	                    		}
	                    	}
	                    	// Still null here only when no fetched configuration had the same id,
	                    	// so the caller's object is used instead.
	                    	if (ConfigureTaskboardTemplatesWizard.this.configuration == null){
	                    		ConfigureTaskboardTemplatesWizard.this.configuration = configuration;
	                    	}
                    	}
                    	catch (RemoteException e){
                    		Activator.handleError(e);
                    	}
                    }
                });
    }

    public void addPages() {
        super.addPages();

        setWindowTitle(Messages.ConfigureTaskboardWizard_0);

        templatesPage = new ConfigureTaskBoardWizardTemplatesPage();
        addPage(templatesPage);
    }
    
    /**
     * Record configuration and pass it to the open task board editors of the project
     */
    public boolean performFinish() {
        // Cleared first because the field carries the outcome out of the Runnable and decides the
        // return value below.
        exception = null;
        BusyIndicator.showWhile(Display.getDefault(),
                new Runnable() {
                    public void run() {
                        try {
                        	TaskBoardConfiguration[] configurations = 
	                    		connector.getTaskBoardConfigurations(projectSite.getProjectId());	                    	
	                    	for (final TaskBoardConfiguration checkConfiguration : configurations) 
	                    	{
	                    		if (checkConfiguration.getId().equals(configuration.getId())){
	                    			ConfigureTaskboardTemplatesWizard.this.configuration = checkConfiguration;
	                    			// Templates are cleared before adding so the entry ends with
	                    			// exactly the page's list; with an empty list the entry is
	                    			// left with no templates and setVersion is never reached.
	                    			checkConfiguration.clearStoryTemplates();
	                    			List<TaskBoardStoryTemplate> storyTemplates =  templatesPage.getStoryTemplates();
	                        		for (TaskBoardStoryTemplate storyTemplate : storyTemplates) {
	                        			checkConfiguration.addStoryTemplate(storyTemplate);
	        							checkConfiguration.setVersion(1);
	        						}
	                        		break;
	                    		}
	                    	}
	                    	// The full fetched array is written back, so configurations other than
	                    	// the matched one go to the server as they were read; if no id
	                    	// matched, nothing in it changed.
	                    	connector.setTaskBoardConfiguration(projectSite.getProjectId(), configurations);
	                    } catch (Exception e) {
                        	ConfigureTaskboardTemplatesWizard.this.exception = e;
                        }
                    }
                });
        
        if (exception == null){
	        // Only editors in the active workbench page are updated, and only TaskBoardEditors
	        // whose PlanningFolderEditorInput belongs to this wizard's project.
	        IEditorReference[] editorReferences = PlatformUI.getWorkbench()
	        	.getActiveWorkbenchWindow().getActivePage().getEditorReferences();
	    	for(IEditorReference editorReference : editorReferences) {
	    		// Passing false does not restore editors that were never instantiated; those
	    		// return null and are skipped.
	    		IEditorPart editor = editorReference.getEditor(false);
	    		if (editor != null) {
	    			IEditorInput editorInput = editor.getEditorInput();
	    			if (editorInput instanceof PlanningFolderEditorInput) {
	                    PlanningFolderEditorInput planningFolderEditorInput = (PlanningFolderEditorInput)editorInput;
	                    if (planningFolderEditorInput.getPlanningFolderSite().getProjectId().equals(projectSite.getProjectId())){
	                    	if (editor instanceof TaskBoardEditor) {
	                    		TaskBoardEditor taskBoardEditor = (TaskBoardEditor)editor;
	                    	    taskBoardEditor.setTaskBoardConfiguration(configuration);
	                    	}
	                    }
	    			}
	    		}
	    	}
        }
        else {
        	Activator.handleError(exception);
            // Returning false below keeps the wizard open so the user can retry after seeing the
            // error.
            MessageDialog.openError(getShell(), Messages.ConfigureTaskboardWizard_3, exception.getMessage());
        }
        if (exception == null) {
            return true;
        } else {
            return false;
        }
        
            
    }
    
    /**
     * Check for dirty state before closing dialog
     */
    
    public boolean performCancel(){
    	// When the templates page has unsaved edits the user must confirm; answering no returns
    	// false and the wizard stays open.
    	if (templatesPage.isDirty()){
    		return MessageDialog.openQuestion(getShell(), Messages.ConfigureTaskboardTemplatesWizard_0, 
    				Messages.ConfigureTaskboardTemplatesWizard_1) && 
                super.performCancel();
    	} 
    	else {
    		return super.performCancel();
    	}
    }


	/**
	 * Read by callers after the wizard closes to obtain the configuration the editors were given.
	 */
	public TaskBoardConfiguration getConfiguration() {
		return configuration;
	}

}
