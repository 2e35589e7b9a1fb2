/*
 * Shows a resizable dialog with a checkbox list that lets the user switch one boolean per column
 * label, then returns the edited flags. getNewStatus is the entry point. It stores the labels and
 * a copy of the flags before opening, because createDialogArea reads both while the dialog builds
 * its contents.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TableConfigurationDialog extends Dialog {

	CheckboxTableViewer viewer;

	String[] labels;

	boolean[] statuses;

	protected TableConfigurationDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.TableConfigurationDialog_configureTableColumns);
	}

	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
        viewer = CheckboxTableViewer.newCheckList(comp, SWT.NONE);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setInput(labels);
		final List<String> labelList = new ArrayList<String>();
		List<String> selected = new ArrayList<String>();
		// statuses must be at least as long as labels. An item starts checked exactly when its
		// flag is true.
		for (int i = 0; i < labels.length; i++) {
			if (statuses[i]) {
				selected.add(labels[i]);
			}
			labelList.add(labels[i]);
		}
		viewer.setCheckedElements(selected.toArray());
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object element = event.getElement();
				// Each toggle writes into the copy at the label's list position; with duplicate
				// labels, indexOf always hits the first occurrence.
				statuses[labelList.indexOf(element)] = event.getChecked();
			}
		});
        return comp;
	}

	public boolean[] getNewStatus(String[] labels, boolean[] oldStatus) {
		this.labels = labels;
		statuses = new boolean[oldStatus.length];
		for (int i = 0; i < oldStatus.length; i++){
			statuses[i] = oldStatus[i];
		}
		// On cancel the original array is returned unchanged, and toggles made in the copy are
		// discarded.
		if (super.open() == OK) {
			return statuses;
		} else {
			return oldStatus;
		}
	}
}
