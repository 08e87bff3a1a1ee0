/*
 * Hosts one inspect page: a row of metric tabs, a summary chart, a day-detail container and a
 * chart container whose child fragment depends on the period and page type. It reads and changes
 * the shared page state through the parent InspectFragment (pageType, cycleType, browse mode). A
 * tab click changes the parent's page type, and onResume triggers reloadPage through
 * onPeriodChanged. reloadPage replaces the chart fragment when its class no longer fits, then
 * posts a task that applies data, requests a summary update and sizes the chart container.
 * onCreateView must have found the containers before any of these run.
 */
package com.pelvador.icare.ui.inspect;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class PageSelectorFragment extends InspectPageFragment implements View.OnClickListener {
    private static final String logTag = "e";
    private ViewGroup stepTab, colorieTab, distanceTab, durationTab, sleepTab, hrateTab;
    private ImageView stepIcon, colorieIcon, distanceIcon, durationIcon, sleepIcon, hrateIcon;
    private ViewGroup chartContainer2;
    int chartHeight;

    /**
     * Returns the selected or unselected icon for pageType, depending on whether it equals
     * selectedType; any other page type gives 0.
     */
    private int selectorIconRes(InspectAttr.PageType pageType, InspectAttr.PageType selectedType) {
        switch (pageType) {
            case PAGE_STEP:
                return pageType == selectedType ? 2131165524 : 2131165523;
            case PAGE_COLORIE:
                return pageType == selectedType ? 2131165364 : 2131165363;
            case PAGE_DISTANCE:
                return pageType == selectedType ? 2131165419 : 2131165418;
            case PAGE_DURATION:
                return pageType == selectedType ? 2131165422 : 2131165421;
            case PAGE_SLEEP:
                return pageType == selectedType ? 2131165508 : 2131165507;
            case PAGE_HRATE:
                return pageType == selectedType ? 2131165438 : 2131165437;
            case PAGE_WEIGHT:
                return pageType == selectedType ? 2131165560 : 2131165559;
        }
        return 0;
    }

    public static PageSelectorFragment create() {
        return new PageSelectorFragment();
    }

    @Override
    void onPeriodChanged(InspectAttr.PeriodUnit timeUnit) {
        reloadPage();
    }

    @Override
    void updateSelectorIcons(InspectAttr.PageType currentPageType) {
        InspectFragment inspectFragment = getInspectFragment();
        if (inspectFragment == null) {
            return;
        }

        Logger.verbose(logTag, "dev setSelectorImg");
        // Each slot's page type comes from the parent for tab positions 0 to 5, and each icon is
        // highlighted only if its page matches currentPageType.
        int stepIconRes = selectorIconRes(InspectAttr.PageType.pageFor(inspectFragment, 0), currentPageType);
        stepIcon.setImageResource(stepIconRes);
        int distanceIconRes = selectorIconRes(InspectAttr.PageType.pageFor(inspectFragment, 1), currentPageType);
        colorieIcon.setImageResource(distanceIconRes);

        int colorIconRes = selectorIconRes(InspectAttr.PageType.pageFor(inspectFragment, 2), currentPageType);
        distanceIcon.setImageResource(colorIconRes);

        int durationIconRes = selectorIconRes(InspectAttr.PageType.pageFor(inspectFragment, 3), currentPageType);
        durationIcon.setImageResource(durationIconRes);

        int sleepIconRes = selectorIconRes(InspectAttr.PageType.pageFor(inspectFragment, 4), currentPageType);
        sleepIcon.setImageResource(sleepIconRes);

        int hrateIconRes = selectorIconRes(InspectAttr.PageType.pageFor(inspectFragment, 5), currentPageType);
        hrateIcon.setImageResource(hrateIconRes);
    }

    /**
     * Sizes the chart container from the parent scroll view's height, and only while the parent is
     * resumed. For example, with 1200 height, 300 summary and 200 detail, availableH is 700. If
     * extraH is 400 and pixelPerY is 20, a month view gets extraCount (700 − 400) / 20 = 15. A
     * non-heart-rate page then gets floor(400 + 15 × 20) = 700.
     */
    void updateChartHeight(InspectAttr.PeriodUnit timeUnit) {
        InspectFragment inspectFragment = getInspectFragment();
        if (inspectFragment == null || !inspectFragment.isResumed()) {
            return;
        }
        chartHeight = inspectFragment.scrollView.getHeight();
        int extraH = (int) InspectUtils.dpToPx(200.0F);
        int extraH2 = (int) InspectUtils.dpToPx(190.0F);
        int summaryH = summaryContainer.getLayoutParams().height;
        int detailH = detailContainer.getLayoutParams().height;
        int daysH = daysContainer.getLayoutParams().height;
        int availableH = chartHeight - summaryH - detailH;
        int densityUnit = PeriodChartView.densityUnit(getActivity());
        pixelPerY = PeriodChartView.scaleFor(new InspectUtils.ChartPadding(0.0, 0.0, 0.0, 6.0), densityUnit * 5, (extraH2 - densityUnit * 3 - 1));

        // Days and Weeks add no extra rows. Other period units leave extraCount at its previous
        // value.
        switch (timeUnit) {
            case Days:
            case Weeks:
                extraCount = 0;
                break;
            case Months:
                extraCount = 0;
                if (availableH > extraH) {
                    extraCount = (int) ((availableH - extraH) / pixelPerY);
                }
                break;
            default:
                break;
        }

        // Heart-rate pages keep the free height, less the days container in the daily view. Every
        // other page uses the base height plus the extra rows.
        switch (inspectFragment.pageType) {
            case PAGE_HRATE:
                // the daily heart rate view also shows the days container
                if (timeUnit == InspectAttr.PeriodUnit.Days) {
                    availableH -= daysH;
                }
                break;
            default:
                availableH = (int) Math.floor(extraH + extraCount * pixelPerY);
                break;
        }

        ViewGroup.LayoutParams layoutParams = chartContainer2.getLayoutParams();
        layoutParams.height = availableH;
        chartContainer2.setLayoutParams(layoutParams);
    }

    @Override
    void setDetailVisible(boolean shouldVisible) {
        InspectFragment inspectFragment = getInspectFragment();
        if (inspectFragment == null) {
            return;
        }

        // The days container appears only when the detail is shown and the period is Days; the
        // chart container follows shouldVisible alone.
        int visible = shouldVisible && inspectFragment.getCycleType() == InspectAttr.PeriodUnit.Days ? View.VISIBLE : View.GONE;
        daysContainer.setVisibility(visible);

        visible = !shouldVisible ? View.GONE : View.VISIBLE;
        chartContainer2.setVisibility(visible);
    }

    /**
     * Keeps the current detail fragment if it already shows the parent's page type; otherwise it
     * puts a new detail fragment into the days container.
     */
    void showChartFragment() {
        InspectDetailFragment secFragment = getSecondaryFragment();
        InspectFragment inspectFragment = getInspectFragment();
        if (secFragment != null) {
            if (secFragment.pageType == inspectFragment.pageType) {
                return;
            }
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.page_days, InspectDetailFragment.newInstance());
        ft.commit();
    }

    void reloadPage() {
        final InspectFragment inspectFragment = getInspectFragment();

        final InspectAttr.PeriodUnit cycleType = inspectFragment.cycleType;
        FragmentManager fm = getChildFragmentManager();
        InspectBaseFragment fragment = null;
        // The chart fragment is held weakly, so a collected fragment counts as absent. isInstance
        // is false for null, so a new fragment is made whenever none exists or its class no longer
        // matches.
        if (currentFragmentRef != null) {
            fragment = currentFragmentRef.get();
        }
        Class<? extends InspectBaseFragment> fragmentCls = fragmentClassFor(cycleType, inspectFragment.pageType);

        setProgressVisible(true);
        if (!fragmentCls.isInstance(fragment)) {
            try {
                fragment = fragmentCls.newInstance();
                // A tab fragment gets the parent's selected tab before it is attached.
                if (fragment instanceof InspectTabFragment) {
                    ((InspectTabFragment) fragment).selectedTab = inspectFragment.selectIndex;
                }
                currentFragmentRef = new WeakReference<>(fragment);
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.page_chart, fragment);
            ft.commit();
        }

        // The follow-up work is posted rather than run inline, and it fetches the parent again,
        // since the fragment may have left it by then. cycleType is captured when reloadPage is
        // called.
        AppUtils.postDelayed(ChartUtils.handler, new Runnable() {
            @Override public void run() {
                InspectFragment inspectFragment1 = getInspectFragment();
                if (inspectFragment1 == null) {
                    return;
                }
                applyAttr((InspectAttr) null);
                inspectFragment1.requestSummaryUpdate();
                setDetailVisible(inspectFragment1.getBrowseMode() == InspectAttr.HistoryType.DAILY_HISTORY);
                updateChartHeight(cycleType);
            }
        }, 0, true);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while input is globally locked.
        if (InspectAttr.inputLocked) {
            return;
        }
        ViewGroup[] tabs = new ViewGroup[]{stepTab, colorieTab, distanceTab, durationTab, sleepTab, hrateTab};
        // Gives the tab's position 0 to 5, or -1 if the view is not one of the tabs.
        final int index = Arrays.asList(tabs).indexOf(v);
        InspectFragment inspectFragment = getInspectFragment();
        if (inspectFragment == null) {
            return;
        }

        // Sleep and heart-rate tabs do nothing while the parent shows workout history.
        if (inspectFragment.getBrowseMode() == InspectAttr.HistoryType.WORKOUT_HISTORY) {
            if (v == sleepTab || v == hrateTab) {
                return;
            }
        }

        // Re-clicking the current page's tab does nothing.
        if (index == inspectFragment.pageType.toIndex()) {
            return;
        }
        inspectFragment.setPageTypeByIndex(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(2131361874, container, false);
        stepTab = (ViewGroup) rootView.findViewById(R.id.tab_step);
        colorieTab = (ViewGroup) rootView.findViewById(R.id.tab_colorie);
        distanceTab = (ViewGroup) rootView.findViewById(R.id.tab_distance);
        durationTab = (ViewGroup) rootView.findViewById(R.id.tab_duration);
        sleepTab = (ViewGroup) rootView.findViewById(R.id.tab_sleep);
        hrateTab = (ViewGroup) rootView.findViewById(R.id.tab_heartRate);

        stepIcon = (ImageView) rootView.findViewById(R.id.step_icon);
        colorieIcon = (ImageView) rootView.findViewById(R.id.colorie_icon);
        distanceIcon = (ImageView) rootView.findViewById(R.id.distance_icon);
        durationIcon = (ImageView) rootView.findViewById(R.id.duration_icon);
        sleepIcon = (ImageView) rootView.findViewById(R.id.sleep_icon);
        hrateIcon = (ImageView) rootView.findViewById(R.id.hrate_icon);

        stepTab.setOnClickListener(this);
        colorieTab.setOnClickListener(this);
        distanceTab.setOnClickListener(this);
        durationTab.setOnClickListener(this);
        sleepTab.setOnClickListener(this);
        hrateTab.setOnClickListener(this);

        summaryContainer = (ViewGroup) rootView.findViewById(R.id.summary_page);
        detailContainer = (ViewGroup) rootView.findViewById(R.id.detail_page);
        daysContainer = (ViewGroup) rootView.findViewById(R.id.page_days);
        chartContainer2 = (ViewGroup) rootView.findViewById(R.id.page_chart);

        // The days container starts hidden unless the parent's period is Days.
        if (getInspectFragment().getCycleType() != InspectAttr.PeriodUnit.Days) {
            daysContainer.setVisibility(View.GONE);
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The summary chart is added only when getPanelFragment() returns null. The transaction is
        // committed either way, empty when nothing was added.
        if (getPanelFragment() == null) {
            ft.add(R.id.summary_page, SummaryChartFragment.newInstance());
        }
        ft.commit();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        InspectFragment inspectFragment = getInspectFragment();
        if (inspectFragment != null) {
            // Reloads the chart first. In workout history, a weight or heart-rate page falls back
            // to the step page before the parent's page type is set.
            onPeriodChanged(inspectFragment.getCycleType());
            InspectAttr.PageType targetPage = inspectFragment.pageType;
            if (inspectFragment.getBrowseMode() == InspectAttr.HistoryType.WORKOUT_HISTORY) {
                targetPage = targetPage == InspectAttr.PageType.PAGE_WEIGHT || targetPage == InspectAttr.PageType.PAGE_HRATE ?
                        InspectAttr.PageType.PAGE_STEP : targetPage;
            }
            inspectFragment.setPageType(targetPage);
        }

        if (inspectFragment == null) {
            return;
        }
        boolean isCapable = CaredUserManager.getInstance().isCapable();
        // The sleep tab needs daily history and a capable cared user; the heart-rate tab needs
        // daily history only.
        sleepTab.setVisibility(inspectFragment.getBrowseMode() == InspectAttr.HistoryType.DAILY_HISTORY && isCapable ? View.VISIBLE : View.GONE);
        hrateTab.setVisibility(inspectFragment.getBrowseMode() == InspectAttr.HistoryType.DAILY_HISTORY ? View.VISIBLE : View.GONE);
    }

}
