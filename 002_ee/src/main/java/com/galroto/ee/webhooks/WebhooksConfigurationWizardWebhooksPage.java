/*
 * Builds a wizard page that lets the user add, edit, delete and reset the webhooks of one
 * repository. createControl takes the webhook array from the wizard and clones it as a backup. It
 * then wires a URL combo, event checkboxes (Git only), timeout and retry fields and an SSL
 * checkbox to a table viewer whose content provider returns the current webhooks field. Add and
 * delete build a fresh sorted array, field edits write straight into the single selected webhook,
 * and reset swaps in the backup and clones it again. The reset button's enabled state serves as
 * the dirty flag.
 */
package com.galroto.ee.webhooks;

import com.galroto.ee.Activator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * A page to manage the webhooks defined for a repository
 */
public class WebhooksConfigurationWizardWebhooksPage extends WizardPage {

   /**
    * Current webhooks shown in the table; add, delete and reset replace this reference with a new
    * array, so callers must read it through getWebhooks rather than keep an earlier reference.
    */
   private Webhook[] webhooks;
   /**
    * Independent clones used by reset; an entry stays null if its clone throws
    * CloneNotSupportedException.
    */
   private Webhook[] backupWebhooks;
   /**
    * Chooses the column set, hides the event checkboxes and fixes new webhooks to the single
    * post-commit event when true.
    */
   private boolean isSubversion;
   private Combo urlCombo;
   /**
    * Maps each supported Git event name to its checkbox; only created when not Subversion, so
    * every use is guarded by !isSubversion.
    */
   private Map<String, Button> eventButtonMap;
   private Text connectTimeoutText;
   private Text readTimeoutText;
   private Text retriesText;
   private Button ignoreSslWarningsButton;
   private Button addButton;
   private Button resetButton;
   private Button deleteButton;
   private Table table;
   private TableViewer viewer;
   /**
    * Set while setWebhooksParameterFields fills the controls, so the modify and selection
    * listeners fired by those setText calls neither re-run setButtonEnablement nor write
    * half-filled form values back into the selected webhook.
    */
   private boolean settingParameters;
   
   /**
    * Header arrays pair index by index with the layout arrays below; the Subversion set drops the
    * Events column, which the label provider compensates for by shifting the column index.
    */
   private String[] gitColumnHeaders = {"Events", "URL", "Connect Timeout", "Read Timeout", "Max Retries", "Ignore SSL Warnings"};
   private String[] svnColumnHeaders = {"URL", "Connect Timeout", "Read Timeout", "Max Retries", "Ignore SSL Warnings"};
   /**
    * Each ColumnWeightData gives weight, minimum width and resizability; the minimum equals the
    * weight here.
    */
   private ColumnLayoutData[] gitColumnLayouts = {new ColumnWeightData(180, 180, true),
			   									  new ColumnWeightData(160, 160, true),
			   									  new ColumnWeightData(110, 110, true),
			   									  new ColumnWeightData(110, 110, true),
			   									  new ColumnWeightData(110, 110, true),
			   									  new ColumnWeightData(120, 120, true)};
   private ColumnLayoutData[] svnColumnLayouts = {new ColumnWeightData(240, 240, true),
			   									  new ColumnWeightData(110, 110, true),
			   									  new ColumnWeightData(110, 110, true),
		   									      new ColumnWeightData(110, 110, true),
		   									      new ColumnWeightData(120, 120, true)};

   private IDialogSettings settings = Activator.getDefault().getDialogSettings();
   /**
    * Dialog settings key under which previously used URLs are stored as one comma-joined string,
    * most recent first.
    */
   private static final String PREVIOUS_URLS = "webhooks.previousUrls";

   /**
    * Shared by every Subversion webhook added on this page, since addWebhook hands this same list
    * instance to each new Webhook.
    */
   private static final List<String> svnEventTypes = new ArrayList<>(1);
   
   static {
	   svnEventTypes.add("post-commit");
   }
   	   
   /**
    * Constructor
    * 
    * @param imageDescriptor title image descriptor
    */
   public WebhooksConfigurationWizardWebhooksPage(ImageDescriptor imageDescriptor) {
      // The page name identifies this page within the wizard; the second argument is the title
      // shown in the header.
      super("webhooksPage", "Configure Webhooks", imageDescriptor);
   }  
   
   /**
    * @see IDialogPage#createControl(Composite)
    */
   @Override
   public void createControl(Composite parent) {

      // Save reference to webhooks, so they can be directly updated
      WebhooksConfigurationWizard wizard = (WebhooksConfigurationWizard) getWizard();
      webhooks = wizard.getWebhooksConfiguration().getWebhooks();
      // The comparison is case-sensitive; any other adapter type is treated as Git.
      isSubversion = wizard.getAdapterType().equals("Subversion") ? true : false;
      // Must run after webhooks is assigned, since it clones from that array.
      backupWebhooks();
      
      // Create the composite
      Composite composite = new Composite(parent, SWT.NONE);

      // Set the layout
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      // Add a group to add a webhook to the repository
      Group addGroup = new Group(composite, SWT.BORDER);
      addGroup.setText("Add a webhook:");
      GridLayout addLayout = new GridLayout();
      addLayout.numColumns = 2;
      addGroup.setLayout(addLayout);
      addGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      // Add the URL and a combo to enter it or select from previously used ones
      Label urlLabel = new Label(addGroup, SWT.NONE);
      urlLabel.setText("URL:");
      urlCombo = new Combo(addGroup, SWT.BORDER);
      urlCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Fills the drop-down list from the dialog settings so earlier URLs can be reused.
      addPreviousWebhookUrls();
      
      // Add the event selection group and the timeouts group
      Composite parametersGroup = new Composite(addGroup, SWT.NONE);
      layout = new GridLayout();
      layout.numColumns = 2;
      parametersGroup.setLayout(layout);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.horizontalSpan = 2;
      parametersGroup.setLayoutData(data);
      // One listener serves the URL combo, the three push buttons, the SSL checkbox and every
      // event checkbox, dispatching on the event source; the order of the branches matters because
      // the last branch catches any remaining Button.
      SelectionListener selectionListener = new SelectionAdapter() {
         
         public void widgetSelected(SelectionEvent evt) {

            // Handle the URL combo, the buttons and the event type checkboxes
            if (evt.getSource() == urlCombo) {
            	if (!settingParameters) {
            		// Picking a URL from the drop-down may match an existing webhook, which then
            		// gets selected.
            		setButtonEnablement();
            	}
            } else if (evt.getSource() == addButton) {
            	addWebhook();
            } else if (evt.getSource() == deleteButton) {
            	deleteWebhook();
            } else if (evt.getSource() == resetButton) {
            	// The backup objects become the live webhooks, so the wizard's original objects
            	// are no longer shown.
            	webhooks = backupWebhooks;
            	// The live array is cloned again at once, so later edits to the restored webhooks
            	// cannot leak into the next backup.
            	backupWebhooks();
                viewer.refresh();
                resetButton.setEnabled(false);
                setPageComplete(false);
                // Passing null clears the numeric fields and the SSL checkbox but leaves the URL
                // text and event checkboxes as they are.
                setWebhooksParameterFields((Webhook) null);
            } else if (evt.getSource() == ignoreSslWarningsButton) {
	    		   IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
	    		   // With zero or several rows selected, the checkbox only changes the form state
	    		   // that a later addWebhook reads.
	    		   if (sel.size() == 1) {
	  				  Webhook webhook = (Webhook) sel.getFirstElement();
	  				  // Save ignore ssl warnings
	  				  if (ignoreSslWarningsButton.getSelection()) {
	  					  webhook.setIgnoreSslWarnings(true);
	  				  } else {
	  					  // Null rather than false marks the option as unset, so the table shows
	  					  // an empty cell for it.
	  					  webhook.setIgnoreSslWarnings(null);
	  				  }
	  				  viewer.refresh(webhook);
	  				  setPageComplete(true);
	  				  resetButton.setEnabled(true);
			       }
           } else if (!isSubversion && evt.getSource() instanceof Button) {
	    		   IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
	    		   if (sel.size() == 1) {
	    			   Button b = (Button)evt.getSource();
	    			   String event = b.getText();
	  				   Webhook webhook = (Webhook) sel.getFirstElement();
	  				   if (b.getSelection()) {
	  					   // Add event
	  					   if (!webhook.getEventTypes().contains(event)) {
	  						   webhook.getEventTypes().add(event);
	  					   }
	  				   } else {
	  					   // Remove event
	  					   webhook.getEventTypes().remove(event);
	  				   }
	  				   viewer.refresh(webhook);
	  				   setPageComplete(true);
  				       resetButton.setEnabled(true);
			       }
           }
         }      
      };
      
      // Add the event buttons with their selection listeners
      if (!isSubversion) {
	      eventButtonMap = new HashMap<String, Button>();
	      Group eventsGroup = new Group(parametersGroup, SWT.BORDER);
	      eventsGroup.setText("Events:");
	      layout = new GridLayout();
	      layout.numColumns = 1;
	      eventsGroup.setLayout(layout);
	      eventsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	      for (String event : IWebhooksConstants.SUPPORTED_GIT_EVENTS) {
	    	  Button eventButton = new Button(eventsGroup, SWT.CHECK);
	    	  eventButton.setText(event);
	    	  eventButton.addSelectionListener(selectionListener);
	    	  eventButtonMap.put(event, eventButton);
	    	  // New Git webhooks default to the ref-updated event until the user changes the
	    	  // boxes.
	    	  if (event.equals("ref-updated")) {
	    		  eventButton.setSelection(true);
	    	  }
	      }
      }
   
      // Add the timeouts group
      Group timeoutGroup = new Group(parametersGroup, SWT.BORDER);
      timeoutGroup.setText("Timeouts (milliseconds):");
      layout = new GridLayout();
      layout.numColumns = 2;
      timeoutGroup.setLayout(layout);
      data = new GridData(GridData.FILL_BOTH);
      // Without the events group, the timeouts group takes both columns of the parameters
      // composite.
      if (isSubversion) {
    	  data.horizontalSpan = 2;
      }
      timeoutGroup.setLayoutData(data);
      Label connectTimeoutLabel = new Label(timeoutGroup, SWT.NONE);
      connectTimeoutLabel.setText("Connect:");
      connectTimeoutText = new Text(timeoutGroup, SWT.BORDER);
      data = new GridData();
      data.widthHint = 50;
      connectTimeoutText.setLayoutData(data);
      // Six digits caps the timeouts at 999999 ms, which together with the digits-only verify
      // listener keeps Integer.valueOf from overflowing or failing.
      connectTimeoutText.setTextLimit(6);
      Label readTimeoutLabel = new Label(timeoutGroup, SWT.NONE);
      readTimeoutLabel.setText("Read:");
      readTimeoutText = new Text(timeoutGroup, SWT.BORDER);
      data = new GridData();
      data.widthHint = 50;
      readTimeoutText.setLayoutData(data);
      readTimeoutText.setTextLimit(6);
      Label retriesLabel = new Label(timeoutGroup, SWT.NONE);
      retriesLabel.setText("Maximum retries:");
      retriesText = new Text(timeoutGroup, SWT.BORDER);
      data = new GridData();
      data.widthHint = 50;
      retriesText.setLayoutData(data);
      // Two digits caps the retry count at 99.
      retriesText.setTextLimit(2);
      
      // Add the additional parameters checkbox
      ignoreSslWarningsButton = new Button(addGroup, SWT.CHECK);
      ignoreSslWarningsButton.setText("Ignore SSL warnings");
      data = new GridData();
      data.horizontalSpan = 2;
      ignoreSslWarningsButton.setLayoutData(data);
      
      // Create the add button
      addButton = new Button(addGroup, SWT.PUSH);
      addButton.setText("Add Webhook");
      addButton.setEnabled(false);
      data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
      data.horizontalSpan = 2;
      addButton.setLayoutData(data);

      // Create a group for the webhook table 
      Group webhooksGroup = new Group(composite, SWT.BORDER);
      webhooksGroup.setText("Webhooks:");

      // Create the table to display the webhooks
      layout = new GridLayout();
      layout.numColumns = 1;
      webhooksGroup.setLayout(layout);
      webhooksGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
      // MULTI lets several rows be deleted at once; editing the fields only acts on a single
      // selection.
      table = new Table(webhooksGroup, SWT.V_SCROLL
            | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
      table.setLinesVisible(true);
      GridData gd = new GridData(GridData.FILL_BOTH);
      gd.widthHint = 780;
      gd.heightHint = 200;
      table.setLayoutData(gd);
      TableLayout tableLayout = new TableLayout();
      TableColumn tc;
      String[] columnHeaders = isSubversion ? svnColumnHeaders  : gitColumnHeaders;
      ColumnLayoutData[] columnLayouts = isSubversion ? svnColumnLayouts : gitColumnLayouts;
      // Columns are created in header order; with no sorter on the viewer, rows follow the order
      // of the webhooks array, which setButtonEnablement relies on when it selects a row by array
      // index.
      for (int i = 0; i < columnHeaders.length; i++) {
         tableLayout.addColumnData(columnLayouts[i]);
         tc = new TableColumn(table, SWT.NONE, i);
         tc.setResizable(columnLayouts[i].resizable);
         tc.setText(columnHeaders[i]);
      }
      
      // Add the layout to the table
      table.setLayout(tableLayout);
      table.setHeaderVisible(true);
      viewer = new TableViewer(table);
      viewer.setContentProvider(new WebhooksContentProvider());
      viewer.setLabelProvider(new WebhooksLabelProvider());
      // The input is only a placeholder; the content provider ignores it and reads the webhooks
      // field on every refresh.
      viewer.setInput(this);
      
      // Create a group for the buttons
      Composite buttonsGroup = new Composite(webhooksGroup, SWT.NONE);
      layout = new GridLayout();
      layout.numColumns = 2;
      layout.makeColumnsEqualWidth = true;
      buttonsGroup.setLayout(layout);
      buttonsGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
      
      // Create the delete button
      deleteButton = new Button(buttonsGroup, SWT.PUSH);
      deleteButton.setText("Delete Webhook(s)");
      deleteButton.setEnabled(false);

      // Create the reset button
      resetButton = new Button(buttonsGroup, SWT.PUSH);
      resetButton.setText("Reset Webhooks");
      resetButton.setEnabled(false);
      
      // Add a modify listener for the parameter text fields
      ModifyListener modifyListener = new ModifyListener() {
    	  // URL edits only re-check the Add button and never rename a webhook; edits to the
    	  // numeric fields are written into the selected webhook at once.
    	  public void modifyText(ModifyEvent evt) {
    		  if (evt.getSource() == urlCombo) {
    			  if (!settingParameters) {
    				  setButtonEnablement();
    			  }
    		  } else {
    			  IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
    			  if (!settingParameters && sel.size() == 1) {
    				  Webhook webhook = (Webhook) sel.getFirstElement();
    				  // Save parameters
    				  setWebhookParameters(webhook);
    				  resetButton.setEnabled(true);
    				  viewer.refresh(webhook);
    				  setPageComplete(true);
    			  }
    		  }
    	  }
	  };
	  
	  // Add the listeners to the fields
	  urlCombo.addModifyListener(modifyListener);
	  connectTimeoutText.addModifyListener(modifyListener);
	  readTimeoutText.addModifyListener(modifyListener);
	  retriesText.addModifyListener(modifyListener);
      
      // Listen for combo, button and table selections
	  urlCombo.addSelectionListener(selectionListener);
      addButton.addSelectionListener(selectionListener);
      deleteButton.addSelectionListener(selectionListener);
      resetButton.addSelectionListener(selectionListener);
      ignoreSslWarningsButton.addSelectionListener(selectionListener);
      viewer.addSelectionChangedListener(new ISelectionChangedListener() {
         
         public void selectionChanged(SelectionChangedEvent evt) {
        	 IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
        	 // Delete stays enabled for any non-empty selection, but the form is filled only for a
        	 // single row, so a multi-row selection leaves the fields showing the last single
        	 // selection.
        	 deleteButton.setEnabled(!sel.isEmpty());
        	 if (sel.size() == 1) {
        		 Webhook webhook = (Webhook) sel.getFirstElement();
        		 setWebhooksParameterFields(webhook);
        	 }
         }
      });

      // Limit the text of the numeric fields
      VerifyListener verifyListener = new VerifyListener() {
         
    	 // Rejects the whole insertion if any character is not an ASCII digit, so pasting "12a"
    	 // inserts nothing, while deletions carry empty text and always pass.
    	 public void verifyText(VerifyEvent e) {
            String text = e.text;
            for (int i = 0; i < text.length(); i++) {
               if ("0123456789".indexOf(text.substring(i, i+1)) == -1) {
                  e.doit = false;
                  break;
               }
            }
         }
      };
      connectTimeoutText.addVerifyListener(verifyListener);
      readTimeoutText.addVerifyListener(verifyListener);
      retriesText.addVerifyListener(verifyListener);
      
      // Set up the page state
      setPageComplete(false);
      setMessage("Add, remove or update" +
    		        " webhooks for repository " +
    		        wizard.getRepositoryName() +
    		        " (to update an existing webhook," +
    		        " select it in the webhooks table" +
    		        " and change the parameters as needed).");
      setControl(composite);
   }

   /*
    * Return the webhooks
    */
   public Webhook[] getWebhooks() {
	   return webhooks;
   }

   /*
    * Determines if page is dirty
    */   
   public boolean isDirty() {
	   // The reset button is enabled by every change and disabled by reset, so its state tells
	   // whether the webhooks differ from the backup.
	   return (resetButton.getEnabled());
   }
   
   /*
    * Return the URL to add if one has been entered but an Add WebHook button selection is still needed.
    */
   public String getUnaddedWebhookUrl() {
	   String url = null;
	   // The Add button is enabled only when the combo holds non-blank text that matches no
	   // existing URL, so the result is that trimmed text or null.
	   if (addButton.getEnabled()) {
		   url = urlCombo.getText().trim();
	   }
	   return url;
   }
   
   /*
    * Backup the webhooks
    */
   private void backupWebhooks() {
	   backupWebhooks = new Webhook[webhooks.length];
	   for (int i = 0; i < webhooks.length; i++) {
		   try {
			   // Webhooks are cloned so that edits made through the table do not reach the backup
			   // objects.
			   backupWebhooks[i] = (Webhook) webhooks[i].clone();
		   } catch (CloneNotSupportedException e) {
			   // Ignore failed clone
		   }
	   }
   }
   
   /*
    * Add previously used webhook URLs to the URL combo
    */
   private void addPreviousWebhookUrls() {
	   // With a null argument, every stored URL is kept in its saved order.
	   String[] previousWebhooksUrls = getPreviousWebhookUrls(null);
	   for (String previousUrl : previousWebhooksUrls) {
		   urlCombo.add(previousUrl);
	   }
   }

   /*
    * Retrieve the previously used webhook URLs from the dialog settings.
    * If the newUrl parameter is not null, put it at the front of the list.
    */
   private String[] getPreviousWebhookUrls(String newWebhookUrl) {
	   List<String> previousUrlsList = new ArrayList<>();
	   // A new URL goes first, and any equal stored entry is skipped below, so it appears once.
	   // For example, stored "b,a,c" with new URL "a" gives [a, b, c].
	   if (newWebhookUrl != null) {
		   previousUrlsList.add(newWebhookUrl);
	   }
	   // Returns null when nothing has been saved under the key yet, and then the list holds only
	   // the new URL, if any.
	   String previousUrls = settings.get(PREVIOUS_URLS);
	   if (previousUrls != null) {
		   String[] previousUrlArray = previousUrls.split(",");
		   for (String previousUrl : previousUrlArray) {
			   if (!previousUrl.equals(newWebhookUrl)) {
				   previousUrlsList.add(previousUrl);
			   }
		   }
	   }
	   String[] previousUrlArray = new String[previousUrlsList.size()];
	   previousUrlsList.toArray(previousUrlArray);
	   return previousUrlArray;
   }

   /*
    * Set button enablement based on the URL combo text
    */
   private void setButtonEnablement() {
      if (urlCombo.getText().trim().length() == 0) {
    	  addButton.setEnabled(false);
      } else {
    	  for (int i = 0; i < webhooks.length; i++) {
    		  Webhook webhook = webhooks[i];
    		  if (webhook.getUrl().equals(urlCombo.getText().trim())) {
    			  // If url exists, disable add and select webhook
        		  addButton.setEnabled(false);
        		  // Selecting the widget row directly does not notify the viewer's selection
        		  // listeners, so the fields are filled explicitly on the next line.
        		  table.setSelection(i);
        		  setWebhooksParameterFields(webhook);
        		  // Returning here keeps the Add button disabled for a URL that already exists.
        		  return;
    		  }
    	  }
    	  // Url does not exist - enable add
    	  addButton.setEnabled(true);
      }
   }

   /*
    * Add a webhook to the table based on the form content
    */
   public void addWebhook() {
	   List<String> eventTypes;
	   if (!isSubversion) {
		   eventTypes = new ArrayList<>();
		   // HashMap iteration order decides the order of the collected events, not the order of
		   // the checkboxes on screen.
		   for (String event : eventButtonMap.keySet()) {
			   Button eventButton = eventButtonMap.get(event);
			   if (eventButton.getSelection()) {
				   eventTypes.add(eventButton.getText());
			   }
		   }
	   } else {
		   // Subversion webhooks always use the post-commit event
		   eventTypes = svnEventTypes;
	   }
	   Webhook newWebhook = new Webhook(urlCombo.getText().trim(), eventTypes);
	   // Timeouts, retries and SSL come from the form; empty fields become null.
	   setWebhookParameters(newWebhook);
	   List<Webhook> webhookList = getWebhooksAsList();
	   webhookList.add(newWebhook);
	   // The new array is sorted by Webhook's natural ordering, so the new row need not appear
	   // last.
	   updateWebhooksFromList(webhookList);
       viewer.refresh();
       resetButton.setEnabled(true);
       setPageComplete(true);
       
       // Update the dialog settings by adding the url to the beginning 
       // of the saved list and with duplicates removed
       settings.put(PREVIOUS_URLS, String.join(",", getPreviousWebhookUrls(urlCombo.getText().trim())));
       urlCombo.removeAll();
       addPreviousWebhookUrls();
       // Clearing the text fires the modify listener, which disables the Add button again.
       urlCombo.setText("");
   }
   
   /*
    * Set the webhook parameters in the specified webhook from the form content
    */
   private void setWebhookParameters(Webhook webhook) {
	   // Empty text maps to null; any other text is digits only, within the length limit, so
	   // Integer.valueOf succeeds.
	   if (connectTimeoutText.getText().length() > 0) {
		   webhook.setConnectTimeout(Integer.valueOf(connectTimeoutText.getText()));
	   } else {
		   webhook.setConnectTimeout(null);
	   }
	   if (readTimeoutText.getText().length() > 0) {
		   webhook.setReadTimeout(Integer.valueOf(readTimeoutText.getText()));
	   } else {
		   webhook.setReadTimeout(null);
	   }
	   if (retriesText.getText().length() > 0) {
		   webhook.setMaxRetryCount(Integer.valueOf(retriesText.getText()));
	   } else {
		   webhook.setMaxRetryCount(null);
	   }
	   if (ignoreSslWarningsButton.getSelection()) {
		   webhook.setIgnoreSslWarnings(true);
	   } else {
		   webhook.setIgnoreSslWarnings(null);
	   }
   }
	   
   /*
    * Delete webhook(s) from the table and update it and the webhooks array
    */
   private void deleteWebhook() {
	   List<Webhook> webhookList = getWebhooksAsList();
	   // Selected objects are removed from a copy with List.remove, which relies on Webhook's
	   // equals.
	   List<?> selectedWebhooks = ((IStructuredSelection) viewer.getSelection()).toList();
	   for (Object selectedWebhook : selectedWebhooks) {
		   webhookList.remove(selectedWebhook);
	   }
	   updateWebhooksFromList(webhookList);
       viewer.refresh();
       resetButton.setEnabled(true);
       // Clearing the URL and re-checking enablement leaves the Add button disabled after a
       // delete.
       urlCombo.setText("");
       setButtonEnablement();
       setPageComplete(true);
   }
   
   /*
    * Return a list from the webhooks array
    */
   private List<Webhook> getWebhooksAsList() {
	   // A fresh mutable list, so adding or removing entries never touches the current array.
	   List<Webhook> webhookList = new ArrayList<>();
       for (Webhook webhook : webhooks) {
    	   webhookList.add(webhook);
       }
       return webhookList;
   }
   
   /*
    * Update the webhooks array from the specified list
    */
   private void updateWebhooksFromList(List<Webhook> webhookList) {
	   // A new array replaces the old one, and the viewer must be refreshed afterwards to show it.
	   webhooks = new Webhook[webhookList.size()];
       webhookList.toArray(webhooks);
       Arrays.sort(webhooks);
   }
   
   /*
    * Set the control values using the specified webhook
    */
   private void setWebhooksParameterFields(Webhook webhook) {
	   // The guard must stay set until every control is filled, or the first setText would write
	   // the remaining stale values into the webhook.
	   settingParameters = true;
	   if (webhook != null) {
	 	   urlCombo.setText(webhook.getUrl());
	 	   if (!isSubversion) {
	 		   List<String> eventTypes = webhook.getEventTypes();
	 		   for (String event : eventButtonMap.keySet()) {
	 			   Button eventButton = eventButtonMap.get(event);
	 			   // A null event list unchecks every box.
	 			   eventButton.setSelection(eventTypes != null && eventTypes.contains(event));
	 		   }
	 	   }
	   }
	   if (webhook != null && webhook.getConnectTimeout() != null) {
		   connectTimeoutText.setText(webhook.getConnectTimeout().toString());
	   } else {
		   connectTimeoutText.setText("");
	   }
	   if (webhook != null && webhook.getReadTimeout() != null) {
		   readTimeoutText.setText(webhook.getReadTimeout().toString());
	   } else {
		   readTimeoutText.setText("");
	   }
	   if (webhook != null && webhook.getMaxRetryCount() != null) {
		   retriesText.setText(webhook.getMaxRetryCount().toString());
	   } else {
		   retriesText.setText("");
	   }
	   if (webhook != null && webhook.getIgnoreSslWarnings() != null) {
		   ignoreSslWarningsButton.setSelection(webhook.getIgnoreSslWarnings());
	   } else {
		   ignoreSslWarningsButton.setSelection(false);
	   }
	   // A webhook that is shown in the form already exists, so Add is always disabled here.
	   addButton.setEnabled(false);
	   settingParameters = false;
   }
   
   /**
    * Webhook label provider
    */
   class WebhooksLabelProvider extends LabelProvider implements ITableLabelProvider {

      /**
       * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(Object, int)
       */
      public Image getColumnImage(Object element, int columnIndex) {
    	 // The table shows text only.
    	 return null;
      }

      /**
       * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(Object, int)
       */
      public String getColumnText(Object element, int columnIndex) {
         Webhook webhook = (Webhook) element;
         // NOTE: the switch values below are off by one for SVN due to the exclusion of the event types column
         switch (isSubversion ? columnIndex + 1 : columnIndex) {
            case 0:
            	if (webhook.getEventTypes() != null) {
                    // Events are joined with bare commas, for example
                    // "ref-updated,patchset-created".
                    String events = webhook.getEventTypes().stream()
                    	      .collect(Collectors.joining(","));
                    return events;
            	} else {
            		return "";
            	}
            case 1:
            	return webhook.getUrl();
            case 2:
            	if (webhook.getConnectTimeout() != null) {
            		return webhook.getConnectTimeout().toString();
            	}
            	// A null timeout, retry count or SSL value falls through to the empty string
            	// returned at the end.
            	break;
            case 3:
            	if (webhook.getReadTimeout() != null) {
            		return webhook.getReadTimeout().toString();
            	}
            	break;
            case 4:
            	if (webhook.getMaxRetryCount() != null) {
            		return webhook.getMaxRetryCount().toString();
            	}
            	break;
            case 5:
            	if (webhook.getIgnoreSslWarnings() != null) {
              	   return webhook.getIgnoreSslWarnings().toString();
              	}
            	break;
         }
   		 return "";    	 
      }
   }
   
   /**
    * Webhook content provider
    */
   class WebhooksContentProvider implements IStructuredContentProvider {
      
      /**
       * @see IContentProvider#dispose()
       */
      public void dispose() {
      }

      /**
       * @see IContentProvider#inputChanged(Viewer, Object, Object)
       */
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
        
      /**
       * @see IStructuredContentProvider#getElements(Object)
       */
      public Object[] getElements(Object obj) {
    	 // The current field is returned on every call, so a refresh after add, delete or reset
    	 // shows the replacement array.
    	 return webhooks;
      }
   }
}
