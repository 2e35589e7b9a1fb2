package com.galroto.ee.reports.events;

import com.galroto.ee.reports.charts.ChartWithToolTipCanvas;

import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.CallBackValue;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * A chart canvas with tooltips that tells its listener when a data point with
 * a <code>CALL_BACK</code> action on click is clicked.
 */
public class ChartWithCallBackCanvas extends ChartWithToolTipCanvas {

	/**
	 * Told of clicks on the chart's data points.
	 */
	public interface ICallbackListener {

		/**
		 * @param event the mouse event
		 * @param hints the data point clicked (its base and series values)
		 * @param callbackIdentifier the identifier of the call back action
		 */
		public void calledBack(Object event, DataPointHints hints, String callbackIdentifier);
	}

	public ChartWithCallBackCanvas(Composite parent, int style, String toFile,
			final ICallbackListener listener) {
		super(parent, style, toFile);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (e.button != 1) {
					return;
				}
				Action action = getAction(e.x, e.y, TriggerCondition.ONCLICK_LITERAL);
				DataPointHints hints = getDataPoint(e.x, e.y, TriggerCondition.ONCLICK_LITERAL);
				if (action != null && hints != null && action.getType() == ActionType.CALL_BACK_LITERAL) {
					listener.calledBack(e, hints, ((CallBackValue) action.getValue()).getIdentifier());
				}
			}
		});
	}

}
