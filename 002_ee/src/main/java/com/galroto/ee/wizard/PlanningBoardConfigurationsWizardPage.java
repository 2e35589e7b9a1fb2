/*
 * Lists a project's planning board configurations in a one-column table and lets the user add,
 * change, delete or copy them before the surrounding wizard saves the result. The list is fetched
 * through the wizard's SOAP connector the first time the page becomes visible, and the page asks
 * the server to create a default configuration when none exists. Each edit runs in a child
 * PlanningBoardConfigurationWizard dialog. The edit helpers then rebuild and sort the array in
 * place, set the dirty flag and mark the page complete, and the viewer is refreshed from that
 * array.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PlanningBoardConfigurationsWizardPage extends WizardPage
{
  // Widgets
  private Table table;
  private TableViewer viewer;
  private Button addButton;
  private Button changeButton;
  private Button deleteButton;
  private Button copyButton;

  // state variables
  private boolean dirty = false;
  /**
   * Shared between the fetch runnable and getPlanningBoardConfigurations; it holds whatever failed
   * during the last fetch and decides which error message the page shows.
   */
  private Exception exception;

  // data variables
  private PlanningBoardConfiguration[] planningBoardConfigurations;

  /**
   * One entry per table column; createControl indexes this array and columnLayouts with the same
   * counter, so both must keep the same length.
   */
  private String[] columnHeaders = new String[] { "" };
  /**
   * Weight 450 with a 450-pixel minimum width, resizable, so the single column fills the table.
   */
  private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(450, 450, true) };

  public PlanningBoardConfigurationsWizardPage()
  {
    super("mainPage", "Planning Board Configurations", //$NON-NLS-1$
      Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$
  }

  /**
   * Builds the table and its viewer above a centred row of four equal-width buttons, then wires
   * selection and double-click handlers. Change, Delete and Copy start disabled until a row is
   * selected.
   */
  public void createControl(final Composite parent)
  {
    Composite outerContainer = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    outerContainer.setLayout(layout);
    outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // SWT.MULTI allows several rows to be selected, which the Delete handler relies on; Change and
    // Copy act only on a single row.
    table = new Table(outerContainer, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    table.setLinesVisible(true);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
    gd.widthHint = 500;
    gd.heightHint = 200;
    table.setLayoutData(gd);
    TableLayout tableLayout = new TableLayout();
    for (int i = 0; i < columnHeaders.length; i++)
    {
      tableLayout.addColumnData(columnLayouts[i]);
      TableColumn tc = new TableColumn(table, SWT.NONE, i);
      tc.setResizable(columnLayouts[i].resizable);
      tc.setText(columnHeaders[i]);
    }
    table.setLayout(tableLayout);
    table.setHeaderVisible(false);

    viewer = new TableViewer(table);
    viewer.setContentProvider(new ConfigurationContentProvider());
    viewer.setLabelProvider(new ConfigurationLabelProvider());
    // The content provider ignores its input and reads the planningBoardConfigurations field, so
    // any non-null input works here.
    viewer.setInput(this);

    Composite buttonGroup = new Composite(outerContainer, SWT.NONE);
    GridLayout buttonLayout = new GridLayout();
    buttonLayout.numColumns = 4;
    buttonLayout.makeColumnsEqualWidth = true;
    buttonGroup.setLayout(buttonLayout);
    buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
    addButton = new Button(buttonGroup, SWT.PUSH);
    addButton.setText("Add...");
    addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // A null configuration opens the child wizard for a new entry; on OK its result is
        // appended and the array re-sorted.
        PlanningBoardConfigurationWizard wizard = new PlanningBoardConfigurationWizard(
          ((PlanningBoardConfigurationsWizard)getWizard()).getProjectSite(), null);
        WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
        if (wizardDialog.open() == IDialogConstants.OK_ID)
        {
          addPlanningBoardConfiguration(wizard.getPlanningBoardConfiguration());
          viewer.refresh();
        }
      }
    });
    changeButton = new Button(buttonGroup, SWT.PUSH);
    changeButton.setText("Change...");
    changeButton.setEnabled(false);
    changeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    changeButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        changePlanningBoardConfiguration();
        viewer.refresh();
      }
    });
    deleteButton = new Button(buttonGroup, SWT.PUSH);
    deleteButton.setText("Delete...");
    deleteButton.setEnabled(false);
    deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    deleteButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        String message;
        // With exactly one row selected, the prompt names its id; with two or more it uses a
        // generic plural question.
        if (selection.size() == 1)
        {
          PlanningBoardConfiguration configuration = (PlanningBoardConfiguration)selection.getFirstElement();
          message = "Are you sure you want to delete " + configuration.getId() + "?"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
          message = "Are you sure you want to delete the selected planning board configurations?";
        }
        if (!MessageDialog.openQuestion(getShell(), "Delete Planning Board Configuration", message))
        {
          return;
        }
        // Copies the selection into a list because deletePlanningBoardConfiguration filters with
        // List.contains, which compares by equals.
        List<PlanningBoardConfiguration> deleteList = new ArrayList<PlanningBoardConfiguration>();
        for (Object object : selection.toArray())
        {
          deleteList.add((PlanningBoardConfiguration)object);
        }
        deletePlanningBoardConfiguration(deleteList);
        viewer.refresh();
      }
    });
    copyButton = new Button(buttonGroup, SWT.PUSH);
    copyButton.setText("Copy...");
    copyButton.setEnabled(false);
    copyButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    copyButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        // Returns early if nothing is selected.
        if (selection.isEmpty())
          return;
        PlanningBoardConfiguration planningBoardConfiguration = (PlanningBoardConfiguration)selection.getFirstElement();
        PlanningBoardConfiguration clone = planningBoardConfiguration.clone();
        // The clone's id is blanked before the dialog opens. The result is added as a new entry,
        // so the source configuration stays in the list unchanged.
        clone.setId(""); //$NON-NLS-1$
        PlanningBoardConfigurationWizard wizard = new PlanningBoardConfigurationWizard(
          ((PlanningBoardConfigurationsWizard)getWizard()).getProjectSite(), clone);
        WizardDialog wizardDialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
        if (wizardDialog.open() == IDialogConstants.OK_ID)
        {
          addPlanningBoardConfiguration(wizard.getPlanningBoardConfiguration());
          viewer.refresh();
        }
      }
    });
    // Keeps button states in step with the selection, so each handler's cast of the selected
    // element to PlanningBoardConfiguration applies to a row. For example, two rows selected
    // enable only Delete.
    table.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        changeButton.setEnabled(selection.size() == 1);
        copyButton.setEnabled(selection.size() == 1);
        deleteButton.setEnabled(!selection.isEmpty());
      }
    });
    // A double-click or Enter on a row opens the same change dialog as the Change button.
    viewer.addOpenListener(new IOpenListener()
    {
      public void open(OpenEvent event)
      {
        changePlanningBoardConfiguration();
      }
    });

    setMessage("Add, change or delete Planning Board configurations.");
    // The page stays incomplete until add, change or delete runs, because each of those methods
    // calls setPageComplete(true).
    setPageComplete(false);
    setControl(outerContainer);
  }

  /**
   * Maps each configuration to its id in column 0 and an empty string in any other column, with no
   * image.
   */
  static class ConfigurationLabelProvider extends LabelProvider implements ITableLabelProvider
  {
    public String getColumnText(Object element, int columnIndex)
    {
      PlanningBoardConfiguration configuration = (PlanningBoardConfiguration)element;
      switch (columnIndex)
      {
      case 0:
        return configuration.getId();
      default:
        return ""; //$NON-NLS-1$
      }
    }

    public Image getColumnImage(Object element, int columnIndex)
    {
      return null;
    }
  }

  class ConfigurationContentProvider implements IStructuredContentProvider
  {
    public void dispose()
    {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    /**
     * Returns an empty array until the first fetch so the viewer can render before setVisible
     * loads the data; afterwards it returns the live field, which the edit helpers replace.
     */
    public Object[] getElements(Object obj)
    {
      if (planningBoardConfigurations == null)
      {
        return new PlanningBoardConfiguration[0];
      }
      return planningBoardConfigurations;
    }
  }

  /**
   * Copies the current array into a list, appends the new configuration and writes back a new
   * sorted array. Arrays.sort uses the elements' natural ordering, so PlanningBoardConfiguration
   * must be Comparable.
   */
  private void addPlanningBoardConfiguration(PlanningBoardConfiguration planningBoardConfiguration)
  {
    dirty = true;
    setPageComplete(true);
    List<PlanningBoardConfiguration> configurationList = new ArrayList<PlanningBoardConfiguration>();
    for (PlanningBoardConfiguration configuration : planningBoardConfigurations)
    {
      configurationList.add(configuration);
    }
    configurationList.add(planningBoardConfiguration);
    planningBoardConfigurations = new PlanningBoardConfiguration[configurationList.size()];
    configurationList.toArray(planningBoardConfigurations);
    Arrays.sort(planningBoardConfigurations);
  }

  /**
   * Replaces oldConfiguration by reference identity rather than equals, then appends the
   * replacement and re-sorts. For example, [A, B, C] with B replaced by B2 becomes [A, C, B2]
   * before sorting.
   */
  private void changePlanningBoardConfiguration(PlanningBoardConfiguration oldConfiguration,
      PlanningBoardConfiguration newConfiguration)
  {
    dirty = true;
    setPageComplete(true);
    List<PlanningBoardConfiguration> configurationList = new ArrayList<PlanningBoardConfiguration>();
    for (PlanningBoardConfiguration configuration : planningBoardConfigurations)
    {
      // When the matching entry is skipped, the replacement takes that entry's original id, but
      // only if it has none of its own.
      if (configuration != oldConfiguration)
      {
        configurationList.add(configuration);
      }
      else
      {
        // setting original id
        if (newConfiguration.getOriginalId() == null)
          newConfiguration.setOriginalId(configuration.getOriginalId());
      }
    }
    configurationList.add(newConfiguration);
    planningBoardConfigurations = new PlanningBoardConfiguration[configurationList.size()];
    configurationList.toArray(planningBoardConfigurations);
    Arrays.sort(planningBoardConfigurations);
  }

  /**
   * Keeps every configuration not equal to one in the list and writes back a new sorted array.
   * Duplicates in the list have no further effect.
   */
  private void deletePlanningBoardConfiguration(List<PlanningBoardConfiguration> configurations)
  {
    dirty = true;
    setPageComplete(true);
    List<PlanningBoardConfiguration> configurationList = new ArrayList<PlanningBoardConfiguration>();
    for (PlanningBoardConfiguration configuration : planningBoardConfigurations)
    {
      if (!configurations.contains(configuration))
      {
        configurationList.add(configuration);
      }
    }
    planningBoardConfigurations = new PlanningBoardConfiguration[configurationList.size()];
    configurationList.toArray(planningBoardConfigurations);
    Arrays.sort(planningBoardConfigurations);
  }

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    // A null array means the page has never loaded. Later visits keep the user's unsaved edits
    // instead of refetching.
    if (visible && planningBoardConfigurations == null)
    {
      // only get configurations the first time the page is made visible
      planningBoardConfigurations = getPlanningBoardConfigurations();
      viewer.refresh();
    }
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Fetches the configurations only when the field is null; otherwise it returns the cached array,
   * including any edits. The fetch runs through the wizard container's progress dialog, and on
   * failure the array becomes empty and the page shows an error message.
   */
  public PlanningBoardConfiguration[] getPlanningBoardConfigurations()
  {
    if (planningBoardConfigurations == null)
    {
      exception = null;
      IRunnableWithProgress runnable = new IRunnableWithProgress()
      {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
          String taskName = "Retrieving planning board configurations";
          monitor.setTaskName(taskName);
          monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
          monitor.subTask(""); //$NON-NLS-1$
          SoapClient connector = ((PlanningBoardConfigurationsWizard)getWizard()).getConnector();
          try
          {
            // The first request passes false. If the server returns nothing or an empty array, it
            // creates a default configuration and requests again with true.
            planningBoardConfigurations = connector.getPlanningBoardConfigurations(((PlanningBoardConfigurationsWizard) getWizard()).getProjectSite().getProjectId(), false);
            if (planningBoardConfigurations == null || planningBoardConfigurations.length == 0) {
            	connector.createDefaultPlanningBoardConfiguration(((PlanningBoardConfigurationsWizard) getWizard()).getProjectSite().getProjectId(), true);
            	planningBoardConfigurations = connector.getPlanningBoardConfigurations(((PlanningBoardConfigurationsWizard) getWizard()).getProjectSite().getProjectId(), true);
            }
          }
          catch (Exception e)
          {
            // A server failure leaves an empty array rather than null, so the page does not retry
            // when it is shown again.
            exception = e;
            planningBoardConfigurations = new PlanningBoardConfiguration[0];
          }
          monitor.done();
        }
      };
      try
      {
        // fork=true runs the runnable off the UI thread, and cancelable=false hides the Cancel
        // button. Exceptions thrown by the container are logged and stored in the same field.
        getContainer().run(true, false, runnable);
      }
      catch (Exception e)
      {
        com.galroto.desktop.Activator.handleError(e);
        exception = e;
      }
      // The message is set or cleared after every fetch, so a successful retry removes an earlier
      // error.
      if (exception != null)
      {
        setErrorMessage("An unexpected error occurred while getting planning board configurations.  See error log for details.");
      }
      else
      {
        setErrorMessage(null);
      }
    }
    return planningBoardConfigurations;
  }

  /**
   * Opens the child wizard on the single selected configuration and, on OK, swaps the edited
   * result into the array. Cancelling the dialog leaves the array and the dirty flag untouched.
   */
  private void changePlanningBoardConfiguration()
  {
    IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
    if (selection.isEmpty())
      return;
    PlanningBoardConfiguration planningBoardConfiguration = (PlanningBoardConfiguration)selection.getFirstElement();
    PlanningBoardConfigurationWizard wizard = new PlanningBoardConfigurationWizard(
      ((PlanningBoardConfigurationsWizard) getWizard()).getProjectSite(), planningBoardConfiguration);
    WizardDialog wizardDialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
    if (wizardDialog.open() == IDialogConstants.OK_ID)
    {
      // only mark as dirty if the wizard was finished
      dirty = true;
      // The result carries the id the configuration had before any renames: the old entry's own id
      // on its first edit, or its stored original id on later edits. For example, renaming X to Y
      // and then Y to Z keeps X.
      PlanningBoardConfiguration newConfiguration = wizard.getPlanningBoardConfiguration();
      // keeping track of original configuration names
      if (planningBoardConfiguration.getOriginalId() == null)
        newConfiguration.setOriginalId(planningBoardConfiguration.getId());
      else
        newConfiguration.setOriginalId(planningBoardConfiguration.getOriginalId());

      // Passes the instance taken from the selection so the identity check in the two-argument
      // overload finds and removes it.
      changePlanningBoardConfiguration(planningBoardConfiguration, newConfiguration);
      viewer.refresh();
    }
  }
}
