package com.pelvador.icare.ui.chart;

import android.content.Context;
import android.view.View;

import com.pelvador.icare.ui.chart.model.Series;

/**
 * A chart view: its series, its grid labels and the area the data is drawn in.
 */
public abstract class GraphView extends View
{
	public GraphView(Context context)
	{
		super(context);
	}

	public abstract Iterable<Series> getSeries();

	public abstract GridLabelRenderer getGridLabelRenderer();

	/**
	 * Together with getGraphContentWidth, bounds the area the data is drawn in.
	 */
	public abstract float getGraphContentLeft();

	public abstract float getGraphContentWidth();
}
