package com.pelvador.icare.ui.chart;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.pelvador.icare.ui.chart.model.PlottedSeries;
import com.pelvador.icare.ui.chart.model.Series;
import com.pelvador.icare.ui.chart.model.TimedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a vertical line at the touch x, a dot on each series point found there, and a tooltip
 * listing their values.
 */
public class CrosshairRenderer
{

	private static final class Style
	{
		/** size of the text. */
		public float textSize;

		/** spacing between the color field and the text. */
		public int spacing;

		/** padding for the entire label. */
		public int padding;

		/** explicit width for the label. */
		public int fixedWidth;

		/** default constructor. */
		public Style()
		{
		}

		/** background color for the label. */
		public int backgroundColor;

		/** horizontal distance between the point and label. */
		public int horizontalOffset;

		/** color of the label text. */
		public int textColor;
	}

	/** the current width of the popup (measured text). */
	protected int cachedWidth;

	/** the paint object used for text rendering. */
	protected final Paint labelPaint;

	/** the paint object used for drawing the label backgrounds. */
	protected final Paint labelBackground;

	/** the paint object used for drawing the crosshair lines. */
	protected final Paint linePaint;

	/** y-coordinate of the touch event. */
	protected float touchY;

	/** x-coordinate of the touch event. */
	protected float touchX;

	/** the style used to draw. */
	protected Style style = new Style();

	/** the value for the selected index. */
	protected double value;

	/** map storing the values for each plotted series. */
	protected final Map<PlottedSeries, TimedValue> seriesValues;
	protected final GraphView graphView;

	/** flag indicating whether a crosshair is set currently. */
	protected boolean crosshairVisible;

	/** default constructor. */
	public CrosshairRenderer(final GraphView view)
	{
		this.graphView = view;

		linePaint = new Paint();
		linePaint.setColor(Color.argb(128, 180, 180, 180));
		linePaint.setStrokeWidth(10);

		seriesValues = new HashMap<PlottedSeries, TimedValue>();

		labelBackground = new Paint();

		labelPaint = new Paint();

		initStyle();
	}

	/**
	 * If no series has a point at touchX, value keeps its previous content. Otherwise the x of the
	 * last matching series in getSeries() order is used.
	 */
	private void refreshValues()
	{
		seriesValues.clear();

		double bestValue = 0L;

		for (final Series series : graphView.getSeries())
		{
			if (series instanceof PlottedSeries)
			{
				final PlottedSeries plottedSeries = (PlottedSeries) series;

				final TimedValue tv = plottedSeries.findDataPointAtX(touchX);
				if (tv != null)
				{
					bestValue = tv.getX();
					seriesValues.put(plottedSeries, tv);
				}
			}
		}

		if (!seriesValues.isEmpty())
		{
			value = bestValue;
		}
	}

	protected String formatSeriesLabel(final Series series, final TimedValue timedValue)
	{
		StringBuffer result = new StringBuffer();

		// optionally add series title
		if (series.getTitle() != null)
		{
			result.append(series.getTitle());
			result.append(": ");
		}

		// add value
		result.append(graphView.getGridLabelRenderer().getLabelFormatter().formatLabel(timedValue.getY(), false));

		return result.toString();
	}

	/** (re-)initializes the style of this controller. */
	public void initStyle()
	{
		style.textSize = graphView.getGridLabelRenderer().getTextSize();
		// For textSize 30: spacing is 6, padding is 15, and horizontalOffset is 30.
		style.spacing = (int) (style.textSize / 5f);
		style.padding = (int) (style.textSize / 2f);
		style.fixedWidth = 0;
		style.backgroundColor = Color.argb(180, 100, 100, 100);
		style.horizontalOffset = (int) style.textSize;
		// Used as default color if we cant get a color from the
		// themes text appearance.
		int defaultColor = 0xFF000000;

		// Try to get a color from the current theme.
		TypedValue typedValue = new TypedValue();
		graphView.getContext().getTheme()
				.resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);

		// On any failure the text colour stays opaque black.
		try
		{
			TypedArray arr = graphView.getContext().obtainStyledAttributes(typedValue.data,
					new int[]
					{ android.R.attr.textColorPrimary });

			defaultColor = arr.getColor(0, 0xFF000000);
			arr.recycle();
		}
		catch (Exception e)
		{
			// Ignore
		}

		// Set the text color for the popup.
		style.textColor = defaultColor;

		// Forces the tooltip to be measured again on the next draw.
		cachedWidth = 0;
	}

	/**
	 * draws the crosshair to the canvas, if the {@link #crosshairVisible} flag
	 * is set.
	 * 
	 * @param canvas
	 *            the canvas onto which the crosshair should be drawn.
	 */
	public void drawCrosshair(Canvas canvas)
	{
		// Draw crosshair vertical line
		if (this.crosshairVisible)
		{
			canvas.drawLine(touchX, 0, touchX, canvas.getHeight(), linePaint);
		}

		// Dots and tooltip depend only on seriesValues, not on crosshairVisible.
		for (Map.Entry<PlottedSeries, TimedValue> singleSeriesValue : this.seriesValues.entrySet())
		{
			// Draw the data dot
			final PlottedSeries series = singleSeriesValue.getKey();
			series.drawSelection(this.graphView, canvas, false, singleSeriesValue.getValue());
		}

		if (!seriesValues.isEmpty())
		{
			this.drawTooltip(canvas);
		}
	}

	public void onTouchDown(final MotionEvent event)
	{
		// The x position is clamped to the graph content area, from left to left + width.
		this.touchX = Math.max(event.getX(), graphView.getGraphContentLeft());
		this.touchX = Math.min(this.touchX, graphView.getGraphContentLeft()
				+ graphView.getGraphContentWidth());
		this.touchY = event.getY();

		this.crosshairVisible = true;

		refreshValues();
		graphView.invalidate();
	}

	protected void drawTooltip(final Canvas canvas)
	{
		labelPaint.setTextSize(style.textSize);
		labelPaint.setColor(style.textColor);

		// Calculate the size of the drawing objects.
		int indicatorSize = (int) (style.textSize * .8);
		int width = style.fixedWidth;
		// Width comes from fixedWidth if set, else the cached width, else it is measured once from
		// the series labels. Later, longer labels are not measured again until initStyle runs.
		if (width == 0)
		{
			width = this.cachedWidth;
			if (width == 0)
			{
				Rect r = new Rect();
				for (Map.Entry<PlottedSeries, TimedValue> singleSeriesValue : this.seriesValues.entrySet())
				{
					String text = this.formatSeriesLabel(singleSeriesValue.getKey(), singleSeriesValue.getValue());
					labelPaint.getTextBounds(text, 0, text.length(), r);
					width = Math.max(width, r.width());
				}

				if (width == 0)
				{
					width = 1;
				}

				// For the widest text 80 and textSize 30: 80 + 30 + 24 + 6 = 140.
				width += style.padding * 2 + indicatorSize + style.spacing;

				this.cachedWidth = width;
			}
		}

		float x = touchX - style.horizontalOffset - width;

		if (x < 0)
		{
			x = 0;
		}

		// There is a header row plus one row per series. For two series with textSize 30 and
		// spacing 6: 36 * 3 - 6 = 102.
		float height2 = (style.textSize + style.spacing) * (this.seriesValues.size() + 1)
				- style.spacing;

		// place the label above the touch point
		float y = this.touchY - height2 - style.textSize * 4.5f;

		// The label sits 102 + 135 px above the touch point in that example, but never above the
		// top edge.
		if (y < 0)
		{
			y = 0;
		}

		// This is a bottom coordinate, not a size, because RectF takes edges.
		float height = height2 + y + style.padding * 2;
		labelBackground.setColor(style.backgroundColor);

		canvas.drawRoundRect(new RectF(x, y, width + x, height), 8, 8, labelBackground);

		labelPaint.setFakeBoldText(true);

		canvas.drawText(graphView.getGridLabelRenderer().getLabelFormatter().formatLabel(this.value, true),
				style.padding + x, style.padding / 2 + y + style.textSize, labelPaint);

		labelPaint.setFakeBoldText(false);

		// Row 0 holds the header (the x value), so series rows start at 1.
		int i = 1;
		for (Map.Entry<PlottedSeries, TimedValue> singleSeriesValue : this.seriesValues.entrySet())
		{
			labelBackground.setColor(singleSeriesValue.getKey().getColor());
			canvas.drawRect(new RectF(style.padding + x, style.padding + y + (style.textSize + style.spacing) * i,
					style.padding + x + indicatorSize,
					style.padding + y + (style.textSize + style.spacing) * i + indicatorSize), labelBackground);

			String text = this.formatSeriesLabel(singleSeriesValue.getKey(), singleSeriesValue.getValue());

			canvas.drawText(text, style.padding + x + indicatorSize + style.spacing,
					style.padding / 2 + y + style.textSize + i * (style.textSize + style.spacing), labelPaint);

			i++;
		}
	}

	public void onTouchMove(final MotionEvent event)
	{
		if (this.crosshairVisible)
		{
			touchX = Math.max(event.getX(), graphView.getGraphContentLeft());
			touchX = Math.min(this.touchX, graphView.getGraphContentLeft()
					+ graphView.getGraphContentWidth());
			touchY = event.getY();

			refreshValues();
			graphView.invalidate();
		}
	}

	/**
	 * ends the crosshair mode and removes any visual remains of it.
	 * 
	 * @param event
	 *            the motion event that ended the crosshair mode (not used).
	 * @return <code>always true</code>, to indicate that the event is
	 *         processed.
	 */
	public boolean onTouchUp(final MotionEvent event)
	{
		// After this call, onTouchMove does nothing until the next touch down.
		this.crosshairVisible = false;

		refreshValues();
		graphView.invalidate();

		return true;
	}
}
