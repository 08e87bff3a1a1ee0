/*
 * Shows one day's sleep as total hours and minutes and deep plus REM hours and minutes, plus a
 * circle animated to the quality percentage. Data comes from setSleepData, or from the saved
 * bundle on recreation. Both paths call updateViews, which writes the texts, sets the circle's
 * percentage and restarts its angle animation. updateViews uses the views found in onCreateView,
 * so setSleepData must come after it.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.ilib.chart.DailySummary;

public class SleepCircleFragment extends Fragment {
    private static final String TAG = "q";
    private View mRootView;
    private DashboardCircleView mCircleView;
    private long mTotalSleepMin;
    private long mDeepSleepMin;
    private long mRemSleepMin;
    private long mPercentage;
    private TextView mTotalHoursText;
    private TextView mTotalMinutesText;
    private TextView mSleepHoursText;
    private TextView mSleepMinutesText;

    public static SleepCircleFragment newInstance() {
        SleepCircleFragment f = new SleepCircleFragment();
        f.setArguments(new Bundle());
        return f;
    }

    private void updateViews() {
        float percentage = mPercentage;
        // The sweep is capped at 360 degrees; the circle's text gets the raw percentage.
        float animPercent = (percentage > 100)?
                360: (percentage/100) * 360;
        // 135 total minutes splits into 2 hours and 15 minutes by division and remainder.
        int totalHours = (int) (mTotalSleepMin / 60);
        int totalMinutes = (int) (mTotalSleepMin % 60);
        mTotalHoursText.setText(String.format("%d", totalHours));
        mTotalMinutesText.setText(String.format("%d", totalMinutes));
        // deep and REM sleep together
        int sleepHours = (int) ((mDeepSleepMin + mRemSleepMin) / 60);
        int sleepMinutes = (int) ((mDeepSleepMin + mRemSleepMin) % 60);
        mSleepHoursText.setText(String.format("%d", sleepHours));
        mSleepMinutesText.setText(String.format("%d", sleepMinutes));
        mCircleView.setPercentage((int) mPercentage);
        CircleAngleAnimation ba = new CircleAngleAnimation(mCircleView, (int) animPercent);
        ba.setDuration(1000);
        mCircleView.startAnimation(ba);
    }

    public void setSleepData(DailySummary.TimeSummary summary) {
        if(summary == null) {
            // A null summary zeroes all four fields, so the circle animates to 0 degrees and every
            // text shows 0.
            mTotalSleepMin = 0; mDeepSleepMin = 0; mRemSleepMin = 0; mPercentage = 0;
        } else {
            mTotalSleepMin = summary.totalMinutes; mDeepSleepMin = summary.deepMinutes; mRemSleepMin = summary.remMinutes; mPercentage = summary.qualityPercent;
        }
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361864, container, false);
        // The circle is found before the restore, and the four text views are found after it, but
        // all of them must exist before updateViews runs below.
        mCircleView = (DashboardCircleView) mRootView.findViewById(2131230842);
        if(savedInstanceState != null) {
            mTotalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
            mDeepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
            mRemSleepMin = savedInstanceState.getLong("m_remSleepMin");
            mPercentage = savedInstanceState.getLong("m_percentage");
        }
        mTotalHoursText = (TextView) mRootView.findViewById(2131231174);
        mTotalMinutesText = (TextView) mRootView.findViewById(2131231175);
        mSleepHoursText = (TextView) mRootView.findViewById(2131231171);
        mSleepMinutesText = (TextView) mRootView.findViewById(2131231172);
        // Draws the restored or zero state at once, so the panel is filled before any setSleepData
        // call.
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
        // The keys match the getLong calls in onCreateView, and all four values are longs.
        outState.putLong("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
