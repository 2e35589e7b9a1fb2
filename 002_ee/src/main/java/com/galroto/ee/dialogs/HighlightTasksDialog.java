/*
 * Modeless, resizable dialog listing the board's users in a check table. Checked users are the
 * ones whose tasks are highlighted, and a color can be picked for each user. All state lives in
 * the plugin's dialog settings under keys built from the board's simple class name, its project id
 * and the user's full name, so checks and colors persist per board kind and project. The dialog's
 * own location and size are saved there on close. Changes to checks or selection rewrite the flags
 * for all listed users, then call the optional selection-changed listener so the board can update
 * while the dialog stays open.
 */
package com.galroto.ee.dialogs;

import com.galroto.ee.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.Messages;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user select the users whose tasks are to be highlighted, and the
 * color to be used.
 * 
 */
public class HighlightTasksDialog extends Dialog {

	private IArtifactBoard artifactBoard;
	private ISelectionChangedListener selectionChangedListener;
	private Object associatedPart;
	private boolean closed;

	private IDialogSettings settings;

	private Table table;
	private TableViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;
	private Button colorButton;

	private User[] userArray;

	private String[] columnHeaders = {
			" ", Messages.HighlightTasksDialog_0 };
	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(50, 50),
			new ColumnWeightData(450, 450, true) };

	/**
	 * With block-on-open off, open() returns at once instead of running an event loop, so state is
	 * read through getHighlightedUsers and the listener rather than a return code.
	 */
	public HighlightTasksDialog(Shell parentShell, IArtifactBoard artifactBoard) {
		super(parentShell);

		settings = Activator.getDefault().getDialogSettings();

		this.artifactBoard = artifactBoard;
		int shellStyle = SWT.DIALOG_TRIM | SWT.BORDER | SWT.MODELESS
				| SWT.RESIZE;
		setShellStyle(shellStyle);
		setBlockOnOpen(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Only a board whose class simple name is exactly "TaskBoardEditor" gets the first title;
		// any other board class gets the alternate one.
		if (artifactBoard.getClass().getSimpleName().equals("TaskBoardEditor")) {
			getShell().setText(Messages.HighlightTasksDialog_1);
		} else {
			getShell().setText(Messages.HighlightTasksDialog_1a);
		}

		// create the composite to hold the widgets
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// -----------------------------------------------
		Composite infoGroup = new Composite(composite, SWT.NONE);
		GridLayout infoLayout = new GridLayout();
		infoLayout.numColumns = 1;
		infoGroup.setLayout(infoLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		infoGroup.setLayoutData(data);

		Label infoLabel = new Label(infoGroup, SWT.WRAP);
		infoLabel.setText(Messages.HighlightTasksDialog_9);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		infoLabel.setLayoutData(data);
		// -----------------------------------------------

		Group memberGroup = new Group(composite, SWT.NONE);
		memberGroup.setText(Messages.HighlightTasksDialog_0);
		GridLayout memberLayout = new GridLayout();
		memberLayout.numColumns = 1;
		memberGroup.setLayout(memberLayout);
		data = new GridData(GridData.FILL_BOTH);
		memberGroup.setLayoutData(data);

		// Create table for displaying users
		table = new Table(memberGroup, SWT.FULL_SELECTION | SWT.CHECK
				| SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		table.setLayoutData(gd);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(false);

		viewer = new TableViewer(table);
		viewer.setContentProvider(new UsersContentProvider());
		viewer.setLabelProvider(new UsersLabelProvider());

		// columnHeaders and columnLayouts are parallel arrays; column 0 is the narrow check column
		// with a blank header, and column 1 holds names.
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}

		// The input is the dialog itself, but the content provider ignores it and reads users from
		// artifactBoard.
		viewer.setInput(this);

		// Any selection change rewrites every user's flag from the current check states and
		// enables the color button only while at least one row is selected.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				refreshSelection(event);
				colorButton.setEnabled(!viewer.getSelection().isEmpty());
			}
		});

		// Opening a row, as by double-click, goes straight to the color chooser for the selected
		// users.
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				changeHighlightColor();
			}
		});

		// Create buttons
		Composite buttonGroup = new Composite(composite, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 3;
		buttonLayout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(buttonLayout);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(gd);

		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.HighlightTasksDialog_2);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		selectAllButton.setLayoutData(gd);

		deselectAllButton = new Button(buttonGroup, SWT.PUSH);
		deselectAllButton.setText(Messages.HighlightTasksDialog_3);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectAllButton.setLayoutData(gd);

		// Select All and Deselect All share one listener told apart by event source; both then
		// persist the flags and pass a null event on to the listener.
		SelectionListener buttonListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == selectAllButton) {
					selectAll();
				} else {
					deselectAll();
				}
				refreshSelection(null);
			}
		};

		selectAllButton.addSelectionListener(buttonListener);
		deselectAllButton.addSelectionListener(buttonListener);

		colorButton = new Button(buttonGroup, SWT.PUSH);
		colorButton.setText(Messages.HighlightTasksDialog_4);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		colorButton.setLayoutData(gd);
		colorButton.setEnabled(false);
		colorButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				changeHighlightColor();
			}
		});

		// Restores each row's check from the stored flags; this must run after setInput so the
		// items exist.
		TableItem[] items = table.getItems();

		for (TableItem item : items) {
			User user = (User) item.getData();
			item.setChecked(isHighlighted(user));
		}

		return composite;
	}

	private void selectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(true);
		}

	}

	private void deselectAll() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.setChecked(false);
		}

	}

	/**
	 * Returns the users which have been selected
	 */
	public Set<User> getHighlightedUsers() {
		// Built from the table's check states at call time, so it reflects the UI even before
		// refreshSelection has persisted it.
		Set<User> highlightedUsers = new HashSet<User>();
		TableItem[] items = table.getItems();

		for (TableItem item : items) {
			if (item.getChecked()) {
				highlightedUsers.add((User) item.getData());
			}
		}

		return highlightedUsers;
	}

	public void setSelectionChangedListener(
			ISelectionChangedListener selectionChangedListener) {
		this.selectionChangedListener = selectionChangedListener;
	}

	/**
	 * Only a Close button with the cancel id is added; there is no OK, since changes are saved as
	 * they happen.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Saves location and size before super.close disposes the shell, then marks the dialog closed
	 * for isClosed.
	 */
	public boolean close() {
		saveLocation();
		closed = true;
		return super.close();
	}

	public boolean isClosed() {
		return closed;
	}

	public Object getAssociatedPart() {
		return associatedPart;
	}

	public void setAssociatedPart(Object associatedPart) {
		this.associatedPart = associatedPart;
	}

	/**
	 * A stored x of -1 falls back to the default placement, as does a missing key, because getInt
	 * throws NumberFormatException when the key is absent.
	 */
	protected Point getInitialLocation(Point initialSize) {
		int x = -1;

		try {
			x = settings.getInt("HighlightTasksDialog.location.x");

			if (x != -1) {
				int y = settings.getInt("HighlightTasksDialog.location.y");
				return new Point(x, y);
			}
		} catch (NumberFormatException e) {
			// quietly handle case where we haven't stored any X/Y data yet
		}

		return super.getInitialLocation(initialSize);
	}

	protected Point getInitialSize() {
		// Both dimensions must have been stored; otherwise the default computed size is used.
		int x = -1;
		int y = -1;

		try {
			x = settings.getInt("HighlightTasksDialog.size.x");
			y = settings.getInt("HighlightTasksDialog.size.y");
		} catch (NumberFormatException e) {
			// quietly handle case where we haven't stored any X/Y data yet
		}

		if (x != -1 && y != -1) {
			return new Point(x, y);
		}

		return super.getInitialSize();
	}

	/**
	 * Save the current location and size of the dialog window.
	 */
	protected void saveLocation() {

		// Nothing to save once the shell has been disposed.
		if (getShell().isDisposed()) {
			return;
		}

		// Location and size are stored as separate x and y integer keys, which getInitialLocation
		// and getInitialSize read back.
		int x = getShell().getLocation().x;
		int y = getShell().getLocation().y;
		settings.put("HighlightTasksDialog.location.x", x);
		settings.put("HighlightTasksDialog.location.y", y);

		x = getShell().getSize().x;
		y = getShell().getSize().y;
		settings.put("HighlightTasksDialog.size.x", x);
		settings.put("HighlightTasksDialog.size.y", y);
	}

	private boolean isHighlighted(User user) {
		// Key example: for board class TaskBoardEditor, project id 5 and a user with full name
		// "U", the flag key is "TaskBoardEditor.highlightedUsers.5.U", and its value is "true" or
		// "false".
		String highlight = null;

		try {
			highlight = settings.get(artifactBoard.getClass().getSimpleName()
					+ ".highlightedUsers." + artifactBoard.getProjectId() + "."
					+ user.getFullName());
		} catch (Exception e) {

		}

		// Any value other than exactly "true", including a missing key, counts as not highlighted.
		if (highlight != null && highlight.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	private void refreshSelection(SelectionChangedEvent event) {
		Set<User> highlightedUsers = getHighlightedUsers();
		// userArray is filled by the content provider, so this walks the users currently listed
		// and gives each an explicit true or false.
		for (User user : userArray) {
			if (highlightedUsers.contains(user)) {
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId()
						+ "." + user.getFullName(), "true");
			} else {
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId()
						+ "." + user.getFullName(), "false");
			}
		}

		// event is null when this is called from the buttons, so the listener receives a null
		// event in that case.
		if (selectionChangedListener != null) {
			selectionChangedListener.selectionChanged(event);
		}
	}

	private void changeHighlightColor() {
		// get the new color from the user
		ColorDialog dialog = new ColorDialog(getShell());

		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();

		// With exactly one user selected, the chooser is seeded with that user's stored color and
		// the title names the user; with several users, a generic title and the chooser's default
		// color are used.
		String text;
		// set the selected color in the dialog from
		// user's selected color
		if (selection.size() == 1) {
			User user = (User) selection.getFirstElement();
			text = Messages.HighlightTasksDialog_5+ user.getFullName();
			String rgb = null;
			try {
				rgb = settings.get(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId()
						+ "." + user.getFullName() + ".color");
			} catch (Exception e) {

			}
			if (rgb != null) {
				Color color = Activator.getDefault().getTaskBoardColor(rgb);
				if (color != null) {
					dialog.setRGB(color.getRGB());
				}
			}

		} else {
			text = Messages.HighlightTasksDialog_6;
		}

		dialog.setText(text);
		// Open the dialog and retrieve the selected color
		RGB rgb = dialog.open();
		// A null RGB means the chooser was cancelled, so nothing is stored or refreshed.
		if (rgb != null) {

			Iterator iter = selection.iterator();
			while (iter.hasNext()) {
				User user = (User) iter.next();
				// Colors are stored as "r,g,b" decimal text, e.g. "255,128,0", under the flag key
				// plus ".color"; getForeground reads this back through getTaskBoardColor.
				settings.put(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId()
						+ "." + user.getFullName() + ".color", rgb.red + ","
						+ rgb.green + "," + rgb.blue);
			}

			// Refreshing redraws the names in their new foreground colors.
			viewer.refresh();

			// Notify the listener directly so it reflects the new colors.
			if (selectionChangedListener != null) {
				selectionChangedListener.selectionChanged(null);
			}
		}
	}

	class UsersContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object obj) {

			// Copies the board's set into a list to sort it by full name, then moves NONE_USER to
			// the first row. remove does nothing when NONE_USER is absent, so NONE_USER is listed
			// first even if the board lacks it.
			Set<User> userSet = artifactBoard.getUsers();

			// create a list to allow sorting of the users
			List<User> users = new ArrayList<User>();
			for (User user : userSet) {
				users.add(user);
			}
			Collections.sort(users, User.FULL_NAME_COMPARATOR);

			users.remove(IApplicationFolderConstants.NONE_USER);
			users.add(0, IApplicationFolderConstants.NONE_USER);
			// Caches the array in userArray for refreshSelection; the cache is renewed whenever
			// the viewer asks for elements.
			userArray = new User[users.size()];
			users.toArray(userArray);

			return userArray;
		}
	}

	class UsersLabelProvider extends LabelProvider implements
			ITableLabelProvider, IColorProvider, IFontProvider {

		public Font getFont(Object element) {
			return null;
		}

		public Color getForeground(Object element) {
			// A missing color setting returns null, which leaves the default foreground.
			Color color = null;
			User user = (User) element;

			String rgb = null;
			try {
				rgb = settings.get(artifactBoard.getClass().getSimpleName()
						+ ".highlightedUsers." + artifactBoard.getProjectId()
						+ "." + user.getFullName() + ".color");
			} catch (Exception e) {

			}
			if (rgb != null) {
				color = Activator.getDefault().getTaskBoardColor(rgb);
			}

			return color;
		}

		public Color getBackground(Object element) {
			return null;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Column 0 is the check-box column and stays empty.
			if (columnIndex == 1) {
				return ((User) element).getFullName();
			} else {
				return "";
			}
		}

	}

}
