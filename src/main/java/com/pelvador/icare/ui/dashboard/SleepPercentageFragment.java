/*
 * Shows one day's sleep as total hours and minutes, deep plus REM hours and minutes, and the
 * quality percentage as text in a percentage view. It has no animation. setSleepData, or a saved
 * bundle on recreation, fills four long fields, and updateViews writes them out. Because
 * updateViews needs the views from onCreateView, setSleepData must come after it.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.ilib.chart.DailySummary;

public class SleepPercentageFragment extends Fragment {
    private static final String TAG = "s";
    private View mRootView;
    private DashboardPercentageTextView mPercentageView;
    private long mTotalSleepMin;
    private long mDeepSleepMin;
    private long mRemSleepMin;
    private long mPercentage;
    private TextView mTotalHoursText;
    private TextView mTotalMinutesText;
    private TextView mSleepHoursText;
    private TextView mSleepMinutesText;

    public static SleepPercentageFragment newInstance() {
        SleepPercentageFragment f = new SleepPercentageFragment();
        f.setArguments(new Bundle());
        return f;
    }

    private void updateViews() {
        float percentage = mPercentage;
        // Integer division and remainder split 135 minutes into 2 and 15.
        int totalHours = (int) (mTotalSleepMin / 60);
        int totalMinutes = (int) (mTotalSleepMin % 60);
        mTotalHoursText.setText(String.format("%d", totalHours));
        mTotalMinutesText.setText(String.format("%d", totalMinutes));
        // deep and REM sleep together
        int sleepHours = (int) ((mDeepSleepMin + mRemSleepMin) / 60);
        int sleepMinutes = (int) ((mDeepSleepMin + mRemSleepMin) % 60);
        mSleepHoursText.setText(String.format("%d", sleepHours));
        mSleepMinutesText.setText(String.format("%d", sleepMinutes));
        // The percentage is written uncapped, so a quality of 120 reads 120%.
        mPercentageView.setText(String.format("%d%%", (int) mPercentage));
    }

    public void setSleepData(DailySummary.TimeSummary summary) {
        if (summary == null) {
            // A null summary sets everything to zero, so the panel shows zeros and 0%.
            mTotalSleepMin = 0; mDeepSleepMin = 0; mRemSleepMin = 0; mPercentage = 0;
        } else {
            mTotalSleepMin = summary.totalMinutes; mDeepSleepMin = summary.deepMinutes; mRemSleepMin = summary.remMinutes; mPercentage = summary.qualityPercent;
        }
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361866, container, false);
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
        mPercentageView = (DashboardPercentageTextView) mRootView.findViewById(2131231173);
        // All views are found above, so the restored values, or zeros on first creation, appear at
        // once.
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
        // Saved as longs, matching the getLong reads in onCreateView.
        outState.putLong("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
