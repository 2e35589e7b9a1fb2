/*
 * Builds a BIRT bar chart with category labels on the x axis and one or more numeric series on the
 * y axis. The constructors only store titles, categories and SeriesDescription entries; the build
 * methods then set up plot, legend, title, axes and series on the chart. buildYAxis and
 * buildXSeries read xAxis, so buildXAxis has to run first, and buildYSeries recolours sdX, which
 * buildXSeries creates. Runs of series with the same stacked flag share one y SeriesDefinition,
 * which is coloured from the series' own RGB values.
 */
package com.galroto.ee.reports.charts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.TooltipValueImpl;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.Trigger;
import org.eclipse.birt.chart.model.data.impl.ActionImpl;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.TriggerImpl;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.swt.graphics.RGB;

public class BarChartBuilder extends AbstractChartWithAxisBuilder {
	
	/**
	 * One y series: its legend identifier, its values, its fill colour, whether it stacks, and
	 * whether its bar labels are shown.
	 */
	public static class SeriesDescription {
		public String id;

		public double[] data;

		public RGB color;

		public boolean stacked;
		
		public boolean showLabel;
	}

	private String[] xSeries;
	
	/**
	 * The legend is shown unless setLegendVisible(false) is called before buildLegend.
	 */
	private boolean legendVisible = true; 

	/**
	 * Optional colours, one per entry; when set, they replace the palette of the category series
	 * definition.
	 */
	private RGB[] barColors;

	private SeriesDescription[] ySeries;

	/**
	 * Category series definition, created in buildXSeries and possibly recoloured in buildYSeries.
	 */
	private SeriesDefinition sdX;

	/**
	 * RGB parts of the default fill for the first series of the array-based constructors.
	 */
	private static final int openColorRed = 250;

	private static final int openColorGreen = 94;

	private static final int openColorBlue = 94;

	/**
	 * RGB parts of the default fill for the second series.
	 */
	private static final int closedColorRed = 93;

	private static final int closedColorGreen = 141;

	private static final int closedColorBlue = 93;

	public BarChartBuilder(final String title, final String xTitle,
			final String yTitle, final String[] xSeries,
			final double[] ySeries1, final double[] ySeries2) {
		// Uses the default identifiers "Open" and "Closed".
		this(title, xTitle, yTitle, xSeries, ySeries1, ySeries2, null, null);
	}

	public BarChartBuilder(final String title, final String xTitle,
			final String yTitle, final String[] xSeries,
			final double[] ySeries1, final double[] ySeries2,
			final String ySeries1Id, final String ySeries2Id) {
		this.title = title;
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		this.xSeries = xSeries;

		// One description when ySeries2 is null, otherwise two; only the second shows bar labels,
		// and neither stacks, since stacked defaults to false.
		final SeriesDescription[] seriesDescr = new SeriesDescription[ySeries2 == null ? 1
				: 2];
		SeriesDescription descr = new SeriesDescription();
		descr.id = ySeries1Id == null ? "Open" : ySeries1Id;
		descr.data = ySeries1;
		descr.color = new RGB(openColorRed, openColorGreen, openColorBlue);
		seriesDescr[0] = descr;
		if (ySeries2 != null) {
			descr = new SeriesDescription();
			descr.id = ySeries2Id == null ? "Closed" : ySeries2Id;
			descr.data = ySeries2;
			descr.color = new RGB(closedColorRed, closedColorGreen,
					closedColorBlue);
			descr.showLabel = true;
			seriesDescr[1] = descr;
		}
		this.ySeries = seriesDescr;
	}

	public BarChartBuilder(final String title, final String xTitle,
			final String yTitle, final String[] xSeries,
			final SeriesDescription[] ySeries) {
		// Descriptions are stored as given, so each one with data needs a non-null color for
		// buildYSeries.
		this.title = title;
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		this.xSeries = xSeries;
		this.ySeries = ySeries;
	}

	public void setLegendVisible(boolean legendVisible) {
		this.legendVisible = legendVisible;
	}

	public void setBarColors(RGB[] barColors) {
		this.barColors = barColors;
	}
	
	protected void buildPlot() {
		final Plot plot = chart.getPlot();
		chart.getPlot().setBackground(ColorDefinitionImpl.WHITE());
		chart.getPlot().getClientArea().setBackground(
				ColorDefinitionImpl.WHITE());
		chart.getLegend().setBackground(ColorDefinitionImpl.WHITE());
		chart.getTitle().setBackground(ColorDefinitionImpl.WHITE());
		plot.getOutline().setVisible(true);
	}

	protected void buildLegend() {
		// With no series or a single series, the legend lists the x categories rather than series
		// names.
		if (ySeries == null || ySeries.length == 1) {
			chart.getLegend().setItemType(LegendItemType.CATEGORIES_LITERAL);
		}
		chart.getLegend().setVisible(legendVisible);
	}

	protected void buildTitle() {
		this.chart.getTitle().getLabel().getCaption()
				.setValue(title);
		this.chart.getTitle().getLabel().getCaption().getFont().setSize(14);
		this.chart.getTitle().getLabel().getCaption().getFont().setName("MS Sans Serif");
	}

	protected void buildXAxis() {
		// The first primary base axis serves as the category axis; the cast relies on createChart
		// having made a ChartWithAxes.
		this.xAxis = ((ChartWithAxes) this.chart).getPrimaryBaseAxes()[0];
		this.xAxis.setType(AxisType.TEXT_LITERAL);
		this.xAxis.getTitle().setVisible(true);
		this.xAxis.getTitle().getCaption().setValue(xTitle);
		this.xAxis.getOrigin().setType(IntersectionType.MIN_LITERAL);

	}

	protected void buildYAxis() {
		this.yAxis = ((ChartWithAxes) this.chart)
				.getPrimaryOrthogonalAxis(this.xAxis);
		this.yAxis.getTitle().setVisible(true);
		this.yAxis.setType(AxisType.LINEAR_LITERAL);
		this.yAxis.getTitle().getCaption().setValue(yTitle);
		// The maximum starts at 1, so all-zero or negative data still gives a positive maximum and
		// step 1.
		double max = 1;
		for (SeriesDescription orthoSeries : ySeries) {
			for (double d : orthoSeries.data) {
				if (d > max) {
					max = d;
				}
			}
		}
		// The step keeps ticks at 30 or fewer up to a maximum of 1500: for example, max 120 gives
		// step 5 (24 ticks) and max 1200 gives step 50 (24 ticks); above 1500 the step stays at
		// 100.
		int step = 1;
		if (max <= 30) {
			step = 1;
		} else if (max <= 150) {
			step = 5;
		} else if (max <= 300) {
			step = 10;
		} else if (max <= 1500) {
			step = 50;
		} else {
			step = 100;
		}
		this.yAxis.getScale().setStep(step);
	}

	protected void buildXSeries() {
		// The category labels become the x series data, and their order sets the bar order.
		final TextDataSet categoryValues = TextDataSetImpl.create(xSeries);
		final Series seCategory = SeriesImpl.create();
		seCategory.setDataSet(categoryValues);

		this.sdX = SeriesDefinitionImpl.create();
		this.sdX.getSeriesPalette().shift(0);
		this.xAxis.getSeriesDefinitions().add(this.sdX);
		this.sdX.getSeries().add(seCategory);

		// With more than 8 categories, the x labels switch to Arial and are turned 90 degrees.
		if (xSeries.length > 8) {
			this.xAxis.getLabel().getCaption().getFont().setName("Arial");
			this.xAxis.getLabel().getCaption().getFont().setRotation(90);

		}

	}

	protected void buildYSeries() {
		// Current y series definition; a new one is started whenever a series' stacked flag
		// differs from the previous series.
		SeriesDefinition sdY = null;

		boolean lastStacked = false;
		boolean firstSeries = true;

		List<Fill> fills = new ArrayList<Fill>();
		for (SeriesDescription orthoSeries : ySeries) {
			// A series with null or empty data is skipped entirely: it gets no bar series, no
			// definition and no colour.
			if (orthoSeries.data != null && orthoSeries.data.length > 0) {
				final NumberDataSet orthoValuesDataSet = NumberDataSetImpl
						.create(orthoSeries.data);

				final BarSeries bs = (BarSeries) BarSeriesImpl.create();
				bs.setSeriesIdentifier(orthoSeries.id);
				bs.getLabel().setVisible(orthoSeries.showLabel);
				bs.setLabelPosition(Position.OUTSIDE_LITERAL);
				bs.setDataSet(orthoValuesDataSet);
				bs.setStacked(orthoSeries.stacked);
				addInteractivity(bs);
				// stacked and normal bars should be displayed in separate
				// SeriesDefinitions
				if (firstSeries) {
					firstSeries = false;
					// lastStacked is set opposite to the first series' flag, which forces that
					// series to open the first definition, so sdY is never null below.
					lastStacked = !orthoSeries.stacked;
				}
				if (lastStacked != bs.isStacked()) {
					// Create base orthogonal series definition.
					if (sdY != null) {
						// The own colours replace the palette only when the definition holds more
						// than one series; with a single fill the default palette stays.
						if (fills.size() > 1) {
							sdY.getSeriesPalette().getEntries().clear();
							sdY.getSeriesPalette().getEntries().addAll(fills);
						}
						sdY = null;
						fills.clear();
					}
					sdY = SeriesDefinitionImpl.create();
					sdY.getSeriesPalette().shift(0);
					this.yAxis.getSeriesDefinitions().add(sdY);

				}
				lastStacked = bs.isStacked();
				sdY.getSeries().add(bs);

				final RGB seriesColor = orthoSeries.color;
				fills.add(ColorDefinitionImpl.create(seriesColor.red,
						seriesColor.green, seriesColor.blue));
			}
		}
		// barColors replace the category palette in their given order.
		if (barColors != null) {
			sdX.getSeriesPalette().getEntries().clear();
			for (final RGB rgb : barColors) {
				ColorDefinitionImpl colorDef = new ColorDefinitionImpl() {
				};
				colorDef.set(rgb.red, rgb.green, rgb.blue);
				sdX.getSeriesPalette().getEntries().add(colorDef);
			}	
		}

		// The loop leaves the last definition's colours pending, so they are applied here under
		// the same more-than-one rule.
		if (sdY != null) {
			if (fills.size() > 1) {
				sdY.getSeriesPalette().getEntries().clear();
				sdY.getSeriesPalette().getEntries().addAll(fills);
			}
		}
	}

	/**
	 * Adds a mouse-over trigger that shows a tooltip on the series, created with delay 40 and no
	 * fixed text.
	 */
	protected void addInteractivity(Series bs) {
		final Action action = ActionImpl.create(
		// type
				ActionType.SHOW_TOOLTIP_LITERAL,
				// tooltip attributes
				TooltipValueImpl.create(40, null));
		final Trigger trigger = TriggerImpl.create(
		// condition
				TriggerCondition.ONMOUSEOVER_LITERAL,
				// action
				action);
		bs.getTriggers().add(trigger);
	}
}
