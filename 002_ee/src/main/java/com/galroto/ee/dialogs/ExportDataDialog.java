/*
 * Exports artifacts as delimited text with user-chosen fields, column order, format and encoding,
 * to a local file, to a new document in a project document folder, or to the clipboard. The
 * artifacts come from a query that is read again at export time, or from a fixed list passed to
 * the second constructor, and the helpers branch on whether querySite is set. createDialogArea
 * builds the controls, and two descriptor lists back the field list widgets. okPressed validates
 * the input, copies the widget values, and runs the conversion and writing in a forked progress
 * dialog. The dialog closes only after a successful export.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.webclient.SoapClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Exports the artifacts of a query, or the selected artifacts, with the
 * chosen fields as comma or tab separated values to a file, a document or the
 * clipboard.
 */
public class ExportDataDialog extends GalroToTrayDialog {

	/**
	 * Set only by the query constructor; when it is null, artifactSites supplies the artifacts.
	 */
	private QuerySite querySite;

	/**
	 * Set only by the list constructor; getContextSite uses its first element to find the project.
	 */
	private List<ArtifactSite> artifactSites;

	/**
	 * The three target radios share one group, so one of them is selected at a time; file starts
	 * selected.
	 */
	private Button fileButton;
	private Button documentButton;
	private Button clipboardButton;

	private Text fileText;
	private Button fileBrowseButton;

	private Text folderText;
	private Button folderBrowseButton;
	private Text nameText;
	private Text descriptionText;
	private Text commentText;
	private Combo statusCombo;
	private Button lockButton;
	/**
	 * Set by selectFolder and required by okPressed when exporting to a document.
	 */
	private DocumentFolderSite documentFolder;

	private org.eclipse.swt.widgets.List availableList;
	private org.eclipse.swt.widgets.List selectedList;
	/**
	 * These lists back the two list widgets: index i in a widget is index i in its list, which
	 * move and shift rely on. The order of selectedFields is the column order of the output.
	 */
	private List<IPropertyDescriptor> availableFields = new ArrayList<IPropertyDescriptor>();
	private List<IPropertyDescriptor> selectedFields = new ArrayList<IPropertyDescriptor>();

	private Button csvButton;
	private Button headersButton;
	private Combo encodingCombo;

	/**
	 * Exports the artifacts of the query.
	 */
	public ExportDataDialog(Shell shell, QuerySite querySite) {
		super(shell);
		this.querySite = querySite;
	}

	/**
	 * Exports the artifacts.
	 */
	public ExportDataDialog(Shell shell, List<ArtifactSite> artifactSites) {
		super(shell);
		this.artifactSites = artifactSites;
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ExportDataDialog_0);
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));

		new Label(composite, SWT.NONE).setText(Messages.ExportDataDialog_1);

		// where to
		Group targetGroup = createGroup(composite, Messages.ExportDataDialog_2, 3);
		SelectionAdapter targetListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		};
		fileButton = createRadio(targetGroup, Messages.ExportDataDialog_3, targetListener);
		fileButton.setSelection(true);
		documentButton = createRadio(targetGroup, Messages.ExportDataDialog_4, targetListener);
		clipboardButton = createRadio(targetGroup, Messages.ExportDataDialog_5, targetListener);

		createFileGroup(composite);
		createDocumentGroup(composite);
		Group clipboardGroup = createGroup(composite, Messages.ExportDataDialog_18, 1);
		new Label(clipboardGroup, SWT.NONE).setText(Messages.ExportDataDialog_19);

		createFieldsGroup(composite);

		// format
		Group formatGroup = createGroup(composite, Messages.ExportDataDialog_27, 3);
		// The unnamed second radio is the tab format, so csvButton being unselected means
		// tab-separated output.
		csvButton = createRadio(formatGroup, Messages.ExportDataDialog_29, null);
		csvButton.setSelection(true);
		createRadio(formatGroup, Messages.ExportDataDialog_30, null);
		headersButton = new Button(formatGroup, SWT.CHECK);
		headersButton.setText(Messages.ExportDataDialog_31);
		headersButton.setSelection(true);

		Group encodingGroup = createGroup(composite, Messages.ExportDataDialog_28, 1);
		encodingCombo = new Combo(encodingGroup, SWT.BORDER | SWT.READ_ONLY);
		encodingCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Lists every charset the JVM offers by display name; the chosen name is later passed to
		// OutputStreamWriter as the encoding.
		for (Charset charset : Charset.availableCharsets().values()) {
			encodingCombo.add(charset.displayName());
		}
		encodingCombo.setText("UTF-8"); //$NON-NLS-1$

		// Applies the initial state: with file selected, the document controls start disabled.
		updateEnablement();
		return composite;
	}

	private void createFileGroup(Composite composite) {
		Group fileGroup = createGroup(composite, Messages.ExportDataDialog_9, 3);
		new Label(fileGroup, SWT.NONE).setText(Messages.ExportDataDialog_33);
		fileText = new Text(fileGroup, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 350;
		fileText.setLayoutData(data);
		fileBrowseButton = new Button(fileGroup, SWT.NONE);
		fileBrowseButton.setText(Messages.ExportDataDialog_34);
		fileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog d = new FileDialog(getShell(), SWT.SAVE | SWT.PRIMARY_MODAL);
				d.setText(Messages.ExportDataDialog_35);
				// The suggested name follows the format selected at the time of browsing, e.g. a
				// query named "Open bugs" in CSV gives "Open bugs.csv".
				d.setFileName(getDefaultName() + (csvButton.getSelection() ? ".csv" : ".txt")); //$NON-NLS-1$ //$NON-NLS-2$
				String file = d.open();
				if (file != null) {
					fileText.setText(file);
				}
			}
		});
	}

	private void createDocumentGroup(Composite composite) {
		Group documentGroup = createGroup(composite, Messages.ExportDataDialog_10, 3);
		new Label(documentGroup, SWT.NONE).setText(Messages.ExportDataDialog_11);
		// Read-only, because only selectFolder fills it.
		folderText = new Text(documentGroup, SWT.BORDER | SWT.READ_ONLY);
		folderText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		folderBrowseButton = new Button(documentGroup, SWT.NONE);
		folderBrowseButton.setText(Messages.ExportDataDialog_12);
		folderBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectFolder();
			}
		});
		nameText = createText(documentGroup, Messages.ExportDataDialog_13, SWT.BORDER);
		// The document name starts with .csv whatever the format.
		nameText.setText(getDefaultName() + ".csv"); //$NON-NLS-1$
		descriptionText = createText(documentGroup, Messages.ExportDataDialog_14, SWT.BORDER);
		descriptionText.setText(getDefaultName());
		commentText = createText(documentGroup, Messages.ExportDataDialog_15, SWT.BORDER);
		new Label(documentGroup, SWT.NONE).setText(Messages.ExportDataDialog_16);
		statusCombo = new Combo(documentGroup, SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		statusCombo.setLayoutData(data);
		lockButton = new Button(documentGroup, SWT.CHECK);
		lockButton.setText(Messages.ExportDataDialog_17);
		data = new GridData();
		data.horizontalSpan = 3;
		lockButton.setLayoutData(data);
	}

	private void createFieldsGroup(Composite composite) {
		// Four columns hold the available list, the add/remove buttons, the selected list and the
		// up/down buttons, and the empty labels pad the heading row to match.
		Group fieldsGroup = createGroup(composite, Messages.ExportDataDialog_20, 4);
		new Label(fieldsGroup, SWT.NONE).setText(Messages.ExportDataDialog_21);
		new Label(fieldsGroup, SWT.NONE);
		new Label(fieldsGroup, SWT.NONE).setText(Messages.ExportDataDialog_22);
		new Label(fieldsGroup, SWT.NONE);

		// Every artifact descriptor starts selected in its declared order, and the available list
		// starts empty.
		for (Object descriptor : Artifact.descriptors) {
			selectedFields.add((IPropertyDescriptor) descriptor);
		}
		availableList = createList(fieldsGroup);
		Composite addRemove = new Composite(fieldsGroup, SWT.NONE);
		addRemove.setLayout(new GridLayout(1, true));
		selectedList = createList(fieldsGroup);
		Composite upDown = new Composite(fieldsGroup, SWT.NONE);
		upDown.setLayout(new GridLayout(1, true));

		createButton(addRemove, Messages.ExportDataDialog_23, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				move(availableList, availableFields, selectedFields);
			}
		});
		createButton(addRemove, Messages.ExportDataDialog_24, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				move(selectedList, selectedFields, availableFields);
			}
		});
		createButton(upDown, Messages.ExportDataDialog_25, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shift(-1);
			}
		});
		createButton(upDown, Messages.ExportDataDialog_26, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shift(1);
			}
		});
		updateLists();
	}

	private Group createGroup(Composite parent, String text, int columns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(columns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	private Button createRadio(Composite parent, String text, SelectionAdapter listener) {
		Button button = new Button(parent, SWT.RADIO);
		button.setText(text);
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	private Text createText(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		text.setLayoutData(data);
		return text;
	}

	private org.eclipse.swt.widgets.List createList(Composite parent) {
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.MULTI
				| SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 120;
		data.widthHint = 150;
		list.setLayoutData(data);
		return list;
	}

	private void createButton(Composite parent, String text, SelectionAdapter listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addSelectionListener(listener);
	}

	private void move(org.eclipse.swt.widgets.List list, List<IPropertyDescriptor> from,
			List<IPropertyDescriptor> to) {
		// The indices point into from because each widget mirrors its list in the same order.
		int[] indices = list.getSelectionIndices();
		List<IPropertyDescriptor> moved = new ArrayList<IPropertyDescriptor>();
		for (int index : indices) {
			moved.add(from.get(index));
		}
		// The moved items are collected before removal so the indices stay valid while they are
		// read.
		from.removeAll(moved);
		// Moved fields are appended, so a field removed and then added again ends up as the last
		// column.
		to.addAll(moved);
		updateLists();
	}

	/**
	 * Moves the selected field up (-1) or down (1) in the selected fields.
	 */
	private void shift(int direction) {
		// SWT returns -1 when nothing is selected, and the guard below catches that.
		int index = selectedList.getSelectionIndex();
		int newIndex = index + direction;
		// For example, moving the first field up gives newIndex -1, and moving the last field down
		// gives newIndex equal to the size, so neither does anything.
		if (index < 0 || newIndex < 0 || newIndex >= selectedFields.size()) {
			return;
		}
		// Remove then insert swaps the two neighbours, e.g. [A,B,C] with index 1 moved up becomes
		// [A,C] and then [B,A,C].
		selectedFields.add(newIndex, selectedFields.remove(index));
		updateLists();
		// The moved field is reselected because updateLists clears the selection, and this lets
		// repeated clicks keep moving the same field.
		selectedList.select(newIndex);
	}

	private void updateLists() {
		availableList.removeAll();
		for (IPropertyDescriptor descriptor : availableFields) {
			availableList.add(descriptor.getDisplayName());
		}
		selectedList.removeAll();
		for (IPropertyDescriptor descriptor : selectedFields) {
			selectedList.add(descriptor.getDisplayName());
		}
	}

	/**
	 * The clipboard target has no controls of its own, so selecting it disables both the file
	 * group and the document group.
	 */
	private void updateEnablement() {
		boolean file = fileButton.getSelection();
		boolean document = documentButton.getSelection();
		fileText.setEnabled(file);
		fileBrowseButton.setEnabled(file);
		for (Control control : new Control[] { folderText, folderBrowseButton, nameText, descriptionText,
				commentText, statusCombo, lockButton }) {
			control.setEnabled(document);
		}
	}

	/**
	 * Also used as the default document name and description.
	 */
	private String getDefaultName() {
		return querySite != null ? querySite.getText() : Messages.ExportDataDialog_0;
	}

	private IGalroToSite getContextSite() {
		return querySite != null ? querySite : artifactSites.get(0);
	}

	/**
	 * Walks up the parents to the first ProjectSite and returns null if there is none, in which
	 * case selectFolder does nothing.
	 */
	private ProjectSite getProjectSite() {
		for (IGalroToSite site = getContextSite(); site != null; site = site.getParent()) {
			if (site instanceof ProjectSite) {
				return (ProjectSite) site;
			}
		}
		return null;
	}

	/**
	 * Chooses the document folder among those of the project, and offers the
	 * document statuses of the project.
	 */
	private void selectFolder() {
		final ProjectSite projectSite = getProjectSite();
		if (projectSite == null) {
			return;
		}
		// A fresh documents node parented to the project serves as the tree root, and the content
		// provider fetches its children.
		DocumentsSite documentsSite = new DocumentsSite();
		documentsSite.setParent(projectSite);
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new SiteViewLabelProvider(),
				new FolderContentProvider());
		dialog.setTitle(Messages.ExportDataDialog_8);
		dialog.setMessage(Messages.ExportDataDialog_6);
		dialog.setComparator(new SiteViewSorter());
		dialog.setAllowMultiple(false);
		dialog.setInput(documentsSite);
		// Cancelling, or a result that is not a folder, leaves the earlier choice unchanged.
		if (dialog.open() != Window.OK || !(dialog.getFirstResult() instanceof DocumentFolderSite)) {
			return;
		}
		documentFolder = (DocumentFolderSite) dialog.getFirstResult();
		folderText.setText(documentFolder.getText());

		// A one-element array lets the runnable hand its result out to this method.
		final Field[] statusField = new Field[1];
		// BusyIndicator runs the runnable synchronously on the UI thread with a busy cursor, and
		// the folder fields are fetched from the server only when they are not cached.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					Project project = projectSite.getProject();
					if (!project.isDocumentFolderFieldsCached()) {
						SoapClient.getSoapClient(projectSite.getSourceForgeSite()).updateDocumentFolderFieldData(
								project);
					}
					statusField[0] = project.getDocumentFolder().getFieldByName(
							TrackerReportElement.STATUS.getTagName());
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		});
		// Refilled each time a folder is chosen, because the statuses belong to the project's
		// document folder fields.
		statusCombo.removeAll();
		if (statusField[0] != null) {
			for (Field.FieldValue value : statusField[0].getValues()) {
				statusCombo.add(value.getValue());
				// The first value is preselected, and any value marked default replaces it, e.g.
				// Draft, then Final marked default, gives Final; if several are marked default,
				// the last one wins.
				if (statusCombo.getText().length() == 0 || value.isDefault()) {
					statusCombo.setText(value.getValue());
				}
			}
		}
	}

	protected void okPressed() {
		final File file;
		if (fileButton.getSelection()) {
			if (fileText.getText().trim().length() == 0) {
				MessageDialog.openError(getShell(), Messages.ExportDataDialog_0, Messages.ExportDataDialog_46);
				return;
			}
			file = new File(fileText.getText().trim());
			// Yes is button 0 and Cancel is button 1, and open returns the pressed index, so only
			// Yes equals Window.OK (0) and continues.
			if (file.exists()) {
				MessageDialog messageDialog = new MessageDialog(getShell(), Messages.ExportDataDialog_44, null,
						Messages.ExportDataDialog_45, MessageDialog.QUESTION, new String[] {
								IDialogConstants.YES_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
				if (messageDialog.open() != Window.OK) {
					return;
				}
			}
		} else {
			file = null;
		}
		if (documentButton.getSelection()) {
			if (documentFolder == null) {
				MessageDialog.openError(getShell(), Messages.ExportDataDialog_0, Messages.ExportDataDialog_6);
				return;
			}
			if (nameText.getText().trim().length() == 0) {
				MessageDialog.openError(getShell(), Messages.ExportDataDialog_0, Messages.ExportDataDialog_7);
				return;
			}
		}

		// Widget values are read here on the UI thread because the forked runnable must not touch
		// widgets.
		final boolean toDocument = documentButton.getSelection();
		final boolean toClipboard = clipboardButton.getSelection();
		final boolean csv = csvButton.getSelection();
		final boolean headers = headersButton.getSelection();
		final String encoding = encodingCombo.getText();
		final String name = nameText.getText().trim();
		final String description = descriptionText.getText().trim();
		final String comment = commentText.getText().trim();
		final String status = statusCombo.getText();
		final boolean lock = lockButton.getSelection();

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.ExportDataDialog_79, IProgressMonitor.UNKNOWN);
				try {
					monitor.subTask(Messages.ExportDataDialog_37);
					// The conversion runs inside the runnable so that the query refresh happens
					// off the UI thread.
					final String text = toText(getArtifacts(), csv, headers);
					if (toClipboard) {
						monitor.subTask(Messages.ExportDataDialog_40);
						// The clipboard has to be created and used on the UI thread, and it is
						// disposed right after setting the text.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								Clipboard clipboard = new Clipboard(Display.getDefault());
								clipboard.setContents(new String[] { text },
										new Transfer[] { TextTransfer.getInstance() });
								clipboard.dispose();
							}
						});
					} else if (toDocument) {
						monitor.subTask(Messages.ExportDataDialog_39);
						// The text is uploaded through a temporary file with the matching suffix;
						// deleteOnExit still removes it later if createDocument throws before the
						// explicit delete.
						File tempFile = File.createTempFile("export", csv ? ".csv" : ".txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						tempFile.deleteOnExit();
						write(tempFile, text, encoding);
						SoapClient.getSoapClient(documentFolder.getSourceForgeSite()).createDocument(
								documentFolder.getId(), name, description, comment, status, lock, tempFile,
								monitor);
						tempFile.delete();
					} else {
						monitor.subTask(Messages.ExportDataDialog_38);
						write(file, text, encoding);
					}
				} catch (Exception e) {
					// Wrapping lets the progress dialog rethrow the failure to the catch below,
					// and the finally ends the monitor in either case.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Forked so the UI stays responsive, but not cancelable, so the export cannot be
			// stopped midway.
			new ProgressMonitorDialog(getShell()).run(true, false, runnable);
		} catch (Exception e) {
			// Unwraps the runnable's failure so the log and the dialog show the real cause.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			com.galroto.desktop.Activator.handleError(Messages.ExportDataDialog_80, cause);
			MessageDialog.openError(getShell(), Messages.ExportDataDialog_42, cause.getMessage());
			return;
		}
		// Closes only on success; after a failure the dialog stays open so the user can change
		// settings and retry.
		MessageDialog.openInformation(getShell(), Messages.ExportDataDialog_0, Messages.ExportDataDialog_41);
		super.okPressed();
	}

	/**
	 * The artifacts to export: those of the query, read again, or the
	 * selected ones.
	 */
	private List<Artifact> getArtifacts() throws Exception {
		List<Artifact> artifacts = new ArrayList<Artifact>();
		if (querySite != null) {
			querySite.refresh();
			for (IGalroToSite child : querySite.getChildren()) {
				if (child instanceof ExceptionSite) {
					Throwable exception = ((ExceptionSite) child).getException();
					throw exception instanceof Exception ? (Exception) exception : new Exception(exception);
				}
				if (child instanceof ArtifactSite) {
					artifacts.add(((ArtifactSite) child).getArtifact());
				}
			}
		} else {
			for (ArtifactSite artifactSite : artifactSites) {
				artifacts.add(artifactSite.getArtifact());
			}
		}
		return artifacts;
	}

	/**
	 * Writes an optional header row of display names, then one row per artifact with values in
	 * selectedFields order, where a null value becomes an empty string.
	 */
	private String toText(List<Artifact> artifacts, boolean csv, boolean headers) {
		StringBuilder text = new StringBuilder();
		if (headers) {
			List<String> names = new ArrayList<String>();
			for (IPropertyDescriptor descriptor : selectedFields) {
				names.add(descriptor.getDisplayName());
			}
			appendLine(text, names, csv);
		}
		for (Artifact artifact : artifacts) {
			List<String> values = new ArrayList<String>();
			for (IPropertyDescriptor descriptor : selectedFields) {
				Object value = artifact.getPropertyValue(descriptor.getId());
				values.add(value == null ? "" : value.toString()); //$NON-NLS-1$
			}
			appendLine(text, values, csv);
		}
		return text.toString();
	}

	/**
	 * CSV quotes every value and doubles embedded quotes, e.g. He said "hi" becomes "He said
	 * ""hi""". Tab mode instead turns tabs and line breaks into spaces so that each value stays in
	 * one cell. Every row ends with the platform line separator.
	 */
	private static void appendLine(StringBuilder text, List<String> values, boolean csv) {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				text.append(csv ? ',' : '\t');
			}
			String value = values.get(i);
			if (csv) {
				text.append('"').append(value.replace("\"", "\"\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				text.append(value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
			}
		}
		text.append(System.lineSeparator());
	}

	/**
	 * Overwrites any existing file, and an encoding name that is not supported throws here, which
	 * okPressed then reports.
	 */
	private static void write(File file, String text, String encoding) throws Exception {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
		try {
			writer.write(text);
		} finally {
			// Closing in finally releases the file even when the write fails.
			writer.close();
		}
	}

	/**
	 * The document folders of the project.
	 */
	private static class FolderContentProvider implements ITreeContentProvider {

		/**
		 * The root and any node list the same filtered children, so the top level shows the
		 * project's folders.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public Object[] getChildren(final Object parentElement) {
			final List<IGalroToSite> folders = new ArrayList<IGalroToSite>();
			// Fetching children may contact the server, so a busy cursor is shown, and only
			// document folders are kept.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					for (IGalroToSite child : ((IGalroToSite) parentElement).getChildren()) {
						if (child instanceof DocumentFolderSite) {
							folders.add(child);
						}
					}
				}
			});
			return folders.toArray();
		}

		public Object getParent(Object element) {
			return ((IGalroToSite) element).getParent();
		}

		/**
		 * Decided by type alone without fetching, so a folder can show an expand arrow even when
		 * it has no subfolders.
		 */
		public boolean hasChildren(Object element) {
			return element instanceof DocumentFolderSite || element instanceof DocumentsSite;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
