/*
 * Displays a value, a NoBMR value and the value's percent of a target, and animates a bar toward
 * that share. The host calls setValues to push new numbers, but only after onCreateView has run,
 * because setValues writes straight to the text views and the bar looked up there. The three
 * fields are saved under m_value, m_valueNoBMR and m_percentage and read back when the view is
 * rebuilt.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

public class BarValueFragment extends Fragment {
    private static final String TAG = "j";
    private View mRootView;
    private DashboardBarView mBarView;
    private TextView mValueText;
    private TextView mValueNoBMRText;
    private TextView mPercentText;
    private long mValue;
    private long mValueNoBMR;
    private int mPercentage;

    public static BarValueFragment newInstance() {
        BarValueFragment f = new BarValueFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * The ratio uses float division, so a target of 0 gives Infinity, or NaN when value is also 0.
     * The int cast turns Infinity into Integer.MAX_VALUE, which the cap below lowers to 999, and
     * turns NaN into 0. Example: value 1500 and target 2000 give a ratio of 0.75, mPercentage 75
     * and the text 75%.
     */
    public void setValues(long value, long valueNoBMR, int target) {
        float percentage = ((float) value / target);
        mValue = value;
        mValueNoBMR = valueNoBMR;
        mPercentage = (int) (percentage * 100);
        // keep the shown percentage to three digits
        if (mPercentage > 999) {
            mPercentage = 999;
        }
        // Thousands are grouped with the default locale's separator and no fraction digits are
        // printed, so 1234567 shows as 1,234,567.
        DecimalFormat mDf = new DecimalFormat("#,###,###");
        mValueNoBMRText.setText(String.format("%s", mDf.format(mValueNoBMR)));
        mValueText.setText(String.format("%s", mDf.format(mValue)));
        mPercentText.setText(String.format("%d%%", mPercentage));
        // The bar animation receives the raw ratio, 0.75 in the example, not the capped integer
        // percent, and runs for one second.
        BarProgressAnimation ba = new BarProgressAnimation(mBarView, percentage);
        ba.setDuration(1000);
        mBarView.startAnimation(ba);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361857, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            mValueNoBMR = savedInstanceState.getLong("m_valueNoBMR");
            mPercentage = savedInstanceState.getInt("m_percentage");
        }
        mBarView = (DashboardBarView) mRootView.findViewById(2131230757);
        mValueText = (TextView) mRootView.findViewById(2131231176);
        mValueNoBMRText = (TextView) mRootView.findViewById(2131231177);
        mPercentText = (TextView) mRootView.findViewById(2131231173);
        DecimalFormat mDf = new DecimalFormat("#,###,###");
        // Only the main value text is restored here, so the percentage and the bar stay at their
        // layout state until setValues runs.
        mValueText.setText(mDf.format(mValue));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the values setValues last stored, and the keys must match the ones read in
        // onCreateView.
        outState.putLong("m_value", mValue);
        outState.putLong("m_valueNoBMR", mValueNoBMR);
        outState.putInt("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
