/*
 * Shows a value against a target as grouped digits and a circle whose swept angle and percentage
 * follow the ratio. newInstance builds it, and setValues draws once the view exists. The pair is
 * saved in the instance state and replayed from onCreateView after the view is recreated.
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

public class DashboardCircleFragment extends Fragment {
    private static final String TAG = "u";

    private View rootView;
    private TextView valueText;
    DashboardCircleView circleView;
    private long value = 0;
    private long target = 0;

    public static DashboardCircleFragment newInstance() {
        DashboardCircleFragment f = new DashboardCircleFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public void setValues(long v, long t) {
        // Percent maps onto 360 degrees, so 1 of 4 gives 25% and 90 degrees. Each output is
        // clamped separately: 3 of 2 gives 150% shown as 150, while the angle of 540 is held at a
        // full 360.
        float percent = (float) v / t * 100;
        float degree = percent * 360.0f / 100;
        float percentOut = (percent > 999) ? 999 : percent;
        float degreeOut = (degree > 360) ? 360 : degree;

        // The percentage is truncated to an int, so 33.9% is passed as 33.
        circleView.setPercentage((int) percentOut);

        // Animates the arc over one second up to the clamped angle.
        CircleAngleAnimation animation = new CircleAngleAnimation(circleView, (int) degreeOut);
        animation.setDuration(1000);
        circleView.startAnimation(animation);

        DecimalFormat decim = new DecimalFormat("#,###,###");

        valueText.setText(decim.format(v));

        // Stored so the pair survives a configuration change through onSaveInstanceState.
        value = v;
        target = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_circle_dashbaord, container, false);
        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            target = savedInstanceState.getLong("m_target");
        }

        valueText = (TextView) rootView.findViewById(R.id.board_text_value);
        circleView = (DashboardCircleView) rootView.findViewById(R.id.dashboard_plane);

        // A zero value or target skips setValues and leaves the circle as inflated, setting only
        // the value text.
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
        // Keys shared with the restore in onCreateView.
        outState.putLong("m_value", value);
        outState.putLong("m_target", target);
        super.onSaveInstanceState(outState);
    }
}
