/*
 * Draws one day of samples as a step-bar chart, with shaded workout segments, icons above the
 * plot, value gridlines on the left and a time axis along the bottom. setData (or setDebugData)
 * takes the samples, segments and alert ranges from an InspectAttr. onDraw calls isDataReady to
 * fix the time and value range, then draws the segments, and then the bars or gridlines inside a
 * clip that an animator raises from the bottom. The isReadyToDraw and isDataValid hooks draw the
 * value ticks and the time labels. Touches go through onTapOrDrag, which hit-tests either a bar or
 * the icon row and moves the shared cursor controller. prepareLayout needs the trend fragment's
 * layout to be done first; until then it sets layoutPending, and setData retries it.
 */
package com.pelvador.icare.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvador.icare.R;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.DailySummary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Canvas, paints, time bounds, value range and chart type are inherited fields that setData,
 * prepareLayout and isDataReady fill before drawing.
 */
public class TimeChartView extends AbstractChartView {
    private static final String TAG = TimeChartView.class.getName();

    /**
     * Shared with the trend fragment: it supplies the panel height and indicator Y for the layout
     * and takes point selections and visibility changes.
     */
    protected InspectDetailFragment2 cursorController;

    private boolean processMouseEvents;
    /**
     * Set when prepareLayout runs before the trend fragment's layout is done; the next setData
     * calls prepareLayout again while it is true.
     */
    boolean layoutPending = false;
    private float yOffset;

    private DailySummary dataProvider;
    private List<ChartPoint> samples;

    private List<InspectAttr.WorkoutItem> segments;
    private List<InspectAttr.WorkoutItem> alertRanges;

    InspectAttr.WorkoutItem selectedItem;

    /**
     * Sample interval and value found by the last buildTooltipAt match; onTapOrDrag zeroes all
     * three first, because a miss leaves them untouched.
     */
    private long hitStart;
    private long hitEnd;
    private long hitValue;

    /**
     * Left end of the time axis in seconds, set by isDataReady; pointTime is the right end.
     */
    protected long startTime3;

    /**
     * 20dp in pixels. It is the icon size, the height of the icon row above the plot and the base
     * of the touch slop.
     */
    private int barWidth;
    protected int labelWidth;
    protected int labelY;
    protected int tickStartY;
    protected int tickEndY;

    private static final int[] levelColors = InspectAttr.seriesColors;

    private static final int[] barColors = InspectAttr.barColors;

    public TimeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * On distance and step charts, an interval lying wholly inside an alert range is grey; every
     * other case falls through to valueColor.
     */
    private int segmentColor(long from,long to,long val) {
    	switch(defaultValue) {
    	case DISTANCE_VS_TIME:
    	case STEP_VS_TIME:
    		if (isInAlertRange(from, to)) {
    			return 0xFF7E7E7E;
    		}
    	default:
    	}
    	return valueColor(from, to, val);
    }
    /**
     * Matches on the interval midpoint, so a bar counts as in a segment when its centre is.
     * Example: from 100, to 200 gives 150, which lies in a segment 140..300. The first match in
     * list order wins.
     */
    private InspectAttr.WorkoutItem findSegment(long from,long to) {
    	if (segments == null) return null;
    	long tm = (from+to)/2;
    	for(InspectAttr.WorkoutItem it : segments) {
    		if (it.startTime <= tm && it.endTime >= tm) {
    			return it;
    		}
    	}
    	return null;
    }
    private DataPoint toScreenPoint(ChartPoint pt) {
    	return toDataPoint(pt.xValue, pt.yValue);
    }
    /**
     * Ignored while a workout is selected, so the cursor stays on the segment start chosen by
     * onTapOrDrag; otherwise the cursor is clamped to the plot.
     */
    private void scrollTo(float dragX) {
        if (selectedItem != null) {
            return;
        }
        dragX = Math.min(Math.max(getLeftBound(), dragX), getRightBound());
        dataSource.setProgress(dragX);
    }

    /**
     * Each segment becomes a translucent band with black edges, clipped to the plot's horizontal
     * bounds, and its icon sits in a barWidth square centred on the segment start, just above the
     * plot top.
     */
    private boolean drawSegments(Canvas canvas) {
        int w = barWidth;
		for(InspectAttr.WorkoutItem it : segments) {
			long tmfrom= it.startTime;
			long tmto= it.endTime;
			float x0= (float) convertValueInRange(tmfrom, false).doubleValue();
			float x1= (float) convertValueInRange(tmto, false).doubleValue();
			float left= Math.max(getLeftBound(), x0);
			float right= Math.min(getRightBound(), x1);
			paint.setColor(0x7f00bbf3);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(left, getTopBound(), right, getBottomBound(), paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawLine(left, getTopBound(), left, getBottomBound(), paint);
			canvas.drawLine(right, getTopBound(), right, getBottomBound(), paint);

			// the icon is only drawn when the segment starts inside the plot
			if (x0>=getLeftBound()) {
				BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(it.iconRes());
				Rect dst= new Rect((int)x0 - w/2, getTopBound()-barWidth, (int)x0 + w/2, getTopBound());
				canvas.drawBitmap(bd.getBitmap(), null, dst, null);
			}
		}
		return true;
	}

    /**
     * A return of 0 is a fully transparent colour: no provider, an unlisted chart type or an
     * unknown sleep level draws nothing. For the rated types, the rate result indexes levelColors,
     * using a window of 600 and the interval bounds; distance values are divided by 100 first.
     */
    private int valueColor(long from,long to,long val) {
		if (dataProvider == null) return 0;
		switch(defaultValue) {
		case DISTANCE_VS_TIME:
			int speedIndex = (int) dataProvider.rateSteps(val/100, 60*10, from, to);
			return levelColors[speedIndex];
		case STEP_VS_TIME:
			int sleepIndex = (int) dataProvider.rateSleep(val, 60*10, from, to);
			return levelColors[sleepIndex];
		case CALORIE_VS_TIME:
			int calorieIndex = (int) dataProvider.rateCalories(val, 60*10, from, to);
			return levelColors[calorieIndex];
		case SLEEP_VS_TIME: {
			int color;
			long lvl = val;
			switch((int)lvl) {
			case 0:
				color = barColors[0];
				break;
			case 1:
				color = barColors[1];
				break;
			case 2:
				color = barColors[2];
				break;
			case 3:
				color = barColors[3];
				break;
			case 4:
				color = barColors[4];
				break;
			default:
				return 0;
			}
			return color;
		}
		default:
		}
		return 0;
	}
    /**
     * Step chart: each bar runs from the previous sample's x to the current one's and takes its
     * height and colour from the previous sample. An interval that starts at a value of -10000 or
     * -1 gets no bar. Every bar is filled, then outlined in black.
     */
    private void drawBars(Canvas canvas) {
    	paint.setStrokeWidth(1);

        ChartPoint last = null;
    	DataPoint lastPt= null;
    	for(ChartPoint it : samples) {
            if (fragment.isCancelled()) return;
    		DataPoint pt = toScreenPoint(it);
    		if (last != null && last.yValue != -10000 && last.yValue != -1) {
    			float y1= (float) lastPt.pointY;
				paint.setStyle(Paint.Style.FILL);

				if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME) {
					// sleep levels are drawn at fixed heights
					float sleepValue;
					// Level to height: 0 gives 2, 1 gives 3, 2 and 3 give 4, and 4 gives 1, so
					// level 4 is the lowest bar and carries the wake-up label.
					switch((int) last.yValue) {
					case 0: sleepValue = 2;break;
					case 1: sleepValue = 3;break;
					case 2:case 3: sleepValue = 4;break;
					case 4: sleepValue = 1;break;
					default: sleepValue = y1; break;
					}
					y1 = (float) valueToY(sleepValue);
				}

    			int color = segmentColor(last.xValue, it.xValue, last.yValue);
    			paint.setColor(color);
    			canvas.drawRect((float) lastPt.pointX, y1, (float) pt.pointX, getBottomBound(), paint);	
    			paint.setStyle(Paint.Style.STROKE);
    			paint.setColor(Color.BLACK);
    			canvas.drawRect((float) lastPt.pointX, y1, (float) pt.pointX, getBottomBound(), paint);


				// The wake label is centred across the bar at half the view height, and only when
				// the bar has a non-zero width.
				if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME && last.yValue == 4 && last.xValue != it.xValue) {
					String wake = getResString(R.string.wake_up);
					Paint textPaint2 = new Paint(textPaint);
					textPaint2.setTextAlign(Paint.Align.CENTER);
					textPaint2.setTextSize((int) DensityUtil.dpToPx(14, getContext()));
					canvas.drawText(wake, (float) (lastPt.pointX + pt.pointX)/2.0F, viewHeight/2, textPaint2);
				}
    		}
    		last = it;
    		lastPt= pt;
    	}
    }
    /**
     * True only when one range covers the whole interval; partial overlaps do not count.
     */
    private boolean isInAlertRange(long from,long to) {
		if (alertRanges == null) return false;
		for(InspectAttr.WorkoutItem it : alertRanges) {
			if (it.startTime <= from && it.endTime >= to) {
				return true;
			}
		}
		return false;
	}
    /**
     * Draws a vertical line from each sample's point down to the plot bottom and skips the -10000
     * gap marker.
     */
    private void drawGridLines(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
			paint.setColor(0x80000000);
		}
		paint.setStrokeWidth(1);
    	for(ChartPoint it : samples) {
            if (fragment.isCancelled()) return;
    		DataPoint pt = toScreenPoint(it);
    		if (pt != null) {
    			if (it.yValue != -10000)
				canvas.drawLine((float) pt.pointX, (float) pt.pointY, (float) pt.pointX, getBottomBound(), paint);
    		}
    	}
    }
	/**
	 * onTapOrDrag uses half of this as its tolerance, in pixels.
	 */
	private int getHitSlop() {
		return barWidth+5;
	}

	/**
	 * The times and figures come from selectedItem, while p gives the null check and the icon
	 * resource. Times are seconds, so they are multiplied by 1000. Calories are shown in thousands
	 * with one decimal: 12345 shows as 12.3.
	 */
	InspectAttr.LabelSet buildTooltip(InspectAttr.WorkoutItem p) {
		InspectAttr.LabelSet result = new InspectAttr.LabelSet();
		DateFormat fmt = new SimpleDateFormat("HH:mm");
		if (p == null) return null;
		result.title = fmt.format(new Date(selectedItem.startTime*1000l))+"-"+fmt.format(new Date(selectedItem.endTime*1000l));;
		long duration = selectedItem.duration;
		result.note = String.format("%d %s", duration, getResString(R.string.unit_minute));
		result.source = String.format("%.1f %s",selectedItem.calories/1000d, getResString(R.string.unit_calorie));
		if (selectedItem.distance != null) {
			result.extra = InspectAttr.formatDistanceLabel(selectedItem.distance);
		}
		result.colorIndex = p.iconRes();
		return result;
	}
	/**
	 * plotRect.right and plotRect.bottom hold margins, not coordinates; viewRight is the right
	 * edge that results. Only the left margin and the view size are set before the early return
	 * when the trend fragment's layout is pending.
	 */
	@Override
	protected void prepareLayout() {
    	if (dataSource == null) return;
    	InspectDetailFragment2 fragTrend = dataSource.getTrendFragment();
    	if (fragTrend == null) return;
    	layoutPending = false;
		viewWidth = getWidth();
		viewHeight = getHeight();
		plotRect.left= (int) InspectUtils.dpToPx(35);
		if (fragTrend.layoutDone == false) {
			layoutPending = true;
			return;
		}
		plotRect.top= cursorController.getPanelHeight()+(int)InspectUtils.dpToPx(10);
		plotRect.right= (int) InspectUtils.dpToPx(15);
		plotRect.bottom= (int) InspectUtils.dpToPx(22);
		viewRight= viewWidth - plotRect.right;
		yOffset = cursorController.getIndicatorY();
		marginLeft= getTextHeight(getContext());
		barWidth = (int)DensityUtil.dpToPx(20, getContext());
		labelWidth = (int) Math.ceil(textPaint.measureText("00:00 "));
		// The label row and tick marks sit below the plot bottom and scale with marginLeft (the
		// text height). Example: marginLeft 30 makes the ticks 450/41 = 10 px long, by integer
		// division.
		labelY= (viewHeight-plotRect.bottom+marginLeft);
		tickStartY = (viewHeight-plotRect.bottom + 1);
		tickEndY = (viewHeight-plotRect.bottom+marginLeft*15/41);
	}

	/**
	 * Handles a tap or drag at x, y. y == -1 means a call not from touch, which always scans the
	 * icon row. Always returns true unless a bar hit-test fails.
	 */
	protected boolean onTapOrDrag(float x, float y) {
		int w = getHitSlop();
		selectedItem = null;
		// away from the icon row: hit-test the bar under the touch
		if (y != -1 && Math.abs(y - (getTopBound() - barWidth/2)) > w/2) {
			double offsetX= toPixelPoint(x, 0).pointX;
			hitValue = 0;
			hitEnd = 0;
			hitStart = 0;
			// Called only to fill hitStart, hitEnd and hitValue from the sample interval under the
			// touch; its label is discarded.
			buildTooltipAt(offsetX);
			InspectAttr.WorkoutItem it = findSegment(hitStart, hitEnd);
			if (it == null) return false;

			// Negative values are raised to 0. A touch above the bar's top edge is a miss even
			// inside a workout.
			hitValue = Math.max(hitValue, 0);
			if (y < valueToY(hitValue)) {
				return false;
			}

			selectedItem = it;
			Double xval = convertValueInRange(it.startTime, false);
			if (xval == null) return false;
			// The cursor goes to the segment start, pulled in to the left bound when the segment
			// starts off the plot.
			int ix= Math.max((int)(double) xval, getLeftBound());
			cursorController.selectPrimaryPoint(ix);
		}
		else if (segments != null){
			// Scans from the last segment back to the first and stops at one starting left of the
			// plot, whose icon drawSegments does not draw. xval is only used when a match set
			// selectedItem, so then it is that segment's x.
			int xval = 0;
			for(int i = segments.size() - 1;i >= 0;i--) {
				InspectAttr.WorkoutItem it = segments.get(i);
				Double xd = convertValueInRange(it.startTime, false);
				if (xd == null) return false;
				xval= (int)(double) xd;
				if (xval < getLeftBound()) {
					break;
				}
				if (Math.abs(x - xval) <= w/2) {
					selectedItem = it;
					break;
				}
			}
			if (selectedItem != null) {
				cursorController.selectPrimaryPoint(xval);
			}
		}
		return true;
	}
	
	/**
	 * Finds the first sample whose xValue is at least x and takes the interval from the sample
	 * before it. Example: samples at 0, 600 and 1200 with values 5, 7 and 9, and x 700, give st
	 * 600, et 1200 and val 7. When x is at or before the first sample or past the last, val stays
	 * -10000 and the subtitle is empty.
	 */
	InspectAttr.LabelSet buildTooltipAt(double x) {
		InspectAttr.LabelSet ret = new InspectAttr.LabelSet();
		DateFormat fmt = new SimpleDateFormat("HH:mm");
		ChartPoint prev = null;
		long st = 0;
		long et = 0;
		long val = -10000;

		if (samples == null) return ret;
		if (dataSource == null) return ret;

		for(ChartPoint p : samples) {
			if (x <= p.xValue && prev != null) {
				st= prev.xValue;
				hitStart = st;
				et= p.xValue;
				hitEnd = et;
				val= (int) prev.yValue;
				hitValue = val;
				break;
			}
			prev = p;
		}
		
		String title;
    	// Sleep charts show the single time under x. Other charts show the interval, with its end
    	// capped at the axis end pointTime.
    	if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME 
    			|| defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG ) {
    		title = fmt.format(new Date((long)x*1000l));
    	}
    	else {
    		title = fmt.format(new Date(st*1000l))+"-"+fmt.format(new Date(Math.min(et,pointTime)*1000l));
    	}
    	ret.title = title;
    	if (val == -10000) {
    		ret.subtitle = "";
    	} else {
    		// The labelled break leaves the subtitle null for sleep levels other than 0 to 3; the
    		// unit then falls back to the title below.
    		typeSwitch:
    		switch(defaultValue) {
    		case STEP_VS_TIME:
    		case SLEEP_VS_TIME_DEBUG:
    			ret.subtitle= ""+val;
    			break;
				case CALORIE_VS_TIME: {
					Double n = val/1000d;
					ret.subtitle = String.format("%.1f", n);
				}
    			break;
    		case DISTANCE_VS_TIME:
    			InspectUtils.AxisLabel ay = InspectAttr.formatDistance(val, tickStep);
    			ret.subtitle= ay.value;
				ret.unit= ay.unit;
    			break;
    		case SLEEP_VS_TIME: {
    			String valueStr;
    			switch((int)val) {
    			case 0:
    				valueStr = getResString(R.string.sleep_light);
    				break;
    			case 1:
    				valueStr = getResString(R.string.sleep_deep);
    				break;
    			case 2:
    				valueStr = getResString(R.string.sleep_rem);
    				break;
    			case 3:
    				valueStr = getResString(R.string.sleep_awake);
    				break;
    			default:
    				break typeSwitch;
    			}
    			ret.subtitle= valueStr;
    			break;
    		}
    		default:
    		}
    		// A zero reading shows as a blank with no unit.
    		if (ret.subtitle != null && (ret.subtitle.equals("0.0") || ret.subtitle.equals("0"))) {
    			ret.subtitle = "";
    			ret.unit = null;
    		} else if (ret.unit == null) {
        		ret.unit = dataSource.title;
        	}

		}
    	// count carries the interval colour from segmentColor, and colorIndex carries the page
    	// icon resource.
    	ret.count = segmentColor(st, et, val);
		ret.colorIndex= attr.currentPageIconRes();
		return ret;
	}
    /**
     * Sets the time axis by chart type: sleep uses its first and last samples, the debug chart
     * uses the primary chart's samples, and the rest use the provider's date plus 86400 - 1
     * seconds. It then scans the samples for the value maximum (in endTime) and minimum (in
     * dataStart). zeroTick makes the first valid sample seed both.
     */
    @Override
    protected boolean isDataReady() {
    	dataRange= null;
    	if (samples == null) return false;
    	switch(defaultValue) {
    	case SLEEP_VS_TIME:
    		if (samples.isEmpty()) return false;
    		startTime3 = samples.get(0).xValue;
			pointTime= samples.get(samples.size() - 1).xValue;
    		break;
    	case SLEEP_VS_TIME_DEBUG:
    		if (samples.isEmpty()) return false;
    		List<ChartPoint> t = cursorController.primaryChart.samples;
    		startTime3 = t.get(0).xValue;
			pointTime= t.get(t.size() - 1).xValue;
    		break;
    	default:
    		if (dataProvider == null) return false;
    		startTime3= dataProvider.getDate();
    		pointTime= startTime3 + 86400L - 1;
    		break;
    	}
    	// The range must span at least one minute boundary. Example: 120 and 179 both give 2, so
    	// there is no chart.
    	if (startTime3/60 == pointTime/60) return false;
    	for(ChartPoint p : samples) {
            if (fragment.isCancelled()) return false;
    		if (p.yValue == -10000) continue;
    		if (zeroTick) {
    			endTime = p.yValue;
				dataStart = endTime;
    			zeroTick=false;
    		}
    		endTime = Math.max(p.yValue, endTime);
			dataStart = Math.min(p.yValue, dataStart);
    	}
    	// The value floor is never above 0, so bars stand on zero.
    	dataStart = Math.min(0, dataStart);
		scaleFactor = attr.currentUnitScale().valueRatio;
    	startValue= dataStart;
		double v2;
		// Sleep uses fixed levels 0 to 4. Other charts get a top of three ticks. Example: a
		// calorie tickStep of 500 is raised to 1000, and with scaleFactor 1 the top is 3000.
		if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME) {
			endTime = 4;
			dataStart = 0;
			v2 = endTime;
		}
		else {
	    	computeTickStep();
			if (defaultValue == InspectAttr.ChartType.CALORIE_VS_TIME) {
				tickStep = Math.max(tickStep, 1000);
			}
	    	startValue = 0;
			v2 = tickStep / scaleFactor * 3;
		}
		this.endValue= v2;
    	dataRange= new InspectUtils.ChartPadding(startTime3, v2, pointTime, startValue);
    	return !samples.isEmpty();
    }

	/**
	 * Sleep charts have no value ticks. Others get lines at 1, 2 and 3 times tickStep, matching
	 * the top set in isDataReady, each labelled right-aligned 10 px left of the plot.
	 */
	@Override
	protected boolean isReadyToDraw() {
		switch(defaultValue) {
		case SLEEP_VS_TIME:
    	case SLEEP_VS_TIME_DEBUG:
    		return true;
    	default:
    	}
		textPaint.setTextAlign(Paint.Align.RIGHT);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		label= null;
		if (tickStep != 0) {
			label = attr.formatValueAuto(0L, tickStep).unit;
			long tick= (long) tickStep;
			for(;tick <= tickStep*3;tick+= tickStep) {
    			double ypos= valueToY(tick / scaleFactor);
    			String txt = attr.formatValueAuto(tick, tickStep).value;
    			canvas.drawText(txt, getLeftBound()-10, (float) ypos, textPaint);
    			canvas.drawLine(getLeftBound(), (float) ypos, getRightBound(), (float) ypos, paint);
	    	}
	    }
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    // Distance charts put the unit from the formatted zero value into the trend title. The
	    // method returns false if the trend fragment or its title view is missing.
	    if (axisType == InspectAttr.MeasureKind.Distance && label != null) {
	    	InspectDetailFragment2 trend = dataSource.getTrendFragment();
	    	if (trend == null) return false;
	    	if (trend.titleText == null) return false;
    		trend.titleText.setText(String.format("%s(%s)", getResString(R.string.distance), label));
	    }
		return true;
	}
	/**
	 * Draws the time axis only while drawn is true: the start and end labels at the plot's two
	 * ends with tick marks, plus intermediate ticks.
	 */
	@Override
	protected boolean isDataValid() {
		if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) return true;
		if (dataRange == null) return false;
		paint.setColor(Color.argb(255, 0, 0, 0));
		paint.setStrokeWidth(4);
		if (drawn) {
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(fmt.format(new Date(startTime3 * 1000L)), getLeftBound(), labelY, textPaint);
			canvas.drawText(fmt.format(new Date(pointTime * 1000L)), viewRight, labelY, textPaint);
			Double rawX = convertValueInRange(startTime3, true);
			if (rawX != null) {
				canvas.drawLine((float)(double) rawX, tickStartY, (float)(double) rawX, tickEndY, paint);
			}
			rawX = convertValueInRange(pointTime, true);
			if (rawX != null) {
				canvas.drawLine((float)(double) rawX, tickStartY, (float)(double) rawX, tickEndY, paint);
			}

			// intermediate time ticks every four hours, skipped near the ends
			long t2 = 4*60*60;
			// tfrom steps back from lastTime (set from attr.startTime) until it is at or before
			// the axis start. tto steps forward from startTime (set from attr.endTime) until it is
			// at or past the axis end, so the ticks keep lastTime's phase. Example: lastTime 7200
			// and axis start 0 give -7200, 7200, 21600 and so on.
			long tfrom = lastTime;
			long tto = startTime;
			for (;tfrom > startTime3;tfrom-=t2);
			for (;tto < pointTime;tto+=t2);
			for (;tfrom <= tto;tfrom+=t2) {
				rawX = convertValueInRange(tfrom, true);
				if (rawX == null) continue;
				// Ticks within a label width of either end are skipped, so their labels do not
				// collide with the end labels.
				if (rawX - getLeftBound() < labelWidth) continue;
				if (viewRight - rawX < labelWidth) continue;
				canvas.drawLine((float)(double) rawX, tickStartY, (float)(double) rawX, tickEndY, paint);
				String strTime = fmt.format(new Date(tfrom * 1000L));
				canvas.drawText(strTime, (float) (double) rawX, labelY, textPaint);
			}
		}
		return true;
	}

    public boolean isProcessMouseEvents() {
		return processMouseEvents;
	}
	
	@Override
	protected int getTopBound() {
		return plotRect.top;
	}
	/**
	 * Top of the bar clip during the reveal animation, set on each animation frame.
	 */
	private int clipTop;
	@Override
	public void onAnimationEnd(Animator animation) {
		pageRenderer.setDescription("before dummy");
		pageRenderer = PooledAnimator.EMPTY;
		invalidate();
	}
	@Override
	public void onAnimationUpdate(ValueAnimator anim) {
		 // The value runs from the plot bottom up to the y of the data maximum; each frame redraws
		 // with the new clip.
		 float value = (Float) anim.getAnimatedValue();
		 clipTop = (int) value;
		 invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!InspectAttr.flagV) return;
		if (attr == null) return;
		if (attr.currentChartType() == InspectAttr.ChartType.INVALID_VALUE) return;
		if (defaultValue != attr.currentChartType()) return;
		if (samples == null) return;
		if (fragment == null) return;
		this.canvas= canvas;
		drawn= true;
		zeroTick= true;
        // drawn must be settled here, because the visibility calls and the time-axis drawing read
        // it.
        if (!isDataReady()) {
        	drawn = false;
			segments = null;
        }
		cursorController.setIndicatorVisible(drawn);
		cursorController.setAnchorVisible(drawn);
		cursorController.setToggleVisible(!drawn);
		selectedItem = null;
        if (!drawn) {
        	// samples is the same list object as attr.rawRecords, so clearing it empties that list
        	// too.
        	samples.clear();
			attr.showTotal = true;
        	cursorController.setPanelVisible(false);
        	cursorController.selectPoint(getLeftBound());
        	tickStep = 0;
        }
        else {
        	// Restores the saved cursor position attr.scale. If it has no x on the axis, the
        	// cursor goes to the left bound and the total is shown.
        	Double xval = convertValueInRange(attr.scale, true);
        	if (xval == null) {
        		xval = (double)getLeftBound();
        		attr.showTotal = true;
			}
        	else if (attr.showAverage) {
        		// The -1 y rescans the icons at the saved segment start.
        		onTapOrDrag((float)(double)xval, -1);
        	}
        	// Moves the progress only when the rescan picked no workout, since a pick already
        	// placed the cursor.
        	if (selectedItem == null) {
        		dataSource.setProgress((float)(double)xval);
        	}
        }
        isReady();
        if (fragment.isCancelled()) return;
        if (segments != null) {
        	drawSegments(canvas);
        }
        // A reveal starts once per data set: setData nulls pageRenderer, and onAnimationEnd
        // replaces it with EMPTY.
        if (pageRenderer == null && dataRange != null) {
        	double top= valueToY((double)endTime);
            pageRenderer= PooledAnimator.ofFloat(getBottomBound(), (int)top);
            pageRenderer.addUpdateListener(this);
            pageRenderer.addListener(this);
            pageRenderer.setDuration(500);
            pageRenderer.start();	
        }
        canvas.save();
        if (PooledAnimator.isReusable(pageRenderer)) {
        	canvas.clipRect(getLeftBound(),clipTop,getRightBound(),getBottomBound());
        }
        switch (rangeType) {
        // The debug sleep chart draws gridlines in VBar style; any other VBar chart falls through
        // to the bars.
        case VBar:
        	if (defaultValue == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
        		drawGridLines(canvas);
        		break;
        	}
        case VBlock:
        	drawBars(canvas);
        	break;
        default:
        }
        canvas.restore();
        cursorController.setBarsVisible(false);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		prepareLayout();
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// When nothing is drawn, touches are still taken while there are segments to tap.
		if (!isProcessMouseEvents()) return false;
		if (!drawn) {
			if (segments == null || segments.size()==0)
				return false;
		}
        float x= ev.getX();
        float y= ev.getY();

		switch(ev.getAction()) {
		// The previous selection and the total view are cleared before hit-testing. ACTION_DOWN
		// falls through to ACTION_MOVE, so scrollTo also runs on the press; it does nothing if
		// onTapOrDrag picked a workout.
		case MotionEvent.ACTION_DOWN:
			if (attr.showTotal) {
	        	dataSource.refreshTrend();
	        	attr.showTotal = false;
			}
			if (selectedItem != null) {
	        	dataSource.refreshTrend();
				selectedItem = null;
			}
			performClick();
			onTapOrDrag(x, y);
			setCursorMove(true);
		case MotionEvent.ACTION_MOVE:
			scrollTo(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setCursorMove(false);
			break;
		}
		
		return true;
	}
    @Override
    public boolean performClick() {
        return super.performClick();
    }
	@Override
	protected void setData(InspectAttr attr) {
		if (layoutPending) {
			prepareLayout();
		}
		if (attr == null) {
			samples= null;
			if (pageRenderer != null) {
				pageRenderer.cancel();
				pageRenderer.setDescription("time chart root");
			}
			pageRenderer= null;
        	return;
        }
		lastTime= attr.startTime;
		startTime= attr.endTime;
		samples = attr.rawRecords;
		segments= attr.workoutItems;
		alertRanges = attr.dailyItems;
		
		setProcessMouseEvent(true);

		dataProvider= attr.dataHolder;
    	this.attr= attr;
    	if (attr.page == null) return;
    	defaultValue = this.attr.currentChartType();
    	labelMode= this.attr.currentTimeUnit();
    	axisType= this.attr.currentMeasure();
    	rangeType = this.attr.currentBarStyle();
    	fragment= dataSource.getInspectFragment();

        invalidate();
        // Cancelling and nulling the animator makes the next onDraw start a fresh reveal.
        if (pageRenderer != null) {
	        pageRenderer.cancel();
	        pageRenderer.setDescription("time chart root");
		}
        pageRenderer= null;
    }


    /**
     * Loads records instead of rawRecords, with no segments, alert ranges or touch handling, and
     * marks attr as debug. The provider, fragment and animator are left as they were.
     */
    void setDebugData(InspectAttr attr) {
        lastTime= attr.startTime;
        startTime= attr.endTime;
        samples = attr.records;
        segments = null;
        alertRanges = null;
        setProcessMouseEvent(false);

        this.attr= attr;
        this.attr.debugMode = true;
        defaultValue = this.attr.currentChartType();
        labelMode= this.attr.currentTimeUnit();
        axisType= this.attr.currentMeasure();
        rangeType = this.attr.currentBarStyle();

        invalidate();
    }

    public void setProcessMouseEvent(boolean processMouseEvents) {
        this.processMouseEvents = processMouseEvents;
    }
}
