/*
 * Shows a goal label made of two string resources joined by a slash, and carries a value and a
 * target across recreation in the saved-state bundle. onCreateView reads any saved m_value and
 * m_target before it writes the label. onSaveInstanceState writes the same two keys, so the key
 * names in both methods must stay in step.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BarGoalFragment extends Fragment {
    private static final String TAG = "n";
    private View mRootView;
    DashboardBarView mBarView;
    private long mValue = 0;
    private long mTarget = 0;
    private TextView mGoalText;

    public static BarGoalFragment newInstance() {
        BarGoalFragment f = new BarGoalFragment();
        // The arguments bundle is empty; the numbers travel only through the saved-instance
        // bundle.
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361861, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            mTarget = savedInstanceState.getLong("m_target");
        }
        mGoalText = (TextView) mRootView.findViewById(2131231176);
        mBarView = (DashboardBarView) mRootView.findViewById(2131230759);
        // The label has the form first/second: with strings A and B it reads A/B.
        String mString = String.format("%s/%s", getString(2131558668), getString(2131559028));
        mGoalText.setText(mString);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("m_value", mValue);
        outState.putLong("m_target", mTarget);
        super.onSaveInstanceState(outState);
    }
}
