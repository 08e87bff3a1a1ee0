/*
 * Shows the user's BMI with its category label, next to a fixed table of BMI range cutoffs.
 * onCreateView binds the views and writes the static range labels once. onResume then calls
 * updateInfo with currentAttr, followed by refreshData. updateInfo builds a DailySummary from a
 * new DataStore for the attr's startTime and endTime and formats the value. applyAttr does nothing
 * on this page.
 */
package com.pelvador.icare.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.utils.AppUtils;

public class BmiLegendFragment extends InspectBaseFragment {
    private static final String TAG = "com.pelvador.icare.ui.inspect.r";
    private TextView valueText;
    private TextView obeseRange;
    private TextView overweightRange;
    private TextView normalRange;
    private TextView underweightRange;

    @Override
    protected void applyAttr(InspectAttr attr) {
    }

    @Override
    protected void updateInfo(InspectAttr attr) {
        if (attr == null)
            return;

        DataStore dataStore = new DataStore(InspectUtils.context);
        long year = attr.startTime;
        long mon = attr.endTime;
        DailySummary summary = DailySummary.create(InspectUtils.userId, InspectUtils.context, dataStore, year, mon);

        float bmi = summary.getBmi();
        int bmiCategory = summary.getBmiCategory();
        // A BMI of -1 from the summary means no value, so the error string replaces the number.
        if (bmi == -1) {
            valueText.setText(R.string.inspect_error);
        } else {
            int bmiTextId = 0;
            // Categories 1 to 4 map in ascending order to underweight, normal, overweight and
            // obese, the same order as the range labels.
            switch (bmiCategory) {
                case 1:
                    bmiTextId = R.string.inspect_low_weight;
                    break;
                case 2:
                    bmiTextId = R.string.inspect_normal_weight;
                    break;
                case 3:
                    bmiTextId = R.string.inspect_over_weight;
                    break;
                case 4:
                    bmiTextId = R.string.inspect_obese;
                    break;
            }
            // For example, a BMI of 23.46 rounds to 23.5 and shows as "23.5 (normal label)".
            // String.format uses the default locale, so the decimal mark may be a comma.
            valueText.setText(String.format("%.1f (%s)", AppUtils.roundToOneDecimal(bmi), getString(bmiTextId)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.inspect_fragment_bmi_legend, container, false);
        valueText = view.findViewById(R.id.txtViewBmi);
        obeseRange = view.findViewById(R.id.lblObeseRange);
        overweightRange = view.findViewById(R.id.lblOverWeightRange);
        normalRange = view.findViewById(R.id.lblNormalRange);
        underweightRange = view.findViewById(R.id.lblUnderWeightRange);

        // These cutoffs are display text only; the category shown above comes from
        // summary.getBmiCategory, not from these numbers.
        obeseRange.setText(String.format(">%.1f", 30.0));
        overweightRange.setText(String.format("%.1f - %.1f", 25.0, 29.9));
        normalRange.setText(String.format("%.1f - %.1f", 19.0, 24.9));
        underweightRange.setText(String.format("<%.1f", 19.0));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateInfo(currentAttr);
        refreshData();
    }
}
