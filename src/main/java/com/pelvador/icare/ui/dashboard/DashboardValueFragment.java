/*
 * Shows a value as grouped digits, a percentage text and a gauge drawable built from a nine-patch
 * background and a bitmap. Unlike the other dashboard fragments, it saves the computed percentage
 * rather than the target. It rebuilds the gauge on every onCreateView and stops the gauge's
 * animation when the view goes away.
 */
package com.pelvador.icare.ui.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.GaugeDrawable;
import com.pelvador.icare.util.DensityUtil;

import java.text.DecimalFormat;

public class DashboardValueFragment extends Fragment {
    private static final String TAG = "t";
    private View rootView;
    private TextView valueText;
    private TextView percentText;
    private GaugeDrawable gaugeDrawable;
    private long value = 0;
    /**
     * Holds the percentage as shown in the text, already truncated and capped at 999.
     */
    private int percentage = 0;

    public static DashboardValueFragment newInstance() {
        DashboardValueFragment f = new DashboardValueFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Two clamps are applied: the gauge gets at most 100, and the text gets at most 999. For
     * example, 1500 of 1000 gives 150, so the gauge is full while the text reads "150%". Must run
     * after onCreateView has created the views and the gauge.
     */
    public void setValues(long v, long t) {
        float percent = (float) v / t * 100;
        float percentOut = (percent > 100) ? 100 : percent;
        value = v;
        // The int cast truncates, so 66.7% becomes 66 before the cap is applied.
        percentage = (int) percent;
        percentage = (percentage > 999) ? 999 : percentage;
        DecimalFormat decim = new DecimalFormat("#,###,###");

        valueText.setText(decim.format(value));
        percentText.setText(String.format("%d%%", percentage));
        // Passes true as the second argument, the same value used for the restore in onCreateView.
        gaugeDrawable.setProgress(percentOut, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_value_dashbaord, container, false);
        // Both restored fields default to 0 when there is no saved state, which draws an empty
        // gauge and "0%".
        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            percentage = savedInstanceState.getInt("m_percentage");
        }

        valueText = (TextView) rootView.findViewById(R.id.board_text_value);
        percentText = (TextView) rootView.findViewById(R.id.board_text_percent);
        NinePatchDrawable patch = (NinePatchDrawable) getResources().getDrawable(R.drawable.gauge_bg);
        Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.gauge_image);
        // Converts 14 dp to pixels for the current density; half of that is handed to the gauge.
        float target = DensityUtil.dpToPx(14, getActivity());

        // A new gauge is built for each new view, because the old one was tied to the destroyed
        // view.
        gaugeDrawable = new GaugeDrawable(getActivity(), image, patch, target / 2);
        ImageView gaugeCirclePlane = (ImageView) rootView.findViewById(R.id.dashboard_plane_circle);
        gaugeCirclePlane.setImageDrawable(gaugeDrawable);

        // Restores from the saved percentage, which can be up to 999; setProgress clamps the gauge
        // to 100.
        gaugeDrawable.setProgress(percentage, true);

        DecimalFormat decim = new DecimalFormat("#,###,###");

        valueText.setText(decim.format(value));
        percentText.setText(String.format("%d%%", percentage));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the gauge animation after the view is torn down, so it does not keep running for a
        // detached view.
        gaugeDrawable.stopAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("m_value", value);
        // Saves the capped text percentage, which the restore then hands to the gauge directly.
        outState.putInt("m_percentage", percentage);
        super.onSaveInstanceState(outState);
    }
}
