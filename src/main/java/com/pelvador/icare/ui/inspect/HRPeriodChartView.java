/*
 * Draws a period chart of per-day zone entries. VZONEBAR draws stacked bars from three zone values
 * per day, and POLY_LINE draws two lines from each day's zoneFrom and zoneTo. setData copies the
 * cache, period, style and time bounds from an InspectAttr and invalidates. onDraw then resets
 * zeroTick, runs isDataReady to find the value window and set dataRange, calls isReady, and draws
 * the chosen style. Helpers share the stored canvas, paint, dataRange and range fields, so
 * isDataReady has to run before any drawing helper.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pelvador.icare.R;
import com.pelvador.log.Logger;
import com.pelvador.utils.DateUtils;

import java.util.Date;

public class HRPeriodChartView extends AbstractChartView {
    private static final String TAG = HRPeriodChartView.class.getName();
    /**
     * A per-day cache keyed by day index; its maxIndex is set in setData from the days between the
     * two attr times.
     */
    protected InspectAttr.PeriodCache data;
    private InspectAttr.PeriodUnit period;
    /**
     * A mode of 1 adds dashed grid lines at the value ticks, and a mode of 2 forces zone bars in
     * setData.
     */
    protected int mode;
    ChartBubbleFragment yAxisRange;
    /**
     * The baseline of the first x-label row, one text height below the plot bottom.
     */
    protected int labelY;
    protected int plotBottom;
    /**
     * Pixels between two consecutive day indexes. drawVZoneBars uses it to size the bar width.
     */
    private double pixelsPerDay;

    public HRPeriodChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void prepareLayout() {
        // marginLeft is one text height and serves as the row height for the three label rows
        // below the plot.
        viewWidth = getWidth();
        viewHeight = getHeight();
        marginLeft = getTextHeight(InspectUtils.appContext);
        String laststr = getResString(R.string.inspect_value_lastday);
        String avgstr = getResString(R.string.inspect_value_avg);
        float right1 = textPaint.measureText(laststr);
        float right2 = textPaint.measureText(avgstr);

        // The left margin is 35 dp, or the widest of the two value captions plus 10 dp if that is
        // larger. This keeps right-aligned labels inside the view.
        plotRect.left = (int) Math.max(InspectUtils.dpToPx(35),
                Math.max(right1, right2) + InspectUtils.dpToPx(10));
        plotRect.top = (int) InspectUtils.dpToPx(10);
        plotRect.right = (int) InspectUtils.dpToPx(15);
        plotRect.bottom = marginLeft * 3; // labels height

        // The y of the x axis: the view height minus the three label rows, plus one pixel.
        plotBottom = viewHeight - plotRect.bottom + 1;
        viewRight = viewWidth - plotRect.right;
        labelY = viewHeight - plotRect.bottom + marginLeft;
        // Horizontal pixels for one day index over a 40-day span, until a draw sets it for the
        // range shown.
        pixelsPerDay = computeRange(new InspectUtils.ChartPadding(-5, 0, 35, 0));
    }

    /**
     * Distance between the converted positions of 1 and 0 in the given range.
     *
     * @param dataRange range to convert in
     * @return the distance, or 0 if either position is unavailable
     */
    private double computeRange(InspectUtils.ChartPadding dataRange) {
        Double high = convertValue(1.0, false, dataRange);
        Double low = convertValue(0.0, false, dataRange);

        if (high == null) {
            return 0;
        }

        if (low == null) {
            return 0;
        }
        return high - low;
    }

    @Override
    protected boolean isReadyToDraw() {
        // Draws the vertical value axis from the top bound down to the x axis.
        paint.setColor(-2236963);
        paint.setStrokeWidth(2.0f);
        canvas.drawLine(getLeftBound(), getTopBound(), getLeftBound(), plotBottom, paint);

        Paint ruler = new Paint(paint);
        ruler.setColor(-4473925);
        // Dashes are 10 px on and 10 px off, with a phase of 10.
        ruler.setPathEffect(new DashPathEffect(new float[]{10, 10}, 10));

        if (tickStep != 0) {
            // Labels exactly three ticks above startValue, in display units. For example,
            // startValue 60, scaleFactor 1 and tickStep 20 give labels 80, 100 and 120. Each label
            // is placed at valueToY of the tick divided back by scaleFactor.
            long ty1 = Math.round(startValue * scaleFactor + tickStep);
            long ty2 = Math.round(startValue * scaleFactor + tickStep * 3);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (long val = ty1; val <= ty2; val = (long) (val + tickStep)) {
                float y = (float) valueToY((double) val / scaleFactor);
                InspectUtils.AxisLabel axisLabel = attr.formatValue(val, tickStep, axisType);
                String s = axisLabel.value;
                // Keeps the unit of the last tick formatted. When tickStep is 0, the label from an
                // earlier draw is drawn unchanged.
                label = axisLabel.unit;
                canvas.drawText(s, getLeftBound() - InspectUtils.dpToPx(5), y, textPaint);
                if (mode == 1) {
                    canvas.drawLine(getLeftBound(), y, getRightBound(), y, ruler);
                }
            }
        }

        // The unit is drawn right-aligned one row above the first x-label row.
        canvas.drawText(label, getLeftBound() - InspectUtils.dpToPx(5), labelY - marginLeft - InspectUtils.dpToPx(5), textPaint);
        return true;
    }

    @Override
    protected boolean isDataReady() {
        if (data == null) {
            return false;
        }

        // scaleFactor converts stored values into display units and is also used to divide tick
        // steps back.
        scaleFactor = attr.currentUnitScale().valueRatio;

        for (Integer ins : data.keys()) {
            InspectAttr.ChartEntry record = data.entryAt(ins);
            // A null entry also fails this test, so any empty day key or a non-zone entry stops
            // the whole draw.
            if (!(record instanceof InspectAttr.ZoneEntry)) {
                return false;
            }

            InspectAttr.ZoneEntry zones = (InspectAttr.ZoneEntry) record;
            if (zones == null) {
                continue;
            }

            long dataPoint = -1;
            // Bars are ranged by the sum of a day's zones, or -1 when the day has none. Lines are
            // ranged by zoneFrom here, and by zoneTo in the second pass.
            if (rangeType == InspectAttr.ChartStyle.VZONEBAR) {
                dataPoint = (zones.zones != null) ? zones.zoneSum() : -1;
            } else {
                dataPoint = zones.zoneFrom;
            }

            // skip placeholder values
            if (dataPoint == -10000L || dataPoint == -1L) {
                continue;
            }

            // While zeroTick is set, the first real point seeds both bounds, so the min and max
            // never compare against stale values.
            if (zeroTick) {
                dataStart = dataPoint;
                endTime = dataPoint;
                zeroTick = false;
            }

            endTime = Math.max(dataPoint, endTime);
            dataStart = Math.min(dataPoint, dataStart);
        }

        // A second pass over zoneTo widens the range, so both polylines fit the window.
        if (rangeType == InspectAttr.ChartStyle.POLY_LINE)
            for (Integer ins : data.keys()) {
                InspectAttr.ZoneEntry zones = (InspectAttr.ZoneEntry) data.entryAt(ins);
                if (zones == null) {
                    continue;
                }
                long dataPoint = zones.zoneTo;
                if (dataPoint == -10000L || dataPoint == -1L) {
                    continue;
                }
                if (zeroTick) {
                    dataStart = dataPoint;
                    endTime = dataPoint;
                    zeroTick = false;
                }
                endTime = Math.max(dataPoint, endTime);
                dataStart = Math.min(dataPoint, dataStart);
            }

        // With no usable point, the window is anchored at 0.
        if (zeroTick) {
            dataStart = 0;
            endTime = 0;
            zeroTick = false;
        }
        if (!firstPass) {
            // let the data fill the top 80% of the axis
            long range = (long) ((endTime - dataStart) / 0.8);
            startValue = endTime - range;
            if (startValue == dataStart) {
                startValue--; // keep the lowest point off the axis
            }

            // round value down to a multiple of 10
            startValue = (startValue / 10) * 10;

            computeTickStep();
            // Rounds the step up to a multiple of 10, so 13 becomes 20.
            tickStep = Math.ceil(tickStep / 10) * 10;
        } else {
            computeTickStep();
        }
        // The window spans exactly three tick steps, converted to data units, above startValue.
        endValue = (startValue + tickStep / scaleFactor * 3.0d);

        // Slides the window down one tick when the bottom stays above 0 and the top still has a
        // full tick of room above the highest point. For example, start 60, step 20 and highest
        // point 90 give end 120; the window shifts to 40 to 100. A repeat check then fails,
        // because 100 − 90 is less than 20.
        if (startValue - tickStep / scaleFactor > 0
                && (endValue - endTime) >= tickStep / scaleFactor) {
            startValue = (long) (startValue - tickStep / scaleFactor);
            endValue = endValue - tickStep / scaleFactor;
        }

        if (startValue - tickStep / scaleFactor > 0 && (endValue - endTime) >= tickStep / scaleFactor) {
            startValue = (long) (startValue - tickStep / scaleFactor);
            endValue = endValue - tickStep / scaleFactor;
        }

        // Day padding on the x axis: week charts run from one day before to 7 after, and other
        // periods from 5 before to 35 after.
        int lSpace = (period == InspectAttr.PeriodUnit.Weeks) ? -1 : -5;
        int rSpace = (period == InspectAttr.PeriodUnit.Weeks) ? 7 : 35;
        dataRange = new InspectUtils.ChartPadding(lSpace, endValue, rSpace, startValue);
        return true;
    }

    @Override
    protected boolean isDataValid() {
        // Weeks label every day; other periods label every fifth day.
        int inc = (period == InspectAttr.PeriodUnit.Weeks) ? 1 : 5;

        // The month name of lastTime is drawn in the left margin on the first label row.
        String topLabel = InspectUtils.monthNames[DateUtils.getMonth(DateUtils.toDate(lastTime)) - 1];
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(topLabel, getLeftBound() - InspectUtils.dpToPx(5), labelY, textPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);

        // Draws six labels at day indexes 0 to 5 for weeks, or 0 to 25 for other periods. The last
        // day, maxIndex, is added after the loop.
        for (long iter = 0; iter < (6 - 0) * inc; iter += inc) {
            drawXAxisLabel(iter);
        }
        drawXAxisLabel(data.maxIndex);
        paint.setStrokeWidth(4.0f);
        // The x axis is drawn 4 px wide from the view's left edge.
        canvas.drawLine(0.0f, plotBottom, getRightBound(), plotBottom, paint);
        return true;
    }

    private void drawXAxisLabel(long pin) {
        Double x1 = convertValueInRange(pin, true);
        if (x1 == null) {
            Logger.verbose(TAG, "hjc#75223,drawXAxis:x1=null,dataRange=%s,pin=%d", dataRange, pin);
        }
        String day = "";

        // Times are in seconds, so each day index adds 86400 to lastTime.
        Date pinDate = DateUtils.toDate(lastTime + (pin * 24 * 60 * 60));
        // print the day of month
        day = day + DateUtils.getDayOfMonth(pinDate);
        canvas.drawText(day, x1.floatValue(), labelY, textPaint);

        if (period == InspectAttr.PeriodUnit.Weeks) {
            // print day of week name vertical aligned
            String day_of_week = InspectUtils.weekdayNames[DateUtils.getDayOfWeek(pinDate) - 1];
            // The weekday name goes on the second label row, under the day number.
            canvas.drawText(day_of_week, x1.floatValue(), labelY + marginLeft, textPaint);
        }
    }

    private boolean drawVZoneBars() {
        paint.setStrokeWidth(2.0f);

        // Recomputed from this draw's dataRange, so the bar width follows the visible span.
        pixelsPerDay = computeRange(dataRange);
        // Each bar is two thirds of a day's spacing wide. For example, 30 px per day gives halfBar
        // 10 and a 20 px bar. Under 3 px per day, halfBar is 0 and the method returns false, so
        // the labels are not revealed.
        long halfBar = (long) pixelsPerDay / 3;
        if (halfBar == 0) {
            return false;
        }
        for (int ic = 0; ic <= data.maxIndex; ic++) {
            // A cancelled fragment ends drawing early but counts as success.
            if (fragment.isCancelled()) {
                return true;
            }
            float baseline = getBottomBound();
            float ceiling = baseline;
            int rgb;
            InspectAttr.ZoneEntry dataSet = (InspectAttr.ZoneEntry) data.entryAt(ic);
            if (dataSet == null) {
                continue;
            }
            // An unselected day aborts the whole chart with false.
            if (!(dataSet.selected)) {
                return false;
            }
            long value = 0;
            DataPoint pt;

            if (dataSet.zones != null) {
                paint.setStrokeWidth(InspectUtils.dpToPx(0.5f));

                // lowest zone
                value += dataSet.zones[2];
                if (value != 0) {
                    pt = toDataPoint(ic, value);
                    ceiling = (float) pt.pointY;
                    rgb = InspectUtils.CHART_COLORS[2];
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(rgb);
                    canvas.drawRect((float) pt.pointX - halfBar, ceiling, (float) pt.pointX + halfBar, baseline, paint);
                    // Each segment is filled first and then outlined with the same rectangle.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(-6381922);
                    canvas.drawRect((float) pt.pointX - halfBar, ceiling, (float) pt.pointX + halfBar, baseline, paint);
                    baseline = ceiling;
                }

                // middle zone
                value += dataSet.zones[3];
                if (value != 0) {
                    pt = toDataPoint(ic, value);
                    ceiling = (float) pt.pointY;
                    rgb = InspectUtils.CHART_COLORS[1];
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(rgb);
                    canvas.drawRect((float) pt.pointX - halfBar, ceiling, (float) pt.pointX + halfBar, baseline, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(-6381922);
                    canvas.drawRect((float) pt.pointX - halfBar, ceiling, (float) pt.pointX + halfBar, baseline, paint);
                    baseline = ceiling;
                }

                // top zone
                value += dataSet.zones[4];
                if (value != 0) {
                    pt = toDataPoint(ic, value);
                    ceiling = (float) pt.pointY;
                    rgb = InspectUtils.CHART_COLORS[0];
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(rgb);
                    canvas.drawRect((float) pt.pointX - halfBar, ceiling, (float) pt.pointX + halfBar, baseline, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(-6381922);
                    canvas.drawRect((float) pt.pointX - halfBar, ceiling, (float) pt.pointX + halfBar, baseline, paint);
                }
            } // if data
        } // xloop
        return true;
    }

    private boolean drawPolyLines() {
        InspectAttr.ZoneEntry dataSet;

        double rangeMedian;
        DataPoint last = null;
        int ix = 0;
        CanvasPath path = new CanvasPath();

        // Trace polygon for zone data
        for (int ic = 0; ic <= data.maxIndex; ic++) {
            dataSet = (InspectAttr.ZoneEntry) data.entryAt(ic);
            if (dataSet == null) {
                continue;
            }

            // A value of -1 breaks the line: requestMove starts a new subpath, so days without
            // data are not bridged.
            rangeMedian = dataSet.zoneFrom;
            if (rangeMedian == -1.0) {
                path.requestMove();
                last = null;
                continue;
            }

            last = toDataPoint(ic, rangeMedian);
            path.lineTo((float) last.pointX, (float) last.pointY);
        }
        if (last != null) {
            path.lineTo((float) last.pointX, (float) last.pointY);
        }
        CanvasPath path2 = new CanvasPath();
        // The second line is built in the same way from zoneTo.
        for (int ic = 0; ic <= data.maxIndex; ic++) {
            dataSet = (InspectAttr.ZoneEntry) data.entryAt(ic);
            if (dataSet == null) {
                continue;
            }
            rangeMedian = dataSet.zoneTo;
            if (rangeMedian == -1.0) {
                path2.requestMove();
                last = null;
                continue;
            }
            last = toDataPoint(ic, rangeMedian);
            path2.lineTo((float) last.pointX, (float) last.pointY);
        }

        if (last != null) {
            path2.lineTo((float) last.pointX, (float) last.pointY);
        }
        // Both paths are stroked 4 px wide, each in its own color; the dots below reuse the same
        // two colors.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.setColor(-1422145);
        canvas.drawPath(path, paint);

        paint.setColor(-16740120);
        canvas.drawPath(path2, paint);

        // Mark each data point
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-1422145);
        // Marks every point with a 2.5 dp dot, skipping the -1 gaps.
        for (int ic = 0; ic <= data.maxIndex; ic++) {
            dataSet = (InspectAttr.ZoneEntry) data.entryAt(ic);
            if (dataSet == null) {
                continue;
            }
            rangeMedian = dataSet.zoneFrom;
            if (rangeMedian == -1.0) {
                continue;
            }
            last = toDataPoint(ic, rangeMedian);
            canvas.drawCircle((float) last.pointX, (float) last.pointY, InspectUtils.dpToPx(2.5f), paint);
        }
        paint.setColor(-16740120);
        for (; ix <= data.maxIndex; ix++) {
            dataSet = (InspectAttr.ZoneEntry) data.entryAt(ix);
            if (dataSet == null) {
                continue;
            }
            rangeMedian = dataSet.zoneTo;
            if (rangeMedian == -1.0) {
                continue;
            }
            last = toDataPoint(ix, rangeMedian);
            canvas.drawCircle((float) last.pointX, (float) last.pointY, InspectUtils.dpToPx(2.5f), paint);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored so the drawing helpers, which take no canvas parameter, draw into this frame.
        this.canvas = canvas;
        // Lets isDataReady seed its min and max from the first usable point of this draw.
        zeroTick = true;

        if (!isDataReady()) {
            return;
        }

        isReady();

        boolean ok = true;

        // Any other style draws nothing but still leaves ok true, so the labels are revealed.
        switch (rangeType) {
            case POLY_LINE:
                ok = drawPolyLines();
                break;
            case VZONEBAR:
                ok = drawVZoneBars();
                break;
        }

        if (!ok) {
            return;
        }

        // The axis labels are shown and the progress indicator hidden only after a drawing pass
        // has succeeded.
        yAxisRange.setLabelsVisible(true);
        dataSource.setProgressVisible(false);
    }

    @Override
    protected void setData(InspectAttr attr) {
        // Clearing data makes isDataReady return false, so the next draw paints nothing.
        if (attr == null) {
            this.data = null;
            return;
        }
        this.attr = attr;
        defaultValue = this.attr.currentChartType();

        this.data = this.attr.timeCache;
        period = this.attr.currentPeriodUnit();

        if (this.data == null) {
            return;
        }

        rangeType = this.attr.currentBarStyle();

        // lastTime takes the attr's startTime and is the day-0 base for the x labels and the month
        // name.
        lastTime = this.attr.startTime;
        startTime = this.attr.endTime;

        data.maxIndex = DateUtils.daysBetween(startTime, lastTime);
        // When true, isDataReady skips the 80% fit, the rounding to 10 and the tick rounding.
        firstPass = this.attr.isCurrentIntegerMeasure();
        axisType = this.attr.currentMeasure();

        // Mode 2 overrides the style, range fitting and measure that were just read from the attr.
        if (mode == 2) {
            rangeType = InspectAttr.ChartStyle.VZONEBAR;
            firstPass = true;
            axisType = InspectAttr.MeasureKind.HRateTime;
        }

        // drawVZoneBars polls this fragment for cancellation.
        this.fragment = dataSource.getInspectFragment();
        // Requests a redraw, so onDraw recomputes the range from the new data.
        invalidate();
    }
}
