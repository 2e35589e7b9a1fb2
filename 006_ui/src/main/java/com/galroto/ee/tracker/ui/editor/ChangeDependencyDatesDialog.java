package com.galroto.ee.tracker.ui.editor;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.tracker.core.ITaskGroupConstants;
import com.galroto.ee.tracker.core.common.model.TaskDependency;
import com.galroto.ee.tracker.ui.Messages;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Prompts the user after a task's date range has been changed to determine
 * whether to adjust the date range of dependent tasks.
 */
public class ChangeDependencyDatesDialog extends GalroToTrayDialog {

	private TaskData taskData;
	private TaskDependency[] dependencies;
	private String oldEndDate, newEndDate;
	private Button doNotMoveButton, moveButton;
	private TableViewer tableViewer;

	private boolean updateDependencies;
	
	/**
	 * @return True if the dependent tasks' dates should be updated to reflect the new 
	 * start and end dates for this task.
	 */
	public boolean isUpdateDependencies() {
		return updateDependencies;
	}
	
	/**
	 * @param parentShell The parent shell.
	 * @param taskData The task's TaskData.
	 * @param dependencies The table of task dependencies.
	 * @param oldEndDate Date of completion, original before it was changed.
	 * @param newEndDate Date of completion, after it was changed.
	 */
	public ChangeDependencyDatesDialog(Shell parentShell, TaskData taskData, 
			TaskDependency[] dependencies, String oldEndDate, String newEndDate) {
		super(parentShell);
		this.taskData = taskData;
		this.dependencies = dependencies;
		this.oldEndDate = oldEndDate;
		this.newEndDate = newEndDate;
		calculateDays();
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ChangeDependencyDatesDialog_changeDependentDates);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		doNotMoveButton = new Button(composite, SWT.RADIO);
		doNotMoveButton.setText(Messages.ChangeDependencyDatesDialog_doNotChangeDependentDates);
		
		moveButton = new Button(composite, SWT.RADIO);
		String direction = ""; //$NON-NLS-1$
		if (daysToAdd < 0) {
			direction = "backward";
		} else {
			direction = "forward";
		}
		String days = "days";
		if (daysToAdd == -1 || daysToAdd == 1) {
			days = "day";
		}
		moveButton.setText(Messages.ChangeDependencyDatesDialog_moveDependentTaskDates + direction + " " + Math.abs(daysToAdd) + " " + days);
		// Moving the dependent dates is the preselected choice. When daysToAdd is 0, the label
		// reads "forward 0 days".
		moveButton.setSelection(true);

		Table dependencyTable = new Table(composite, SWT.FULL_SELECTION
				| SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		dependencyTable.setLinesVisible(true);
		dependencyTable.setHeaderVisible(true);
		dependencyTable.setLayout(new GridLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		dependencyTable.setLayoutData(gd);

		// columns and columnWidths are parallel arrays indexed together, so they must stay the
		// same length.
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(dependencyTable, SWT.LEFT, i);
			column.setText(columns[i]);
			column.setWidth(columnWidths[i]);
		}
		
		tableViewer = new TableViewer(dependencyTable);
		tableViewer.setUseHashlookup(true);
		tableViewer.setColumnProperties(columns);
		tableViewer.setContentProvider(new DependencyContentProvider());
		tableViewer.setLabelProvider(new DependencyLabelProvider());

		TableViewerSorter childSorter = new TableViewerSorter();
		childSorter.setSortColumn(0);
		tableViewer.setSorter(childSorter);

		tableViewer.setInput(dependencies);

		return composite;
	}

	protected void okPressed() {
		// The selection must be read before super.okPressed closes the dialog. Once the buttons
		// are disposed, reading them throws.
		updateDependencies = moveButton.getSelection();
		super.okPressed();
	}
	
	private int daysToAdd;

	/**
	 * @return The number of days by which dependent tasks should have their
	 * start and end dates adjusted.  Note the number is positive if 
	 * the end date is increased, negative if it is decreased.
	 */
	public int getDaysToAdd() {
		return daysToAdd;
	}
	
	/** Number of days between the old and new end date (positive if the end date is increased). */
	private int numberOfDays;
	
	/** Number of weekend days between original and new date. */
	private int weekendDays;

	/**
	 * Runs from the constructor, so daysToAdd is set before createDialogArea builds the move
	 * label. Both strings must hold epoch milliseconds; Long.parseLong throws
	 * NumberFormatException otherwise.
	 */
	private void calculateDays() {
		// Get old and new dates in milliseconds.
		long oldDate = Long.parseLong(oldEndDate);
		long newDate = Long.parseLong(newEndDate);

		// Integer division truncates toward zero, so partial days are dropped in both directions.
		// For example, +1.5 days gives 1 and -1.5 days gives -1.
		long diffInMillis = newDate - oldDate;
		// 86400000 is number of milliseconds in a day.
		long days = diffInMillis / 86400000;
		
		numberOfDays = new Long(days).intValue();
		daysToAdd = numberOfDays;
		
		// If this task's calendar excludes weekends, determine how many of the
		// days included are weekend days.
		TaskAttribute taskCalendar = taskData.getRoot().getMappedAttribute("taskCalendar"); //$NON-NLS-1$
		if (taskCalendar != null && 
				taskCalendar.getValue().equals(ITaskGroupConstants.TaskCalendar.NOT_INCLUDE_WEEKENDS.getKeyString())) {
			// Weekend days are removed so that daysToAdd counts working days only. For example, a
			// Friday end moved 3 days to Monday has 2 weekend days, so daysToAdd is 1.
			weekendDays = getWeekendDays(oldDate, numberOfDays);
			
			// Adjust number of days to reflect weekend days.
			if (numberOfDays > 0) {
				daysToAdd = numberOfDays - weekendDays;
			} else {
				daysToAdd = numberOfDays + weekendDays;
			}
		}
	}
	
	/**
	 * Get the number of weekend days between the original and extended date.
	 * 
	 * @param oldDate The original date.
	 * @param numberOfDays The number of days to be added (or subtracted).
	 * @return	The number of weekend days.
	 */
	private static int getWeekendDays(long oldDate, int numberOfDays) {
		// GMT is used so the day of week comes from the UTC calendar day of the millisecond value,
		// whatever the default zone is.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		calendar.setTimeInMillis(oldDate);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		
		// Each full week in either direction holds exactly two weekend days. Only the signed
		// remainder needs per-weekday rules. Java's % keeps the sign, so -10 gives one week plus a
		// remainder of -3.
		int numberOfWeeks = Math.abs(numberOfDays / 7);
		int weekendDays = numberOfWeeks * 2;
		numberOfDays = numberOfDays % 7;
		
		if (numberOfDays != 0) {
			// Determine weekend days based on day of the week of the original date
			// and the number of days to be added or subtracted.
			switch (dayOfWeek) {
				
				case 1: // Sunday
					if (numberOfDays < 0 || numberOfDays > 5) {
						weekendDays++;
					}
					break;
						
				case 2: // Monday
					if (numberOfDays < 0) weekendDays++;	
					if (numberOfDays < -1) weekendDays++;
					if (numberOfDays > 4) weekendDays++;
					if (numberOfDays > 5) weekendDays++;
					break;
					
				case 3: // Tuesday
					if (numberOfDays < -1) weekendDays++;	
					if (numberOfDays < -2) weekendDays++;
					if (numberOfDays > 3) weekendDays++;
					if (numberOfDays > 4) weekendDays++;
					break;
					
				case 4: // Wednesday
					if (numberOfDays < -2) weekendDays++;
					if (numberOfDays < -3) weekendDays++;
					if (numberOfDays > 2) weekendDays++;
					if (numberOfDays > 3) weekendDays++;
					break;
					
				case 5: // Thursday
					if (numberOfDays < -3) weekendDays++;
					if (numberOfDays < -4) weekendDays++;
					if (numberOfDays > 1) weekendDays++;
					if (numberOfDays > 2) weekendDays++;
					break;

				case 6: // Friday
					if (numberOfDays < -4) weekendDays++;
					if (numberOfDays < -5) weekendDays++;
					if (numberOfDays > 0) weekendDays++;
					if (numberOfDays > 1) weekendDays++;
					break;
					
				case 7: // Saturday
					if (numberOfDays < -5 || numberOfDays > 0) {
						weekendDays++;
					}
					break;
						
			}
		}
		
		return weekendDays;
	}

	/**
	 * Determines the new date for a dependent task, based on adding
	 * the given number of days.
	 * 
	 * @param oldDate The old start or end date of the dependent task.
	 * @param numberOfDays The number of days to add (or subtract) to the old date.
	 * @param includeWeekends True if weekends are to be included.
	 * @return The new date in milliseconds.
	 */
	 public long getNewDate(long oldDate, int numberOfDays, boolean includeWeekends) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		calendar.setTimeInMillis(oldDate);

		if (!includeWeekends) {
			int days = Math.abs(numberOfDays);
			// The move is done one day at a time, so the cost grows with |numberOfDays|. When
			// numberOfDays is zero, the date comes back unchanged.
			for (int i = 0; i < days; i++) {
				
				// Add or subtract the days one day at a time.  
				if (numberOfDays > 0) {
					calendar.add(Calendar.DATE, 1);
				} else {
					calendar.add(Calendar.DATE, -1);
				}
				
				// If new date is a weekend day, skip past the weekend in the direction of the move.
				switch (calendar.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SATURDAY:
						if (numberOfDays > 0) {
							calendar.add(Calendar.DATE, 2);
						} else {
							calendar.add(Calendar.DATE, -1);
						}
						break;
					case Calendar.SUNDAY:
						if (numberOfDays > 0) {
							calendar.add(Calendar.DATE, 1);
						} else {
							calendar.add(Calendar.DATE, -2);
						}
						break;
				}
			}
		} else {
			// Calendar days are shifted directly, with no skipping.
			calendar.add(Calendar.DATE, numberOfDays);
		}
		
		return calendar.getTimeInMillis();
	}
	
	private static final String[] columns = new String[] {
		Messages.ChangeDependencyDatesDialog_taskIdAndName, 
		Messages.ChangeDependencyDatesDialog_updateActivity, 
		Messages.ChangeDependencyDatesDialog_startDateRange,
		Messages.ChangeDependencyDatesDialog_endDateRange
	};

	private final int[] columnWidths = new int[] { 250, 250, 175, 175 };

	class DependencyContentProvider implements IStructuredContentProvider {
		
		public void dispose() {
			// Nothing to do.
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Nothing to do.
		}

		/**
		 * This always returns the dependencies field and ignores the viewer input.
		 */
		public Object[] getElements(Object obj) {
			return dependencies;
		}
	}
	
	class DependencyLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			TaskDependency dependency = (TaskDependency) element;
			switch (columnIndex) {
			case 0: // Artifact id: Title
				return new StringBuilder().append(dependency.getId()).append(": ") //$NON-NLS-1$
						.append(dependency.getTitle()).toString();
			case 1: // Update Activity?
				// A dependency without a start date cannot be moved, so column 3 stays empty for
				// it.
				if (dependency.getStartDate() == null) {
					return Messages.ChangeDependencyDatesDialog_startDateEmpty;
				} else {
					return Messages.ChangeDependencyDatesDialog_canBeChanged;
				}
			case 2: // Existing date range
				String startDate;
				String endDate;

				if (dependency.getStartDate() == null) {
					startDate = "None"; //$NON-NLS-1$
				} else {
					startDate = DateFormat.getInstance().format(
							dependency.getStartDate());
					// DateFormat.getInstance() formats both date and time. Cutting at the first
					// space keeps only the date part.
					int index = startDate.indexOf(" "); //$NON-NLS-1$
					if (index != -1) {
						startDate = startDate.substring(0, index);
					}

				}

				if (dependency.getEndDate() == null) {
					endDate = "None"; //$NON-NLS-1$
				} else {
					endDate = DateFormat.getInstance().format(
							dependency.getEndDate());
					int index = endDate.indexOf(" "); //$NON-NLS-1$
					if (index != -1) {
						endDate = endDate.substring(0, index);
					}
				}

				return startDate + " - " + endDate; //$NON-NLS-1$
				
			case 3: // New date range
				if (dependency.getStartDate() == null) {
					return ""; //$NON-NLS-1$
				} else {
					// The same daysToAdd shifts both ends of the range. Each end honours the
					// dependency's own weekend setting, not this task's calendar.
					long newDate = getNewDate(dependency.getStartDate()
							.getTime(), daysToAdd, dependency.isIncludeWeekends());
					startDate = DateFormat.getInstance().format(new Date(newDate));
					int index = startDate.indexOf(" "); //$NON-NLS-1$
					if (index != -1) {
						startDate = startDate.substring(0, index);
					}
					
					if (dependency.getEndDate() == null) {
						endDate = "None"; //$NON-NLS-1$
					} else {
						newDate = getNewDate(dependency.getEndDate()
								.getTime(), daysToAdd, dependency.isIncludeWeekends());
						endDate = DateFormat.getInstance().format(new Date(newDate));
						index = endDate.indexOf(" "); //$NON-NLS-1$
						if (index != -1) {
							endDate = endDate.substring(0, index);
						}
					}
					
					return startDate + " - " + endDate; //$NON-NLS-1$
				}
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}
}
