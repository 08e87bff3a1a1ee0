/*
 * Converts chart axis values to label text, given a viewport.
 */
package com.pelvador.icare.ui.chart;

public interface LabelFormatter
{
	public String formatLabel(double value, boolean isValueX);
	
	public void setViewport(Viewport viewport);
}
