/*
 * Shows one day's sleep as total hours and minutes, deep plus REM hours and minutes, a quality
 * percentage, and a bar animated to that percentage. Data arrives either through setSleepData from
 * a DailySummary.TimeSummary or from the saved bundle. Both paths end in updateViews, which
 * rewrites every text and restarts the bar animation. Because updateViews touches the views,
 * setSleepData must not be called before onCreateView has found them.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.ilib.chart.DailySummary;

public class SleepBarFragment extends Fragment {
    private static final String TAG = "r";
    private View mRootView;
    private DashboardBarView mBarView;
    private long mTotalSleepMin;
    private long mDeepSleepMin;
    private long mRemSleepMin;
    private long mPercentage;
    private TextView mTotalHoursText;
    private TextView mTotalMinutesText;
    private TextView mSleepHoursText;
    private TextView mSleepMinutesText;
    private TextView mPercentText;

    public static SleepBarFragment newInstance() {
        SleepBarFragment f = new SleepBarFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * Minutes are split with integer division and remainder: 135 total minutes gives 2 and 15.
     */
    private void updateViews() {
        float pct = mPercentage;
        int totalHours = (int) (mTotalSleepMin / 60);
        int totalMinutes = (int) (mTotalSleepMin % 60);
        mTotalHoursText.setText(String.format("%d", totalHours));
        mTotalMinutesText.setText(String.format("%d", totalMinutes));
        // deep and REM sleep together
        int sleepHours = (int) ((mDeepSleepMin + mRemSleepMin) / 60);
        int sleepMinutes = (int) ((mDeepSleepMin + mRemSleepMin) % 60);
        mSleepHoursText.setText(String.format("%d", sleepHours));
        mSleepMinutesText.setText(String.format("%d", sleepMinutes));
        // The percent text is not capped, so a quality of 120 shows 120% while the bar receives
        // 1.2.
        mPercentText.setText(String.format("%d%%", (int) mPercentage));
        // The bar gets the percentage as a ratio from 0 to 1.
        BarProgressAnimation ba = new BarProgressAnimation(mBarView, pct / 100);
        ba.setDuration(1000);
        mBarView.startAnimation(ba);
    }

    public void setSleepData(DailySummary.TimeSummary s) {
        // A null summary sets every field to zero, so the panel shows zeros and 0% and animates
        // the bar to 0 instead of keeping the earlier numbers.
        if(s == null) {
            mTotalSleepMin = 0; mDeepSleepMin = 0; mRemSleepMin = 0; mPercentage = 0;
        } else {
            mTotalSleepMin = s.totalMinutes; mDeepSleepMin = s.deepMinutes; mRemSleepMin = s.remMinutes; mPercentage = s.qualityPercent;
        }
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361865, container, false);
        mBarView = (DashboardBarView) mRootView.findViewById(2131230758);
        if(savedInstanceState != null) {
            mTotalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
            mDeepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
            mRemSleepMin = savedInstanceState.getLong("m_remSleepMin");
            // The percentage is a long here, unlike the int percent in the value panels, so it is
            // read with getLong to match onSaveInstanceState.
            mPercentage = savedInstanceState.getLong("m_percentage");
        }
        mTotalHoursText = (TextView) mRootView.findViewById(2131231174);
        mTotalMinutesText = (TextView) mRootView.findViewById(2131231175);
        mSleepHoursText = (TextView) mRootView.findViewById(2131231171);
        mSleepMinutesText = (TextView) mRootView.findViewById(2131231172);
        mPercentText = (TextView) mRootView.findViewById(2131231173);
        // All five text views and the bar must be found before this call. It shows restored values
        // right away, or zeros on first creation, without waiting for setSleepData.
        updateViews();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("m_totalSleepMin", mTotalSleepMin);
        outState.putLong("m_deepSleepMin", mDeepSleepMin);
        outState.putLong("m_remSleepMin", mRemSleepMin);
        outState.putLong("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
