/*
 * Shows a project's tags in a two-column table (name, description) and lets the user add, rename,
 * delete or reset them. The page works on its own set, filled from the getClone results of the
 * project's tags. createControl builds the table, a context menu and a button row; which of these
 * exist depends on the wizard's create, update and delete permissions. Buttons, menu actions, the
 * Delete key and double-click all call addTag, updateTag, deleteTags or resetTags. Those methods
 * change the tags and deletedTags sets, refresh the viewer and mark the page complete. The wizard
 * reads the result through getTags and getDeletedTagIds, and TagDialog calls isValid to reject
 * names already in use.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.dialogs.TagDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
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
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ProjectTagsWizardPage extends WizardPage implements TagDialog.TagNameValidator {

    /**
     * Working set shown in the table. createControl fills it and resetTags rebuilds it. The
     * content provider and isValid both read it directly, so any change shows up after a viewer
     * refresh.
     */
    private Set<Tag> tags = new HashSet<Tag>();

    /**
     * Tags that had an id and were removed by deleteTags. addTag may take the id back from a
     * matching entry, and getDeletedTagIds reports the ids.
     */
    private Set<Tag> deletedTags = new HashSet<Tag>();

    private Table table;

    private TableViewer viewer;

    private Button addButton;

    private Button changeButton;

    private Button deleteButton;

    private Button resetButton;

    private String columnHeaders[] = { Messages.ProjectTagsWizardPage_nameColumn, Messages.ProjectTagsWizardPage_descriptionColumn };

    /**
     * Matched by index with columnHeaders: 0 is the name column and 1 the description column. With
     * weights of 100 and 250, the description gets about two and a half times the width of the
     * name.
     */
    private ColumnLayoutData columnLayouts[] = { new ColumnWeightData(100, 100, true),
            new ColumnWeightData(250, 250, true) };

    /**
     * Creates an instance.
     */
    public ProjectTagsWizardPage() {
        // Page name only; the message is set later, at the end of createControl.
        super("mainPage"); //$NON-NLS-1$
        setTitle(Messages.ProjectTagsWizardPage_title);
    }

    @Override
    public void createControl(Composite parent) {
        final ProjectTagsWizard wizard = getProjectTagsWizard();
        // Filled here rather than in the constructor because the wizard, and through it the
        // project, is only reachable once the page has been added to a wizard.
        tags.addAll(wizard.getProject().getTags().stream().map(t -> t.getClone()).collect(Collectors.toList()));

        // the outer container
        Composite outerContainer = new Composite(parent, SWT.NONE);
        {
            GridLayout layout = new GridLayout();
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            outerContainer.setLayout(layout);
            outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }

        // MULTI allows several rows to be selected. deleteTags handles every selected row, but
        // updateTag uses only the first.
        table = new Table(outerContainer, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 500;
        gd.heightHint = 200;
        table.setLayoutData(gd);
        TableLayout tableLayout = new TableLayout();
        // Both arrays are read with the same index, so columnHeaders and columnLayouts must have
        // the same length.
        for (int i = 0; i < columnHeaders.length; i++) {
            tableLayout.addColumnData(columnLayouts[i]);
            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(columnLayouts[i].resizable);
            tc.setText(columnHeaders[i]);
        }
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        viewer = new TableViewer(table);
        viewer.setContentProvider(new TagContentProvider());
        viewer.setLabelProvider(new TagLabelProvider());
        // The input is just the page. TagContentProvider ignores it and returns the tags field,
        // which is why every change ends with viewer.refresh().
        viewer.setInput(this);

        table.addKeyListener(new KeyListener() {

            @Override
            public void keyReleased(KeyEvent e) {
                // nothing to do here
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // SWT.DEL is hex 07F = decimal 127
                if (e.keyCode == 127) {
                    // deleteTags still checks permission per tag. Pressing Delete on saved tags
                    // without delete permission therefore removes only the tags that have no id.
                    if (!viewer.getSelection().isEmpty()) {
                        deleteTags();
                    }
                }
            }
        });

        // menu manager
        boolean viewOnly = (!wizard.isAllowCreate() && !wizard.isAllowDelete() && !wizard.isAllowUpdate());

        // viewOnly means none of create, update or delete is allowed. In that case neither the
        // context menu nor the button row is built, and the button fields stay null.
        if (!viewOnly) {
            MenuManager menuMgr = new MenuManager("projectTagsPopup"); //$NON-NLS-1$
            Menu menu = menuMgr.createContextMenu(table);
            menuMgr.addMenuListener(new IMenuListener() {

                @Override
                public void menuAboutToShow(IMenuManager manager) {
                    // The entries are worked out each time the menu opens, so they follow the
                    // current permissions and selection.
                    if (wizard.isAllowCreate()) {
                        Action addAction = new Action() {

                            @Override
                            public ImageDescriptor getImageDescriptor() {
                                return super.getImageDescriptor();
                            }

                            @Override
                            public String getText() {
                                return Messages.ProjectTagsWizardPage_add;
                            }

                            @Override
                            public void run() {
                                addTag();
                            }
                        };

                        manager.add(addAction);
                    }

                    if (!viewer.getSelection().isEmpty()) {
                        manager.add(new Separator());
                        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                        // Renaming only makes sense for one tag, so the change entry needs exactly
                        // one selected row.
                        if (selection.size() == 1 && wizard.isAllowUpdate()) {
                            Action changeAction = new Action() {

                                @Override
                                public ImageDescriptor getImageDescriptor() {
                                    return super.getImageDescriptor();
                                }

                                @Override
                                public String getText() {
                                    return Messages.ProjectTagsWizardPage_change;
                                }

                                @Override
                                public void run() {
                                    updateTag();
                                }
                            };

                            manager.add(changeAction);
                        }
                        // Delete is offered if deletion is allowed, or if at least one selected
                        // tag has no id yet. For example, when deletion is not allowed and the
                        // selection holds a new tag and a saved one, the entry appears but only
                        // the new tag is removed.
                        boolean showDeleteAction = getProjectTagsWizard().isAllowDelete() || containsNewTag(selection);
                        if (showDeleteAction) {
                            Action deleteAction = new Action() {

                                @Override
                                public ImageDescriptor getImageDescriptor() {
                                    return super.getImageDescriptor();
                                }

                                @Override
                                public String getText() {
                                    return Messages.ProjectTagsWizardPage_delete;
                                }

                                @Override
                                public void run() {
                                    deleteTags();
                                }
                            };

                            manager.add(deleteAction);
                        }
                    }
                }
            });
            // The manager empties itself before each show. Without this, menuAboutToShow would
            // stack duplicate entries every time the menu opens.
            menuMgr.setRemoveAllWhenShown(true);
            table.setMenu(menu);
        }

        // the button group
        if (!viewOnly) {
            Composite buttonGroup = new Composite(outerContainer, SWT.NONE);
            {
                GridLayout buttonLayout = new GridLayout();
                // Delete and reset are always present and add is usually present; the change
                // button needs a fourth column.
                int columnCount = wizard.isAllowUpdate() ? 4 : 3;
                buttonLayout.numColumns = columnCount;
                buttonLayout.makeColumnsEqualWidth = true;
                buttonGroup.setLayout(buttonLayout);
                buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
            }

            // add button
            if (wizard.isAllowCreate()) {
                addButton = new Button(buttonGroup, SWT.PUSH);
                addButton.setText(Messages.ProjectTagsWizardPage_add);
                addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                addButton.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addTag();
                    }
                });
            }

            // change name button
            if (wizard.isAllowUpdate()) {
                changeButton = new Button(buttonGroup, SWT.PUSH);
                changeButton.setText(Messages.ProjectTagsWizardPage_change);
                // Stays disabled until the table selection listener sees exactly one selected row.
                changeButton.setEnabled(false);
                changeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                changeButton.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updateTag();
                    }
                });
            }

            // delete button
            deleteButton = new Button(buttonGroup, SWT.PUSH);
            deleteButton.setText(Messages.ProjectTagsWizardPage_delete);
            // Enabled by the table selection listener, using the same rule as the context menu's
            // delete entry.
            deleteButton.setEnabled(false);
            deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            deleteButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    deleteTags();
                }
            });

            // reset button
            resetButton = new Button(buttonGroup, SWT.PUSH);
            resetButton.setText(Messages.ProjectTagsWizardPage_reset);
            // Enabled by the first successful add, update or delete, and disabled again by
            // resetTags.
            resetButton.setEnabled(false);
            resetButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            resetButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    resetTags();
                }
            });

            // Only button states change here. The fields are null-checked because changeButton
            // exists only when updates are allowed.
            table.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                    // update change button
                    if (changeButton != null) {
                        changeButton.setEnabled(selection.size() == 1);
                    }
                    // update delete button
                    if (deleteButton != null) {
                        // A non-empty selection is needed, plus either delete permission or at
                        // least one tag without an id.
                        boolean enabled = (!selection.isEmpty()
                                && (getProjectTagsWizard().isAllowDelete() || containsNewTag(selection))
                        );
                        deleteButton.setEnabled(enabled);
                    }
                }
            });

            if (wizard.isAllowUpdate()) {
                // An open event, such as a double-click on a row, edits the selected tag the same
                // way the change button does.
                viewer.addOpenListener(new IOpenListener() {

                    @Override
                    public void open(OpenEvent event) {
                        updateTag();
                    }
                });
            }
        }

        setMessage(Messages.ProjectTagsWizardPage_description);
        // The page starts incomplete and becomes complete only after an actual change, so Finish
        // stays off until the user edits something.
        setPageComplete(false);
        setControl(outerContainer);
    }

    private void addTag() {
        // Opens TagDialog with this page as name validator, then builds a Tag from the entered
        // name and description.
        TagDialog dialog = new TagDialog(getShell());
        try {
            dialog.registerValidator(this);
            if (dialog.open() == Window.OK) {
                String name = dialog.getName();
                String descr = dialog.getDescription();
                Tag newTag = new Tag();
                newTag.setName(name);
                newTag.setDescription(descr);
                // If an equal tag is already in the working set, nothing changes and the page
                // state stays as it was.
                if (!tags.contains(newTag)) {
                    // Re-adding a tag that was deleted earlier on this page gives it the deleted
                    // tag's id. If the new description is null or empty, the old description is
                    // kept as well.
                    if (deletedTags.contains(newTag)) {
                        Tag deletedTag = deletedTags.stream()
                                .filter(t -> t.equals(newTag))
                                .findFirst().get();
                        if (deletedTag != null) {
                            newTag.setId(deletedTag.getId());
                            if (descr == null || descr.isEmpty()) {
                                newTag.setDescription(deletedTag.getDescription());
                            }
                        }
                    }
                    // The page is marked complete and reset is enabled only when the set actually
                    // grew.
                    if (tags.add(newTag)) {
                        // update pagecomplete
                        setPageComplete(true);
                        resetButton.setEnabled(true);

                        // update table viewer
                        viewer.refresh();
                    }
                }
            }
        } finally {
            // The validator is removed in finally, so it is detached even if opening the dialog
            // throws.
            dialog.removeValidator(this);
        }

    }

    private void deleteTags() {
        // the buttons do not exist in view-only mode
        if (this.deleteButton != null) {
            // Disabled first because the selected rows are about to go; the selection listener
            // turns it on again on the next selection.
            this.deleteButton.setEnabled(false);
        }
        IStructuredSelection sel = (IStructuredSelection) this.viewer.getSelection();
        if (!sel.isEmpty()) {
            boolean refresh = false;
            for (Object tagObj : sel.toArray()) {
                // Only elements of the working set are considered.
                if (this.tags.contains(tagObj)) {
                    Tag tag = (Tag) tagObj;
                    // A null id marks a tag created on this page. Such a tag is dropped without a
                    // trace, while a saved tag is recorded in deletedTags so the wizard can remove
                    // it from the project.
                    boolean isLocalTag = tag.getId() == null;
                    if (isLocalTag || getProjectTagsWizard().isAllowDelete()) {
                        // Example: selection {new tag, saved tag} with delete not allowed removes
                        // only the new tag, so refresh becomes true from that one removal.
                        refresh |= this.tags.remove(tagObj);
                        if (!isLocalTag) {
                            this.deletedTags.add(tag);
                        }
                    }
                }
            }
            if (refresh) {
                // update pagecomplete
                setPageComplete(true);
                resetButton.setEnabled(true);

                this.viewer.refresh();
            }
        }
    }

    /**
     * Edits the first selected tag in place, so the changed object stays in the working set. The
     * dialog opens pre-filled with the tag's current name and description.
     */
    private void updateTag() {
        IStructuredSelection sel = (IStructuredSelection) this.viewer.getSelection();
        if (!sel.isEmpty()) {
            boolean refresh = false;
            Tag t = (Tag) sel.toArray()[0];
            TagDialog dialog = new TagDialog(getShell(), t.getName(), t.getDescription());
            try {
                dialog.registerValidator(this);
                if (dialog.open() == Window.OK) {
                    // Applied only on OK. On cancel, refresh stays false and the page state is
                    // left alone.
                    t.setName(dialog.getName());
                    t.setDescription(dialog.getDescription());
                    refresh = true;
                }
            } finally {
                dialog.removeValidator(this);
            }
            if (refresh) {
                // update pagecomplete
                setPageComplete(true);
                resetButton.setEnabled(true);

                this.viewer.refresh();
            }
        }
    }

    /**
     * Discards all edits: clears both sets and rebuilds the working set from getClone of the
     * project's current tags.
     */
    private void resetTags() {
        this.resetButton.setEnabled(false);

        Set<Tag> originalTags = getProjectTagsWizard().getProject().getTags();
        this.deletedTags.clear();
        this.tags.clear();
        this.tags.addAll(originalTags.stream().map(t -> t.getClone()).collect(Collectors.toList()));

        viewer.refresh();
        // Back to the initial state, so the page is no longer complete.
        setPageComplete(false);
    }

    private boolean containsNewTag(IStructuredSelection selection) {
        if (!selection.isEmpty()) {
            // A tag whose id is null has not been saved, so it was added on this page.
            if (selection.toList().stream().anyMatch(o -> ((Tag) o).getId() == null)) {
                return true;
            }
        }
        return false;
    }

    private ProjectTagsWizard getProjectTagsWizard() {
        // Cast is valid only while the page is part of a ProjectTagsWizard.
        return (ProjectTagsWizard) getWizard();
    }

    /**
     * Class for table labels.
     * 
     */
    static class TagLabelProvider extends LabelProvider implements ITableLabelProvider {

        /**
         * Returns the label text for a single cell.
         * 
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
         *      int)
         */
        public String getColumnText(Object element, int columnIndex) {
            Tag tag = (Tag) element;
            // Default for column indexes other than 0 and 1.
            String result = ""; //$NON-NLS-1$
            switch (columnIndex) {
            case 0:
                result = tag.getName();
                break;
            case 1:
                // A null description shows as an empty cell instead of being passed to the table.
                if (tag.getDescription() != null) {
                    result = tag.getDescription();
                }
                break;
            }
            return result;
        }

        /**
         * Returns the image for a single cell.
         * 
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object,
         *      int)
         */
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
    }

    /**
     * Content provider for the table viewer.
     * 
     */
    class TagContentProvider implements IStructuredContentProvider {
        /**
         * Returns the tags as nodes.
         * 
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object obj) {
            // Returns a fresh array of the working set on each call. Row order follows the
            // HashSet's iteration order, not the order in which tags were added.
            return tags.toArray(new Tag[0]);
        }

        /**
         * Disposes any resources.
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose() {
        }

        /**
         * Changes the viewers input.
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
         *      java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    public Set<Tag> getTags() {
        // A read-only view, so callers see later edits but cannot change the set.
        return Collections.unmodifiableSet(tags);
    }

    public Set<String> getDeletedTagIds() {
        // Only tags with an id are added in deleteTags, so each entry yields an id. Because the
        // result is a set, duplicate ids collapse into one.
        return deletedTags.stream()
                .filter(t -> t.getId() != null)
                .map(t -> t.getId())
                .collect(Collectors.toSet());
    }

    /*
     * (non-Javadoc)
     * @see com.galroto.ee.tracker.ui.dialogs.TagDialog.
     *      TagNameValidator#isValid(java.lang.String)
     */
    @Override
    public boolean isValid(String name) {
        // Compares names ignoring case across the whole working set, so "Bug" is rejected when
        // "bug" already exists.
        return !tags.stream().anyMatch(t -> t.getName().equalsIgnoreCase(name));
    }
}
