package com.pelvador.icare.ui.chart.model;

/**
 * A named data series of a chart.
 */
public interface Series
{
	/**
	 * The series' name, given by each series implementing this interface.
	 */
	String getTitle();
}
