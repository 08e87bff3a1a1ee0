package com.pelvador.icare.ui.chart.model;

/**
 * A point of a chart series.
 */
public interface TimedValue
{
	/**
	 * Chart coordinates, unlike the live-series TimedValue with time and flags.
	 */
	double getX();

	double getY();
}
