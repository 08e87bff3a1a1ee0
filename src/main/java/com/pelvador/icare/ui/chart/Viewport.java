package com.pelvador.icare.ui.chart;

/**
 * The visible range of a chart; completeRange asks for the range of all data instead.
 */
public interface Viewport
{
	/**
	 * completeRange true gives the bound of all data; false gives the visible bound.
	 */
	double getMinX(boolean completeRange);

	double getMaxX(boolean completeRange);

	double getMinY(boolean completeRange);

	double getMaxY(boolean completeRange);
}
