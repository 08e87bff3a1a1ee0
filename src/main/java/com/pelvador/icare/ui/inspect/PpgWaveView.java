package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvador.icare.chart.data.model.TimedValue;

import java.util.Collections;
import java.util.List;

/**
 * The pulse wave: the samples as a line across the view, scaled to their time span and value
 * range. A sample flagged as following a gap starts a new piece of the line.
 */
public class PpgWaveView extends View
{
	private List<? extends TimedValue> samples = Collections.emptyList();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PpgWaveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0F);
		paint.setColor(0xFFEA4CBF);
	}

	void setSamples(List<? extends TimedValue> samples)
	{
		this.samples = samples;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int count = samples.size();
		// A line needs at least two samples.
		if (count < 2)
			return;
		double t0 = samples.get(0).getTime(), t1 = samples.get(count - 1).getTime();
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (TimedValue v : samples)
		{
			min = Math.min(min, v.getValue());
			max = Math.max(max, v.getValue());
		}
		// A zero or backward time span would divide by zero or flip the wave, so nothing is drawn.
		if (t1 <= t0)
			return;
		// Padding of one stroke width keeps the line inside the top and bottom edges.
		float pad = paint.getStrokeWidth();
		float height = getHeight() - 2 * pad;
		CanvasPath path = new CanvasPath(canvas, paint);
		for (TimedValue v : samples)
		{
			// Either of the two low flag bits starts a new piece instead of joining the previous
			// point.
			if ((v.getFlags() & 3) != 0)
				path.requestMove();
			float x = (float) ((v.getTime() - t0) / (t1 - t0) * getWidth());
			// Higher values are drawn higher; when all values are equal the line runs across the
			// middle.
			float y = pad + (max > min ? (float) ((max - v.getValue()) / (max - min) * height) : height / 2);
			path.lineTo(x, y);
		}
		path.flush();
	}
}
