/*
 * Draws a heart-rate chart with three layers: coloured bands between six heart-rate thresholds
 * taken from the user's maximum heart rate, a time axis with tick marks and labels, and a line
 * through the stored samples. setData takes the series and its time range, retries through post
 * until layout has a width, then sets the value range, the axis offset and an initial scroll.
 * onDraw keeps the canvas in a field and sets the drawn flag (true when samples exist) before the
 * band, axis and curve methods run. The band and axis labels are drawn only while that flag is
 * true. The view shares the axis position and the chart width with the parent fragment through
 * parent.chartOffset and setChartWidth.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pelvador.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HRateChartView extends AbstractChartView {

    private static final String TAG3 = HRateChartView.class.getCanonicalName();
    /**
     * Six thresholds, reversed so that index 0 is the top of the value range and index 5 is the
     * lowest band edge.
     */
    private List<Integer> rateBands;
    /**
     * Rate printed just above the axis line: the larger of the value 25dp above the view bottom
     * and the lowest threshold minus 40.
     */
    private int maxRate;
    private int labelWidth;
    /**
     * Holds scale and selectedIndex, which choose how scheduleScroll places the first scroll
     * position.
     */
    InspectTabFragment scrollState;
    HeartRateFragment parent;
    private InspectAttr.ChartSeries seriesCache;
    private int bottomY;
    /**
     * Start and end of the data in epoch seconds, since formatTime multiplies by 1000 to build a
     * Date.
     */
    private long startTime2;
    protected long endTime2;
    /**
     * Pixels past the right bound where time labels are still drawn and clampX still accepts
     * positions.
     */
    int extraWidth;
    /**
     * Stays true until prepareLayout finds both a parent and a nonzero width; setData waits on it.
     */
    private boolean layoutPending = true;

    public HRateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Skips times whose x falls outside [left bound, right bound + extraWidth]. The tick is 10dp
     * long under a label and 5dp when formatTime returns an empty string.
     */
    private void drawTimeLabel(long time2) {
        int y = parent.chartOffset;
        int x = (int) convertValueInRange(time2, false).doubleValue();
        if (x < getLeftBound())
            return;
        if (x > getRightBound() + extraWidth)
            return;
        String str = formatTime(time2);
        this.canvas.drawText(str, x, bottomY, textPaint);
        this.canvas.drawLine(x, y, x, y + InspectUtils.dpToPx(str.isEmpty() ? 5 : 10), paint);
    }

    private String formatTime(long time) {
        int interval = InspectAttr.intervalSeconds[InspectAttr.selectedIntervalIndex];
        // With the end moved one second on, an end of 23:59:59 formats as 00:00:00 and so prints
        // as 24:00:00.
        if (time == endTime2)
            ++time;
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
        if (InspectAttr.isIntervalZoomed()) {
            fmt = new SimpleDateFormat("HH", Locale.US);
        } else if ((int) (time - startTime2) / interval % InspectAttr.intervalCounts[InspectAttr.selectedIntervalIndex] != 0) {
            return "";
        } else if (interval % 3600 == 0) {
            fmt = new SimpleDateFormat("HH", Locale.US);
        } else if (interval % 60 == 0) {
            fmt = new SimpleDateFormat("HH:mm", Locale.US);
        }
        String str = fmt.format(new Date(time * 1000));
        // Midnight after the start is shown as the end of the day
        if (time != startTime2) {
            if (str.equals("00"))
                str = "24";
            if (str.equals("00:00"))
                str = "24:00";
            if (str.equals("00:00:00"))
                str = "24:00:00";
        }
        return str;
    }

    private void updateRates() {
        short latestRate = attr.dataHolder.getUserMaxHr();
        // 189 is used when getUserMaxHr returns -1.
        ArrayList<Integer> rates = AppUtils.getLevelThresholds(latestRate == -1 ? 189 : latestRate);
        Collections.reverse(rates);
        rateBands = rates;
        int top = rateBands.get(0);
        // Leaves 40 bpm of room below the lowest band.
        int bottom = rateBands.get(5) - 40;
        // The ternary binds before the addition, so a zoomed view ends at endTime2; otherwise it
        // ends one interval span after the start.
        double right = InspectAttr.isIntervalZoomed() ? endTime2 : startTime2
                + InspectAttr.spanForInterval(InspectAttr.selectedIntervalIndex);
        dataRange = new InspectUtils.ChartPadding(startTime2, top, right, bottom);
    }

    /**
     * Posted so it runs after the current layout pass. The total width is the x of endTime2 plus
     * the right margin plus 1, rounded up.
     */
    private void scheduleScroll() {
        post(new Runnable() {
            @Override
            public void run() {
                scrollX = 0;
                int actualWidth = (int) Math.ceil(convertValueInRange(endTime2, false) + plotRect.right
                        + 1);
                parent.setChartWidth(actualWidth);
                // A pending rangeTime (not -1) becomes a left-aligned scroll target once and is
                // then reset to -1.
                if (attr.rangeTime != -1) {
                    scrollState.scale = attr.rangeTime;
                    scrollState.selectedIndex = 0;
                    attr.rangeTime = -1;
                }
                int scrollX;
                // Mode 0 puts the scale time at the left bound and mode 1 centres it. Mode 2 uses
                // scale directly as a pixel offset.
                switch (scrollState.selectedIndex) {
                    case 0:
                        scrollX = (int) (convertValueInRange(scrollState.scale, false) - getLeftBound());
                        break;
                    case 1:
                        scrollX = (int) (convertValueInRange(scrollState.scale, false) - (getLeftBound() + getRightBound()) / 2);
                        break;
                    case 2:
                        scrollX = (int)scrollState.scale;
                        break;
                    default:
                        scrollX = 0;
                        break;
                }
                final int clamped = Math.min(Math.max(0, scrollX), actualWidth - viewWidth);
                parent.scrollView.setScrollX(clamped);
                HRateChartView.this.scrollX = clamped;
                // The same offset is set again on a later pass of the message queue, after the
                // width just given to the parent has had a chance to take effect.
                post(new Runnable() {
                    @Override
                    public void run() {
                        parent.scrollView.setScrollX(clamped);
                        HRateChartView.this.scrollX = clamped;
                    }
                });
                invalidate();
                parent.pendingCenterTime = 0;
            }
        });
    }

    public float clampX(float value) {
        if (!layoutPending) {
            // Before layout completes only the lower bound is known, so only that bound is
            // applied.
            return Math.min(Math.max(getLeftBound(), value), getRightBound() + extraWidth);
        }
        return Math.max(getLeftBound(), value);
    }

    @Override
    protected void prepareLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        marginLeft = getTextHeight(getContext());
        float padding = InspectUtils.dpToPx(5);
        // Label column wide enough for a three-digit rate plus 5dp.
        labelWidth = (int) (textPaint.measureText("000") + padding);
        plotRect.left = (int) (labelWidth + padding);
        // Returning with layoutPending still true makes setData post itself again later.
        if (parent == null || viewWidth == 0) {
            layoutPending = true;
            return;
        }
        float positionY = InspectUtils.dpToPx(14f);
        plotRect.top = (int) positionY;
        // Half of a centred "00:00:00" label plus padding, so a label at the right edge still
        // fits.
        plotRect.right = (int) (textPaint.measureText("00:00:00") / 2f + padding);
        plotRect.bottom = (int) (positionY * 3 + 0);
        viewRight = viewWidth - plotRect.right;
        layoutPending = false;
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isReadyToDraw() {
        // Draws the bands as a side effect and always reports ready.
        drawRateBands();
        return true;
    }

    @Override
    protected boolean isDataValid() {
        // With no samples, the axis and time labels are not drawn.
        if (!drawn)
            return true;
        int y = parent.chartOffset;
        paint.setColor(0xFFDEDEDE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawLine(20, y, viewWidth - 20, y, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int intervalDuration = InspectAttr.isIntervalZoomed() ? 8 * 3600 : InspectAttr.intervalSeconds[InspectAttr.selectedIntervalIndex];
        // First label time aligned to the interval, left of the visible area
        long startTime = startTime2
                + (toPixelPoint(getLeftBound() - 160, 0).xValue - startTime2) / intervalDuration * intervalDuration;
        extraWidth = InspectAttr.isIntervalZoomed() ? 0
                : (int) InspectUtils.dpToPx((float)(1.0 / InspectAttr.intervalScale(InspectAttr.selectedIntervalIndex)));
        for (long i = startTime; i <= endTime2; i += intervalDuration)
            drawTimeLabel(i);
        // The end is labelled even when it does not fall on a step.
        drawTimeLabel(endTime2);
        return true;
    }

    protected void drawRateBands() {
        paint.setStyle(Paint.Style.FILL);
        int textIndent;
        // Each pair of neighbouring thresholds makes one band, so indices 0 to 4 fill and index 5
        // only gets a label.
        for (int iRate = 0; iRate <= 5; iRate++) {
            int rate = rateBands.get(iRate);
            // Inner thresholds are printed one higher, e.g. 150 shows as 151, matching the band
            // edge at rateBelow + 1 used below; the outer two print as they are.
            textIndent = rate + (iRate != 0 && iRate != 5 ? 1 : 0);
            float top = (float) valueToY(rate);
            if (iRate < 5) {
                int rateBelow = rateBands.get(iRate + 1);
                int bValue = rateBelow
                        + ((iRate + 1 == 5) ? 0 : 1);
                float bottom = (float) valueToY(bValue);
                paint.setColor(InspectUtils.blendColor(InspectUtils.levelColors[iRate], 0.5f));
                canvas.drawRect(getLeftBound(), top, getRightBound(), bottom, paint);
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            if (drawn)
                canvas.drawText(textIndent + "", labelWidth, top, textPaint);
        }
        if (drawn)
            canvas.drawText("" + maxRate, labelWidth, parent.chartOffset - InspectUtils.dpToPx(5), textPaint);
    }

    protected void drawHeartRateCurve() {
        paint.setColor(0xFFEA4CBF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setStrokeWidth(3f);
        CanvasPath path = new CanvasPath(canvas, paint);
        double leftTime = toPixelPoint(getLeftBound() - 160, 0).pointX;
        int cnt = seriesCache.storedCount();
        // Binary search for the last sample at or before the left edge
        int idx1 = 0, idx2 = cnt - 1;
        while (idx2 - idx1 > 1) {
            int idx = (idx1 + idx2) / 2;
            InspectAttr.DataPoint dp = seriesCache.getAt(idx);
            if (dp.time > leftTime)
                idx2 = idx;
            else
                idx1 = idx;
        }
        canvas.save();
        // Clipping to the plot bounds lets the 160px margins below draw segments that cross the
        // edges at the right slope.
        canvas.clipRect(getLeftBound(), 0, getRightBound(), viewHeight);
        try {
            paint.setStyle(Paint.Style.FILL);
            for (int i = idx1; i < cnt; i++) {
                InspectAttr.DataPoint entry = seriesCache.getAt(i);
                // Null or negative values break the line instead of joining across the gap.
                if (entry.value == null || entry.value < 0) {
                    path.requestMove();
                    continue;
                }
                DataPoint dp = toDataPoint(entry.time, entry.value);
                if (dp.pointX < getLeftBound() - 160)
                    continue;
                if (dp.pointX > viewRight + 160)
                    break;
                float valueX = (float) dp.pointX;
                float valueY = (float) dp.pointY;
                path.lineTo(valueX, valueY);
                // An isolated sample has no segment on either side, so a 5px dot shows it.
                if (entry.isolated) {
                    canvas.drawCircle(valueX, valueY, 5, paint);
                }
            }
            path.flush();
        } finally {
            // Restoring in finally keeps the clip from leaking into later drawing if the loop
            // throws.
            canvas.restore();
        }
    }

    protected double getCenterTime() {
        DataPoint dp = toPixelPoint((getLeftBound() + getRightBound()) / 2, 0);
        // Returns 0 when the conversion gives null.
        return dp != null ? dp.pointX : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setData has produced thresholds, a range and a series.
        if (rateBands == null || dataRange == null)
            return;
        if (seriesCache == null)
            return;
        this.canvas = canvas;
        drawn = seriesCache.size() != 0;
        isReady();
        // Passes true when the series is empty.
        parent.updateStatusText(!drawn);
        drawHeartRateCurve();
        parent.setProgressVisible(false);
    }

    @Override
    protected void setData(final InspectAttr data) {
        // A null clears the series, so onDraw stops drawing.
        if (data == null) {
            this.seriesCache = null;
            return;
        }
        scrollState = parent.host;
        this.seriesCache = data.seriesCache;
        startTime2 = data.minTime;
        endTime2 = data.maxTime;
        this.attr = data;
        parent.setTimeOption(InspectAttr.selectedIntervalIndex);
        // A zero-length range stops here and leaves the earlier range and scroll unchanged.
        if (startTime2 == endTime2)
            return;
        if (layoutPending)
            prepareLayout();
        // Retries with the same data on a later pass of the message queue until layout has a
        // width.
        if (layoutPending) {
            post(new Runnable() {
                @Override
                public void run() {
                    setData(data);
                }
            });
            return;
        }
        updateRates();
        DataPoint topPixel = toPixelPoint(0, viewHeight - InspectUtils.dpToPx(25));
        maxRate = (int) Math.max(topPixel.pointY, rateBands.get(5) - 40);
        parent.chartOffset = (int) valueToY(maxRate);
        // Time labels sit 18dp below the axis line.
        bottomY = (int) (parent.chartOffset + InspectUtils.dpToPx(18));
        scheduleScroll();
    }

}
