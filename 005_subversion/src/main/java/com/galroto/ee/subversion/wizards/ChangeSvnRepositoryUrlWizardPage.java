/*
 * Builds a wizard page with two radio choices: a read-only default root URL taken from the site,
 * or a table of custom root URLs edited with add, change and delete buttons. The starting state
 * comes from the site's Subversion preferences, which are keyed by the default URL, so
 * setDefaultSvnRepository must fill the text field before setCustomSvnRepository runs. One shared
 * selection listener branches on the event source to keep button enablement and page completion in
 * step. The owning wizard reads getDefaultUrl and getSvnRepositoryUrl when it finishes.
 */
package com.galroto.ee.subversion.wizards;

import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.subversion.SourceForgeSubversionRepositorySite;
import com.galroto.ee.subversion.dialogs.NewRootUrlDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.Preferences;
import org.tigris.subversion.subclipse.ui.SVNUIPlugin;

public class ChangeSvnRepositoryUrlWizardPage extends WizardPage {

  private Button svnRepositoryDefaultButton;

  private Button svnRepositoryCustomButton;

  private Text svnRepositoryDefaultText;

  private Table table;

  private TableViewer viewer;

  private Button addButton;

  private Button changeButton;

  private Button deleteButton;

  /**
   * Parallel to columnLayouts: the column loop indexes both arrays by columnHeaders.length, so
   * they must stay the same length.
   */
  private String[] columnHeaders = new String[] { "Root URL" }; //$NON-NLS-1$

  private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(450, 450, true) };

  /**
   * The title shown is the repository name, and the banner image comes from the SVN UI plugin's
   * image registry.
   */
  public ChangeSvnRepositoryUrlWizardPage(String repositoryName) {
    super("urlPage", repositoryName, SVNUIPlugin.getPlugin().getImageDescriptor("wizban/newlocation_wizban.gif")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    composite.setLayout(layout);
    GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL
        | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
    composite.setLayoutData(data);
    
    Group svnGroup = new Group(composite, SWT.NONE);
    svnGroup.setText("SVN repository root URL:");
    GridLayout svnLayout = new GridLayout();
    svnLayout.numColumns = 2;
    svnGroup.setLayout(svnLayout);
    svnGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    svnRepositoryDefaultButton = new Button(svnGroup, SWT.RADIO);
    svnRepositoryDefaultButton.setText(Messages.ChangeSvnRepositoryUrlDialog_default);
    svnRepositoryDefaultText = new Text(svnGroup, SWT.BORDER);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.widthHint = 400;
    svnRepositoryDefaultText.setLayoutData(gd);
    // Must run before setCustomSvnRepository, whose preferences lookup is keyed by this text
    // field's value.
    setDefaultSvnRepository();
    svnRepositoryDefaultText.setEditable(false);
    svnRepositoryCustomButton = new Button(svnGroup, SWT.RADIO);
    svnRepositoryCustomButton.setText(Messages.ChangeSvnRepositoryUrlDialog_custom);
    gd = new GridData();
    gd.horizontalSpan = 2;
    svnRepositoryCustomButton.setLayoutData(gd);

    table = new Table(svnGroup, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
    table.setLinesVisible(true);
    gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL
        | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
    gd.widthHint = 500;
    gd.heightHint = 200;
    gd.horizontalSpan = 2;
    table.setLayoutData(gd);

    TableLayout tableLayout = new TableLayout();
    for (int i = 0; i < columnHeaders.length; i++) {
      tableLayout.addColumnData(columnLayouts[i]);
      TableColumn tc = new TableColumn(table, SWT.NONE, i);
      tc.setResizable(columnLayouts[i].resizable);
      tc.setText(columnHeaders[i]);
    }

    table.setLayout(tableLayout);
    table.setHeaderVisible(true);

    // ArrayContentProvider with a plain LabelProvider makes each row's data the URL string itself,
    // which is why later code reads item.getData() as the URL.
    viewer = new TableViewer(table);
    viewer.setContentProvider(new ArrayContentProvider());
    viewer.setLabelProvider(new LabelProvider());

    Composite buttonComposite = new Composite(svnGroup, SWT.NONE);
    GridLayout buttonLayout = new GridLayout();
    buttonLayout.numColumns = 3;
    buttonLayout.makeColumnsEqualWidth = true;
    buttonComposite.setLayout(buttonLayout);
    gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    gd.horizontalSpan = 2;
    buttonComposite.setLayoutData(gd);

    addButton = new Button(buttonComposite, SWT.PUSH);
    addButton.setText(Messages.ChangeSvnRepositoryUrlWizardPage_1);
    addButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    changeButton = new Button(buttonComposite, SWT.PUSH);
    changeButton.setText(Messages.ChangeSvnRepositoryUrlWizardPage_2);
    changeButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    deleteButton = new Button(buttonComposite, SWT.PUSH);
    deleteButton.setText(Messages.ChangeSvnRepositoryUrlWizardPage_3);
    deleteButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

    // Sets the radio buttons and control enablement from the saved preferences. It runs after
    // every widget exists and before the listeners are attached, so the listener below does not
    // react to this starting state.
    setCustomSvnRepository();

    // The radio buttons, the table and the three push buttons share this listener. It branches on
    // the event source, and the final branch covers both radio buttons and row selection in the
    // table.
    SelectionListener selectionListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == addButton || e.getSource() == changeButton) {
          String rootUrl = null;
          if (e.getSource() == changeButton) {
            // The change button is enabled only when exactly one row is selected, so the first
            // element is the row being edited.
            rootUrl = ((IStructuredSelection) viewer.getSelection()).getFirstElement().toString();
          }
          openUrlDialog(rootUrl);
          // Only adding can change whether the table is empty, because a change always puts the
          // edited URL back and so never drops the row count to zero.
          if (e.getSource() == addButton)
            setPageComplete(canFinish());
        } else if(e.getSource() == deleteButton) {
          List<String> deleteUrls = new ArrayList<String>();
          // Collects every selected row, since the table allows multiple selection.
          Iterator iter = ((IStructuredSelection) viewer.getSelection()).iterator();
          while (iter.hasNext()) {
            deleteUrls.add((String) iter.next());
          }
          // Replacing the input clears the selection, so change and delete stay disabled until the
          // user selects rows again.
          viewer.setInput(deleteUrls(deleteUrls));
          changeButton.setEnabled(false);
          deleteButton.setEnabled(false);
          setPageComplete(canFinish());
        } else {
          table.setEnabled(svnRepositoryCustomButton.getSelection());
          addButton.setEnabled(svnRepositoryCustomButton.getSelection());
          // Change needs exactly one selected row, delete needs at least one, and both also
          // require the custom choice.
          changeButton.setEnabled(svnRepositoryCustomButton.getSelection() && ((IStructuredSelection) viewer.getSelection()).size() == 1);
          deleteButton.setEnabled(svnRepositoryCustomButton.getSelection() && !(viewer.getSelection().isEmpty()));
          if (svnRepositoryCustomButton.getSelection())
            table.setFocus();
          setPageComplete(canFinish());
        }
      }

    };
    svnRepositoryDefaultButton.addSelectionListener(selectionListener);
    svnRepositoryCustomButton.addSelectionListener(selectionListener);
    table.addSelectionListener(selectionListener);
    addButton.addSelectionListener(selectionListener);
    changeButton.addSelectionListener(selectionListener);
    deleteButton.addSelectionListener(selectionListener);
    // Opening a row, for example by double-clicking it, edits that row just as the change button
    // does.
    viewer.addOpenListener(new IOpenListener() {
      public void open(OpenEvent event) {
        openUrlDialog(((IStructuredSelection) viewer.getSelection()).getFirstElement().toString());
      }
    });
    setMessage(Messages.ChangeSvnRepositoryUrlWizardPage_4);
    setControl(composite);
 
  }
  
  /**
   * Passing null adds a URL, and passing an existing one replaces it. On OK the table is rebuilt
   * without the old entry and without any row equal to the new one; then the new URL is added and
   * the array is sorted, so duplicates collapse: rows [a, b] with a changed to b end as [b]. A
   * cancelled dialog leaves the table as it was.
   */
  private void openUrlDialog(String rootUrl) {
    List<String> urls = new ArrayList<String>();
    NewRootUrlDialog dialog = new NewRootUrlDialog(getShell(), rootUrl);
    if (dialog.open() == Dialog.OK) {
      String newRootUrl = dialog.getRootUrl();
      for (TableItem item : table.getItems()) {
        if (!item.getData().equals(rootUrl) && !item.getData().equals(newRootUrl))
          urls.add(item.getData().toString());
      }
      urls.add(newRootUrl);
      String[] urlArray = new String[urls.size()];
      urls.toArray(urlArray);
      Arrays.sort(urlArray);
      viewer.setInput(urlArray);
      changeButton.setEnabled(false);
      deleteButton.setEnabled(false);
    }
  }

  /**
   * Trims the default text and makes sure it ends with a slash, so " x/svn " becomes "x/svn/"
   * while "x/svn/" is returned unchanged.
   */
  public String getDefaultUrl() {
    if (svnRepositoryDefaultText.getText().trim().endsWith("/")) //$NON-NLS-1$
      return svnRepositoryDefaultText.getText().trim();
    return svnRepositoryDefaultText.getText().trim() + "/"; //$NON-NLS-1$
  }

  /**
   * Joins the rows in table order with commas, which matches the split in setCustomSvnRepository:
   * rows u1 and u2 give "u1,u2". Returns null when the default choice is selected. An empty custom
   * table would give an empty string, but canFinish keeps the page incomplete in that case.
   */
  public String getSvnRepositoryUrl() {
    if (svnRepositoryCustomButton.getSelection()) {
      StringBuffer url = new StringBuffer();
      for (TableItem item : table.getItems()) {
        if (url.length() > 0)
          url.append(","); //$NON-NLS-1$
        url.append(item.getData().toString());
      }
      return url.toString();
    }
    return null;
  }

  /**
   * Returns the rows that are not in the given list, keeping their current table order. Matching
   * is by string equality, so duplicate rows would all be removed.
   */
  private String[] deleteUrls(List<String> deleteUrls) {
    List<String> urls = new ArrayList<String>(); 
    for (TableItem item : table.getItems()) {
      if (!deleteUrls.contains(item.getData().toString()))
        urls.add(item.getData().toString());
    }
    String[] urlArray = new String[urls.size()];
    urls.toArray(urlArray);
    return urlArray;
  }

  
  /**
   * The only blocking case is the custom choice with no rows; the default choice is always
   * complete.
   */
  private boolean canFinish() {
    if (svnRepositoryCustomButton.getSelection() && table.getItemCount() == 0) {
      return false;
    }
    return true;
  }
  
  private void setDefaultSvnRepository() {
    // Reads the site through the owning wizard, so this page depends on being added to a
    // ChangeSvnRepositoryUrlWizard before its controls are created.
    SourceForgeSubversionRepositorySite sfeeSubversionRepositorySite = ((ChangeSvnRepositoryUrlWizard) getWizard()).getSite();
    String siteUrl = null;
    if (sfeeSubversionRepositorySite.getSourceForgeSite().getSiteUrl().endsWith("/")) { //$NON-NLS-1$
      siteUrl = sfeeSubversionRepositorySite.getSourceForgeSite().getSiteUrl();
    } else {
      siteUrl = sfeeSubversionRepositorySite.getSourceForgeSite().getSiteUrl() + "/"; //$NON-NLS-1$
    }
    StringBuilder sb = new StringBuilder(siteUrl);
    sb.append("svn/repos/"); //$NON-NLS-1$
    svnRepositoryDefaultText.setText(sfeeSubversionRepositorySite.getDefaultUrl());
  }

  private void setCustomSvnRepository() {
    String repositoryUrl = null;
    SourceForgeSubversionRepositorySite sfeeSubversionRepositorySite = ((ChangeSvnRepositoryUrlWizard) getWizard()).getSite();
    // The preference node name is the default URL passed through ProjectSite.stripSlashes, the
    // same transformation the wizard applies in getDefaultUrl. The custom list is read from the
    // node's "url" key.
    Preferences prefs = sfeeSubversionRepositorySite.getSourceForgeSite().getSvnRepositoryPreferences().node(ProjectSite.stripSlashes(svnRepositoryDefaultText.getText()));
    if (prefs != null) repositoryUrl = prefs.get("url", null); //$NON-NLS-1$
    // A missing or blank value selects the default choice and disables every custom control.
    if (repositoryUrl == null || repositoryUrl.trim().length() == 0) {
      svnRepositoryDefaultButton.setSelection(true);
      svnRepositoryCustomButton.setSelection(false);
      table.setEnabled(false);
      addButton.setEnabled(false);
      changeButton.setEnabled(false);
      deleteButton.setEnabled(false);
    } else {
      // A stored comma-joined list, as produced by getSvnRepositoryUrl, becomes one table row per
      // URL in stored order; unlike openUrlDialog, this path does not sort.
      viewer.setInput(repositoryUrl.split(",")); //$NON-NLS-1$ 
      svnRepositoryDefaultButton.setSelection(false);
      svnRepositoryCustomButton.setSelection(true);
      table.setEnabled(true);
      addButton.setEnabled(true);
      changeButton.setEnabled(((IStructuredSelection) viewer.getSelection()).size() == 1);
      deleteButton.setEnabled(!(viewer.getSelection().isEmpty()));
      table.setFocus();
    }
  }
}
