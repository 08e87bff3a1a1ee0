package com.pelvador.icare.ui.chart.model;

import android.graphics.Canvas;

import com.pelvador.icare.ui.chart.GraphView;

/**
 * A series drawn on a chart, whose points can be found and marked by their screen x.
 */
public interface PlottedSeries extends Series
{
	/** The point drawn at screen x, or null. */
	TimedValue findDataPointAtX(float x);

	/**
	 * Draws the given point of this series as selected on the chart's canvas.
	 */
	void drawSelection(GraphView graphView, Canvas canvas, boolean b, TimedValue value);

	int getColor();
}
