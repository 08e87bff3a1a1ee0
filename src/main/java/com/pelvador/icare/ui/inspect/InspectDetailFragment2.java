/*
 * Runs a chart inspection page with two TimeChartViews, a floating tooltip panel with an arrow, a
 * cursor indicator and an anchor, and a summary bar whose labels change with the page type.
 * onCreateView binds the views, gives both charts one data source and this fragment as cursor
 * controller, and registers the layout listeners. selectPoint and selectPrimaryPoint fill the
 * panel from chart tooltips in collapsed or expanded mode. onGlobalLayout then places the panel
 * and arrow from the expanded flag and the savedY captured in onLayoutChange, and runs any pending
 * chart layout. updateInfo resets the summary bar and hides the tooltip pieces, and onResume runs
 * it before refreshData.
 */
package com.pelvador.icare.ui.inspect;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;

public class InspectDetailFragment2 extends InspectBaseFragment implements View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "com.pelvador.icare.ui.inspect.q";
    FrameLayout chartContainer;
    private ViewGroup panel;
    private ImageView iconImage;
    private TextView valueText;
    private MaTextView mainText;
    private MaTextView subText;
    private TextView extraText;
    private TextView noteText;
    private ImageView arrowImage;
    private View anchorView;
    TimeChartView primaryChart;
    private TimeChartView secondaryChart;

    private ImageView indicatorImage;
    private View topBar;
    private View bottomBar;
    TextView titleText;
    private TextView firstLabel;
    private TextView secondLabel;
    private TextView thirdLabel;
    private ViewGroup sleepPanel;
    private TextView firstSleepValue;
    private TextView secondSleepValue;
    private ViewGroup detailPanel;
    private FrameLayout rootFrame;
    private TextView toggleText;
    /**
     * Y of chartContainer, captured on the panel's first layout change while resumed; the
     * collapsed panel is moved back to it on each global layout.
     */
    private float savedY;
    /**
     * Set true by the first collapsed pass of onGlobalLayout, the pass that also runs any pending
     * chart layout.
     */
    boolean layoutDone;
    /**
     * Set by setExpanded; onGlobalLayout reads it to pick between the panel placed at the chart's
     * top bound and the panel at savedY.
     */
    private boolean expanded;

    @Override
    protected void applyAttr(InspectAttr attr) {
        primaryChart.setData(attr);
    }

    @Override
    protected void setToggleVisible(boolean visible) {
        // The label is read from the static InspectAttr.detailMode on every call, so it follows
        // the mode in force at that moment.
        if (InspectAttr.detailMode)
            toggleText.setText(R.string.inspect_detail);
        else
            toggleText.setText(R.string.goal_settings);
        toggleText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void setBarsVisible(boolean visible) {
        // The top bar stays INVISIBLE and keeps its space, while the bottom bar becomes GONE and
        // frees it. Hiding the bars also sets currentAttr.enabled, which setExpanded checks before
        // changing the icon.
        topBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible)
            currentAttr.enabled = true;
    }

    void setPanelVisible(boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        arrowImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    int getPanelHeight() {
        // Height of panel plus arrow, since the two move together as one tooltip.
        return panel.getHeight() + arrowImage.getHeight();
    }

    void setIndicatorVisible(boolean visible) {
        indicatorImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setAnchorVisible(boolean visible) {
        anchorView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void selectPoint(float x) {
        currentAttr.showAverage = false;
        TimeChartView chart = null;
        // Only the chart whose isProcessMouseEvents is true is used, with the primary checked
        // first; if neither chart is, nothing on screen changes.
        if (primaryChart.isProcessMouseEvents())
            chart = primaryChart;
        else if (secondaryChart.isProcessMouseEvents())
            chart = secondaryChart;
        else
            return;
        AbstractChartView.DataPoint point = chart.toPixelPoint(x, 0);
        // With no data point at x the time falls back to 0, and that value is still stored in
        // currentAttr.scale.
        double time = point != null ? point.pointX : 0;
        currentAttr.scale = time;

        // The anchor is centred on x against primaryChart even when the point comes from
        // secondaryChart.
        ChartUtils.positionTooltipCentered(primaryChart, x, anchorView);

        InspectAttr.LabelSet labels = chart.buildTooltipAt(time);
        // A null title hides the panel and arrow, but leaves the indicator and anchor as they
        // were.
        if (labels.title == null) {
            setPanelVisible(false);
            return;
        }
        valueText.setText(labels.title);

        mainText.setText(labels.subtitle);
        // END gravity suits a value followed by a unit; without a unit the text is switched to
        // START so it sits alone on the left.
        mainText.setGravity(Gravity.END);
        if (labels.unit == null) {
            subText.setVisibility(View.GONE);
            mainText.setGravity(Gravity.START);
        } else {
            subText.setText(labels.unit);
            subText.setVisibility(View.VISIBLE);
        }

        extraText.setVisibility(View.GONE);
        noteText.setVisibility(View.GONE);

        // Darken the series color by halving each channel
        int color = labels.count;
        // For example, a count of 0xFF40A0E0 gives channels 64, 160, 224, halved to 32, 80, 112,
        // with alpha forced to 255.
        mainText.setTextColor(Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2));

        detailPanel.setVisibility(View.VISIBLE);
        // Collapse runs before the showTotal check, so the arrow rotation and icon are reset even
        // when the panel then stays hidden.
        setExpanded(false, labels.colorIndex);
        // In showTotal mode the texts are filled but the panel, indicator and anchor are not
        // shown.
        if (currentAttr.showTotal) {
            setPanelVisible(false);
            return;
        }

        setPanelVisible(true);

        setIndicatorVisible(true);
        setAnchorVisible(true);
    }

    public void selectPrimaryPoint(float x) {
        // Marks average mode; selectPoint sets this back to false.
        currentAttr.showAverage = true;
        AbstractChartView.DataPoint point = primaryChart.toPixelPoint(x, 0);
        double time = point != null ? point.pointX : 0;
        currentAttr.scale = time;

        ChartUtils.positionTooltipCentered(primaryChart, x, anchorView);

        // The tooltip comes from the chart's selectedItem, not from the time, which is only stored
        // in scale.
        InspectAttr.LabelSet labels = primaryChart.buildTooltip(primaryChart.selectedItem);
        if (labels.title == null) {
            setPanelVisible(false);
            return;
        }
        valueText.setText(labels.title);

        mainText.setText(labels.note);
        mainText.setGravity(Gravity.START);
        mainText.setTextColor(-9474193);

        subText.setVisibility(View.GONE);

        extraText.setText(labels.source);
        extraText.setVisibility(View.VISIBLE);

        if (labels.extra != null) {
            noteText.setText(labels.extra);
            noteText.setVisibility(View.VISIBLE);
        } else
            noteText.setVisibility(View.GONE);

        // Expanded mode rotates the arrow and makes the next global layout move the panel to the
        // chart's top; the cursor indicator and anchor are hidden.
        setExpanded(true, labels.colorIndex);
        setPanelVisible(true);

        setIndicatorVisible(false);
        setAnchorVisible(false);
    }

    private void setExpanded(boolean expanded, int iconId) {
        this.expanded = expanded;
        // When currentAttr.enabled is false the previous icon stays on screen.
        if (currentAttr.enabled)
            iconImage.setImageResource(iconId);
        arrowImage.setRotation(expanded ? 180 : 0);
    }

    public float getIndicatorY() {
        return indicatorImage.getY();
    }

    public void clearTexts() {
        mainText.resetWidth();
        subText.resetWidth();
    }

    public void resetMinWidths() {
        // Cleared at the start of each updateInfo, so min widths set by the sleep page do not
        // carry over to other pages.
        firstLabel.setMinWidth(0);
        secondLabel.setMinWidth(0);
        firstSleepValue.setMinWidth(0);
        secondSleepValue.setMinWidth(0);
    }

    @Override
    protected void updateInfo(InspectAttr attr) {
        if (attr == null || attr.page == null)
            return;

        // 10dp in pixels, passed as the indicator size for every label.
        int size = (int) InspectUtils.dpToPx(10);
        // A DailySummary already held on attr is reused; a new one is built from startTime and
        // endTime only when it is null.
        DailySummary summary = attr.dataHolder;
        DataStore dataStore = new DataStore(InspectUtils.context);
        long year = attr.startTime;
        long mon = attr.endTime;
        if (summary == null)
            summary = DailySummary.create(InspectUtils.userId, InspectUtils.context, dataStore, year, mon);

        resetMinWidths();
        // The step, distance and calorie pages differ only in their title, and the calorie title
        // adds its unit in parentheses. Any other page value leaves the labels as they were.
        switch (attr.page) {
            case PAGE_STEP:
                titleText.setText(R.string.summary_walk_title);
                firstLabel.setVisibility(View.VISIBLE);
                secondLabel.setVisibility(View.VISIBLE);
                thirdLabel.setVisibility(View.VISIBLE);
                sleepPanel.setVisibility(View.GONE);

                setIndicator(size, firstLabel, InspectAttr.seriesColors[0]);
                setIndicator(size, secondLabel, InspectAttr.seriesColors[1]);
                setIndicator(size, thirdLabel, InspectAttr.seriesColors[2]);
                firstLabel.setText(R.string.summary_walk_goal);
                secondLabel.setText(R.string.summary_walk_count);
                thirdLabel.setText(R.string.summary_walk_calories);
                break;
            case PAGE_DISTANCE:
                titleText.setText(R.string.summary_distance_title);
                firstLabel.setVisibility(View.VISIBLE);
                secondLabel.setVisibility(View.VISIBLE);
                thirdLabel.setVisibility(View.VISIBLE);
                sleepPanel.setVisibility(View.GONE);

                setIndicator(size, firstLabel, InspectAttr.seriesColors[0]);
                setIndicator(size, secondLabel, InspectAttr.seriesColors[1]);
                setIndicator(size, thirdLabel, InspectAttr.seriesColors[2]);
                firstLabel.setText(R.string.summary_walk_goal);
                secondLabel.setText(R.string.summary_walk_count);
                thirdLabel.setText(R.string.summary_walk_calories);
                break;
            case PAGE_COLORIE:
                titleText.setText(String.format("%s(%s)",
                        getString(R.string.summary_calorie_title),
                        getString(R.string.calori_unit)));
                firstLabel.setVisibility(View.VISIBLE);
                secondLabel.setVisibility(View.VISIBLE);
                thirdLabel.setVisibility(View.VISIBLE);
                sleepPanel.setVisibility(View.GONE);

                setIndicator(size, firstLabel, InspectAttr.seriesColors[0]);
                setIndicator(size, secondLabel, InspectAttr.seriesColors[1]);
                setIndicator(size, thirdLabel, InspectAttr.seriesColors[2]);
                firstLabel.setText(R.string.summary_walk_goal);
                secondLabel.setText(R.string.summary_walk_count);
                thirdLabel.setText(R.string.summary_walk_calories);
                break;
            case PAGE_SLEEP:
                titleText.setText(R.string.sleep_period);

                // The sleep page colours its four labels from barColors, hides the third label,
                // and fills the sleep panel with awake, light, deep and REM durations.
                setIndicator(size, firstLabel, InspectAttr.barColors[0]);
                setIndicator(size, secondLabel, InspectAttr.barColors[1]);
                setIndicator(size, firstSleepValue, InspectAttr.barColors[2]);
                setIndicator(size, secondSleepValue, InspectAttr.barColors[3]);
                firstLabel.setVisibility(View.VISIBLE);
                secondLabel.setVisibility(View.VISIBLE);
                thirdLabel.setVisibility(View.GONE);
                sleepPanel.setVisibility(View.VISIBLE);
                subText.setVisibility(View.GONE);

                DailySummary.TimeSummary timeSummary = summary.getTimeSummary();
                firstLabel.setText(String.format("%s: %s", getString(R.string.awake), InspectAttr.formatDuration(timeSummary.awakeMinutes)));
                secondLabel.setText(String.format("%s: %s", getString(R.string.light_sleep), InspectAttr.formatDuration(timeSummary.liteMinutes)));

                firstSleepValue.setText(String.format("%s: %s", getString(R.string.deep_sleep), InspectAttr.formatDuration(timeSummary.deepMinutes)));
                secondSleepValue.setText(String.format("%s: %s", getString(R.string.rem_sleep), InspectAttr.formatDuration(timeSummary.remMinutes)));

                // Each column's min width is the wider of its two texts plus 13dp, so the rows
                // line up. For example, 120px and 140px at 3x density give 140 + 39 = 179px for
                // both labels. All four texts are measured with firstLabel's paint.
                Paint textPaint = firstLabel.getPaint();
                float textWidth = Math.max(textPaint.measureText(firstLabel.getText().toString()), textPaint.measureText(firstSleepValue.getText().toString()));
                textWidth += DensityUtil.dpToPx(13, InspectUtils.context);
                firstLabel.setMinWidth((int) Math.ceil(textWidth));
                firstSleepValue.setMinWidth((int) Math.ceil(textWidth));
                textWidth = Math.max(textPaint.measureText(secondLabel.getText().toString()), textPaint.measureText(secondSleepValue.getText().toString()));
                textWidth += DensityUtil.dpToPx(13, InspectUtils.context);
                secondLabel.setMinWidth((int) Math.ceil(textWidth));
                secondSleepValue.setMinWidth((int) Math.ceil(textWidth));
                break;
        }
        // After any page change, every tooltip piece is hidden and the summary bars are shown.
        setIndicatorVisible(false);
        setAnchorVisible(false);
        setPanelVisible(false);
        setBarsVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.inspect_fragment_detail_page_3, container, false);

        rootFrame = view.findViewById(R.id.chartRootView);
        panel = view.findViewById(R.id.detailsPanel);
        // The panel's first layout change while resumed records savedY; onLayoutChange then
        // removes the listener.
        panel.addOnLayoutChangeListener(this);
        iconImage = view.findViewById(R.id.panelTypeImage);
        valueText = view.findViewById(R.id.panelTitleText);
        mainText = view.findViewById(R.id.panelPrimaryText);
        subText = view.findViewById(R.id.panelSubText);
        extraText = view.findViewById(R.id.panelExtraText);
        noteText = view.findViewById(R.id.panelNoteText);
        detailPanel = view.findViewById(R.id.detailsPanelDetails);
        arrowImage = view.findViewById(R.id.arrowImage);
        anchorView = view.findViewById(R.id.anchorPointImage);
        anchorView.addOnLayoutChangeListener(this);
        chartContainer = view.findViewById(R.id.panelContainer);
        toggleText = view.findViewById(R.id.toggleText);

        primaryChart = view.findViewById(R.id.upperChart);
        secondaryChart = view.findViewById(R.id.lowerChart);
        // Both charts share one data source and call back to this fragment as their cursor
        // controller.
        primaryChart.dataSource = secondaryChart.dataSource = getDataSource();
        primaryChart.cursorController = secondaryChart.cursorController = this;
        indicatorImage = view.findViewById(R.id.cursorImage);
        topBar = view.findViewById(R.id.barTitlePanel);
        bottomBar = view.findViewById(R.id.barPanel);

        titleText = view.findViewById(R.id.sumTitleText);
        firstLabel = view.findViewById(R.id.sumLabelText);
        secondLabel = view.findViewById(R.id.sumLabel2Text);
        thirdLabel = view.findViewById(R.id.sumLabel3Text);
        sleepPanel = view.findViewById(R.id.layoutSleep);
        firstSleepValue = view.findViewById(R.id.sumLabel4Text);
        secondSleepValue = view.findViewById(R.id.sumLabel5Text);

        // Removed in onDestroyView, so it does not keep firing for a destroyed view hierarchy.
        rootFrame.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (!isResumed())
            return;
        if (expanded) {
            // When expanded, the panel sits an arrow's height minus 2dp below the chart's top
            // bound. The rotated arrow sits just above the panel, overlapping it by 1.5dp.
            panel.setY(primaryChart.getTopBound() + arrowImage.getHeight() - DensityUtil.dpToPx(2,InspectUtils.context));
            arrowImage.setY(panel.getY() - arrowImage.getHeight() + DensityUtil.dpToPx(1.5f,InspectUtils.context));
        } else {
            // When collapsed, the panel returns to savedY and the arrow hangs from its bottom edge
            // with a 1.5dp overlap.
            panel.setY(savedY);
            arrowImage.setY(panel.getY() + panel.getHeight() - DensityUtil.dpToPx(1.5f,InspectUtils.context));

            // Pending chart layouts run only in the collapsed branch. Each chart is prepared and
            // redrawn only if it flagged layoutPending.
            layoutDone = true;
            if (primaryChart.layoutPending) {
                primaryChart.prepareLayout();
                primaryChart.invalidate();
            }
            if (secondaryChart.layoutPending) {
                secondaryChart.prepareLayout();
                secondaryChart.invalidate();
            }
        }
        // On every layout the panel, arrow and indicator are re-centred horizontally on the
        // anchor's current x.
        float x = anchorView.getX();
        ChartUtils.positionTooltipCentered(primaryChart, x, panel);
        ChartUtils.positionTooltipCentered(primaryChart, x, arrowImage);
        ChartUtils.positionTooltipCentered(primaryChart, x, indicatorImage);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener is kept while not resumed, because removal happens only after this check,
        // so a later change can still be handled.
        if (!isResumed())
            return;
        // Each view is handled once: the anchor draws its dashed line on its first handled layout,
        // and the panel records savedY.
        v.removeOnLayoutChangeListener(this);
        if (v == anchorView) {
            ChartUtils.drawDashedLine(getActivity(), anchorView);
            return;
        }
        if (v == panel) {
            // The position comes from chartContainer, not from the panel that fired the event.
            savedY = chartContainer.getY();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary bar is reset before refreshData reloads the charts.
        updateInfo(currentAttr);
        refreshData();
    }
}
