/*
 * Abstract base view for charts that maps data values onto a plot area in pixels and back again.
 * Subclasses set dataRange (the data-space edges) and plotRect, viewHeight and viewRight (the
 * layout), and prepareLayout runs on every size change. convertValue, valueToY and toPixelPoint
 * then apply one linear mapping, shifted by the scrollX and scrollY offsets. computeTickStep picks
 * a grid step for the value span from a tick table chosen by axisType. Readiness checks and data
 * loading are left to subclasses, and the animator callbacks do nothing here.
 */
package com.pelvador.icare.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.chart.ChartPoint;

public abstract class AbstractChartView extends View implements ValueAnimator.AnimatorUpdateListener,
		Animator.AnimatorListener
{
	@SuppressWarnings("unused")
	private static final String TAG4 = "com.pelvador.icare.ui.inspect.k";
	
	/**
	 * Set by computeTickStep when the value span yields zero ticks; nothing in this class clears
	 * it again.
	 */
	protected boolean zeroTick;
	
	// the step of chart grid
	protected double tickStep;
	
	// the start, end value
	protected long startValue;
	protected double endValue;
	
	protected InspectAttr attr;

    /**
     * Subtracted from every data-to-pixel result and added back in toPixelPoint, so a scrolled
     * chart keeps one mapping.
     */
    protected int scrollX;
    protected int scrollY;
    
	/**
	 * Top and left are pixel coordinates of the plot, but bottom is a margin counted up from
	 * viewHeight; the right edge comes from viewRight instead.
	 */
	protected Rect plotRect = new Rect();
	protected Paint paint = new Paint();

	
	/**
	 * Must be set, with distinct left/right and top/bottom, before any data-to-pixel conversion,
	 * or those methods throw RuntimeException.
	 */
	protected InspectUtils.ChartPadding dataRange;
	protected long startTime;
	protected long endTime;
	protected long dataStart;
	protected long pointTime;
	
	public AbstractChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Context context2 = getContext();
		textPaint = createTextPaint(context2);
		labelPaint = createLabelPaint(context2);
	}
	
	protected Canvas canvas;
	
	protected InspectAttr.ChartStyle rangeType;
	protected int viewWidth;
	protected int viewHeight;
	protected int rowHeight;
	protected boolean drawn;
	
	protected int marginLeft;
	protected int viewRight;
	protected long lastTime;
	protected InspectFragment fragment;
	/**
	 * Keeps the exact double coordinates next to the long values truncated into ChartPoint, so
	 * sub-pixel positions are not lost.
	 */
	public class DataPoint extends ChartPoint
	{
		public DataPoint(double x, double y)
		{
			super((long) x, (long) y);
			pointX = x;
			pointY = y;
		}
		
		public double pointX;
		public double pointY;
	}
	
	/**
	 * Linear map with the pixel axis reversed: for bottom 0, top 100, pixel top 10 and bottom 210,
	 * the value 25 gives 25/100*(10-210)+210 = 160, minus dy.
	 */
	protected static double scaleToPixel(double yValue, InspectUtils.ChartPadding range,
			int top, int bottom, int dy)
	{
		
		if (range == null)
		{
			throw new RuntimeException("data range null");
		}
		
		double dataTop = range.top, dataBottom = range.bottom;
		double pixelTop = top, pixelBottom = bottom;
		
		if (dataTop == dataBottom)
		{
			throw new RuntimeException("data range error, t=b");
		}
		
		return (yValue - dataBottom) / (dataTop - dataBottom)
				* (pixelTop - pixelBottom) + pixelBottom - dy;
	}

	/**
	 * Starts from a copy of a default TextView paint, so typeface and flags match system text,
	 * then sets a 10dp size.
	 */
	public static Paint createTextPaint(Context context)
	{
		Paint paint = new Paint(new TextView(context).getPaint());
		int fontSize10 = (int) DensityUtil.dpToPx(10, context);
		paint.setTextSize(fontSize10);
		return paint;
	}

	protected InspectAttr.ChartType defaultValue = InspectAttr.ChartType.INVALID_VALUE;
	
	/**
	 * Full line height (font bottom minus top) of the 10dp text paint, used for sizing rows.
	 */
	public static int getTextHeight(Context context)
	{
		Paint paint = createTextPaint(context);
		Paint.FontMetricsInt m = paint.getFontMetricsInt();
		return m.bottom - m.top;
	}
	
	private static Paint createLabelPaint(Context context)
	{
		Paint paint = new Paint(new TextView(context).getPaint());
		int fontSize14 = (int) DensityUtil.dpToPx(14, context);
		paint.setTextSize(fontSize14);
		return paint;
	}
	
	protected double valueToY(double yValue)
	{
		return scaleToPixel(yValue, dataRange, getTopBound(),
				getBottomBound(), scrollY);
	}
	
	/**
	 * Passes false to convertValueInRange, so the Double is never null and unboxing it cannot
	 * fail.
	 */
	protected DataPoint toDataPoint(double xValue, double yValue)
	{
		double x = convertValueInRange(xValue, false), y = valueToY(yValue);
		return new DataPoint(x, y);
	}

	protected Double convertValueInRange(double xValue, boolean checkNullByZero)
	{
		return convertValue(xValue, checkNullByZero, dataRange);
	}
	
	/**
	 * Example: left 0, right 86400, pixel bounds 40..1039; the value 43200 gives 0.5*999+40 =
	 * 539.5, minus scrollX.
	 */
	protected Double convertValue(double xValue, boolean checkNullByZero, InspectUtils.ChartPadding range)
	{
		if (range == null)
		{
			throw new RuntimeException("data range null");
		}
		double dataLeft = range.left, dataRight = range.right;
		double pixelLeft = getLeftBound(), pixelRight = getRightBound();
		
		if (dataRight == dataLeft)
		{
			throw new RuntimeException("data range error, r=l");
		}
		
		// When true, values outside dataLeft..dataRight return null instead of a pixel position
		// past the plot edge.
		if (checkNullByZero)
		{
			if (xValue < dataLeft || xValue > dataRight)
			{
				return null;
			}
		}
		
		return (xValue - dataLeft) / (dataRight - dataLeft)
				* (pixelRight - pixelLeft) + pixelLeft - scrollX;
	}

	protected String getResString(int resId)
	{
		return getContext().getString(resId);
	}
	
	protected abstract void prepareLayout();
	
	/**
	 * Inverse of convertValue and scaleToPixel: 539.5 with scroll 0 and the bounds above maps back
	 * to 43200. Returns null, rather than throwing, when no range is set yet.
	 */
	public DataPoint toPixelPoint(double xValue, double yValue)
	{
		InspectUtils.ChartPadding range = dataRange;
		if (range == null)
		{
			return null;
		}
		double dataLeft = range.left, dataTop = range.top, dataRight = range.right, dataBottom = range.bottom;
		double pixelLeft = getLeftBound(), pixelTop = getTopBound(), pixelRight = getRightBound(), pixelBottom = getBottomBound();
		
		if (pixelRight == pixelLeft)
		{
			throw new RuntimeException("data range error, r=l");
		}
		if (pixelTop == pixelBottom)
		{
			throw new RuntimeException("data range error, t=b");
		}
		int sx = scrollX;
		int sy = scrollY;
		
		double xx = ((xValue + sx - pixelLeft) / (pixelRight - pixelLeft)
				* (dataRight - dataLeft) + dataLeft);
		double yy = ((yValue + sy - pixelBottom) / (pixelTop - pixelBottom)
				* (dataTop - dataBottom) + dataBottom);

		return new DataPoint(xx, yy);
	}

	protected abstract boolean isDataReady();

	protected abstract boolean isReadyToDraw();

	protected abstract boolean isDataValid();

	protected int getTopBound()
	{
		return plotRect.top;
	}
	
	/**
	 * Example: viewHeight 300 and a bottom margin of 40 give 259, the last pixel row in the plot.
	 */
	protected int getBottomBound()
	{
		return viewHeight - plotRect.bottom - 1;
	}
	
	protected int getLeftBound()
	{
		return plotRect.left;
	}
	
	protected int getRightBound()
	{
		return viewRight - 1;
	}

	/**
	 * Bounds are inclusive pixel indices, hence the +1.
	 */
	protected int getPlotWidth()
	{
		return getRightBound() - getLeftBound() + 1;
	}
	
	protected int getPlotHeight()
	{
		return getBottomBound() - getTopBound() + 1;
	}
	
	public int getScrollOffsetX()
	{
		return scrollX;
	}

	/**
	 * isDataReady is not consulted here, only drawing readiness and data validity.
	 */
	protected boolean isReady()
	{
		if (!isReadyToDraw())
		{
			return false;
		}
		if (!isDataValid())
		{
			return false;
		}
		return true;
	}

	/**
	 * Multiplies the value span before ticks are counted, and sets the rounding grain of
	 * startValue and endValue.
	 */
	protected double scaleFactor = 1;
	
	protected void computeTickStep()
	{
		double[] values;
		switch (axisType)
		{
		case TIME:
			values = InspectAttr.periodSeconds;
			break;
		case HRateTime:
			values = InspectAttr.shortIntervalSeconds;
			break;
		case Distance:
			values = InspectAttr.useYTickValues ? InspectAttr.yTickValues : InspectAttr.distanceTicks;
			break;
		default:
			values = InspectAttr.yTickValues;
		}

		// On the first pass the span runs from zero to endTime; firstPass is not cleared in this
		// class.
		if (firstPass)
		{
			startValue = 0;
			endValue = endTime;
		}
		else
		{
			// Widens the start to include dataStart, then floors the start and ceils the end to
			// multiples of 1/scaleFactor.
			startValue = Math.min(startValue, dataStart);
			startValue = (long) (Math.floor(startValue * scaleFactor) / scaleFactor);
			endValue = (long) (Math.ceil(endTime * scaleFactor) / scaleFactor);
		}
		
		tickStep = 1;
		int multi = 1;
		boolean found = false;
		// Tries each table value times 1, 10, 100 and so on, and stops at the first step giving at
		// most three ticks. With a table of 1, 2, 5 and a span of 100, steps 1 through 20 give 100
		// to 5 ticks, and 50 gives 2 and is kept.
		do
		{
			for (int i = 0, len = values.length; i < len; i++)
			{
				// the true tick step is multi * the value in array.
				tickStep = multi * values[i];
				int ticks = (int) Math.ceil((endValue - startValue) * scaleFactor / tickStep);
				if (ticks <= 3)
				{
					// A zero span gives zero ticks; endValue is raised to at least 1, and if the
					// floor count for this step then exceeds three, the next step is tried.
					if (ticks == 0)
					{
						zeroTick = true;
						endValue = (long) Math.ceil(Math.max(endValue, 1.0));
						// too many ticks now, try the next step
						if ((int)((endValue - startValue) * scaleFactor / tickStep) > 3)
						{
							continue;
						}
					}
					found = true;
					break;
				}
			}
			
			multi *= 10;
		}
		while (!found);
	}
	
	protected boolean firstPass = true;
    
    protected Paint textPaint;
    protected Paint labelPaint;
    
    protected boolean zeroBottom;
    String label;
    PooledAnimator pageRenderer;
    protected InspectPageFragment dataSource;
    
    /**
     * prepareLayout runs after super so subclasses lay out against the new width and height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        prepareLayout();
    }
    
    /**
     * True stops the parent scroll view from intercepting touches, so drags reach this chart;
     * false lets it scroll again.
     */
    protected void setCursorMove(boolean hasMove)
    {
        if (fragment == null)
            return;
        boolean disallowIntercept = hasMove;
        fragment.scrollView.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
    
    /**
     * Stores the offset in this class's own field without calling super, so the View's own scroll
     * is untouched and only the coordinate mapping shifts on redraw.
     */
    @Override
    public void setScrollX(int value)
    {
        scrollX = value;
        invalidate();
    }

    
    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
    }

    protected abstract void setData(InspectAttr attr2);

    InspectAttr.TimeUnit labelMode = InspectAttr.TimeUnit.None;
    InspectAttr.MeasureKind axisType = InspectAttr.MeasureKind.None;
}
