/*
 * Path that splits a stream of points into separate strokes: after requestMove or reset, the next
 * lineTo becomes a moveTo. When built with a canvas, each split first draws the path so far with
 * its own copy of the paint and clears it, so the strokes are drawn but never joined.
 */
package com.pelvador.icare.ui.inspect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class CanvasPath extends Path
{
	private final static String TAG = "com.pelvador.icare.ui.inspect.m";
	private final boolean autoFlush = true;
	private final boolean closed = false;
	private Canvas canvas;
	private Paint paint;
	private boolean hasCanvas;
	private float lastY;
	private float lastX;

	private boolean needMove = true;


	public CanvasPath()
	{
	}


	public CanvasPath(Canvas c, Paint p)
	{
		this.canvas = c;
		this.paint = new Paint(p);
		this.hasCanvas = true;
	}

	public void requestMove()
	{
		this.needMove = true;
	}


	@Override
	public void reset()
	{
		super.reset();
		requestMove();
	}


	@Override
	public void moveTo(float x, float y)
	{
		needMove = false;
		this.lastX = x;
		this.lastY = y;
		super.moveTo(x, y);
	}


	@Override
	public void lineTo(float x, float y)
	{
		// Only the first lineTo after a request becomes a move; later calls extend the current
		// subpath.
		if (needMove)
		{
			if (hasCanvas)
			{
				flush();
				super.reset();
			}
			moveTo(x, y);
		}
		else
		{
			super.lineTo(x, y);
			lastX = x;
			lastY = y;
		}
	}


	public void flush()
	{
		canvas.drawPath(this, paint);
	}
}
