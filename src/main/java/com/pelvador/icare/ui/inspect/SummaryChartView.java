/*
 * Draws a horizontally scrolling summary chart of a period series, eight entries at a time, as
 * two-layer bars or a dotted polyline, with value labels on the left and period labels above.
 * setData picks the window around the selected entry and starts a sweep animation, prepareLayout
 * measures the spacing between entries, and onDraw computes the value range, draws the axes and
 * labels, then the series. firstIndex is derived from scrollX and pageWidth, and every drawing and
 * hit-testing method reads it as the window start. A touch chooses an entry on release and passes
 * it to selectEntry, which moves the fragment's period when the entry lies outside it. The sweep
 * and bar-grow animators report back through onAnimationUpdate and onAnimationEnd.
 */
package com.pelvador.icare.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class SummaryChartView extends AbstractChartView {
	private static final String TAG = SummaryChartView.class.getCanonicalName();
	// Pixel spacing between neighbouring entries, measured in prepareLayout; while it is 0,
	// setData only sets pendingInit and returns.
	private double pageWidth;
	private InspectAttr.PeriodCache series;
	// Period unit of the current data, used to test for a period change in selectEntry and to
	// choose the caption in isReadyToDraw.
	private InspectAttr.PeriodUnit timeUnit;
	// Index of the leftmost of the eight visible entries, kept equal to round(scrollX / pageWidth)
	// by setScrollX.
	protected int firstIndex;
	// Right edge in pixels of the sweep started in setData; drawBars clips to it so bars appear
	// from left to right.
	private int clipRight;
	// Entry hit on ACTION_DOWN and selected on ACTION_UP; setScrollX clears it, so a scroll
	// cancels the pending selection.
	private InspectAttr.ChartEntry touchedItem;
	// True between ACTION_DOWN and ACTION_UP; widens the drawn range by one entry on each side.
	private boolean touchActive;
	// Start of the eight-entry window whose bars grow once the sweep has ended; -1 after setData
	// until the next drawBars sets it to firstIndex.
	private int anchorIndex;
	// Set on the first press after setData; from then on each bar animator that ticks is dropped
	// from its entry.
	private boolean touchStarted;
	SummaryChartFragment container;
	private boolean drawDisabled;
	// Set when setData arrives before pageWidth is known, so that prepareLayout replays it through
	// refreshChart.
	private boolean pendingInit;

	public SummaryChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Returns the difference between the converted positions of indices 1 and 0 under the given
	// padding, i.e. one entry's spacing, or 0 when either conversion yields null.
	private double measureSpan(InspectUtils.ChartPadding padding) {
		Double curTime = convertValue(1.0, false, padding);
		Double prevTime = convertValue(0.0, false, padding);
		if (curTime == null)
			return 0;
		if (prevTime == null)
			return 0;
		return curTime - prevTime;
	}

	// Draws the visible entries as a red line clipped to the plot, then a ring at each point,
	// filled red inside the highlighted period and white otherwise. Missing entries and those
	// whose steps equal -10000 get no point.
	private boolean drawPolyLine(Canvas c) {
		c.save();
		c.clipRect(getLeftBound(), 0, getRightBound(), viewHeight);
		try {
			DataPoint lastPoint = null;
			int limitMin = 0, limitMax = 8;
			Path path = new CanvasPath();
			for (int entryIndex = limitMin + firstIndex; entryIndex < limitMax + firstIndex; entryIndex++) {
				InspectAttr.ChartEntry item = series.entryAt(entryIndex);
				if (item == null)
					continue;
				if (item.steps == -10000L)
					continue;
				// The value is scaled into the display unit, passed through roundToOneDecimal and
				// scaled back, so the point sits where the shown value would.
				lastPoint = toDataPoint(
						entryIndex,
						AppUtils.roundToOneDecimal(item.steps * scaleFactor)
								/ scaleFactor);
				// Y grows downward, so max pulls points above the plot onto its top edge.
				lastPoint.pointY = Math.max(lastPoint.pointY, getTopBound());
				path.lineTo((float) lastPoint.pointX, (float) lastPoint.pointY);
			}
			if (lastPoint != null) {
				path.lineTo((float) lastPoint.pointX, (float) lastPoint.pointY);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4.0f);
			paint.setColor(0xffff0000);
			c.drawPath(path, paint);
			// Dots are drawn in a second pass, after the whole path, so no line segment is stroked
			// over a dot.
			for (int entryIndex = 0 + firstIndex; entryIndex < limitMax + firstIndex; entryIndex++) {
				InspectAttr.ChartEntry item = series.entryAt(entryIndex);
				if (item == null)
					continue;
				if (item.steps == -10000L)
					continue;
				lastPoint = toDataPoint(
						entryIndex,
						AppUtils.roundToOneDecimal(item.steps * scaleFactor)
								/ scaleFactor);
				int dotColor = 0xffffffff;
				// Entries starting in [lastTime, startTime), the range set in setData and moved by
				// selectEntry, get the highlight colour.
				if (lastTime <= item.startMillis
						&& item.startMillis < startTime
						&& true) {
					dotColor = 0xffff0000;
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(dotColor);
				lastPoint.pointY = Math.max(lastPoint.pointY, getTopBound());
				c.drawCircle((float) lastPoint.pointX, (float) lastPoint.pointY,
						10.0f, paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xffff0000);
				c.drawCircle((float) lastPoint.pointX, (float) lastPoint.pointY,
						10.0f, paint);
			}
		} finally {
			c.restore();
		}
		return true;
	}

	// Draws each visible entry as a bar two thirds of pageWidth wide centred on its x; pageWidth
	// 90 gives barLen 30 and a 60 px bar. Returns false when pageWidth is below 3, since barLen
	// truncates to 0. In daily history the upper bar shows steps and a darker distance bar is
	// drawn over it; otherwise only distance is shown.
	private boolean drawBars(Canvas c) {
		long barLen = (long) (pageWidth / 3);
		if (barLen == 0)
			return false;
		c.save();
		// Clipping to clipRight hides bars the sweep has not yet reached.
		c.clipRect(getLeftBound(), 0, clipRight, viewHeight);
		int clipRightPoint;
		// While pageRenderer passes isReusable, clipRightPoint is the entry index under the
		// sweep's edge; otherwise it is -1 and the anchor-window test below decides which bars
		// start growing.
		if (PooledAnimator.isReusable(pageRenderer)) {
			clipRightPoint = (int) Math.round(toPixelPoint(clipRight, 0).pointX);
		} else {
			clipRightPoint = -1;
		}
		try {
			int limitMin = 0, limitMax = 8;
			// With a finger down one extra entry is drawn on each side, e.g. firstIndex 5 draws
			// indices 4 to 13.
			if (touchActive) {
				--limitMin;
				++limitMax;
			}
			for (int barIndex = limitMin+firstIndex; 
					barIndex < limitMax+firstIndex; barIndex++) {
				InspectAttr.ChartEntry item = series.entryAt(barIndex);
				if (item == null)
					continue;

				long steps, dist;
				if (fragment.getBrowseMode() == InspectAttr.HistoryType.DAILY_HISTORY) {
					steps = item.steps;
				} else {
					steps = item.distance;
				}
				dist = item.distance;

				DataPoint curr = toDataPoint(barIndex, steps);
				double currY2 = valueToY(dist);

				// The first drawBars after setData fixes the anchor window at the current page.
				if (anchorIndex == -1)
					anchorIndex = firstIndex;
				// bars that are not animated yet get their own grow animation
				if (item.listener == null
						&& (barIndex <= clipRightPoint || (pageRenderer == PooledAnimator.EMPTY
								&& anchorIndex <= barIndex && barIndex < anchorIndex
								+ 8))) {
					// The grow runs from the bottom bound up to the higher (smaller y) of the two
					// bar tops; the entry keeps the animator in listener, and onAnimationEnd later
					// swaps in EMPTY rather than null, so each bar grows only once.
					double lowerY = Math.min(currY2, curr.pointY);
					PooledAnimator barToggle = PooledAnimator.ofFloat(
							getBottomBound(), (float) lowerY);
					barToggle.description = "summary cache";
					item.listener = barToggle;
					barToggle.addUpdateListener(this);
					barToggle.setTag(item);
					barToggle.addListener(this);
					barToggle.setDuration(500);
					barToggle.start();
				}

				int lowerBarColor = 0xff1d7cc8;
				if (attr.page == InspectAttr.PageType.PAGE_SLEEP)
					lowerBarColor = InspectAttr.barColors[4];

				int upperBarColor = 0xff9cdefa;
				if (lastTime <= item.startMillis
						&& item.startMillis < startTime
						&& true) {
					upperBarColor = 0xff40bef4;
				}

				paint.setStyle(Paint.Style.FILL);
				boolean hasListener = PooledAnimator.isReusable(item.listener);
				// Zero values draw no bar; while the animator is live the top is held no higher
				// than its animated y, which makes the bar rise, and it is then clamped to the
				// plot top.
				if (steps != 0) {
					if (hasListener)
						curr.pointY = Math.max(curr.pointY,
								(Float) item.listener.getAnimatedValue());
					curr.pointY = Math.max(curr.pointY, getTopBound());
					paint.setColor(upperBarColor);
					c.drawRect((float) (curr.pointX - barLen),
							(float) curr.pointY, (float) (curr.pointX + barLen),
							getBottomBound() + 5, paint);
				}
				// The distance bar is drawn second, so in daily mode it covers the lower part of
				// the steps bar.
				if (fragment.getBrowseMode() == InspectAttr.HistoryType.DAILY_HISTORY 
						&& dist != 0) {
					if (hasListener)
						currY2 = Math.max(currY2,
								(Float) item.listener.getAnimatedValue());
					currY2 = Math.max(currY2, getTopBound());
					paint.setColor(lowerBarColor);
					c.drawRect((float) (curr.pointX - barLen),
							(float) (currY2), (float) (curr.pointX + barLen),
							getBottomBound() + 5, paint);
				}
			}
		} finally {
			c.restore();
		}
		return true;
	}

	private void clearTouched() {
		touchedItem = null;
	}

	// Maps the touch x to an entry index (y is ignored), clamps it between firstIndex and
	// series.maxIndex and rounds; a position of 3.6 with firstIndex 2 gives entry 4. Returns null
	// when x cannot be converted, the series is empty or the entry is already current, so tapping
	// the selection does nothing.
	protected InspectAttr.ChartEntry hitTest(float x, float y) {
		DataPoint pt = toPixelPoint(x, 0);
		if (pt == null)
			return null;

		if (series.isEmpty())
			return null;

		double barIndex = Math.min(Math.max(pt.pointX, firstIndex),
				series.maxIndex);
		InspectAttr.ChartEntry item = series.entryAt((int) Math.round(barIndex));
		if (attr.currentEntry == item)
			return null;

		return item;
	}

	// Sizes the plot area and measures pageWidth; does nothing until a data source is attached.
	@Override
	protected void prepareLayout() {
		if (dataSource == null) return;
		viewWidth = getWidth();
		viewHeight = getHeight();
		rowHeight = getTextHeight(getContext());
		// The top margin holds the two label rows that isDataValid draws at rowHeight and
		// rowHeight * 2.
		plotRect.top = (int) DensityUtil.dpToPx(10.0f,
				getContext()) + rowHeight * 2;
		plotRect.left = (int) DensityUtil.dpToPx(40.0f,
				getContext());
		plotRect.right = 0;
		View panel = dataSource.getPanelContentView();
		if (panel != null) {
			// The bottom margin is computed from the panel content view's position and height so
			// the plot ends above that panel.
			plotRect.bottom = (int) (viewHeight - panel.getY() - panel.getHeight());
		}
		viewRight = viewWidth - plotRect.right;

		// The horizontal padding values are the same ones isDataReady puts in dataRange, so
		// pageWidth matches the spacing used when plotting.
		final InspectUtils.ChartPadding lastByMonths = new InspectUtils.ChartPadding(
				-200.0 / 300, 0.0, 15.0 / 2.0, 0.0);
		pageWidth = measureSpan(lastByMonths);
		// The runnable reposts itself until setData has provided a series, then sizes the
		// container's labels to the same spacing.
		post(new Runnable() {
			@Override
			public void run() {
				if (series != null) {
					container.resizeLabels(series.baseTime, pageWidth, viewWidth, getPlotWidth());
				} else {
					post(this);
				}
			}
		});
		// A setData that arrived while pageWidth was 0 is replayed now that the spacing is known.
		if (pendingInit) {
			refreshChart();
		}
	}

	// Makes the entry current and reloads the panel; returns false only when no fragment is
	// attached. If the entry lies outside the fragment's period, it moves the inspect time to it,
	// recomputes the highlight range, requests a chart update, flags a Months range change and
	// notifies the listener.
	boolean selectEntry(InspectAttr.ChartEntry selectedItem) {
		attr.currentEntry = selectedItem;
		dataSource.reloadPanel();
		if (fragment == null) return false;
		if (fragment.isPeriodChanged(selectedItem.startMillis, selectedItem.endMillis, timeUnit)) {
			fragment.setInspectTime(selectedItem.startMillis);
			lastTime = fragment.getPeriodStart(timeUnit);
			startTime = fragment.getPeriodEnd(timeUnit);
			fragment.requestChartUpdate();
			if (timeUnit == InspectAttr.PeriodUnit.Months) {
				InspectAttr.monthsRangeChanged = true;
			}
			if (fragment.listener != null) {
				fragment.listener.onPeriodChanged(
						selectedItem.startMillis, selectedItem.endMillis,
						fragment.getInspectTime());
			}
		}
		return true;
	}

	// Computes the value axis rather than only checking: it scans the eight visible entries for
	// their lowest and highest values, derives startValue, endValue and tickStep, stores
	// dataRange, and returns false only when no series is set. Entries that are not selected are
	// also loaded through loadEntryOnce.
	@Override
	protected boolean isDataReady() {
		if (series == null)
			return false;
		scaleFactor = attr.currentUnitScale().valueRatio;
		drawDisabled = false;

		DataStore store = new DataStore(getContext());
		for (int pos = 0 + firstIndex; pos < 8 + firstIndex; pos++) {
			final InspectAttr.ChartEntry item = series.entryAt(pos);
			if (item == null) {
				continue;
			}
			if (!item.selected)
				InspectPageFragment.loadEntryOnce(store, attr, item);
			// An entry counts by the larger of steps and distance; -10000 there excludes it.
			long value = Math.max(item.steps, item.distance);
			if (value == -10000L)
				continue;
			if (axisType == InspectAttr.MeasureKind.Weight) {
				value = (long) (AppUtils.roundToOneDecimal(value * scaleFactor) / scaleFactor);
			}
			// zeroTick, set by setData, makes the first counted value seed both bounds; with no
			// counted value both end at 0.
			if (zeroTick) {
				dataStart = endTime = value;
				zeroTick = false;
			}
			endTime = Math.max(value, endTime);
			dataStart = Math.min(value, dataStart);
		}
		if (zeroTick) {
			endTime = dataStart = 0;
			zeroTick = false;
		}

		// For measures that are not integer ones, the axis start drops so the data span fills the
		// top 80%, e.g. values 100 to 500 give num 500 and startValue 0.
		if (!firstPass) {
			long num = (long) ((endTime - dataStart) / 0.8);
			startValue = endTime - num;
		}
		computeTickStep();
		// Calorie and distance charts keep a tick of at least 1000 and 100 display units.
		switch (defaultValue) {
		case CALORIE_VS_SUMMARY:
			tickStep = Math.max(tickStep, 1000.0);
			break;
		case DISTANCE_VS_SUMMARY:
			tickStep = Math.max(tickStep, 100.0);
			break;
		}
		// The axis spans three ticks above startValue, converted to raw units by dividing by
		// scaleFactor.
		endValue = startValue + tickStep / scaleFactor * 3;
		// lower the axis by one tick while the top still leaves a full tick of room
		if (((startValue - tickStep / scaleFactor) > 0)
				&& ((endValue - endTime) >= tickStep / scaleFactor)) {
			startValue = (long) (startValue - tickStep / scaleFactor);
			endValue = endValue - tickStep / scaleFactor;
		}
		// The step runs at most twice; with scale 1, tick 100, startValue 250 and top value 300
		// the axis goes 150 to 450, then 50 to 350.
		if (((startValue - tickStep / scaleFactor) > 0)
				&& ((endValue - endTime) >= tickStep / scaleFactor)) {
			startValue = (long) (startValue - tickStep / scaleFactor);
			endValue = endValue - tickStep / scaleFactor;
		}

		dataRange = new InspectUtils.ChartPadding(-200.0 / 300,
				endValue, 15.0 / 2.0, startValue);
		return true;
	}

	// Draws the left axis: three tick labels, the unit label near the bottom, a month or year
	// caption in the first row, and a dashed axis line. Returns false when no entry sits at
	// firstIndex.
	@Override
	protected boolean isReadyToDraw() {
		InspectAttr.ChartEntry first = series.entryAt(firstIndex);
		if (first == null)
			return false;

		InspectUtils.AxisLabel tick;

		textPaint.setTextAlign(Paint.Align.RIGHT);
		paint.setColor(0xff000000);
		paint.setStrokeWidth(1.0f);
		if(tickStep!=0){
			// Labels run from one to three ticks above startValue in display units; startValue 50,
			// scale 1 and tick 100 give 150, 250 and 350, each drawn at the y of its raw value.
			for (long yValue = Math.round(startValue * scaleFactor + tickStep), to = Math
				.round(startValue * scaleFactor + tickStep * 3); yValue <= to; yValue += tickStep) {
			double pos = valueToY(yValue / scaleFactor);
			tick = attr.formatValueAuto(yValue, tickStep);
			String text = tick.value;
			// label keeps the unit of the last formatted tick and is drawn once, below the ticks.
			label = tick.unit;
			canvas.drawText(text, getLeftBound() - 10, (float) pos, textPaint);
		}
		if (label != null)
			canvas.drawText(label, getLeftBound() - 10, getBottomBound() - 10,
					textPaint);
		String remainText = null;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(DateUtils.toDate(series.entryAt(firstIndex).startMillis));
		String yearText = "" + cal.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, matching the index into monthNames.
		int monthIndex = cal.get(Calendar.MONTH) - 0;
		String monthText = InspectAttr.monthNames[monthIndex];
		// Days shows the month of the first visible entry, Months and Weeks its year; other units
		// get no caption, and none is drawn when tickStep is 0.
		switch (timeUnit) {
		case Days:
			remainText = monthText;
			break;
		case Months:
			case Weeks:
			remainText = yearText;
			break;
		}
		if (remainText != null)
			canvas.drawText(remainText, getLeftBound() - 10, rowHeight * 1,
					textPaint);
		}
		textPaint.setTextAlign(Paint.Align.LEFT);

		Paint pathPaint = new Paint(paint);
		pathPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		canvas.drawLine(getLeftBound(), getTopBound(), getLeftBound(),
				getBottomBound(), pathPaint);
		return true;
	}

	// Draws the period labels above the plot, centred on each entry's x and bold inside the
	// highlighted range; the range widens by one entry per side while touched, as in drawBars.
	@Override
	protected boolean isDataValid() {
		Double centerX;
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.save();
		canvas.clipRect(getLeftBound(), 0, getRightBound(), viewHeight);
		try {
			int start, end;
			if (touchActive) {
				start = -1;
				end = 9;
			} else {
				start = 0;
				end = 8;
			}
			for (int entryIndex2 = start + firstIndex; entryIndex2 < end
					+ firstIndex; entryIndex2++) {
				centerX = convertValueInRange(entryIndex2, false);
				final InspectAttr.ChartEntry item = series.entryAt(entryIndex2);
				InspectAttr.ChartEntry previd = series.entryAt(entryIndex2 - 1);
				if (item == null)
					continue;

				Paint labelPaint = new Paint(textPaint);
				if (lastTime <= item.startMillis
						&& item.startMillis < startTime
						&& true) {
					labelPaint.setFakeBoldText(true);
				}

				canvas.drawText(item.label, (float) (double) centerX, rowHeight,
						labelPaint);
				// The second-row subLabel is drawn only where a previous entry exists and its
				// subLabel fails the != test, so it marks where sub-labels change.
				if ((previd != null)
						&& (previd.subLabel != item.subLabel)) {
					canvas.drawText(item.subLabel, (float) (double) centerX,
							rowHeight * 2, labelPaint);
				}
			}
		} finally {
			canvas.restore();
		}
		textPaint.setTextAlign(Paint.Align.LEFT);
		return true;
	}

	// Snaps the scroll to a whole entry and mirrors it to the container's days scroll; pageWidth
	// 90 and scrollX 250 give firstIndex 3 and scrollX 270.
	protected void syncSummaryScroll() {
		if (dataSource == null) return;
		firstIndex = (int) Math.round(scrollX / pageWidth);
		setScrollX((int) Math.round(firstIndex * pageWidth));
		if (container.daysScroll != null) {
			container.daysScroll.setScrollX(scrollX);
		}
		invalidate();
	}

	void refreshChart() {
		setData(attr);
		pendingInit = false;
	}

	// When the sweep ends, pageRenderer becomes EMPTY, which lets drawBars start the anchor
	// window; when a bar animator ends, its entry gets EMPTY, not null, so no second grow starts,
	// and the redraw shows the final height.
	@Override
	public void onAnimationEnd(Animator animator) {
		PooledAnimator anim;
		if (!(animator instanceof PooledAnimator))
			return;
		anim = (PooledAnimator) animator;
		Object nested = anim.getTag();
		if (nested == this) {
			pageRenderer.setDescription("before dummy");
			pageRenderer = PooledAnimator.EMPTY;
		} else if (nested instanceof InspectAttr.ChartEntry) {
			InspectAttr.ChartEntry item = (InspectAttr.ChartEntry) nested;
			item.listener.setDescription("before dummy");
			item.listener = PooledAnimator.EMPTY;
			invalidate();
		}
	}

	// The sweep's value becomes clipRight; once a press has started, a ticking bar animator is
	// dropped from its entry. Every tick redraws.
	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		if (animator instanceof PooledAnimator) {
			Object nested = ((PooledAnimator) animator).getTag();
			if (nested == this) {
				clipRight = (int) (float) (Float) animator.getAnimatedValue();
			} else if (touchStarted) {
				InspectAttr.ChartEntry item = (InspectAttr.ChartEntry) nested;
				item.listener.setDescription("before dummy");
				item.listener = PooledAnimator.EMPTY;
			}
		}
		invalidate();
	}

	// Draws nothing until a data source, series, mode and fragment exist and the chart type
	// matches and is valid. It then computes the axis, re-applies the current selection, stores
	// the canvas used by the label methods and, if isReady passes, draws bars or a polyline by
	// rangeType.
	@Override
	protected void onDraw(Canvas c) {
		if (dataSource == null) return;
		if (series == null)
			return;
		if (attr.mode == null)
			return;
		if (defaultValue != attr.currentChartType()) return;
		if (defaultValue == InspectAttr.ChartType.INVALID_VALUE)
			return;
		if (fragment == null)
			return;

		if (!isDataReady())
			return;

		if (attr.currentEntry != null) {
			selectEntry(attr.currentEntry);
		}

		canvas = c;
		if (!isReady())
			return;

		switch (rangeType) {
		case VBar:
			if (!drawBars(c))
				return;
			break;
		case POLY_LINE:
			if (!drawPolyLine(c))
				return;
			break;
		}

		// With drawing enabled the panel is hidden, and the first draw after each setData posts
		// one requestChartUpdate, since setData resets initialRefreshDone.
		if (drawDisabled) {
			dataSource.setPanelVisible(true);
			fragment.onDrawDisabled();
		} else {
			dataSource.setPanelVisible(false);
			if (!InspectAttr.initialRefreshDone) {
				InspectAttr.initialRefreshDone = true;
				post(new Runnable() {
					@Override
					public void run() {
						fragment.requestChartUpdate();
					}
				});
			}
		}
	}

	// A press records the entry under the finger and widens the drawn window; a release selects
	// that entry and updates the panel cursor. Every event is consumed.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			performClick();
			touchActive = true;
			touchedItem = hitTest(event.getX(), event.getY());
			touchStarted = true;
			return true;
		case MotionEvent.ACTION_UP:
			touchActive = false;
			if (touchedItem != null) {
				selectEntry(touchedItem);
			}
			dataSource.getPanelFragment().setCursorPos();
			return true;
		}

		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	// Applies a new attr: resets the one-time refresh flag and stores the highlight range. Once
	// pageWidth is known, it places the window so the selected entry shows, copies the chart
	// settings and starts a 500 ms left-to-right sweep. It returns early without a page, period
	// unit or selected entry, and for weight and heart-rate pages in workout history.
	@Override
	protected void setData(InspectAttr attr) {
		InspectAttr.initialRefreshDone = false;
		if (attr.page == null) {
			return;
		}
		lastTime = attr.startTime;
		startTime = attr.endTime;
		this.attr = attr;
		if (pageWidth == 0) {
			pendingInit = true;
			invalidate();
			return;
		}
		series = attr.periodCache;

		// calculate and validate some values
		timeUnit = attr.currentPeriodUnit();
		if (timeUnit == null) return;
		final InspectAttr.ChartEntry selectedItem = attr.currentEntry;
		if (selectedItem == null)
			return;
		// The window moves back to the last full page when the selection lies in it, then to start
		// at the selection if it is still outside; maxIndex 29 and tag 27 give firstIndex 22,
		// showing 22 to 29.
		int contentsPerPage = 8;
		if (series.maxIndex + 1 - contentsPerPage < selectedItem
				.getTag()) {
			firstIndex = series.maxIndex + 1 - contentsPerPage;
		}
		if (firstIndex > (selectedItem.getTag())
				|| (selectedItem.getTag()) >= firstIndex
						+ contentsPerPage) {
			firstIndex = (selectedItem.getTag());
		}
		int pos = (int) Math.round(firstIndex * pageWidth);
		container.daysScroll.setScrollX(pos);
		setScrollX((int) Math.round(firstIndex * pageWidth));

		zeroTick = true;
		defaultValue = attr.currentChartType();
		labelMode = attr.currentTimeUnit();
		axisType = attr.currentMeasure();
		firstPass = attr.isCurrentIntegerMeasure();
		rangeType = attr.currentBarStyle();

		fragment = dataSource.getInspectFragment();
		final InspectAttr.PageType page = attr.page;
		final InspectAttr.HistoryType stop = fragment.getBrowseMode();
		if ((stop == InspectAttr.HistoryType.WORKOUT_HISTORY)) {
			switch (page) {
			case PAGE_WEIGHT:
			case PAGE_HRATE:
				return;
			}
		}

		container.getLeftBound();

		// Repeated in a post so the days scroll still matches after layout has run.
		post(new Runnable() {
			@Override
			public void run() {
				container.daysScroll.setScrollX(scrollX);
			}
		});

		anchorIndex = -1;
		touchStarted = false;

		// A running sweep is cancelled before the new one starts; tagging it with this view lets
		// the animation callbacks tell it from bar animators.
		if (pageRenderer != null) {
			pageRenderer.cancel();
		}
		pageRenderer = PooledAnimator.ofFloat(getLeftBound(), getRightBound());
		pageRenderer.description = "summary root";
		pageRenderer.setTag(this);
		pageRenderer.addUpdateListener(this);
		pageRenderer.addListener(this);
		pageRenderer.setDuration(500);
		pageRenderer.start();
	}

	// Stores scrollX and derives firstIndex from it instead of scrolling the content, drops any
	// pending touch selection and redraws.
	@Override
	public void setScrollX(int value) {
		scrollX = value;
		firstIndex = (int) Math.round(scrollX / pageWidth);
		clearTouched();
		invalidate();
	}
}
