/*
 * Adds one label line under the task editor's summary, showing who created the item and when it
 * was closed. The label is added only after the superclass has built its control, and only when
 * that control is a Composite. The creator comes from the full-name attribute, or else from the
 * plain creator attribute. The close date is read through the task data's attribute mapper. With
 * neither value present, no label is made.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorSummaryPart;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The header of an artifact or task that exists: the summary, its state and
 * dates, and who created it and when it was closed.
 */
public class SummaryWithDatesPart extends TaskEditorSummaryPart {

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		super.createControl(parent, toolkit);
		Control control = getControl();
		// Without a Composite there is no parent for the label, so the part stays as the
		// superclass built it.
		if (!(control instanceof Composite)) {
			return;
		}
		StringBuilder text = new StringBuilder();
		String creator = getValue(TrackerReportElement.CREATEDBYFULLNAME.getKeyString());
		if (creator == null) {
			creator = getValue(TrackerReportElement.CREATEDBY.getKeyString());
		}
		if (creator != null) {
			text.append(NLS.bind(Messages.SummaryWithDatesPart_createdBy, creator));
		}
		TaskAttribute closeDate = getTaskData().getRoot().getAttribute(TrackerReportElement.CLOSEDATE.getKeyString());
		// A missing attribute, or a value the mapper cannot turn into a Date, gives null and
		// leaves out the closed text.
		Date closed = closeDate == null ? null : closeDate.getTaskData().getAttributeMapper().getDateValue(closeDate);
		if (closed != null) {
			// The spaces go in only when creator text already comes first.
			if (text.length() > 0) {
				text.append("    "); //$NON-NLS-1$
			}
			// The date has the medium date style and the short time style of the default locale.
			text.append(NLS.bind(Messages.SummaryWithDatesPart_closed,
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(closed)));
		}
		if (text.length() > 0) {
			Label label = toolkit.createLabel((Composite) control, text.toString());
			// The label fills two columns of the parent's grid layout.
			GridDataFactory.fillDefaults().span(2, 1).applyTo(label);
		}
	}

	private String getValue(String attributeId) {
		TaskAttribute attribute = getTaskData().getRoot().getAttribute(attributeId);
		String value = attribute == null ? null : attribute.getValue();
		// A blank or all-space value counts as absent, so a blank full name falls back to the
		// creator attribute.
		return value == null || value.trim().length() == 0 ? null : value;
	}

}
