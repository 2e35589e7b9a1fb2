package com.galroto.ee.reports.charts;

import com.galroto.desktop.Activator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.computation.DataPointHints;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.device.IUpdateNotifier;
import org.eclipse.birt.chart.device.image.PngRendererImpl;
import org.eclipse.birt.chart.device.swing.ShapedAction;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.TriggerCondition;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.util.PluginSettings;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows a BIRT chart on an SWT canvas. BIRT's PNG image device renders the
 * chart at the canvas's size and the image is drawn; the device's hot spots
 * (the shapes of the data points and their actions) are kept for
 * {@link #getAction(int, int, TriggerCondition)}. A canvas made with a file
 * name writes the chart to that file instead of showing it.
 */
public class ChartCanvas extends Canvas {

	private static final int FILE_WIDTH = 800;

	private static final int FILE_HEIGHT = 600;

	private static boolean engineStarted;

	protected Chart chart;

	private final String toFile;

	private Image image;

	private Point renderedSize;

	private Map<TriggerCondition, List<ShapedAction>> hotSpots = Collections.emptyMap();

	public ChartCanvas(Composite parent, int style, String toFile) {
		super(parent, style);
		this.toFile = toFile;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				buildChart(false);
				if (image != null) {
					e.gc.drawImage(image, 0, 0);
				}
			}
		});
	}

	public void setChart(Chart chart) {
		this.chart = chart;
		disposeImage();
		renderedSize = null;
	}

	/**
	 * Renders the chart, at the canvas's size, when it was not yet rendered at
	 * that size or when <code>rebuild</code>. A canvas made for a file renders
	 * at its parent's size (800x600 if it has none), writes the file and then
	 * disposes itself.
	 */
	public void buildChart(boolean rebuild) {
		Rectangle area = toFile == null ? getClientArea() : getParent().getClientArea();
		Point size = new Point(area.width, area.height);
		if (toFile != null && (size.x <= 0 || size.y <= 0)) {
			// a parent that was not laid out
			size = new Point(FILE_WIDTH, FILE_HEIGHT);
		}
		if (!rebuild && size.equals(renderedSize)) {
			return;
		}
		disposeImage();
		if (chart == null || size.x <= 0 || size.y <= 0) {
			return;
		}
		// a chart that cannot be rendered is reported once, not at each paint
		renderedSize = size;
		try {
			if (toFile != null) {
				try {
					render(size, toFile);
				} finally {
					dispose();
				}
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				render(size, out);
				image = new Image(getDisplay(), new ImageData(new ByteArrayInputStream(out.toByteArray())));
			}
		} catch (ChartException e) {
			Activator.handleError(e);
		}
	}

	/**
	 * The action of the topmost hot spot at the point (in the canvas's pixels)
	 * that answers the condition, or <code>null</code>.
	 */
	protected Action getAction(int x, int y, TriggerCondition condition) {
		ShapedAction shapedAction = getHotSpot(x, y, condition);
		return shapedAction == null ? null : shapedAction.getActionForCondition(condition);
	}

	/**
	 * The data point of the topmost hot spot at the point that answers the
	 * condition, or <code>null</code>.
	 */
	protected DataPointHints getDataPoint(int x, int y, TriggerCondition condition) {
		ShapedAction shapedAction = getHotSpot(x, y, condition);
		if (shapedAction != null && shapedAction.getSource().getSource() instanceof DataPointHints) {
			return (DataPointHints) shapedAction.getSource().getSource();
		}
		return null;
	}

	private ShapedAction getHotSpot(int x, int y, TriggerCondition condition) {
		List<ShapedAction> shapedActions = hotSpots.get(condition);
		if (shapedActions != null) {
			// the last one registered is drawn on top
			for (int i = shapedActions.size() - 1; i >= 0; i--) {
				if (shapedActions.get(i).getShape().contains(x, y)) {
					return shapedActions.get(i);
				}
			}
		}
		return null;
	}

	private void render(Point size, Object output) throws ChartException {
		startEngine();
		HotSpotRenderer renderer = new HotSpotRenderer();
		renderer.setProperty(IDeviceRenderer.FILE_IDENTIFIER, output);
		renderer.setProperty(IDeviceRenderer.UPDATE_NOTIFIER, new UpdateNotifier());
		// the chart's bounds are in points, the image's in pixels
		Bounds bounds = BoundsImpl.create(0, 0, size.x, size.y);
		bounds.scale(72d / renderer.getDisplayServer().getDpiResolution());
		renderer.setProperty(IDeviceRenderer.EXPECTED_BOUNDS, bounds);
		Generator generator = Generator.instance();
		GeneratedChartState state = generator.build(renderer.getDisplayServer(), chart, bounds, (RunTimeContext) null);
		generator.render(renderer, state);
		hotSpots = renderer.getHotSpots();
		renderer.dispose();
	}

	/**
	 * BIRT's chart engine on its own (not through an OSGi extension registry):
	 * the chart bundle is a library here, its extensions are not registered.
	 */
	private static synchronized void startEngine() {
		if (!engineStarted) {
			PlatformConfig config = new PlatformConfig();
			config.setProperty(PluginSettings.PROP_STANDALONE, Boolean.TRUE);
			ChartEngine.instance(config);
			engineStarted = true;
		}
	}

	private void disposeImage() {
		if (image != null) {
			image.dispose();
			image = null;
		}
		hotSpots = Collections.emptyMap();
	}

	@Override
	public void dispose() {
		disposeImage();
		super.dispose();
	}

	/**
	 * BIRT's PNG device, giving its hot spots.
	 */
	private static class HotSpotRenderer extends PngRendererImpl {

		Map<TriggerCondition, List<ShapedAction>> getHotSpots() {
			Map<TriggerCondition, List<ShapedAction>> hotSpots = new HashMap<TriggerCondition, List<ShapedAction>>();
			for (Map.Entry<TriggerCondition, List<ShapedAction>> entry : getTriggers().entrySet()) {
				hotSpots.put(entry.getKey(), new ArrayList<ShapedAction>(entry.getValue()));
			}
			return hotSpots;
		}
	}

	/**
	 * Lets the device record the hot spots; redraws the canvas when asked.
	 */
	private class UpdateNotifier implements IUpdateNotifier {

		public void regenerateChart() {
			buildChart(true);
			redraw();
		}

		public void repaintChart() {
			redraw();
		}

		public Object peerInstance() {
			return ChartCanvas.this;
		}

		public Chart getDesignTimeModel() {
			return chart;
		}

		public Chart getRunTimeModel() {
			return chart;
		}
	}
}
