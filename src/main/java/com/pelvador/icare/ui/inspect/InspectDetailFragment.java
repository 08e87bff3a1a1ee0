/*
 * Fills the bottom pane of an inspect page with the details of one selected period. onCreateView
 * picks a layout from the parent InspectFragment's page type and caches every view it later writes
 * to. refreshContent, called on resume with the base class's current attribute, first blanks the
 * views when the attribute is missing or belongs to another page. Then, only for day-level
 * periods, it loads a DailySummary and fills the views per page type, handing heart-rate pages to
 * bindHeartRateData through the inspectAttr field. Taps on the main container raise the shared
 * InspectAttr.dialogShown flag, which both dialog callbacks clear.
 */
package com.pelvador.icare.ui.inspect;

import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.ui.settings.DigitDialView;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Bottom pane showing daily details
 */
public class InspectDetailFragment extends InspectBaseFragment implements View.OnClickListener,
        MessageDialog.MessageDialogListener {

    private static final String TAG = "com.pelvador.icare.ui.inspect.c";

    /**
     * Copied from the parent InspectFragment in onCreateView. It selects the layout there and the
     * branch taken in refreshContent, and is compared with each attribute's page to decide whether
     * there is data to show.
     */
    InspectAttr.PageType pageType;

    /**
     * Row containers; mainContainer always gets this fragment as click listener, secondGroup only
     * when the inflated layout contains it.
     */
    private ViewGroup mainContainer;
    private ViewGroup firstGroup;
    private ViewGroup secondGroup;

    private ImageView pageIcon;
    private TextView primaryValue;
    private TextView secondaryValue;
    private ImageView expandIcon;

    private TextView detailText;
    private View detailDivider;

    private ImageView statusIcon;

    private ViewGroup topGroup;
    private TextView labelText;
    private TextView topStatText;
    private TextView bottomStatText;
    private View separator;

    private TextView subtitleText;
    private View footerDivider;

    private ImageView firstIcon;

    private ImageView secondStatusIcon;

    private ViewGroup averageGroup;
    private TextView titleText;
    private TextView maxText;
    private TextView averageText;

    private ImageView secondaryIcon;

    /**
     * Reset to false each time heart-rate data is bound, and read by the second-row click handler.
     */
    private boolean dirty;

    /**
     * Attribute last passed to refreshContent for a heart-rate page; bindHeartRateData reads its
     * summary and samples, and onClick ignores second-row taps while it is null.
     */
    private InspectAttr inspectAttr;

    /**
     * Row 0 pairs firstIcon with firstGroup, and any other index pairs secondaryIcon with
     * secondGroup. Disabling hides the icon with GONE, so it frees its space, and stops the row
     * reacting to taps. The null checks let this run against layouts in which findViewById found
     * no such view.
     */
    private void setRowEnabled(int rowIndex, boolean enabled) {
        ImageView icon = (rowIndex == 0) ? firstIcon : secondaryIcon;
        ViewGroup rowContainer = (rowIndex == 0) ? firstGroup : secondGroup;
        if (icon != null) {
            icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (rowContainer != null) {
            rowContainer.setClickable(enabled);
        }
    }

    // Shrinks the text size step by step until the text fits the container width
    private void shrinkTextToFit(ViewGroup container, TextView textView) {
        // A width of 0 means the container has not been laid out yet, so nothing is shrunk; this
        // is why onCreateView reruns the update methods from one-shot layout listeners.
        int containerWidth = container.getWidth();
        if (containerWidth == 0) {
            return;
        }
        String text = textView.getText().toString();
        Paint paint = textView.getPaint();
        int requiredWidth = (int) paint.measureText(text);
        float textSize = paint.getTextSize();
        boolean modified = false;

        // Each pass applies the current candidate size to the TextView's own Paint, remeasures,
        // then lowers the candidate by one pixel, so the first pass reapplies the starting size.
        // For example, starting at 40px with text 300px wide in a 280px container, the passes
        // apply 40, 39, 38 and so on until a measurement is at most 280.
        while (requiredWidth > containerWidth) {
            paint.setTextSize(textSize);
            requiredWidth = (int) paint.measureText(text);
            modified = true;
            textSize -= 1;
        }

        // Setting the same text again after the Paint changed makes the view remeasure and redraw
        // at the smaller size; text that already fitted is not reset.
        if (modified) {
            textView.setText(text);
        }
    }

    /**
     * Ties the expand arrow to whether taps on the main container reach onClick, so the
     * main-container branch there only runs while this is enabled.
     */
    private void setPrimaryVisible(boolean visible) {
        expandIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        mainContainer.setClickable(visible);
    }

    public static InspectDetailFragment newInstance() {
        return new InspectDetailFragment();
    }

    /**
     * Fills the heart-rate layout from inspectAttr, which refreshContent sets just before calling.
     * With no attribute, or one for another page, every figure shows "--", though icons and labels
     * are still set.
     */
    private void bindHeartRateData() {
        DailySummary summary = (inspectAttr != null) ? inspectAttr.dataHolder : null;
        boolean empty = inspectAttr == null || pageType != inspectAttr.page;

        statusIcon.setImageResource(R.drawable.ic_heartbeat);
        secondStatusIcon.setImageResource(R.drawable.ic_heart_rate_sub);

        primaryValue.setText(String.format("%s (%s 3+)", getString(R.string.inspect_heart_rate), getString(R.string.unit_min)));

        // Adding 0.5 before truncating to long rounds positive readings half up, e.g. a resting
        // rate of 61.5 shows as 62; a missing summary gives 0, which later shows as "--".
        long avgHrValue = (summary != null) ? (long) (summary.getRestHrValue() + 0.5) : 0;
        long afterHrValue = (summary != null) ? (long) (summary.getSleepDeepMinHr() + 0.5) : 0;

        String avgLabel = getString(R.string.hr_average);
        String maxLabel = getString(R.string.hr_maximum);

        PreferenceManager.getDefaultSharedPreferences(getActivity());
        dirty = false;

        boolean isSideLoading = !"".isEmpty();
        String syncPrefix = getString(R.string.synced);
        if (isSideLoading) {
            syncPrefix += " ";
        }
        titleText.setText(syncPrefix);

        int zone3Min = summary != null ? summary.getZone3Time() : 0;
        int zone4Min = summary != null ? summary.getZone4Time() : 0;
        int zone5Min = summary != null ? summary.getZone5Time() : 0;
        int zone6Min = summary != null ? summary.getZone6Time() : 0;
        // Negative zone times count as zero, e.g. zones 3 to 6 reporting 20, -1, 5 and 0 minutes
        // give a total of 25 minutes.
        int zonesTotal = (zone3Min >= 0 ? zone3Min : 0)
                + (zone4Min >= 0 ? zone4Min : 0)
                + (zone5Min >= 0 ? zone5Min : 0)
                + (zone6Min >= 0 ? zone6Min : 0);

        secondaryValue.setText(empty ? "--" : ChartUtils.formatDuration(zonesTotal));

        double avgSum = 0;
        double afterSum = 0;
        int avgCount = 0;
        int afterCount = 0;

        // Averages over the sampled days skip null entries and non-positive readings, so days
        // without a measurement don't pull the mean down; e.g. resting rates 60, 62 and 0 average
        // to 61.
        if (inspectAttr != null && inspectAttr.samples != null) {
            for (DailySummary sample : inspectAttr.samples) {
                if (sample == null) {
                    continue;
                }
                double avg = sample.getRestHrValue();
                if (avg > 0) {
                    avgSum += avg;
                    avgCount += 1;
                }
                double after = sample.getSleepDeepMinHr();
                if (after > 0) {
                    afterSum += after;
                    afterCount += 1;
                }
            }
        }

        String avgValue = avgHrValue > 0 ? String.format("%d", avgHrValue) : "--";
        // Rounded half up like the single-day value; with no positive sample the text is "--".
        String avgCountText = avgCount > 0 ? String.format("%d", (int) (avgSum / avgCount + 0.5)) : "--";

        // maxText carries the average label with the selected day's resting rate, and averageText
        // carries the maximum label with the period's mean.
        if (empty) {
            maxText.setText(String.format("%s:--", avgLabel));
            averageText.setText(String.format("%s:--", maxLabel));
        } else {
            maxText.setText(String.format("%s:%s", avgLabel, avgValue));
            averageText.setText(String.format("%s:%s", maxLabel, avgCountText));
        }
        // Fitting only takes effect once averageGroup has a width, and the layout listener in
        // onCreateView repeats it after first layout. updateAverage dereferences averageGroup, so
        // this path relies on the heart-rate layout providing that group.
        updateAverage();

        String afterValue = afterHrValue > 0 ? String.format("%d", afterHrValue) : "--";
        String afterAvgText = afterCount > 0 ? String.format("%d", (int) (afterSum / afterCount + 0.5)) : "--";

        // The after-workout block reuses the general stat views for the deep-sleep minimum heart
        // rate and its period mean, formatted and rounded like the resting figures.
        labelText.setText(getString(R.string.inspect_hr_after_workout_sub));
        if (empty) {
            topStatText.setText(String.format("%s:--", avgLabel));
            bottomStatText.setText(String.format("%s:--", maxLabel));
        } else {
            topStatText.setText(String.format("%s:%s", avgLabel, afterValue));
            bottomStatText.setText(String.format("%s:%s", maxLabel, afterAvgText));
        }
        // Only the bottom line is refitted here; the top line is refitted by the topGroup layout
        // listener.
        updateBottomStat();

        // Shows the second row's icon and makes secondGroup tappable again after refreshContent
        // disabled both rows.
        setRowEnabled(1, true);
    }

    /**
     * Both stat lines are fitted against topGroup's width, while the average line uses
     * averageGroup.
     */
    private void updateTopStat() {
        shrinkTextToFit(topGroup, topStatText);
    }

    private void updateBottomStat() {
        shrinkTextToFit(topGroup, bottomStatText);
    }

    private void updateAverage() {
        shrinkTextToFit(averageGroup, averageText);
    }

    /**
     * Both dialog answers clear the shared flag that onClick raised when the main container was
     * tapped.
     */
    @Override
    public void onPositive(int id) {
        InspectAttr.dialogShown = false;
    }

    /**
     * Redraws the pane for attr. getInspectFragment must return the parent here, since its cycle
     * type is read on every call.
     */
    @Override
    protected void refreshContent(InspectAttr attr) {
        InspectFragment fragment = getInspectFragment();

        // With no attribute, or one for a different page, every text and icon is blanked and both
        // rows are disabled. There is no return, so for day-level periods the switch below then
        // writes "--" placeholders over the blanks. The null checks cover views that only some
        // layouts contain.
        boolean empty = attr == null || pageType != attr.page;
        if (empty) {
            pageIcon.setImageResource(0);
            statusIcon.setImageResource(0);
            if (secondStatusIcon != null) {
                secondStatusIcon.setImageResource(0);
            }
            primaryValue.setText("");
            secondaryValue.setText("");
            detailText.setText("");
            labelText.setText("");
            topStatText.setText("");
            bottomStatText.setText("");
            subtitleText.setText("");
            if (titleText != null) {
                titleText.setText("");
            }
            if (maxText != null) {
                maxText.setText("");
            }
            if (averageText != null) {
                averageText.setText("");
            }
            setPrimaryVisible(false);
            setRowEnabled(0, false);
            setRowEnabled(1, false);
        }

        // Details are filled only for day-level periods; for any other period the views keep what
        // they had, or stay blank if they were cleared above.
        if (fragment.getCycleType() != InspectAttr.PeriodUnit.Days) {
            return;
        }

        AppAccount account = AppAccount.getInstance(InspectUtils.context);

        // When the attribute carries no summary, one is built from the DataStore for its time
        // range; with no attribute that range is 0 to 0. This lets the switch read daily on the
        // empty path too.
        DailySummary daily = (attr != null) ? attr.dataHolder : null;
        long start = attr != null ? attr.startTime : 0;
        long end = attr != null ? attr.endTime : 0;
        DataStore dataStore = new DataStore(InspectUtils.context);

        // Groups thousands with the default locale's separator, e.g. 10000 becomes 10,000 in an
        // English locale.
        DecimalFormat groupFormat = new DecimalFormat("#,###,###");
        if (daily == null) {
            daily = DailySummary.create(InspectUtils.userId, InspectUtils.context, dataStore, start, end);
        }

        // Only the calorie page uses the extra detail line and its divider; calorie and heart-rate
        // pages use the second stat line and its separator; all other pages hide all four.
        if (pageType == InspectAttr.PageType.PAGE_COLORIE) {
            detailText.setVisibility(View.VISIBLE);
            detailDivider.setVisibility(View.VISIBLE);
            bottomStatText.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else if (pageType == InspectAttr.PageType.PAGE_HRATE) {
            detailText.setVisibility(View.GONE);
            detailDivider.setVisibility(View.GONE);
            bottomStatText.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            detailText.setVisibility(View.GONE);
            detailDivider.setVisibility(View.GONE);
            bottomStatText.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        // Every day-level refresh starts with the expand arrow and both rows off; only
        // bindHeartRateData turns a row back on.
        setPrimaryVisible(false);
        setRowEnabled(0, false);
        setRowEnabled(1, false);
        // Status codes that the switches below don't map leave this at the N/A string.
        int primaryStatus = R.string.na;

        switch (pageType) {
            case PAGE_STEP: {
                statusIcon.setImageResource(R.drawable.ic_step);

                long totalGoal = account.getStepGoal(InspectUtils.userId);
                long totalSteps = empty ? 0 : daily.getCompareSteps(dataStore);
                // The percentage uses integer math capped at 999, e.g. 7,500 of 10,000 steps gives
                // 75, and 25,000 of 2,000 gives 1250, shown as 999. A non-empty day needs a
                // non-zero goal, since the percentage divides by it. On the empty path the format
                // is filled with 0, and the "0%" it produces is replaced with "--".
                String primary = empty
                        ? getString(R.string.inspect_steps_primary, 0, groupFormat.format(totalGoal))
                        .replace("0%", "--")
                        : getString(R.string.inspect_steps_primary, Math.min(100 * totalSteps / totalGoal, 999), groupFormat.format(totalGoal));
                primaryValue.setText(primary);

                String unit = getString(R.string.unit_steps);
                String secondary = empty ? String.format("-- %s", unit) : String.format("%s %s", groupFormat.format(totalSteps), unit);
                secondaryValue.setText(secondary);

                labelText.setText(R.string.activity_level);

                // Activity level codes 1 to 5 pick a label; any other code keeps N/A.
                switch ((int) daily.getActivityLevel()) {
                    case 1:
                        primaryStatus = R.string.activity_walker;
                        break;
                    case 2:
                        primaryStatus = R.string.activity_runner;
                        break;
                    case 3:
                        primaryStatus = R.string.activity_climber;
                        break;
                    case 4:
                        primaryStatus = R.string.activity_cyclist;
                        break;
                    case 5:
                        primaryStatus = R.string.activity_driver;
                    default:
                        break;
                }

                if (empty) {
                    topStatText.setText("--");
                } else {
                    topStatText.setText(primaryStatus);
                }
                break;
            }
            case PAGE_COLORIE: {
                statusIcon.setImageResource(R.drawable.ic_fire);

                // Goal and total are divided by 1000 for display, so a stored 2,350,000 shows as
                // 2,350. The unscaled total is kept for the active-calorie figure below, and the
                // percentage is computed and capped as on the step page.
                long goalCalories = account.getCalorieGoal(InspectUtils.userId) / 1000;
                long totalCaloriesCal = daily.getCompareCalories(dataStore);
                long totalCalories = totalCaloriesCal / 1000;

                String primary = empty
                        ? getString(R.string.inspect_colories_primary, 0, groupFormat.format(goalCalories)).replace("0%", "--")
                        : getString(R.string.inspect_colories_primary, Math.min(100 * totalCalories / goalCalories, 999), groupFormat.format(goalCalories));
                primaryValue.setText(primary);

                String unit = getString(R.string.unit_calories);
                String secondary = empty ? String.format("-- %s", unit) : String.format("%s %s", groupFormat.format(totalCalories), unit);
                secondaryValue.setText(secondary);

                labelText.setText(R.string.burn_type);
                String unitMins = getString(R.string.unit_mins);
                if (empty) {
                    topStatText.setText(String.format("-- %s", unitMins));
                } else {
                    topStatText.setText(String.format("%d %s", daily.getFatBurnTime(), unitMins));
                }
                String activeLabel = getString(R.string.colorie_active_sub);
                // Calories above the basal rate: for today only the elapsed part of the day counts
                long activityCalories = Math.max(0,
                        totalCaloriesCal
                                - (long) (daily.getBmr() * (DateUtils.isSameDay(DateUtils.toDate(end), Calendar.getInstance().getTime()
                        ) ? (daily.getRecordTime() + daily.getDuration() - daily.getDate()) : 86400L)));
                // Traced for a past day: a total of 2,400,000 with a basal figure of 15, times the
                // 86400 seconds of a full day, subtracts 1,296,000. That leaves 1,104,000, shown
                // as 1,104; results below zero are held at 0 by Math.max.
                if (empty) {
                    detailText.setText(String.format("%s -- %s", activeLabel, unit));
                    bottomStatText.setText(String.format("%s -- %s", activeLabel, unitMins));
                } else {
                    long activeCalories = activityCalories / 1000;
                    detailText.setText(String.format("%s %s %s", activeLabel, groupFormat.format(activeCalories), unit));
                    long activeMinutes = AppUtils.toRoundedUnits(activityCalories);
                    bottomStatText.setText(String.format("%s %d %s", activeLabel, activeMinutes, unitMins));
                }
                break;
            }
            case PAGE_SLEEP: {
                statusIcon.setImageResource(R.drawable.ic_bed_24);
                // getTimeSummary supplies the total minutes; on the empty path, formatDuration(0)
                // has each "0" replaced by "--".
                DailySummary.TimeSummary overall = daily.getTimeSummary();

                primaryValue.setText(R.string.sleep_total);
                String primary = empty ? InspectAttr.formatDuration(0).replace("0", "--") : InspectAttr.formatDuration(overall.totalMinutes);
                secondaryValue.setText(primary);

                labelText.setText(R.string.sleep_quality);
                switch ((int) daily.getSleepQuality()) {
                    case 1:
                        primaryStatus = R.string.sleep_excellent;
                        break;
                    case 2:
                        primaryStatus = R.string.sleep_fair;
                        break;
                    case 3:
                        primaryStatus = R.string.sleep_average;
                        break;
                    case 4:
                        primaryStatus = R.string.sleep_bad;
                        break;
                    case 5:
                        primaryStatus = R.string.sleep_terrible;
                    default:
                        break;
                }
                if (empty) {
                    topStatText.setText("--");
                } else {
                    topStatText.setText(primaryStatus);
                }
                // Quality labels vary in length, so the top stat line is refitted to topGroup's
                // current width.
                updateTopStat();
                break;
            }
            case PAGE_DISTANCE: {
                statusIcon.setImageResource(R.drawable.ic_step);
                // The distance is multiplied by 100 and truncated to a long before
                // formatDistanceLabel, and primaryValue is left blank on this page.
                long totalDistance = (long) (daily.getCompareDistance(dataStore) * 100);
                primaryValue.setText(null);
                String secondary = empty ? InspectAttr.formatDistanceLabel(0).replace("0", "--") : InspectAttr.formatDistanceLabel(totalDistance);
                secondaryValue.setText(secondary);
                labelText.setText(R.string.activity_level);
                switch ((int) daily.getActivityLevel()) {
                    case 1:
                        primaryStatus = R.string.activity_walker;
                        break;
                    case 2:
                        primaryStatus = R.string.activity_runner;
                        break;
                    case 3:
                        primaryStatus = R.string.activity_climber;
                        break;
                    case 4:
                        primaryStatus = R.string.activity_cyclist;
                        break;
                    case 5:
                        primaryStatus = R.string.activity_driver;
                    default:
                        break;
                }
                if (empty) {
                    topStatText.setText("--");
                } else {
                    topStatText.setText(primaryStatus);
                }
                break;
            }
            case PAGE_WEIGHT: {
                primaryValue.setText(R.string.muscle_weight);
                labelText.setText(R.string.disease_risk);

                // Unlike the other pages, this branch builds a fresh summary for start to end and
                // ignores the attribute's holder.
                DailySummary weightSummary = DailySummary.create(InspectUtils.userId, InspectUtils.context, dataStore, start, end);
                float weightValue = weightSummary.getWeight();

                // A weight of exactly -1 is shown as N/A with the waiting icon, skipping the BMI
                // icon and risk lookup.
                if (weightValue == -1) {
                    secondaryValue.setText(R.string.na);
                    topStatText.setText(R.string.na);
                    statusIcon.setImageResource(R.drawable.ic_wait);
                } else {
                    String secondary;
                    if (empty) {
                        statusIcon.setImageResource(R.drawable.ic_wait);
                        secondary = InspectAttr.formatWeightLabel(0).replace("0", "--");
                    } else {
                        float bmiValue = weightSummary.getBmi();
                        // The BMI picks the status icon, and the weight is multiplied by 1000 and
                        // truncated to int before formatting, e.g. 72.5 becomes 72500.
                        statusIcon.setImageResource(DigitDialView.pickIconForSize(bmiValue));
                        int weightGrams = (int) (weightValue * 1000);
                        secondary = InspectAttr.formatWeightLabel(weightGrams);
                    }
                    secondaryValue.setText(secondary);

                    setPrimaryVisible(false);

                    // With a BMI category outside 1 to 4, riskStatus stays R.string.na.
                    int riskStatus = R.string.na;
                    int riskCategory = weightSummary.getBmiCategory();
                    switch (riskCategory) {
                        case 1:
                            riskStatus = R.string.weight_underweight;
                            break;
                        case 2:
                            riskStatus = R.string.weight_normal;
                            break;
                        case 3:
                            riskStatus = R.string.weight_overweight;
                            break;
                        case 4:
                            riskStatus = R.string.weight_obese;
                        default:
                            break;
                    }
                    if (empty) {
                        topStatText.setText("--");
                    } else {
                        topStatText.setText(riskStatus);
                    }
                }
                break;
            }
            case PAGE_HRATE: {
                // Kept in the field because bindHeartRateData and the second-row click read it;
                // other pages leave the field unchanged.
                inspectAttr = attr;
                bindHeartRateData();
                break;
            }
            // Pages with no branch here, such as PAGE_DURATION, keep only the reset done above
            // plus the page icon.
            default:
                break;
        }

        // Set last, after the empty path cleared it, so the icon matches pageType whenever a
        // day-level refresh completes.
        pageIcon.setImageResource(InspectAttr.pageIconRes(pageType));
    }

    @Override
    public void onNegative(int id) {
        InspectAttr.dialogShown = false;
    }

    /**
     * Attribute changes are not acted on here; the pane updates through refreshContent instead.
     */
    @Override
    protected void onAttrChanged(InspectAttr attr) {
    }

    @Override
    public void onClick(View view) {
        // Ignored when the parent fragment is gone. Otherwise the shared dialog flag is raised
        // before the parent handles the tap, and the dialog callbacks lower it again.
        if (view == mainContainer) {
            InspectFragment fragment = getInspectFragment();
            if (fragment == null) {
                return;
            }

            InspectAttr.dialogShown = true;

            DataStore dataStore = new DataStore(InspectUtils.context);
            long start = (int) fragment.getStartTime();
            long end = fragment.getEndTime();
            DailySummary.create(InspectUtils.userId, InspectUtils.context, dataStore, start, end).getWeight();
            fragment.onBottomPaneClicked();
            return;
        }
        // Second-row taps are ignored until heart-rate data has been bound through refreshContent.
        if (view == secondGroup) {
            if (inspectAttr == null) {
                return;
            }
            if (!dirty) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The page type has to be read from the parent before inflating, since it decides which
        // layout is used.
        pageType = getInspectFragment().pageType;

        int layoutId;
        switch (pageType) {
            case PAGE_STEP:
            case PAGE_COLORIE:
            case PAGE_SLEEP:
            case PAGE_DURATION:
            case PAGE_DISTANCE:
            case PAGE_WEIGHT:
                layoutId = R.layout.inspect_bottom_pane;
                break;
            case PAGE_HRATE:
                layoutId = R.layout.inspect_bottom_pane_heart_rate;
                break;
            default:
                layoutId = 0;
                break;
        }

        View view = inflater.inflate(layoutId, container, false);

        mainContainer = (ViewGroup) view.findViewById(R.id.inspect_bottom_main);
        firstGroup = (ViewGroup) view.findViewById(R.id.inspect_bottom_first);
        secondGroup = (ViewGroup) view.findViewById(R.id.inspect_bottom_second);

        // Setting the listener also makes mainContainer clickable until a day-level refresh calls
        // setPrimaryVisible.
        mainContainer.setOnClickListener(this);
        if (secondGroup != null) {
            secondGroup.setOnClickListener(this);
        }

        pageIcon = (ImageView) view.findViewById(R.id.inspect_bottom_icon_left);
        primaryValue = (TextView) view.findViewById(R.id.inspect_bottom_value0);
        secondaryValue = (TextView) view.findViewById(R.id.inspect_bottom_value1);
        expandIcon = (ImageView) view.findViewById(R.id.inspect_bottom_expand);
        detailText = (TextView) view.findViewById(R.id.inspect_bottom_info);
        detailDivider = view.findViewById(R.id.inspect_bottom_info_bg);
        statusIcon = (ImageView) view.findViewById(R.id.inspect_bottom_icon_right);
        topGroup = (ViewGroup) view.findViewById(R.id.inspect_bottom_stats);
        // Text cannot be fitted before the stats group has a width, so this listener runs once
        // after the first layout, removes itself and fits both stat lines.
        topGroup.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                topGroup.removeOnLayoutChangeListener(this);
                updateTopStat();
                updateBottomStat();
            }
        });
        labelText = (TextView) view.findViewById(R.id.inspect_bottom_info0);
        topStatText = (TextView) view.findViewById(R.id.inspect_bottom_message0);
        bottomStatText = (TextView) view.findViewById(R.id.inspect_bottom_message1);
        separator = view.findViewById(R.id.inspect_bottom_separator);
        subtitleText = (TextView) view.findViewById(R.id.inspect_bottom_footer);
        footerDivider = view.findViewById(R.id.inspect_bottom_footer_bg);
        firstIcon = (ImageView) view.findViewById(R.id.inspect_bottom_left);
        secondStatusIcon = (ImageView) view.findViewById(R.id.inspect_bottom_icon_mid);

        averageGroup = (ViewGroup) view.findViewById(R.id.inspect_bottom_hr_stats);
        // Only layouts that contain the average stats group get the same one-shot fitting for the
        // average line.
        if (averageGroup != null) {
            averageGroup.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    averageGroup.removeOnLayoutChangeListener(this);
                    updateAverage();
                }
            });
        }
        titleText = (TextView) view.findViewById(R.id.inspect_bottom_title);
        maxText = (TextView) view.findViewById(R.id.inspect_bottom_info1);
        averageText = (TextView) view.findViewById(R.id.inspect_bottom_info2);

        secondaryIcon = (ImageView) view.findViewById(R.id.inspect_bottom_right);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the base class's current attribute each time the fragment resumes, so the
        // pane matches the latest selection.
        refreshContent(currentAttr);
    }
}
