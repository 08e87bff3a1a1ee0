/*
 * Hosts one of two child fragments in the nest_fragment container, chosen by the history and live
 * tabs, and resizes that container for the chosen child. Each resume and each tab click runs
 * showSelectedFragment, which bolds the current tab label, swaps the child only when the hosted
 * one is of the wrong class, and records it in currentFragment. The PPG, attribute and state
 * callbacks reach the child through that weak reference, and only when it is a HeartRateFragment.
 * The live tab and the status view are shown only when the cared user is capable.
 */
package com.pelvador.icare.ui.inspect;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.ilib.chart.SortableRecord;
import com.pelvador.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class InspectTabFragment extends InspectBaseFragment implements View.OnClickListener {

    private static final String TAG = "com.pelvador.icare.ui.inspect.i";
    /**
     * Set by every constructor call, so it points at the most recently created instance; the weak
     * reference does not keep a destroyed fragment alive.
     */
    protected static WeakReference<InspectTabFragment> instance;

    protected List<SortableRecord> records;
    protected int selectedIndex;
    /**
     * 0 selects the history tab and HeartRateFragment, 1 the live tab and HRateLiveFragment; it
     * starts at 0, so the first showing is the history child.
     */
    int selectedTab;
    protected double scale;
    private View rootView;
    private ViewGroup headerContainer;
    private ViewGroup historyTab;
    private View statusView;
    private ViewGroup liveTab;
    private TextView historyLabel;
    private TextView liveLabel;
    private FrameLayout contentFrame;
    /**
     * The child last shown or found in nest_fragment; callbacks do nothing while it is unset or
     * cleared.
     */
    private WeakReference<Fragment> currentFragment;

    public InspectTabFragment() {
        instance = new WeakReference<InspectTabFragment>(this);
    }

    private void showSelectedFragment() {
        Class<? extends Fragment> clazz;

        updateTabLabels();
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.nest_fragment);

        clazz = selectedTab == 0 ? HeartRateFragment.class : HRateLiveFragment.class;
        // The child is only replaced when the hosted one is not already of the wanted class, so a
        // resume on the same tab keeps the existing child and its state.
        if (!clazz.isInstance(fragment)) {
            try {
                fragment = clazz.newInstance();
                currentFragment = new WeakReference<Fragment>(fragment);
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }

            // commit() schedules the swap rather than running it at once, and the height change is
            // posted after it.
            FragmentTransaction tx = manager.beginTransaction();
            tx.replace(R.id.nest_fragment, fragment);
            tx.commit();

            // 手動更新子視圖的高度
            AppUtils.postDelayed(ChartUtils.handler, new Runnable() {
                @Override
                public void run() {
                    // selectedTab is read when the task runs, so after two quick clicks the last
                    // tab decides the height.
                    ViewGroup.LayoutParams lp = contentFrame.getLayoutParams();
                    // 歷程: 固定高度；即時: 填滿
                    lp.height = selectedTab == 0 ? (int) InspectUtils.dpToPx(190.0F) : ViewGroup.LayoutParams.MATCH_PARENT;
                    contentFrame.setLayoutParams(lp);
                }
            }, 0, true);
        } else {
            // An existing child of the right class is adopted, so currentFragment is filled even
            // when this instance did not create that child.
            currentFragment = new WeakReference<Fragment>(fragment);
        }
    }

    private void updateTabLabels() {
        // 目前所選的頁籤以粗體顯示
        historyLabel.setTypeface(selectedTab == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        liveLabel.setTypeface(selectedTab == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    @Override
    protected void onAttrChanged(InspectAttr attr) {
    }

    @Override
    protected void onPpgToggled(boolean enabled) {
        // Only the history child reacts to these events; while the live child is shown they are
        // dropped.
        Fragment fragment = currentFragment != null ? currentFragment.get() : null;

        if (fragment != null && fragment instanceof HeartRateFragment) {
            ((HeartRateFragment) fragment).setProgressVisible(enabled);
        }
    }

    @Override
    protected void onAttrUpdated(InspectAttr attr) {
        Fragment fragment = currentFragment != null ? currentFragment.get() : null;

        // Unlike the other forwards, attribute updates are also dropped while the child is not
        // resumed.
        if (fragment != null && fragment instanceof HeartRateFragment && fragment.isResumed()) {
            ((HeartRateFragment) fragment).applyAttr(attr);
        }
    }

    @Override
    protected void onStateToggled(boolean active) {
        Fragment fragment = currentFragment != null ? currentFragment.get() : null;

        if (fragment != null && fragment instanceof HeartRateFragment) {
            ((HeartRateFragment) fragment).updateStatusText(active);
        }
    }

    @Override
    public void onClick(View v) {
        // indexOf gives 0 for history_tab and 1 for live_tab; these are the only two views given
        // this listener.
        selectedTab = Arrays.asList(historyTab, liveTab).indexOf(v);
        showSelectedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_host, container, false);
        headerContainer = (ViewGroup) rootView.findViewById(R.id.header);
        historyTab = (ViewGroup) rootView.findViewById(R.id.history_tab);
        statusView = rootView.findViewById(R.id.status);
        liveTab = (ViewGroup) rootView.findViewById(R.id.live_tab);
        historyLabel = (TextView) rootView.findViewById(R.id.history_label);
        liveLabel = (TextView) rootView.findViewById(R.id.live_label);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.nest_fragment);

        historyTab.setOnClickListener(this);
        liveTab.setOnClickListener(this);

        // When the user is not capable, the live tab and the status view are hidden, leaving only
        // the history tab clickable.
        boolean showLiveTab = CaredUserManager.getInstance().isCapable();
        statusView.setVisibility(showLiveTab ? View.VISIBLE : View.GONE);

        liveTab.setVisibility(showLiveTab ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child is shown or found again after each resume, before the base class's refreshData
        // reloads the data.
        showSelectedFragment();

        refreshData();
    }
}
