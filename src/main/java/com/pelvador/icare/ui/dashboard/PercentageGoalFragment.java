/*
 * Shows the slash-joined goal label in a layout that holds a percentage text view, and keeps a
 * value and a target in the saved-state bundle. onCreateView restores m_value and m_target before
 * it looks up its views and sets the label. onSaveInstanceState writes the same keys back.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PercentageGoalFragment extends Fragment {
    private static final String TAG = "o";
    private View mRootView;
    private DashboardPercentageTextView mPercentageView;
    private TextView mGoalText;
    private long mValue = 0;
    private long mTarget = 0;

    public static PercentageGoalFragment newInstance() {
        PercentageGoalFragment f = new PercentageGoalFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361862, container, false);
        if(savedInstanceState != null) {
            mValue = savedInstanceState.getLong("m_value");
            mTarget = savedInstanceState.getLong("m_target");
        }
        mGoalText = (TextView) mRootView.findViewById(2131231176);
        // The percentage view is looked up, but this class never gives it text, so it shows
        // whatever the layout defines.
        mPercentageView = (DashboardPercentageTextView) mRootView.findViewById(2131231173);
        String str = String.format("%s/%s", getString(2131558668), getString(2131559028));
        mGoalText.setText(str);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are saved as longs, so the restore must read them with getLong.
        outState.putLong("m_value", mValue);
        outState.putLong("m_target", mTarget);
        super.onSaveInstanceState(outState);
    }
}
