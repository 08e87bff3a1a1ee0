package com.pelvador.icare.ui.chart;

/**
 * How a chart labels its grid.
 */
public interface GridLabelRenderer
{
	/**
	 * The formatter the chart uses for its grid labels.
	 */
	LabelFormatter getLabelFormatter();

	float getTextSize();
}
