package com.galroto.ee.reports.charts;

import org.eclipse.birt.chart.model.Chart;

/**
 * Builds a BIRT chart model step by step: {@link #build()} creates the chart,
 * then its plot, legend, title, axes and series.
 */
public abstract class AbstractChartBuilder {

	protected Chart chart = null;

	protected String title = null;

	/**
	 * Builds the chart; {@link #getChart()} gives it afterwards.
	 */
	public void build() {
		createChart();
		buildPlot();
		buildLegend();
		buildTitle();
		buildXAxis();
		buildYAxis();
		buildXSeries();
		buildYSeries();
	}

	public Chart getChart() {
		return chart;
	}

	protected abstract void createChart();

	protected abstract void buildPlot();

	protected abstract void buildLegend();

	protected abstract void buildTitle();

	protected abstract void buildXAxis();

	protected abstract void buildYAxis();

	protected abstract void buildXSeries();

	protected abstract void buildYSeries();

}
