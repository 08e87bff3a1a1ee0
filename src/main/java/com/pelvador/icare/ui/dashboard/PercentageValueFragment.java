/*
 * Displays a value and a NoBMR value, and animates a percentage text toward the value's percent of
 * a target. setValues stores the numbers, formats the texts and starts the animation. It needs the
 * views from onCreateView, so it must be called after that. The value, NoBMR value and percent are
 * saved and restored under the same three keys.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

public class PercentageValueFragment extends Fragment {
    private static final String TAG = "k";
    private View mRootView;
    private DashboardPercentageTextView mPercentageView;
    private int mPercentage;
    private TextView mValueText;
    private TextView mValueNoBMRText;
    private long mValue;
    private long mValueNoBMR;

    public static PercentageValueFragment newInstance() {
        PercentageValueFragment f = new PercentageValueFragment();
        f.setArguments(new Bundle());
        return f;
    }

    public void setValues(long value, long valueNoBMR, int target) {
        // With value 1234 and target 1000 the percentage is 123.4, which becomes 123 after the
        // cast. A target of 0 gives Infinity, which the cap turns into 999.
        float percentage = ((float) value / target) * 100;
        mValue = value;
        mValueNoBMR = valueNoBMR;
        mPercentage = (int) percentage;
        // keep the shown percentage to three digits
        if (mPercentage > 999) {
            mPercentage = 999;
        }
        DecimalFormat mDf = new DecimalFormat("#,###,###");
        mValueNoBMRText.setText(String.format("%s", mDf.format(mValueNoBMR)));
        mValueText.setText(String.format("%s", mDf.format(mValue)));
        // Unlike the bar and circle panels, this animation receives the capped integer percent
        // itself, so a computed 1500 animates to 999.
        PercentageAnimation ba = new PercentageAnimation(mPercentageView, mPercentage);
        ba.setDuration(1000);
        mPercentageView.startAnimation(ba);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361858, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            mValueNoBMR = savedInstanceState.getLong("m_valueNoBMR");
            mPercentage = savedInstanceState.getInt("m_percentage");
        }
        mValueText = (TextView) mRootView.findViewById(2131231176);
        mValueNoBMRText = (TextView) mRootView.findViewById(2131231177);
        mPercentageView = (DashboardPercentageTextView) mRootView.findViewById(2131231173);
        DecimalFormat mDf = new DecimalFormat("#,###,###");
        // The percentage view is not refreshed from the restored state here; it waits for
        // setValues.
        mValueText.setText(mDf.format(mValue));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The percent is saved after capping, so a restored value is never above 999.
        outState.putLong("m_value", mValue);
        outState.putLong("m_valueNoBMR", mValueNoBMR);
        outState.putInt("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
