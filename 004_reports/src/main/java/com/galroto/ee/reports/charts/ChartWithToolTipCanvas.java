package com.galroto.ee.reports.charts;

import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.TooltipValue;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A chart canvas that shows the tooltips of the chart's hot spots (the
 * <code>SHOW_TOOLTIP</code> actions on mouse over) while the mouse is over
 * them.
 */
public class ChartWithToolTipCanvas extends ChartCanvas {

	public ChartWithToolTipCanvas(Composite parent, int style, String toFile) {
		super(parent, style, toFile);
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				String text = null;
				Action action = getAction(e.x, e.y, TriggerCondition.ONMOUSEOVER_LITERAL);
				if (action != null && action.getType() == ActionType.SHOW_TOOLTIP_LITERAL) {
					text = ((TooltipValue) action.getValue()).getText();
				}
				String oldText = getToolTipText();
				if (text == null ? oldText != null : !text.equals(oldText)) {
					setToolTipText(text);
				}
			}
		});
	}

}
