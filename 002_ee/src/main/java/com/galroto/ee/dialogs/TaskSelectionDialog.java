/*
 * Shows the tasks that the Mylyn task list holds for one repository URL, optionally keeping only
 * ids that start with "artf" or "task", in a two-column table of id and summary sorted by id.
 * createDialogArea fills allTasks, and the inner content provider hands that array to the viewer.
 * okPressed copies the viewer selection into selectedTasks, which getSelectedTasks,
 * isSelectionEmpty and getSelection then read, so those calls need OK to have been pressed first.
 * OK and Cancel both store the shell's location and size in the plug-in's dialog settings, and
 * getInitialLocation and getInitialSize read them back when the dialog next opens.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Selection dialog for the task list
 */
public class TaskSelectionDialog extends Dialog {

    /**
     * Its URL picks which tasks from the task list are offered.
     */
    private TaskRepository taskRepository;
    
    /**
     * Decides both the table's MULTI style and which title the shell gets.
     */
    private boolean multipleSelection;

    private Table table;

    private TableViewer viewer;

    /**
     * Set only in okPressed; it stays null after Cancel or before the dialog closes.
     */
    private AbstractTask[] selectedTasks;

    /**
     * Built once in createDialogArea and returned unchanged by TasksContentProvider.getElements.
     */
    private AbstractTask[] allTasks;
    
    /**
     * Shared settings store for the saved geometry, written under four keys that start with
     * "TaskSelectionDialog.".
     */
    private IDialogSettings settings 
    	= Activator.getDefault().getDialogSettings();

    /**
     * Used only when the two flags differ; with both true no prefix check is made.
     */
    private boolean includeArtifacts;
    private boolean includeTasks;
    
    /**
     * Indexed in parallel with columnLayouts, so both arrays must keep the same length and order.
     */
    private String[] columnHeaders = { Messages.TaskSelectionDialog_task,
            Messages.TaskSelectionDialog_summary
    };

    /**
     * Each entry is a weight, a minimum width and a resizable flag, so the id column gets a 75
     * share of spare width against 450 for the summary.
     */
    private ColumnLayoutData[] columnLayouts = {
            new ColumnWeightData(75, 75, true),
            new ColumnWeightData(450, 450, true)
    };

    /**
     * Constructor
     * 
     * @param parentShell
     */
    public TaskSelectionDialog(Shell parentShell, 
    		TaskRepository taskRepository, 
    		boolean multipleSelection,
    		boolean includeArtifacts,
    		boolean includeTasks) {
        super(parentShell);
        int shellStyle = getShellStyle();
        // RESIZE is added to the default style so the user can change the size that saveLocation
        // records.
        shellStyle = shellStyle | SWT.RESIZE;
        setShellStyle(shellStyle);
        this.taskRepository = taskRepository;
        this.multipleSelection = multipleSelection;
        this.includeArtifacts = includeArtifacts;
        this.includeTasks = includeTasks;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Control createDialogArea(Composite parent) {
    	Set tasks = TasksUiPlugin.getTaskList().getTasks(taskRepository.getUrl());

    	// Filters by id prefix unless both flags are set. For example, includeArtifacts true and
    	// includeTasks false keeps "artf12" and drops "task3". With both flags false the list ends
    	// up empty.
    	if (!(includeArtifacts && includeTasks)) {
    		List<AbstractTask> taskList = new ArrayList<AbstractTask>();
    		Iterator iter = tasks.iterator();
    		while (iter.hasNext()) {
    			AbstractTask abstractTask = (AbstractTask) iter.next();
    			// An id cannot start with both prefixes, so no task is added twice.
    			if (includeArtifacts && abstractTask.getTaskId().startsWith("artf"))
    				taskList.add(abstractTask);
    			if (includeTasks && abstractTask.getTaskId().startsWith("task"))
    				taskList.add(abstractTask);
    		}
    		// Copies into an array of exactly the kept size, so the viewer never sees null slots.
    		allTasks= new AbstractTask[taskList.size()];
    		taskList.toArray(allTasks);
    	} else {
	    	// Both kinds wanted: every task for the URL is taken without checking its id.
	    	allTasks = new AbstractTask[tasks.size()];
	        tasks.toArray(allTasks);
    	}
        
        if (multipleSelection) {
            getShell().setText(Messages.TaskSelectionDialog_selectTasks);
        } else {
            getShell().setText(Messages.TaskSelectionDialog_selectTask);
        }

        // Create the composite to hold the widgets
        Composite composite = new Composite(parent, SWT.NONE);

        // Create the desired layout for this dialog
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        composite.setLayout(gl);

        // Create the layout
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        
        // Create the table
        if (multipleSelection) {
        	// Without SWT.MULTI the table allows one row at a time, so okPressed then yields at
        	// most one task.
        	table = new Table(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        } else {
        	table = new Table(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        }
        
        table.setLinesVisible(true);

        // Create the layout
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Size hints for the table's preferred size before any saved size is applied.
        gd.widthHint = 500;
        gd.heightHint = 200;
        table.setLayoutData(gd);

        // Create the table layout
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);

        // Make the header visible
        table.setHeaderVisible(true);

        viewer = new TableViewer(table);
        viewer.setContentProvider(new TasksContentProvider());
        viewer.setLabelProvider(new TasksLabelProvider());

        // Setup the columns 
        for (int i = 0; i < columnHeaders.length; i++) {
            // Layout data is added in the same order as the columns are created, so index i of
            // each array describes column i.
            tableLayout.addColumnData(columnLayouts[i]);
            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(columnLayouts[i].resizable);
            tc.setText(columnHeaders[i]);
        }

        // Sort the tasks by their id
        viewer.setComparator(new ViewerComparator() {
            // Ids are compared as strings, so "artf10" sorts before "artf9".
            public int compare(Viewer viewer, Object e1, Object e2) {
                AbstractTask t1 = (AbstractTask) e1;
                AbstractTask t2 = (AbstractTask) e2;
                return getComparator().compare(t1.getTaskId(), t2.getTaskId());
            }
        });
        
        // The input value only triggers the content provider, which ignores it and returns
        // allTasks.
        viewer.setInput(this);
        
        // A double-click or Enter on a row acts like the OK button.
        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                okPressed();
            }
        });
        
        return composite;
    }

    /**
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Geometry is read before super.okPressed closes the shell.
        saveLocation();
        IStructuredSelection selection
            = (IStructuredSelection)viewer.getSelection();
        List tasks = selection.toList();
        // The array keeps the order in which the viewer reports the selection.
        selectedTasks = new AbstractTask[tasks.size()];
        tasks.toArray(selectedTasks);
        super.okPressed();
    }

    /**
     * Saves the geometry but leaves selectedTasks null.
     */
    protected void cancelPressed() {
        saveLocation();
        super.cancelPressed();
    }

    public boolean isSelectionEmpty() {
        if (selectedTasks.length == 0) {
        	return true;
        } else {
        	return false;
        }
    }
    
    public AbstractTask[] getSelectedTasks() {
        return selectedTasks;
    }
    
    /**
     * Joins the selected ids with single spaces, e.g. "artf1 task7"; an empty selection gives "".
     */
    public String getSelection() {
        StringBuffer selection = new StringBuffer();
        for (int i = 0; i < selectedTasks.length; i++) {
            if (i > 0) {
                selection.append(" ");
            }
            selection.append(selectedTasks[i].getTaskId());
        }
        return selection.toString();
    }

   
    /**
     * Location and size are stored separately so that both can be restored on the next opening.
     */
    private void saveLocation() {
        int x = getShell().getLocation().x;
        int y = getShell().getLocation().y;
        settings.put("TaskSelectionDialog.location.x", x);
        settings.put("TaskSelectionDialog.location.y", y);
        x = getShell().getSize().x;
        y = getShell().getSize().y;
        settings.put("TaskSelectionDialog.size.x", x);
        settings.put("TaskSelectionDialog.size.y", y);
    }
    
    @Override
    protected Point getInitialLocation(Point initialSize) {
        Point location;
        try {
            // On the first opening nothing is stored, getInt throws NumberFormatException, and the
            // default placement is used instead.
            int x = settings.getInt("TaskSelectionDialog.location.x");
            int y = settings.getInt("TaskSelectionDialog.location.y");
            location = new Point(x, y);
        } catch (NumberFormatException e) {
            location = super.getInitialLocation(initialSize);
        }
        return location;
    }

    @Override
    protected Point getInitialSize() {
        // Holds the saved width and height despite its name, and falls back to the computed size
        // when either key is missing.
        Point location;
        try {
            int x = settings.getInt("TaskSelectionDialog.size.x");
            int y = settings.getInt("TaskSelectionDialog.size.y");
            location = new Point(x, y);
        } catch (NumberFormatException e) {
            location = super.getInitialSize();
        }
        return location;
    }

    static class TasksLabelProvider 
    	extends LabelProvider 
    	implements ITableLabelProvider {
        
        /**
         * Column 0 shows the id and column 1 the summary; any other index gets an empty string.
         */
        public String getColumnText(Object element, int columnIndex) {
            AbstractTask task = (AbstractTask) element;
            switch (columnIndex) {
                case 0 :
                    return task.getTaskId();
                case 1 :
                    return task.getSummary();
                default :
                    return "";
            }
        }

        /**
         * No column has an icon.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
        
    }

    class TasksContentProvider 
    	implements IStructuredContentProvider {
        
        public void dispose() {

        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        }

        /**
         * The argument is ignored, so any input object shows the same filtered array.
         */
        public Object[] getElements(Object obj) {
            return allTasks;
        }

    }

}
