/*
 * Shows one day's sleep as total hours and minutes, a quality percentage, and a gauge drawable
 * filled to that percentage. The inner text joins deep plus REM hours and minutes with two string
 * resources. setSleepData or a saved bundle fills the four fields, and updateViews pushes them to
 * the gauge and the texts. onCreateView builds a new gauge for each view, and onDestroyView stops
 * its animation, so the gauge lives only as long as its view.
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

import com.pelvador.icare.util.DensityUtil;
import com.pelvador.icare.calendar.GaugeDrawable;
import com.pelvador.ilib.chart.DailySummary;

public class SleepNinePatchFragment extends Fragment {
    private static final String TAG = "p";
    private View mRootView;
    private GaugeDrawable mGauge;
    private long mTotalSleepMin;
    private long mDeepSleepMin;
    private long mRemSleepMin;
    private long mPercentage;
    private TextView mTotalHoursText;
    private TextView mTotalMinutesText;
    private TextView mPercentText;
    private TextView mInnerText;

    public static SleepNinePatchFragment newInstance() {
        SleepNinePatchFragment f = new SleepNinePatchFragment();
        f.setArguments(new Bundle());
        return f;
    }

    private void updateViews() {
        // The gauge progress is capped at 100, so a quality of 140 fills it to 100 while the
        // percent text still reads 140%.
        float animPercent = mPercentage > 100? 100: mPercentage;
        mGauge.setProgress(animPercent, true);
        int totalHours = (int) (mTotalSleepMin /60);
        int totalMinutes = (int) (mTotalSleepMin % 60);
        mTotalHoursText.setText(String.format("%d", totalHours));
        mTotalMinutesText.setText(String.format("%d", totalMinutes));
        // deep and REM sleep together
        int sleepHours = (int) ((mDeepSleepMin + mRemSleepMin) / 60);
        int sleepMinutes = (int) ((mDeepSleepMin + mRemSleepMin) % 60);
        // The unit words come from the activity, so this needs the fragment to be attached; with
        // 90 minutes the text reads 1, the first word, 30, the second word.
        String sleepText = String.format("%d %s %d %s",
                sleepHours, getActivity().getString(2131559670),
                sleepMinutes, getActivity().getString(2131559681));
        mInnerText.setText(sleepText);
        // mPercentage is a long, which %d accepts as it is, so no cast is needed here.
        mPercentText.setText(String.format("%d%%", mPercentage));
    }

    public void setSleepData(DailySummary.TimeSummary s) {
        if(s == null) {
            // A null summary zeroes every field, so the gauge goes to 0 and all texts show 0.
            mTotalSleepMin = 0; mDeepSleepMin = 0; mRemSleepMin = 0; mPercentage = 0;
        } else {
            mTotalSleepMin = s.totalMinutes; mDeepSleepMin = s.deepMinutes; mRemSleepMin = s.remMinutes; mPercentage = s.qualityPercent;
        }
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(2131361863, container, false);
        if(savedInstanceState != null) {
            mTotalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
            mDeepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
            mRemSleepMin = savedInstanceState.getLong("m_remSleepMin");
            mPercentage = savedInstanceState.getLong("m_percentage");
        }
        mTotalHoursText = (TextView) mRootView.findViewById(2131231174);
        mTotalMinutesText = (TextView) mRootView.findViewById(2131231175);
        mPercentText = (TextView) mRootView.findViewById(2131231173);
        mInnerText = (TextView) mRootView.findViewById(2131231170);
        NinePatchDrawable frameDrawable = (NinePatchDrawable) getResources().getDrawable(2131165485);
        Bitmap gp = BitmapFactory.decodeResource(getResources(), 2131165486);
        // The last gauge argument is half of 14 dp after DensityUtil converts it to pixels.
        float width = DensityUtil.dpToPx(11 + 3, getActivity());
        mGauge = new GaugeDrawable(getActivity(), gp, frameDrawable, width / 2);
        ImageView iv = (ImageView) mRootView.findViewById(2131231058);
        iv.setImageDrawable(mGauge);
        // The gauge and all texts must exist before this call, which then shows restored values or
        // zeros.
        updateViews();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The gauge is tied to the destroyed view, so its animation is stopped here; onCreateView
        // builds a fresh one next time.
        mGauge.stopAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("m_totalSleepMin", mTotalSleepMin);
        outState.putLong("m_deepSleepMin", mDeepSleepMin);
        outState.putLong("m_remSleepMin", mRemSleepMin);
        outState.putLong("m_percentage", mPercentage);
        super.onSaveInstanceState(outState);
    }
}
