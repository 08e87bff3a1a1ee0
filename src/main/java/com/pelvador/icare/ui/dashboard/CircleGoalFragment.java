/*
 * Shows the same slash-joined goal label as the other goal panels, in a layout that also holds a
 * circle view, and keeps a value, a NoBMR value and a percentage across recreation. onCreateView
 * restores those three fields before it looks up its views. onSaveInstanceState writes them back
 * under the same keys.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.common.R;

public class CircleGoalFragment extends Fragment {
    private static final String TAG = "m";
    private View mRootView;
    private DashboardCircleView mCircleView;
    private long mValue;
    private long mValueNoBMR;
    private int mPercentage;

    public static CircleGoalFragment newInstance() {
        CircleGoalFragment f = new CircleGoalFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361860, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            mValueNoBMR = savedInstanceState.getLong("m_valueNoBMR");
            mPercentage = savedInstanceState.getInt("m_percentage");
        }
        mCircleView = (DashboardCircleView) mRootView.findViewById(2131230841);
        // This title view is found with an id from the imported R class rather than a numeric id,
        // so that id has to exist in this layout or setText below fails on null.
        TextView mBarGoalText = (TextView) mRootView.findViewById(R.id.title);
        String text = String.format("%s/%s", getString(2131558668), getString(2131559028));
        mBarGoalText.setText(text);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing else in this class assigns these fields, so they are saved exactly as they were
        // restored, or as zero on first creation.
        outState.putLong("m_value", mValue);
        outState.putLong("m_valueNoBMR", mValueNoBMR);
        outState.putInt("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
