/*
 * Shows a value against a target as grouped digits, a percentage text and an animated bar. A
 * caller creates it with newInstance and, once the view exists, passes the pair to setValues. The
 * pair is kept in fields, written to the saved state and replayed when the view is rebuilt.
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

public class DashboardBarFragment extends Fragment {
    private static final String TAG = "v";

    private View rootView;
    private TextView valueText;
    private TextView percentText;
    DashboardBarView barView;
    private long value = 0;
    private long target = 0;

    public static DashboardBarFragment newInstance() {
        DashboardBarFragment f = new DashboardBarFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    /**
     * Progress is v over t as a float, so 750 of 1000 gives 0.75 and the text "75%". The bar
     * animates to the unclamped progress while only the text is capped. Must run after
     * onCreateView, because it uses the views found there.
     */
    public void setValues(long v, long t) {
        float progress = (float) v / t;
        float percent = 100 * progress;
        // Caps the shown percentage at 999, so 15000 of 1000 reads "999%" rather than "1500%".
        float barPercent = (percent > 999) ? 999 : percent;

        BarProgressAnimation animation = new BarProgressAnimation(barView, progress);
        animation.setDuration(1000);
        barView.startAnimation(animation);

        // Groups digits in the default locale, so 1234567 shows as 1,234,567 where a comma is the
        // separator.
        DecimalFormat decim = new DecimalFormat("#,###,###");

        valueText.setText(decim.format(v));
        percentText.setText(String.format("%d%%", (int) barPercent));

        // Kept after drawing so onSaveInstanceState can store the last pair shown.
        value = v;
        target = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bar_dashbaord, container, false);
        // Restores the pair before the views are looked up, so it can be replayed into the new
        // views below.
        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            target = savedInstanceState.getLong("m_target");
        }

        valueText = (TextView) rootView.findViewById(R.id.board_text_value);
        percentText = (TextView) rootView.findViewById(R.id.board_text_percent);
        barView = (DashboardBarView) rootView.findViewById(R.id.dashboard_bar);

        // Replays only when both numbers are non-zero. Otherwise only the value text is set and
        // the bar and percentage keep their layout defaults.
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
        // These keys must match the ones read back in onCreateView.
        outState.putLong("m_value", value);
        outState.putLong("m_target", target);
        super.onSaveInstanceState(outState);
    }
}
