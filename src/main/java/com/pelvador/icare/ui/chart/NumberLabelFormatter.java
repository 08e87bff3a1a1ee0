/*
 * Formats axis values with one NumberFormat per axis, index 1 for x and 0 for y, each created on
 * first use.
 */
package com.pelvador.icare.ui.chart;

import java.text.NumberFormat;

public class NumberLabelFormatter implements LabelFormatter
{
	protected Viewport viewport;
	
	protected NumberFormat[] formatters = new NumberFormat[2];
	
	public NumberLabelFormatter()
	{
	}
	
	@Override
	public String formatLabel(double value, boolean isValueX)
	{
		// Fraction digits are fixed from the viewport range at first use and kept afterward: a
		// range of 50 gives 1 digit and 150 gives 0. setViewport must be called before this.
		if (formatters[isValueX ? 1 : 0] == null)
		{
			formatters[isValueX ? 1 : 0] = NumberFormat.getNumberInstance();
			
			double diff = isValueX ? viewport.getMaxX(false) - viewport.getMinX(false) : viewport.getMaxY(false) - viewport.getMinY(false);
			
			if (diff < 0.1)
				formatters[isValueX ? 1 : 0].setMaximumFractionDigits(6);
			
			else if (diff < 1)
				formatters[isValueX ? 1 : 0].setMaximumFractionDigits(4);
			
			else if (diff < 20)
				formatters[isValueX ? 1 : 0].setMaximumFractionDigits(3);
			
			else if (diff < 100)
				formatters[isValueX ? 1 : 0].setMaximumFractionDigits(1);
			
			else
				formatters[isValueX ? 1 : 0].setMaximumFractionDigits(0);
		}
		
		return formatters[isValueX ? 1 : 0].format(value);
	}
	
	@Override
	public void setViewport(Viewport viewport)
	{
		this.viewport = viewport;
	}
}
