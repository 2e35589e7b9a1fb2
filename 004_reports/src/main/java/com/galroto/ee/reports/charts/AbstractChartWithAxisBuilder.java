/*
 * Base for charts with axes: createChart puts a two-dimensional BIRT ChartWithAxes into the
 * inherited chart field, and subclasses set the axis titles and axes.
 */
package com.galroto.ee.reports.charts;

import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;

public abstract class AbstractChartWithAxisBuilder extends
		AbstractChartBuilder {
	protected String xTitle = null;

	protected String yTitle = null;

	protected Axis xAxis = null;

	protected Axis yAxis = null;

	protected void createChart() {
		chart = ChartWithAxesImpl.create();
		chart.setDimension(ChartDimension.TWO_DIMENSIONAL_LITERAL);
	}

}
