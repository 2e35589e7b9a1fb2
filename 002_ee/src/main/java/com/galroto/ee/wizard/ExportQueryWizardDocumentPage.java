/*
 * Collects where and how a query definition is uploaded as a document. The page offers a tree of
 * projects and their document folders, a name, description, version comment, status, lock flag and
 * file encoding. Each tree selection recomputes whether the page is complete and refills the
 * status combo. The combo is filled from the status field of the enclosing project's
 * document-folder fields, which are fetched over SOAP when not cached. The page is complete only
 * when a folder is selected, the name ends with ".tfq" and the description is not blank.
 * ExportQueryWizard reads the getters during performFinish.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.webclient.SoapClient;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExportQueryWizardDocumentPage extends WizardPage {

	private SourceForgeSite sourceForgeSite;

	private String defaultFileName;

	private TreeViewer treeViewer;

	private Text nameText;

	private Text commentText;

	private Text descriptionText;

	private Combo statusCombo;

	private Button lockButton;

	private Combo encodingCombo;

	/**
	 * Holds the status field found by the most recent getStatusField call. It is not reset between
	 * calls.
	 */
	private Field statusField;

	public static final String PAGE_NAME = "documentPage"; //$NON-NLS-1$

	public ExportQueryWizardDocumentPage(SourceForgeSite sourceForgeSite,
			String defaultFileName) {
		super(PAGE_NAME, Messages.ExportQueryWizardDocumentPage_0, null);

		this.sourceForgeSite = sourceForgeSite;
		this.defaultFileName = defaultFileName;

		setDescription(Messages.ExportQueryWizardDocumentPage_1);
		// Starts incomplete because no folder is selected yet.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group folderGroup = new Group(composite, SWT.NONE);
		folderGroup.setText(Messages.ExportQueryWizardDocumentPage_2);
		GridLayout folderLayout = new GridLayout();
		folderLayout.numColumns = 1;
		folderGroup.setLayout(folderLayout);
		folderGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		treeViewer = new TreeViewer(folderGroup, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 175;
		treeViewer.getTree().setLayoutData(data);

		treeViewer.setContentProvider(new DocumentContentProvider());
		treeViewer.setLabelProvider(new DocumentLabelProvider());

		treeViewer.setSorter(new SiteViewSorter());
		// With the site as input, the root elements are its ProjectSite children, as returned by
		// getElements.
		treeViewer.setInput(sourceForgeSite);

		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Completeness is recomputed first, because choosing a project instead of a folder
				// must disable Finish.
				setPageComplete(canFinish());
				IStructuredSelection selection = (IStructuredSelection) event
						.getSelection();
				// This local variable shadows the field. It stays null when the selection is empty
				// or is not an AbstractSourceForgeSite, which disables the combo below.
				Field statusField = null;
				Object selectedObject = selection.getFirstElement();
				if (selectedObject instanceof AbstractSourceForgeSite) {
					statusField = getStatusField((AbstractSourceForgeSite) selectedObject);
				}

				// The previous choice is kept so the same status stays selected when the user
				// moves to another folder that offers it; values are compared ignoring case.
				String currentStatus = statusCombo.getText();
				statusCombo.removeAll();

				// populate combo
				if (statusField != null) {
					statusCombo.setEnabled(true);
					String defaultValue = null;
					String selectedStatus = null;
					for (Field.FieldValue fv : statusField.getValues()) {
						// The first value is the fallback, and any value flagged default replaces
						// it. For example, Draft, Final (default) and Archived give Final; if
						// several values are flagged, the last one wins.
						if (defaultValue == null || fv.isDefault()) {
							defaultValue = fv.getValue();
						}
						statusCombo.add(fv.getValue());
						if (currentStatus != null
								&& fv.getValue().equalsIgnoreCase(
										currentStatus)) {
							selectedStatus = fv.getValue();
						}
					}
					// A matching earlier choice takes precedence over the default value.
					statusCombo.setText(selectedStatus == null ? defaultValue
							: selectedStatus);
				} else {
					// Without a status field the combo is left empty and disabled, so getStatus
					// then returns an empty string.
					statusCombo.setEnabled(false);
				}
			}
		};
		treeViewer.addSelectionChangedListener(selectionChangedListener);

		Group detailsGroup = new Group(composite, SWT.NONE);
		detailsGroup.setText(Messages.CreateDocumentDialog_documentDetails);
		GridLayout detailsLayout = new GridLayout();
		detailsLayout.numColumns = 2;
		detailsGroup.setLayout(detailsLayout);
		detailsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label nameLabel = new Label(detailsGroup, SWT.NONE);
		nameLabel.setText(Messages.CreateDocumentDialog_documentName);
		nameText = new Text(detailsGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		// Prefilled with the caller's default name; canFinish accepts it only if it ends with
		// ".tfq".
		nameText.setText(defaultFileName);

		Label descriptionLabel = new Label(detailsGroup, SWT.NONE);
		descriptionLabel.setText(Messages.CreateDocumentDialog_description);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		descriptionLabel.setLayoutData(data);
		descriptionText = new Text(detailsGroup, SWT.WRAP | SWT.BORDER
				| SWT.MULTI);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 50;
		data.widthHint = 250;
		descriptionText.setLayoutData(data);
		descriptionText.setText(Messages.ExportQueryWizardDocumentPage_3);

		Label commentLabel = new Label(detailsGroup, SWT.NONE);
		commentLabel.setText(Messages.CreateDocumentDialog_versionComment);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		commentLabel.setLayoutData(data);
		commentText = new Text(detailsGroup, SWT.WRAP | SWT.BORDER
				| SWT.MULTI);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 50;
		data.widthHint = 250;
		commentText.setLayoutData(data);

		Label statusLabel = new Label(detailsGroup, SWT.NONE);
		statusLabel.setText(Messages.CreateDocumentDialog_status);
		statusCombo = new Combo(detailsGroup, SWT.READ_ONLY);
		// Stays disabled until a tree selection yields a status field.
		statusCombo.setEnabled(false);

		lockButton = new Button(detailsGroup, SWT.CHECK);
		lockButton.setText(Messages.CreateDocumentDialog_lockDocument);
		data = new GridData();
		data.horizontalSpan = 2;
		lockButton.setLayoutData(data);

		Group encodingGroup = new Group(composite, SWT.NONE);
		encodingGroup.setText(Messages.ExportDataDialog_28);
		GridLayout encodingLayout = new GridLayout();
		encodingLayout.numColumns = 1;
		encodingGroup.setLayout(encodingLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		encodingGroup.setLayoutData(data);
		encodingCombo = new Combo(encodingGroup, SWT.BORDER | SWT.READ_ONLY);
		encodingCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// availableCharsets is sorted by canonical name, and the combo lists display names in that
		// order, with UTF-8 preselected.
		SortedMap<String, Charset> encodings = Charset.availableCharsets();
		Collection<Charset> values = encodings.values();
		for (Charset value : values) {
			encodingCombo.add(value.displayName());
		}
		encodingCombo.setText("UTF-8");

		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		};

		// Only the name and description affect completeness, so the comment, status and lock
		// controls have no listener.
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);

		setControl(composite);
	}

	public String getFileName() {
		return nameText.getText().trim();
	}

	public String getDescription() {
		return descriptionText.getText().trim();
	}

	public String getComment() {
		return commentText.getText().trim();
	}

	/**
	 * Returns the combo text in lower case; ExportQueryWizard passes it unchanged to
	 * createDocument.
	 */
	public String getStatus() {
		return statusCombo.getText().toLowerCase();
	}

	public boolean getLock() {
		return lockButton.getSelection();
	}

	public String getEncoding() {
		return encodingCombo.getText();
	}

	/**
	 * Returns null unless the selected element is a DocumentFolderSite; canFinish ensures one is
	 * selected before Finish is enabled.
	 */
	public DocumentFolderSite getDocumentFolder() {
		DocumentFolderSite documentFolder = null;

		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		if (selection.getFirstElement() instanceof DocumentFolderSite) {
			documentFolder = (DocumentFolderSite) selection.getFirstElement();
		}

		return documentFolder;
	}

	/**
	 * Checks are case-sensitive: "query.TFQ" fails because endsWith is exact, and "query.tfq" with
	 * a blank description fails as well.
	 */
	private boolean canFinish() {
		if (nameText.getText().trim().length() == 0
				|| !nameText.getText().trim().endsWith(".tfq")
				|| descriptionText.getText().trim().length() == 0) {
			return false;
		}

		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		if (!(selection.getFirstElement() instanceof DocumentFolderSite)) {
			return false;
		}

		return true;
	}

	/**
	 * Supplies three tree levels: the site lists its projects, a project lists its top-level
	 * document folders, and a folder lists its subfolders. Other child types are filtered out, and
	 * any other parent gives an empty array. Each lookup runs under a busy cursor.
	 */
	private class DocumentContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			final List<IGalroToSite> documentSites = new ArrayList<IGalroToSite>();

			if (parentElement instanceof SourceForgeSite) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						IGalroToSite[] sites = sourceForgeSite.getChildren();
						for (IGalroToSite site : sites) {
							if (site instanceof ProjectSite) {
								documentSites.add(site);
							}
						}
					}
				});
			} else if (parentElement instanceof ProjectSite) {
				final ProjectSite projectSite = (ProjectSite) parentElement;

				// A fresh DocumentsSite is parented to the project only to list the project's
				// top-level folders.
				final DocumentsSite documentsSite = new DocumentsSite();
				documentsSite.setParent(projectSite);

				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						IGalroToSite[] documents = documentsSite
								.getChildren();
						for (IGalroToSite document : documents) {
							if (document instanceof DocumentFolderSite) {
								documentSites.add(document);
							}
						}

						// Expanding a project loads its document-folder field data if it is not
						// cached, so later status lookups for its folders can read the cache. A
						// RemoteException is reported through Activator.handleError, and the
						// folders are still shown.
						if (!projectSite.getProject()
								.isDocumentFolderFieldsCached()) {
							SoapClient connection = SoapClient
									.getSoapClient(sourceForgeSite);
							try {
								connection.updateDocumentFolderFieldData(
										projectSite.getProject());
							} catch (RemoteException e) {
								Activator.handleError(e);
							}
						}
					}
				});
			} else if (parentElement instanceof DocumentFolderSite) {
				final DocumentFolderSite documentFolderSite = (DocumentFolderSite) parentElement;

				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						IGalroToSite[] documents = documentFolderSite
								.getChildren();
						for (IGalroToSite document : documents) {
							if (document instanceof DocumentFolderSite) {
								documentSites.add(document);
							}
						}
					}
				});

			}

			IGalroToSite[] documentSiteArray = new IGalroToSite[documentSites
					.size()];
			documentSites.toArray(documentSiteArray);
			return documentSiteArray;
		}

		public Object getParent(Object element) {
			return ((IGalroToSite) element).getParent();
		}

		/**
		 * Every element that is not a file reports children, so even an empty folder shows an
		 * expand arrow; expanding it then shows nothing.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof DocumentFileSite) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Root elements come from the same logic as children, so a SourceForgeSite input yields
		 * its projects.
		 */
		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		public void dispose() {
			// nothing to dispose
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class DocumentLabelProvider extends LabelProvider {
		public Image getImage(Object element) {
			return ((IGalroToSite) element).getImage();
		}

		public String getText(Object element) {
			return ((IGalroToSite) element).getText();
		}
	}

	/**
	 * Walks up the parents of the selected element to the nearest ProjectSite to find the project.
	 * The walk starts at the parent, so the selected element itself is never tested.
	 */
	private Field getStatusField(final AbstractSourceForgeSite site) {
		// get the document folders and find the status field from there
		final Project prj;
		IGalroToSite aSite = site == null ? null : site.getParent();
		Project tmpProject = null;
		while (aSite != null && tmpProject == null) {
			if (aSite instanceof ProjectSite) {
				tmpProject = ((ProjectSite) aSite).getProject();
				aSite = null;
			} else
				aSite = aSite.getParent();
		}
		prj = tmpProject;
		// With cached field data, the status field is read directly, without a server call.
		if (prj != null && prj.isDocumentFolderFieldsCached())
			statusField = prj.getDocumentFolder().getFieldByName(
					TrackerReportElement.STATUS.getTagName());
		else {
			// Without a cache, a project's data is fetched and cached and then read. Without a
			// project, the fields are fetched by the site's project id, and the first field named
			// like the status tag is taken.
			final SoapClient connector = SoapClient.getSoapClient(sourceForgeSite);
			BusyIndicator.showWhile(Display.getDefault(),
					new Runnable() {
						public void run() {
							try {
								if (prj != null) {
									connector
											.updateDocumentFolderFieldData(prj);
									statusField = prj
											.getDocumentFolder()
											.getFieldByName(
													TrackerReportElement.STATUS
															.getTagName());
								} else {
									com.galroto.ee.tracker.core.common.model.Field[] fields = connector
											.getDocumentFolderFields(site
													.getProjectId());
									statusField = Arrays
											.stream(fields)
											.filter(f -> TrackerReportElement.STATUS
													.getTagName()
													.equals(f.getName()))
											.findFirst().get();
								}
							} catch (RemoteException e) {
								// ignore...we'll just use the default value
							}
						}
					});
		}
		// On RemoteException the field is not reassigned, so the value from an earlier lookup, or
		// null, is returned.
		return statusField;
	}

}
