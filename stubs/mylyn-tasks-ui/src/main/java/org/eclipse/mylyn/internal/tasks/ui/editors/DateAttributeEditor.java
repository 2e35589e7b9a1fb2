// Stand-in for the Mylyn task UI: edits a date attribute as text
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A {@link Text} with the date as <code>yyyy-MM-dd</code> (and the time for
 * date-time attributes); an empty text clears the date, a text that is no date
 * leaves the attribute as it is.
 */
public class DateAttributeEditor extends AbstractAttributeEditor {

	private Text text;

	private boolean refreshing;

	public DateAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		text = toolkit.createText(parent, format(), isReadOnly() ? SWT.FLAT | SWT.READ_ONLY : SWT.FLAT);
		text.setToolTipText(getFormat().toPattern());
		if (!isReadOnly()) {
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (!refreshing) {
						parse(text.getText().trim());
					}
				}
			});
		}
		setControl(text);
	}

	private void parse(String value) {
		if (value.isEmpty()) {
			getAttributeMapper().setValue(getTaskAttribute(), ""); //$NON-NLS-1$
			attributeChanged();
			return;
		}
		try {
			DateFormat format = getFormat();
			format.setLenient(false);
			getAttributeMapper().setDateValue(getTaskAttribute(), format.parse(value));
			attributeChanged();
		} catch (ParseException e) {
			// not a complete date yet
		}
	}

	private String format() {
		Date date = getAttributeMapper().getDateValue(getTaskAttribute());
		return date == null ? "" : getFormat().format(date); //$NON-NLS-1$
	}

	private SimpleDateFormat getFormat() {
		return new SimpleDateFormat(TaskAttribute.TYPE_DATETIME.equals(getTaskAttribute().getMetaData().getType())
				? "yyyy-MM-dd HH:mm" //$NON-NLS-1$
				: "yyyy-MM-dd"); //$NON-NLS-1$
	}

	@Override
	public void refresh() {
		if (text != null && !text.isDisposed()) {
			refreshing = true;
			try {
				text.setText(format());
			} finally {
				refreshing = false;
			}
		}
	}

}
