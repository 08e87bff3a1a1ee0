/*
 * Shows a value as grouped digits next to an animated percentage text view. newInstance creates
 * the fragment, setValues fills it once the view exists, and the value and target survive
 * recreation through the saved-state bundle. On recreation, onCreateView replays setValues
 * whenever both numbers are non-zero.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.R;

import java.text.DecimalFormat;

public class DashboardPercentageFragment extends Fragment {
    private static final String TAG = "w";

    private View rootView;
    private TextView valueText;
    private DashboardPercentageTextView percentageView;
    private long value = 0;
    private long target = 0;

    public static DashboardPercentageFragment newInstance() {
        DashboardPercentageFragment f = new DashboardPercentageFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public void setValues(long v, long t) {
        // Example: 250 of 200 gives 125%, which is under the cap of 999. That is animated as 125,
        // truncated to an int.
        float percent = (float) v / t * 100;
        float percentageOut = (percent > 999) ? 999 : percent;

        DecimalFormat decim = new DecimalFormat("#,###,###");
        valueText.setText(decim.format(v));

        // The animation drives the percentage view to its final number over one second.
        PercentageAnimation animation = new PercentageAnimation(percentageView, (int) percentageOut);
        animation.setDuration(1000);
        percentageView.startAnimation(animation);

        // The raw pair is stored, not the clamped percent, so a replay recomputes the same output.
        value = v;
        target = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_percentage_dashbaord, container, false);

        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            target = savedInstanceState.getLong("m_target");
        }

        valueText = (TextView) rootView.findViewById(R.id.board_text_value);
        percentageView = (DashboardPercentageTextView) rootView.findViewById(R.id.board_text_percent);

        // With a zero value or target, only the value text is written and no animation runs.
        if (value != 0 && target != 0) {
            setValues(value, target);
        } else {
            DecimalFormat decim = new DecimalFormat("#,###,###");
            valueText.setText(decim.format(value));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back under the same keys in onCreateView.
        outState.putLong("m_value", value);
        outState.putLong("m_target", target);
        super.onSaveInstanceState(outState);
    }
}
