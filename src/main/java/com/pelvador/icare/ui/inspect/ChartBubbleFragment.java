/*
 * Shows two stacked heart-rate period charts, each with its own touch area, dashed anchor line and
 * value bubble, and lets the user inspect one day by long-pressing and dragging. A long press
 * picks the chart in selectedChart and locks touch so the scroll view stops intercepting. Later
 * down and move events map lastTouchX to a day index, move the anchor there and fill the bubble.
 * Lifting the finger resets the selection. applyAttr pushes new data into both charts and clears
 * any selection, and the anchors are aligned once to the primary chart's plot area after their
 * first layout.
 */
package com.pelvador.icare.ui.inspect;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.utils.DateUtils;

import java.util.Date;

public class ChartBubbleFragment extends InspectBaseFragment implements View.OnLayoutChangeListener, View.OnLongClickListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final String logTag = "com.pelvador.icare.ui.inspect.f";

    private ScrollView scrollView;
    private View chartPanel;
    private View secondaryPanel;
    private HRPeriodChartView primaryChart;
    private View primaryAnchor;
    private MaBubble primaryBubble;
    private View primaryTouchArea;
    private HRPeriodChartView secondaryChart;
    private View secondaryAnchor;
    private MaBubble secondaryBubble;
    private View secondaryTouchArea;

    private ImageView primaryIcon;
    private TextView primaryTitle;
    private ImageView secondaryIcon;
    private TextView secondaryTitle;
    private View progressView;
    private TextView primaryValue;

    /**
     * Which chart is being inspected: 0 for none, 1 for the primary chart, 2 for the secondary
     * chart. Every method that picks a chart, anchor or bubble treats any value other than 1 as
     * the secondary one.
     */
    private int selectedChart;
    /**
     * True only between a long press and the next reset; down and move events update the bubble
     * only while it is set.
     */
    private boolean touchLocked;
    /**
     * Updated on every touch event before any filtering, so a long press starts the bubble at the
     * latest finger position.
     */
    private float lastTouchX;

    private MaBubble.BubbleContent buildBubbleData(int locationX) {
        InspectAttr.ChartEntry baseData;
        HRPeriodChartView periodChart = null;
        if (selectedChart == 1) {
            periodChart = primaryChart;
        } else {
            periodChart = secondaryChart;
        }

        MaBubble.BubbleContent content = new MaBubble.BubbleContent();
        Date target = DateUtils.toDate(periodChart.lastTime + locationX * (60 * 60 * 24));
        content.lines[0] = UiUtils.formatMonthDay(InspectUtils.appContext, target);
        baseData = periodChart.data.getEntry(locationX);

        if (selectedChart == 1) {
            InspectAttr.ZoneEntry zoneEntry = (InspectAttr.ZoneEntry) baseData;
            // The value -1 marks a missing bound. With both bounds missing there is nothing to
            // show; with only one missing, its line is left empty and updateBubble hides it.
            if (zoneEntry.zoneFrom == -1 && zoneEntry.zoneTo == -1) {
                // no data
                return null;
            }

            String unit = getString(2131559665);
            if (zoneEntry.zoneFrom == -1) {
                content.lines[1] = "";
            } else {
                content.lines[1] = String.format("%d %s", zoneEntry.zoneFrom, unit);
            }
            if (zoneEntry.zoneTo == -1) {
                content.lines[2] = "";
            } else {
                content.lines[2] = String.format("%d %s", zoneEntry.zoneTo, unit);
            }
        } else {
            // The secondary chart shows a fixed label and the formatted total of the day's zones
            // instead of a from/to pair.
            InspectAttr.ZoneEntry zoneEntry = (InspectAttr.ZoneEntry) baseData;
            if (!zoneEntry.hasZones()) {
                return null;
            }

            content.lines[1] = getString(2131558503);
            content.lines[2] = ChartUtils.formatDuration(zoneEntry.zoneSum());
        }

        return content;
    }

    /**
     * Converts a touch x into a day index, moves the anchor to that day and refreshes the selected
     * bubble. It does nothing until the chart has both data and a data range.
     */
    private void updateBubble(float errorX) {
        HRPeriodChartView periodChart = null;
        View anchor;
        MaBubble bubble = null;

        if (selectedChart == 1) {
            periodChart = primaryChart;
        } else {
            periodChart = secondaryChart;
        }
        anchor = selectedChart == 1 ? primaryAnchor : secondaryAnchor;
        bubble = selectedChart == 1 ? primaryBubble : secondaryBubble;
        if (periodChart.data == null) {
            return;
        }

        if (periodChart.dataRange == null) {
            return;
        }

        AbstractChartView.DataPoint chartPoint = periodChart.toPixelPoint(errorX, 0.0);
        // A null point counts as index 0. Otherwise pointX is truncated, then clamped to
        // 0..maxIndex, so a pointX of 12.7 with maxIndex 6 becomes 12, then 6.
        int location = chartPoint == null ? 0 : ((int) chartPoint.pointX);

        location = Math.max(0, location);
        location = Math.min(location, periodChart.data.maxIndex);

        ChartUtils.positionTooltipCentered(periodChart, (float) periodChart.convertValueInRange(location, false).doubleValue(),
                anchor);
        MaBubble.BubbleContent content = buildBubbleData(location);
        bubble.setBubble(content);
        // The bubble is still handed a null content, but item visibility is adjusted only for real
        // content; empty lines from buildBubbleData are hidden here.
        if (content != null) {
            bubble.setItemVisible(1, !content.lines[1].isEmpty());
            bubble.setItemVisible(2, !content.lines[2].isEmpty());
        }
        // Called directly so the bubble follows the anchor's new x without waiting for a layout
        // pass.
        onGlobalLayout();
    }

    /**
     * setBubbleVisible must run before selectedChart is cleared so it hides the bubble of the
     * chart that was selected; with no selection it hides the secondary one.
     */
    private void resetSelection() {
        setTouchLocked(false);
        setBubbleVisible(false);
        selectedChart = 0;
    }

    private void setTouchLocked(boolean flag) {
        touchLocked = flag;
        // Keeps the scroll view from taking over vertical drags while the user scrubs along a
        // chart.
        scrollView.requestDisallowInterceptTouchEvent(flag);
    }

    private void startSelection() {
        setBubbleVisible(true);
        updateBubble(lastTouchX);
    }

    private void setBubbleVisible(boolean flag) {
        View anchor = selectedChart == 1 ? primaryAnchor : secondaryAnchor;
        MaBubble bubble = selectedChart == 1 ? primaryBubble : secondaryBubble;
        anchor.setVisibility(flag ? View.VISIBLE : View.GONE);
        bubble.setVisible(flag);
    }

    @Override protected void onAttrChanged(InspectAttr attr) {
    }

    @Override protected void setProgressVisible(boolean flag) {
        progressView.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override protected void applyAttr(InspectAttr attr) {
        primaryChart.setData(attr);
        secondaryChart.setData(attr);
        resetSelection();
    }

    /**
     * INVISIBLE rather than GONE keeps the labels' space, so the layout does not shift when they
     * are shown again.
     */
    void setLabelsVisible(boolean shouldVisible) {
        int visible = shouldVisible ? View.VISIBLE : View.INVISIBLE;
        primaryIcon.setVisibility(visible);
        primaryTitle.setVisibility(visible);
        primaryValue.setVisibility(visible);
        secondaryIcon.setVisibility(visible);
        secondaryTitle.setVisibility(visible);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        scrollView = (ScrollView) inflater.inflate(2131361880, container, false);
        chartPanel = scrollView.findViewById(R.id.chart_panel);
        secondaryPanel = scrollView.findViewById(R.id.chart_secondary_panel);
        primaryChart = (HRPeriodChartView) chartPanel.findViewById(R.id.chart);
        primaryChart.mode = 1;
        primaryChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        primaryAnchor = chartPanel.findViewById(R.id.anchor);
        primaryAnchor.addOnLayoutChangeListener(this);
        primaryBubble = (MaBubble) chartPanel.findViewById(R.id.bubble);
        primaryBubble.setItemVisible(2, true);
        primaryBubble.setTextColor2(1, 0xffea4cbf);
        primaryBubble.setTextColor2(2, 0xff0090e8);
        primaryTouchArea = chartPanel.findViewById(R.id.touch_area);
        primaryTouchArea.setOnTouchListener(this);
        primaryTouchArea.setOnLongClickListener(this);
        primaryIcon = (ImageView) chartPanel.findViewById(R.id.period_icon);
        primaryTitle = (TextView) chartPanel.findViewById(R.id.period_title);
        primaryValue = (TextView) chartPanel.findViewById(R.id.chart_value);
        secondaryChart = (HRPeriodChartView) secondaryPanel.findViewById(R.id.chart);
        secondaryChart.mode = 2;
        secondaryAnchor = secondaryPanel.findViewById(R.id.anchor);
        secondaryAnchor.addOnLayoutChangeListener(this);
        secondaryBubble = (MaBubble) secondaryPanel.findViewById(R.id.bubble);
        secondaryBubble.setItemVisible(2, true);
        secondaryTouchArea = secondaryPanel.findViewById(R.id.touch_area);
        secondaryTouchArea.setOnTouchListener(this);
        secondaryTouchArea.setOnLongClickListener(this);
        secondaryIcon = (ImageView) secondaryPanel.findViewById(R.id.period_icon);
        secondaryTitle = (TextView) secondaryPanel.findViewById(R.id.period_title);

        // Both charts share this fragment as their y-axis range source and the same data source.
        secondaryChart.yAxisRange = primaryChart.yAxisRange = this;
        secondaryChart.dataSource = primaryChart.dataSource = getDataSource();
        progressView = scrollView.findViewById(R.id.progress_view);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        primaryIcon.setImageDrawable(getActivity().getResources().getDrawable(2131165500));
        setIndicator((int) InspectUtils.dpToPx(10.0F), primaryTitle, 0xffea4cbf);
        primaryTitle.setText(2131559234);
        setIndicator((int) InspectUtils.dpToPx(10.0F), primaryValue, 0xff0090e8);
        primaryValue.setText(2131558696);

        secondaryIcon.setImageDrawable(getActivity().getResources().getDrawable(2131165367));
        secondaryTitle.setText(String.format("%s(%s3+)", getString(2131558495), getString(2131559698)));
        return scrollView;
    }

    /**
     * Places the selected bubble relative to the anchor's current x with an offset of 50. It runs
     * on every global layout of the scroll view and after each updateBubble.
     */
    @Override public void onGlobalLayout() {
        HRPeriodChartView periodChart = selectedChart == 1 ? primaryChart : secondaryChart;
        View anchor = selectedChart == 1 ? primaryAnchor : secondaryAnchor;
        MaBubble bubble = selectedChart == 1 ? primaryBubble : secondaryBubble;
        ChartUtils.positionTooltip(periodChart, anchor.getX(), 50, bubble);
    }

    /**
     * Each anchor removes only its own listener, so this runs once per anchor. Either call
     * realigns both anchors to the primary chart's plot bottom and redraws their dashed lines.
     */
    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        if (v == primaryAnchor || v == secondaryAnchor) {
            // both anchors are aligned to the bottom of the primary chart's plot area
            View anchor = primaryAnchor;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchor.getLayoutParams();
            layoutParams.bottomMargin = primaryChart.plotRect.bottom;
            anchor.setLayoutParams(layoutParams);
            ChartUtils.drawDashedLine(getActivity(), anchor);

            anchor = secondaryAnchor;
            layoutParams = (FrameLayout.LayoutParams) anchor.getLayoutParams();
            layoutParams.bottomMargin = primaryChart.plotRect.bottom;
            anchor.setLayoutParams(layoutParams);
            ChartUtils.drawDashedLine(getActivity(), anchor);
        }
    }

    /**
     * A chart is chosen only when none is selected, so a long press on the other area during a
     * selection keeps the current chart. Returning false leaves the event unconsumed.
     */
    @Override public boolean onLongClick(View v) {
        if (selectedChart == 0) {
            if (v == primaryTouchArea) {
                selectedChart = 1;
            } else if (v == secondaryTouchArea) {
                selectedChart = 2;
            }
        }
        startSelection();
        setTouchLocked(true);
        return false;
    }

    /**
     * Starts each resume with no selection and hidden labels before asking for fresh data.
     */
    @Override public void onResume() {
        super.onResume();
        resetSelection();
        setLabelsVisible(false);
        refreshData();
    }

    /**
     * While a chart is selected, events from the other touch area are ignored. Returning false
     * lets the long-click detector still see every event.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        lastTouchX = event.getX();
        switch (selectedChart) {
            case 0:
                break;
            case 1:
                if (v != primaryTouchArea) {
                    return false;
                }
                break;
            case 2:
                if (v != secondaryTouchArea) {
                    return false;
                }
                break;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (touchLocked) {
                    startSelection();
                }
                break;
            case MotionEvent.ACTION_UP:
                resetSelection();
                break;
            // Cancel leaves the selection and bubble as they are; only ACTION_UP resets them.
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return false;
    }
}
