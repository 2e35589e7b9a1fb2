package com.galroto.ee.reports.events;

import com.galroto.ee.reports.charts.BarChartBuilder;

import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.impl.CallBackValueImpl;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.AxisImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.ActionImpl;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TriggerImpl;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;

/**
 * The chart of an events report: bars for the series of the first axis, and
 * lines on an axis of their own at the right for each further axis (e.g. the
 * duration of builds). A click on a data point calls back with
 * {@link #CALLBACK_SHOW_ACTIVITY_LIST}.
 */
public class ReportsChartBuilder extends BarChartBuilder {

	/**
	 * The identifier of the call back made when a data point is clicked.
	 */
	public static final String CALLBACK_SHOW_ACTIVITY_LIST = "showactivitylist"; //$NON-NLS-1$

	/**
	 * A y axis: its title and its series.
	 */
	public static class AxisDescription {
		public String title;

		public SeriesDescription[] series;
	}

	private AxisDescription[] yAxes;

	public ReportsChartBuilder(String title, String xTitle, String[] xSeries,
			AxisDescription[] yAxes) {
		super(title, xTitle, yAxes[0].title, xSeries, yAxes[0].series);
		this.yAxes = yAxes;
	}

	@Override
	protected void buildYSeries() {
		super.buildYSeries();
		for (int i = 1; i < yAxes.length; i++) {
			Axis axis = AxisImpl.create(Axis.ORTHOGONAL);
			axis.setType(AxisType.LINEAR_LITERAL);
			axis.setOrientation(Orientation.VERTICAL_LITERAL);
			axis.setLabelPosition(Position.RIGHT_LITERAL);
			axis.setTitlePosition(Position.RIGHT_LITERAL);
			axis.getTitle().setVisible(true);
			axis.getTitle().getCaption().setValue(yAxes[i].title);
			xAxis.getAssociatedAxes().add(axis);

			SeriesDefinition sd = SeriesDefinitionImpl.create();
			axis.getSeriesDefinitions().add(sd);
			sd.getSeriesPalette().getEntries().clear();
			for (SeriesDescription description : yAxes[i].series) {
				LineSeries ls = (LineSeries) LineSeriesImpl.create();
				ls.setSeriesIdentifier(description.id);
				ls.setDataSet(NumberDataSetImpl.create(description.data));
				ls.getLabel().setVisible(description.showLabel);
				ls.getLineAttributes().setColor(ColorDefinitionImpl.create(
						description.color.red, description.color.green, description.color.blue));
				addInteractivity(ls);
				sd.getSeries().add(ls);
				sd.getSeriesPalette().getEntries().add(ColorDefinitionImpl.create(
						description.color.red, description.color.green, description.color.blue));
			}
		}
	}

	/**
	 * Tooltips, and the call back on a click.
	 */
	@Override
	protected void addInteractivity(Series series) {
		super.addInteractivity(series);
		series.getTriggers().add(TriggerImpl.create(TriggerCondition.ONCLICK_LITERAL,
				ActionImpl.create(ActionType.CALL_BACK_LITERAL,
						CallBackValueImpl.create(CALLBACK_SHOW_ACTIVITY_LIST))));
	}

}
