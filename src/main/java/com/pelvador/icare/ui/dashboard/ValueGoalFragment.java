/*
 * Shows the slash-joined goal label and keeps a value and a percentage across recreation in the
 * saved-state bundle. onCreateView restores m_value and m_percentage and then sets the label.
 * onSaveInstanceState writes both keys back.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ValueGoalFragment extends Fragment {
    private static final String TAG = "l";
    private View mRootView;
    private TextView mGoalText;
    private int mPercentage;
    private long mValue;

    public static ValueGoalFragment newInstance() {
        ValueGoalFragment f = new ValueGoalFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361859, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            // The percentage is an int here, so it is read with getInt to match putInt in
            // onSaveInstanceState.
            mPercentage = savedInstanceState.getInt("m_percentage");
        }
        mGoalText = (TextView) mRootView.findViewById(2131231176);
        // With strings A and B the label reads A/B.
        String text = String.format("%s/%s", getString(2131558668), getString(2131559028));
        mGoalText.setText(text);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing else in this class assigns these fields, so they are saved as restored, or as
        // zero on first creation.
        outState.putLong("m_value", mValue);
        outState.putInt("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
