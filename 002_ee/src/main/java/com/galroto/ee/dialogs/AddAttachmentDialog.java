/*
 * Dialog that lets the user choose a local file and a comment, then attaches the file to a tracker
 * artifact on the artifact's site. The path comes from the constructor or the text field.
 * canFinish both checks that path and stores it in the file field that okPressed later uploads.
 * okPressed uploads the file by one of two routes depending on its size, then records the returned
 * file id, file name, content type and comment on the artifact. Any failure is kept in the
 * exception field and reported after the busy cursor ends, and the dialog stays open.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.tracker.ArtifactDO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddAttachmentDialog extends GalroToTrayDialog {

    private ArtifactSite artifactSite;
    private String fileName;
    private Text fileText;
    private Text commentText;
    private File file;
    private Button okButton;
    private Exception exception;

    /**
     * fileName may be null; then the text field starts empty and OK stays disabled until a valid
     * path is entered.
     */
    public AddAttachmentDialog(Shell shell, ArtifactSite artifactSite,
            String fileName) {
        super(shell);
        this.artifactSite = artifactSite;
        this.fileName = fileName;
        if (fileName != null) {
            this.file = new File(fileName);
        }
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("Add Attachment to " + artifactSite.getArtifactId());
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Group fileGroup = new Group(composite, SWT.NONE);
        fileGroup.setText("File:");
        GridLayout folderLayout = new GridLayout();
        folderLayout.numColumns = 2;
        fileGroup.setLayout(folderLayout);
        fileGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        fileText = new Text(fileGroup, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 300;
        fileText.setLayoutData(data);
        // The initial text is set before the modify listener is added. JFace builds the dialog
        // area before the button bar, so a listener firing here would find okButton still null.
        if (fileName != null) {
            fileText.setText(fileName);
        }

        fileText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Each edit runs the check again, and canFinish also replaces the file field, so
                // okPressed uploads the path that was checked last.
                okButton.setEnabled(canFinish());
            }
        });

        Button browseButton = new Button(fileGroup, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog d = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
                d.setText("Add Attachment");
                String file = d.open();
                if (file != null) {
                    // toOSString puts the chosen path into the platform's separator form before it
                    // is shown and checked.
                    IPath path = new Path(file);
                    fileText.setText(path.toOSString());
                    okButton.setEnabled(canFinish());
                }
            }
        });

        Group commentGroup = new Group(composite, SWT.NONE);
        commentGroup.setText("Comment:");
        GridLayout commentLayout = new GridLayout();
        commentLayout.numColumns = 1;
        commentGroup.setLayout(commentLayout);
        commentGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

        commentText = new Text(commentGroup, SWT.MULTI | SWT.BORDER
                | SWT.WRAP);
        data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 75;
        commentText.setLayoutData(data);

        return composite;
    }

    @Override
    protected void okPressed() {
        // Cleared before each attempt so that an error from an earlier press does not block a
        // later successful one.
        exception = null;
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                try {
                    // The content type is guessed from the file name. It is reused both by the
                    // small-file DataSource and in the artifact update.
                    String contentType = new MimetypesFileTypeMap()
                            .getContentType(file);
                    final SoapClient soapClient = SoapClient
                            .getSoapClient(artifactSite.getSourceForgeSite());
                    Connection connection = soapClient.getConnection();
                    String fileId = null;
                    // The length is read once and also passed to the chunked upload. For example,
                    // a 200,000,000-byte file exceeds 130023424 and takes the SoapClient route,
                    // while a 1,000,000-byte file goes through the DataHandler route.
                    long fileLength = file.length();
                    // Large files are uploaded in chunks rather than as a single attachment
                    if (fileLength > 130023424L) {
                        fileId = soapClient.uploadFile(new FileInputStream(
                                file), fileLength, new NullProgressMonitor());
                    } else {
                        final String contentTypeStr = contentType;
                        // getInputStream opens a new FileInputStream on each call, so the handler
                        // can read the file more than once.
                        DataHandler attachmentHandler = new DataHandler(
                                new DataSource() {
                                    public String getContentType() {
                                        return contentTypeStr;
                                    }

                                    public InputStream getInputStream()
                                            throws IOException {
                                        return new FileInputStream(file);
                                    }

                                    public String getName() {
                                        return file.getName();
                                    }

                                    public OutputStream getOutputStream()
                                            throws IOException {
                                        return new FileOutputStream(file);
                                    }
                                });
                        fileId = connection.getFileStorageClient().uploadFile(
                                attachmentHandler);
                    }
                    // A null or empty id leaves the artifact unchanged. The dialog still closes,
                    // because no exception was raised.
                    if (fileId != null && !fileId.equals("")) {
                        // The artifact is fetched from the server just before updating, so
                        // setArtifactData works on its current data.
                        ArtifactDO artifactSoapDo = connection
                                .getTrackerClient().getArtifactData(
                                        artifactSite.getArtifactId());
                        connection.getTrackerClient().setArtifactData(
                                artifactSoapDo, commentText.getText(),
                                file.getName(), contentType,
                                fileId);

                    }
                } catch (Exception e) {
                    // Exceptions are stored rather than shown here, so the error dialog opens only
                    // after the busy cursor is gone.
                    exception = e;
                }
            }
        });
        // On error, super.okPressed is skipped, so the dialog stays open with the entered values
        // for another try.
        if (exception != null) {
            ExceptionDetailsErrorDialog.openError(Display.getDefault()
                    .getActiveShell(), "Add Attachment", "Unexpected Error",
                    new Status(IStatus.ERROR, "com.galroto.desktop", exception
                            .getLocalizedMessage(), exception));
        } else {
            super.okPressed();
        }
    }

    @Override
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        // Only the OK button is kept. Its first enabled state depends only on whether a file name
        // was passed in, not on whether that file exists.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(fileName != null);
        }
        return button;
    }

    /**
     * Returns true only when the trimmed text names an existing file that is not a directory; for
     * " report.txt " it tests "report.txt". Whenever the text is not blank, it reassigns file,
     * even when the path then fails the check.
     */
    private boolean canFinish() {
        if (fileText.getText().trim().length() > 0) {
            file = new File(fileText.getText().trim());
            if (file.exists() && !file.isDirectory()) {
                return true;
            }
        }
        return false;
    }
}
