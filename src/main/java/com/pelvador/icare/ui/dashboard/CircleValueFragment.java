/*
 * Displays a value and a NoBMR value, and animates a circle to the value's percent of a target.
 * setValues computes the percent, writes both texts, gives the circle its integer percent and
 * starts an angle animation. It must run after onCreateView has found the views. The value, NoBMR
 * value and percent are kept in the saved bundle across recreation.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

public class CircleValueFragment extends Fragment {
    private static final String TAG = "i";
    private View mRootView;
    private DashboardCircleView mCircleView;
    private int mPercentage;
    private TextView mValueText;
    private TextView mValueNoBMRText;
    private long mValue;
    private long mValueNoBMR;

    public static CircleValueFragment newInstance() {
        CircleValueFragment f = new CircleValueFragment();
        f.setArguments(new Bundle());
        return f;
    }

    public void setValues(long value, long valueNoBMR, int target) {
        // The percentage is already scaled to 0 to 100: value 500 and target 2000 give 25. A
        // target of 0 gives Infinity, or NaN when value is also 0.
        float percentage = ((float)value / (float)target) * 100;
        // The sweep is capped at a full turn: 25 percent gives 90 degrees and 150 percent gives
        // 360. NaN fails the comparison and stays NaN, and the int cast below turns it into an
        // angle of 0.
        float animPercent = (percentage > 100)?
                360: (percentage * 360) / 100;
        mValue = value;
        mValueNoBMR = valueNoBMR;
        // The cast truncates, so 33.9 percent is stored as 33.
        mPercentage = (int) percentage;
        // keep the shown percentage to three digits
        if (mPercentage > 999) {
            mPercentage = 999;
        }
        DecimalFormat mDf = new DecimalFormat("#,###,###");
        mValueNoBMRText.setText(String.format("%s", mDf.format(mValueNoBMR)));
        mValueText.setText(String.format("%s", mDf.format(mValue)));
        // The circle gets the capped integer percent, and the animation below gets the angle in
        // degrees.
        mCircleView.setPercentage(mPercentage);
        CircleAngleAnimation ba = new CircleAngleAnimation(mCircleView, (int) animPercent);
        ba.setDuration(1000);
        mCircleView.startAnimation(ba);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361856, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            mValueNoBMR = savedInstanceState.getLong("m_valueNoBMR");
            mPercentage = savedInstanceState.getInt("m_percentage");
        }
        mCircleView = (DashboardCircleView) mRootView.findViewById(2131230840);
        mValueText = (TextView) mRootView.findViewById(2131231176);
        mValueNoBMRText = (TextView) mRootView.findViewById(2131231177);
        DecimalFormat mDf = new DecimalFormat("#,###,###");
        // Only the main value is written on recreation, so the NoBMR text and the circle keep
        // their layout defaults until setValues runs.
        mValueText.setText(mDf.format(mValue));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("m_value", mValue);
        outState.putLong("m_valueNoBMR", mValueNoBMR);
        outState.putInt("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
