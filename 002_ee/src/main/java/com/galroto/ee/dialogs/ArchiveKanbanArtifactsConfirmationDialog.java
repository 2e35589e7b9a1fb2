/*
 * Confirmation dialog that lists the Kanban artifacts about to be archived, with each one's ID,
 * tracker icon and title. The constructor takes the keystore from the connection for the editor's
 * site, and the label provider later uses it to fetch icons. The prompt names planningFolderName
 * when one is given, and otherwise the title of the editor's current folder. The dialog only
 * displays the list; none of the code here archives anything.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Messages;
import com.galroto.ee.editor.KanbanBoardEditor;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ArchiveKanbanArtifactsConfirmationDialog extends Dialog {

    /**
     * Supplies the site used for icons and the current folder title used when no planning folder
     * name is passed.
     */
    private KanbanBoardEditor editor;
    private List<Artifact> artifactsToArchive;
    private String planningFolderName;

    private Keystore keystore;

    private String[] columnHeaders = { "ID", "Title" };

    /**
     * Parallel to columnHeaders: createDialogArea indexes both arrays with the same i, so they
     * must stay the same length. Weights 1 and 4 give the ID column one fifth of the spare width
     * and the title four fifths; the second argument is each column's minimum width.
     */
    private ColumnLayoutData[] columnLayouts = {
            new ColumnWeightData(1, 1, true),
            new ColumnWeightData(4, 4, true) };

    public ArchiveKanbanArtifactsConfirmationDialog(Shell parentShell,
            KanbanBoardEditor editor, List<Artifact> artifactsToArchive,
            String planningFolderName) {
        super(parentShell);
        this.artifactsToArchive = artifactsToArchive;
        this.editor = editor;
        this.planningFolderName = planningFolderName;
        // Looking the keystore up once here means getColumnImage, which is called for each row,
        // reuses the same keystore.
        SoapClient connector = SoapClient.getSoapClient(editor
                .getPlanningFolderSite().getSourceForgeSite());
        this.keystore = connector.getKeystore();
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(
                Messages.ArchiveKanbanArtifactsConfirmationDialog_0);
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label label = new Label(composite, SWT.NONE);
        // A non-null planningFolderName takes priority; only when it is null is the editor's
        // current folder asked for its title.
        if (planningFolderName != null) {
            label.setText(Messages.ArchiveKanbanArtifactsConfirmationDialog_1
                    + planningFolderName + "?"); //$NON-NLS-1$
        } else {
            label.setText(Messages.ArchiveKanbanArtifactsConfirmationDialog_3
                    + editor.getCurrentFolder().getTitle() + "?"); //$NON-NLS-1$
        }
        Table table = new Table(composite, SWT.BORDER | SWT.H_SCROLL
                | SWT.V_SCROLL);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 400;
        data.heightHint = 400;
        table.setLayoutData(data);

        TableViewer viewer = new TableViewer(table);
        viewer.setContentProvider(new ArtifactsContentProvider());
        viewer.setLabelProvider(new ArtifactsLabelProvider());
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        // Column data is added to the TableLayout in the same order the columns are created, so
        // weight i applies to column i.
        for (int i = 0; i < columnHeaders.length; i++) {
            tableLayout.addColumnData(columnLayouts[i]);
            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(true);
            tc.setText(columnHeaders[i]);
        }
        // The input only needs to be non-null; the content provider ignores it and returns
        // artifactsToArchive.
        viewer.setInput(this);
        return composite;
    }

    class ArtifactsLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        public String getColumnText(Object element, int columnIndex) {
            // The cast is unchecked, which holds because the content provider only yields elements
            // of the List<Artifact> passed to the constructor.
            Artifact artifact = (Artifact) element;
            switch (columnIndex) {
            case 0:
                return artifact.getId();
            case 1:
                return artifact.getTitle();

            default:
                // Any column index beyond the two defined ones gets this fixed message text.
                return Messages.ArchiveKanbanArtifactsConfirmationDialog_5;
            }
        }

        public Image getColumnImage(Object element, int columnIndex) {
            // Only the ID column gets an icon. It is found from the site URL, the cached keystore
            // and the artifact's icon value.
            if (columnIndex == 0) {
                Artifact artifact = (Artifact) element;
                return TrackerUIPlugin.getDefault().getTrackerIcon(
                        editor.getPlanningFolderSite().getSourceForgeSite()
                                .getSiteUrl(), keystore, artifact.getIcon());
            }
            return null;
        }
    }

    class ArtifactsContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Object[] getElements(Object obj) {
            // A new array is built on every call, so the viewer sees the list as it stands
            // whenever it asks for elements.
            return artifactsToArchive.toArray();
        }
    }

}
