/*
 * Shows a non-blocking, resizable dialog with no buttons whose only content is a Browser that
 * loads one of four chart pages for a planning folder. The type code passed to the constructor
 * picks both the title suffix and the URL. Window position and size are read from the plugin's
 * dialog settings when the dialog opens and written back when it closes. They are stored under
 * keys for the chart type and under shared keys, so a chart type with no saved state opens where
 * the last chart of any type was left.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.PlanningFolder;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog displays an html page with the burndown chart, open by priority
 * chart, open vs. closed chart or capacity chart associated with a particular
 * planning folder.
 */
public class PlanningFolderChartDialog extends GalroToTrayDialog {

	private SourceForgeSite sourceForgeSite;

	private PlanningFolder planningFolder;

	/**
	 * Holds one of the four public constants and is also part of every type-specific settings key;
	 * for example, type 2 stores its x position under "PlanningFolderChartDialog.2.location.x".
	 */
	private int type;

	/**
	 * Only close() sets this, and nothing resets it, so it stays true once the dialog has been
	 * closed.
	 */
	private boolean closed;

	private IDialogSettings settings = Activator.getDefault().getDialogSettings();

	public static final int BURNDOWN = 0;

	public static final int OPEN_BY_PRIORITY = 1;

	public static final int OPEN_VS_CLOSED = 2;

	public static final int CAPACITY = 3;

	public PlanningFolderChartDialog(Shell shell, SourceForgeSite sourceForgeSite, PlanningFolder planningFolder,
			int type) {
		super(shell);
		setShellStyle(SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		// Because open() does not block here, callers learn that the window has gone away by
		// polling isClosed().
		setBlockOnOpen(false);
		this.sourceForgeSite = sourceForgeSite;
		this.planningFolder = planningFolder;
		this.type = type;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		StringBuffer title = new StringBuffer(planningFolder.toString() + " "); //$NON-NLS-1$
		// An unknown type leaves the title as the folder name plus a trailing space, and getUrl
		// then returns null.
		switch (type) {
		case BURNDOWN:
			title.append(Messages.PlanningFolderChartDialog_burndown);
			break;
		case OPEN_BY_PRIORITY:
			title.append(Messages.PlanningFolderChartDialog_openByPriority);
			break;
		case OPEN_VS_CLOSED:
			title.append(Messages.PlanningFolderChartDialog_3);
			break;
		case CAPACITY:
			title.append(Messages.PlanningFolderChartDialog_0);
			break;
		}

		getShell().setText(title.toString());
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Browser browser = new Browser(composite, SWT.NONE);
		browser.setUrl(getUrl());
		/* handle JavaScript calls to window.close() */
		browser.addCloseWindowListener(new CloseWindowListener() {
			public void close(WindowEvent event) {
				// Going through the dialog's own close() rather than disposing the shell keeps the
				// settings save and the closed flag in step.
				PlanningFolderChartDialog.this.close();
			}
		}
		);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		browser.setLayoutData(data);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// do not add any buttons
	}

	@Override
	public boolean close() {
		// This must run before super.close(), because the shell whose location and size it reads
		// is gone afterwards.
		saveLocation();
		closed = true;
		return super.close();
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		int x = -1;

		try {
			// An unparsable entry throws here and is swallowed, so the code falls through to the
			// shared keys below.
			x = settings.getInt("PlanningFolderChartDialog." + type + ".location.x"); //$NON-NLS-1$ //$NON-NLS-2$
			if (x != -1) {
				int y = settings.getInt("PlanningFolderChartDialog." + type + ".location.y"); //$NON-NLS-1$ //$NON-NLS-2$
				return new Point(x, y);
			}
		}
		catch (NumberFormatException e) {
			// ignore and use defaults
		}

		// The shared keys hold wherever a chart of any type was last closed; if they also fail,
		// JFace's default placement is used.
		try {
			x = settings.getInt("PlanningFolderChartDialog.location.x"); //$NON-NLS-1$
			if (x != -1) {
				int y = settings.getInt("PlanningFolderChartDialog.location.y"); //$NON-NLS-1$
				return new Point(x, y);
			}
		}
		catch (NumberFormatException e) {
			// ignore and use defaults
		}

		return super.getInitialLocation(initialSize);
	}

	@Override
	protected Point getInitialSize() {
		int x = -1;
		int y = -1;

		// If x parses but y throws, y stays -1, so the check below still falls back and a
		// half-read pair is never used.
		try {
			x = settings.getInt("PlanningFolderChartDialog." + type + ".size.x"); //$NON-NLS-1$ //$NON-NLS-2$
			y = settings.getInt("PlanningFolderChartDialog." + type + ".size.y"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (NumberFormatException e) {
			// ignore and use defaults
		}

		if (x == -1 || y == -1) {
			try {
				x = settings.getInt("PlanningFolderChartDialog.size.x"); //$NON-NLS-1$
				y = settings.getInt("PlanningFolderChartDialog.size.y"); //$NON-NLS-1$
			}
			catch (NumberFormatException e) {
				// ignore and use defaults
			}
		}

		// With nothing usable saved, either for this type or shared, the window opens at 450 by
		// 400.
		if (x == -1 || y == -1) {
			x = 450;
			y = 400;
		}

		return new Point(x, y);
	}

	private String getUrl() {
		switch (type) {
		case BURNDOWN:
			return planningFolder.getBurndownPath(sourceForgeSite);
		case OPEN_BY_PRIORITY:
			return planningFolder.getOpenByPriorityPath(sourceForgeSite);
		case OPEN_VS_CLOSED:
			return planningFolder.getOpenVsClosedPath(sourceForgeSite);
		case CAPACITY:
			return planningFolder.getCapacityPath(sourceForgeSite);
		}
		return null;
	}

	/**
	 * Each close of any chart type overwrites the shared keys, which is what gives new chart types
	 * their starting geometry.
	 */
	protected void saveLocation() {
		int x = getShell().getLocation().x;
		int y = getShell().getLocation().y;
		settings.put("PlanningFolderChartDialog." + type + ".location.x", x); //$NON-NLS-1$ //$NON-NLS-2$
		settings.put("PlanningFolderChartDialog." + type + ".location.y", y); //$NON-NLS-1$ //$NON-NLS-2$
		settings.put("PlanningFolderChartDialog.location.x", x); //$NON-NLS-1$
		settings.put("PlanningFolderChartDialog.location.y", y); //$NON-NLS-1$

		x = getShell().getSize().x;
		y = getShell().getSize().y;
		settings.put("PlanningFolderChartDialog." + type + ".size.x", x); //$NON-NLS-1$ //$NON-NLS-2$
		settings.put("PlanningFolderChartDialog." + type + ".size.y", y); //$NON-NLS-1$ //$NON-NLS-2$
		settings.put("PlanningFolderChartDialog.size.x", x); //$NON-NLS-1$
		settings.put("PlanningFolderChartDialog.size.y", y); //$NON-NLS-1$
	}
}
