/*
 * Hosts the inspect pages: it keeps the inspected time, the period unit and the page type, and
 * drives summary and chart loading for a child PageSelectorFragment. Each request builds a fresh
 * InspectAttr stamped with the current time and posts it to a worker HandlerThread. The worker
 * fills it and posts back to the main handler, which copies it into summaryAttr or chartAttr only
 * if no newer stamp has been set in the meantime. A static weak reference marks the current
 * instance, and worker tasks return early once another instance takes over. The child fragment is
 * added after the first global layout, and state is kept across recreation through the saved
 * bundle.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.inspect.InspectAttr.ChartEntry;
import com.pelvador.icare.ui.inspect.InspectAttr.HistoryType;
import com.pelvador.icare.ui.inspect.InspectAttr.PageType;
import com.pelvador.icare.ui.inspect.InspectAttr.PeriodCache;
import com.pelvador.icare.ui.inspect.InspectAttr.PeriodUnit;
import com.pelvador.icare.ui.inspect.InspectAttr.ViewMode;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

public class InspectFragment extends Fragment implements View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener, PpgMonitor.PpgMonitorProvider
{
    private static final String TAG = "com.pelvador.icare.ui.inspect.j";
    /**
     * Created during construction, so it posts to that thread's looper; UI updates from worker
     * tasks go through it.
     */
    private Handler mainHandler = new Handler();
	/**
	 * Only the instance held here runs worker tasks and counts as not cancelled; create and
	 * onCreate with saved state replace it.
	 */
	protected static WeakReference<InspectFragment> currentInstance;
    
    private long inspectTime;
    PeriodUnit cycleType = PeriodUnit.Days;
    protected PageType pageType = PageType.PAGE_STEP;
    private ViewGroup rootView;
    protected InspectAttr summaryAttr = new InspectAttr();
    protected InspectAttr chartAttr = new InspectAttr();
    /**
     * Set true by a new request on the main thread and cleared by the worker, so a worker run can
     * tell that a newer request arrived while it was computing.
     */
    private boolean summaryDirty;
    private boolean chartDirty = true;
    private HistoryType browseMode;
    private boolean layoutAdded;
    private PpgMonitor helper;
    ScrollView scrollView;
    /**
     * Started in the constructor so workerHandler can bind to its looper at once; quit in
     * onDestroy, which drops tasks still queued.
     */
    private HandlerThread workerThread = new HandlerThread("com.pelvador.inspect");
    private Handler workerHandler;
    public interface InspectListener
    {
        void onPeriodChanged(long startTime, long endTime, long inspectTime);
        void onPageChanged(PageType pageType);
    }
    int selectIndex;
    
    protected InspectListener listener;
    public InspectFragment()
    {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public static InspectFragment create(Context context, HistoryType type)
    {
        InspectAttr.loadLabels(context);
        InspectFragment fragment = new InspectFragment();
        fragment.setBrowseMode(type);
        currentInstance = new WeakReference<InspectFragment>(fragment);
        // Each new fragment starts from an empty data store cache, and with no day chart to draw.
        DataStore.resetCache();
        InspectAttr.flagV = false;
        return fragment;
    }

    private void notifyPageChanged(PageType pageType)
    {
        PageSelectorFragment pageSelectorFrag = findChildFragment();
        if (pageSelectorFrag == null || !pageSelectorFrag.isResumed())
            return;
        pageSelectorFrag.updateSelectorIcons(pageType);
    }

    /**
     * Runs on the worker. If requestSummaryUpdate sets the dirty flag again during calcSummary,
     * the result is thrown away.
     */
    private void updateSummary(final InspectAttr attr)
    {
        summaryDirty = false;
        calcSummary(attr);
        if (isSummaryDirty())
            return;
        AppUtils.postDelayedWithToken(mainHandler, new Runnable() {
            @Override
            public void run()
            {
                // Staleness check: a request stamped at 1000 is dropped if updatedAt has since
                // moved to 1500 through a newer request or updateSummaryTime.
                if (summaryAttr.updatedAt > attr.cachedTimestamp)
                    return;
                summaryAttr.page = attr.page;
                summaryAttr.currentEntry = attr.currentEntry;
                summaryAttr.cachedTimestamp = attr.cachedTimestamp;
                bindSummaryView();
            }
        }, "Update Summary", 0, true);
    }

    private void setCycleType(PeriodUnit cycleType)
    {
        this.cycleType = cycleType;
    }

    /**
     * Worker-side counterpart of updateSummary for chart data, posted to the main thread 100 ms
     * later. Only the loaded fields are copied, and scale is reset to 0.
     */
    private void updateChart(final InspectAttr attr)
    {
        chartDirty = false;
        loadChartData(attr);
        if (isChartDirty())
            return;
        AppUtils.postDelayedWithToken(mainHandler, new Runnable() {
            @Override
            public void run()
            {
                if (chartAttr.updatedAt > attr.cachedTimestamp)
                    return;
                chartAttr.mode = attr.mode;
                chartAttr.page = attr.page;
                chartAttr.rawRecords = attr.rawRecords;
                chartAttr.records = attr.records;
                chartAttr.workoutItems = attr.workoutItems;
                chartAttr.dailyItems = attr.dailyItems;
                chartAttr.dataHolder = attr.dataHolder;
                chartAttr.samples = attr.samples;
                chartAttr.seriesCache = attr.seriesCache;
                chartAttr.minTime = attr.minTime;
                chartAttr.maxTime = attr.maxTime;
                chartAttr.timeCache = attr.timeCache;
                chartAttr.scale = 0;
                chartAttr.rangeTime = attr.rangeTime;
                chartAttr.cachedTimestamp = attr.cachedTimestamp;
                // The day chart draws from here on, with the data just taken in.
                InspectAttr.flagV = true;
                refreshChartView();
            }
        }, TAG + "UpdateUI", 100, true);
    }

    /**
     * Returns null while this fragment is not resumed, so callers skip child updates then. The
     * child is looked up by container id.
     */
    private PageSelectorFragment findChildFragment()
    {
        if (!isResumed())
            return null;
        return (PageSelectorFragment) getChildFragmentManager().findFragmentById(R.id.ui_summary_frag);
    }

    /**
     * Created and started lazily on first use, then reused until onDestroy stops it.
     */
    @Override
    public PpgMonitor getMonitor()
    {
        if (helper == null)
        {
            helper = new PpgMonitor(getActivity());
            helper.start();
        }
        return helper;
    }
    
    /**
     * True once another inspect page has become current, so drawing for this one stops.
     */
    boolean isCancelled()
    {
        return currentInstance == null || currentInstance.get() != this;
    }

    /**
     * The bottom pane's main row offers nothing to open: it is never made clickable.
     */
    void onBottomPaneClicked()
    {
    }

    /**
     * The summary chart never disables its drawing, so there is nothing to restore.
     */
    void onDrawDisabled()
    {
    }

    public void setSelectIndex(int value)
    {
        selectIndex = value;
    }

    /**
     * Set time in seconds
     */
    void setInspectTime(long inspectTime)
    {
        this.inspectTime = inspectTime;
    }
    
    void setBrowseMode(HistoryType mode)
    {
        this.browseMode = mode;
    }
    /**
     * Bumps summaryAttr.updatedAt, so a summary still loading for the old unit is discarded; it
     * does not start a new request itself.
     */
    public void changeCycleType(PeriodUnit cycleType)
    {
        setCycleType(cycleType);
        PageSelectorFragment pageSelectorFrag = findChildFragment();
        if (pageSelectorFrag != null && pageSelectorFrag.isResumed())
        {
            if (cycleType == PeriodUnit.Days)
                pageSelectorFrag.showChartFragment();
            pageSelectorFrag.onPeriodChanged(cycleType);
        }
        updateSummaryTime();
        if (listener != null)
            listener.onPeriodChanged(getStartTime(), getEndTime(), getInspectTime());
    }
    
    /**
     * With no listener yet, the page change is remembered and replayed once by setListener.
     */
    public void setPageType(PageType pageType)
    {
        this.pageType = pageType;
        if (listener != null)
            listener.onPageChanged(pageType);
        else listenerPending = true;
        notifyPageChanged(pageType);
        PageSelectorFragment pageSelectorFrag = findChildFragment();
        if (pageSelectorFrag != null && pageSelectorFrag.isResumed())
        {
            pageSelectorFrag.showChartFragment();
            pageSelectorFrag.reloadPage();
        }
    }
    
    /**
     * Called on the worker thread: UI work is posted to the main handler, while refreshAttr fills
     * attr here. Labels are loaded first if the app context is not set.
     */
    void calcSummary(InspectAttr attr)
    {
        mainHandler.post(new Runnable() {
            public void run()
            {
                PageSelectorFragment pageFrag = findChildFragment();
                if (pageFrag != null)
                    pageFrag.updateInfo(false, "call by post from calcSummary");
            }
        });
        if (InspectUtils.appContext == null)
            InspectAttr.loadLabels(getActivity());
        
        InspectPageFragment.refreshAttr(attr);
    }
    
    public void setListener(InspectListener listener)
    {
        this.listener = listener;
        if (listenerPending)
            this.listener.onPageChanged(pageType);
        listenerPending = false;
    }
    private boolean listenerPending;
    /**
     * True when the given bounds differ from those the given unit yields for the current inspect
     * time.
     */
    protected boolean isPeriodChanged(long startTime, long endTime, PeriodUnit cycleType)
    {
        return getPeriodStart(cycleType) != startTime || getPeriodEnd(cycleType) != endTime;
    }
    
    public boolean setInspectDate(Date d)
    {
        setInspectTime(DateUtils.toEpochSeconds(d));
        requestSummaryUpdate();
        return true;
    }
    
    /**
     * Returns the start of the day, week or month holding inspectTime in epoch seconds, or 0 for
     * any other unit.
     */
    long getPeriodStart(PeriodUnit cycle)
    {
        Date date = DateUtils.toDate(getInspectTime());
        switch (cycle)
        {
            case Days:
                date = DateUtils.startOfDay(date);
                break;
            case Weeks:
                date = DateUtils.startOfWeek(date);
                break;
            case Months:
                date = DateUtils.startOfMonth(date);
                break;
            default:
                return 0;
        }
        return DateUtils.toEpochSeconds(date);
    }
    
    InspectAttr.HistoryType getBrowseMode()
    {
        return browseMode;
    }
    
    public void setPageTypeByIndex(int index)
    {
        setPageType(PageType.pageFor(this, index));
    }
    /**
     * Runs on the worker thread and fills attr for the chart; the day view and period views load
     * differently.
     */
    void loadChartData(final InspectAttr attr)
    {
        long startTime = attr.startTime, endTime = attr.endTime;
        DataStore database = new DataStore(InspectUtils.appContext);
        PeriodUnit cycleType = attr.currentPeriodUnit();
        if (cycleType == PeriodUnit.Days)
        {
            InspectAttr.flagV = false;
            // The latest record at endTime, when found, narrows the range to that record's own
            // date and its recorded time plus duration.
            DailySummary latest = database.getRecord(InspectUtils.currentUserId, endTime, 1);
            if (latest != null)
            {
                startTime = latest.getDate();
                endTime = latest.getRecordTime() + latest.getDuration();
            }
            if (latest != null && !latest.hasCompareCalories(database))
                latest = null;
            PeriodCache cache = attr.periodCache;
            // Returns before posting onAttrChanged and before any per-page loading, so attr keeps
            // no dataHolder.
            if (cache.maxIndex == 0)
            {
                // the cache has no entries yet
                return;
            }
            ChartEntry entry = cache.entryAtTime(startTime);
            if (entry != null)
            {
                InspectPageFragment.loadEntryOnce(database, attr, entry);
                // The record is dropped when the day entry has no steps, unless on the sleep page
                // with distance or on the heart-rate page.
                if (entry.steps == 0 && (attr.page != PageType.PAGE_SLEEP || entry.distance == 0) && attr.page != PageType.PAGE_HRATE)
                    latest = null;
            }
            else latest = null;
            if (attr.page == PageType.PAGE_HRATE)
            {
                List<DailySummary> samples = new ArrayList<DailySummary>();
                // Thirty daily records, from 29 days before endTime up to endTime itself; missing
                // days are added as returned.
                for (int n = -29; n <= 0; n++)
                {
                    long day =  DateUtils.addDaysSeconds(n, endTime);
                    DailySummary record = database.getRecord(InspectUtils.currentUserId, day, 1);
                    samples.add(record);
                }
                attr.samples = samples;
            }
            if (latest == null)
                latest = DailySummary.create(InspectUtils.currentUserId, InspectUtils.appContext, database, startTime, endTime);
            attr.dataHolder = latest;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Same stamp check as the summary path, so data from a replaced request does not
                // reach the child.
                if (chartAttr.updatedAt > attr.cachedTimestamp)
                    return;
                PageSelectorFragment pageFrag = findChildFragment();
                if (pageFrag != null)
                    pageFrag.onAttrChanged(attr);
            }
        });
        PeriodCache lastCache = attr.timeCache;
        if (cycleType == PeriodUnit.Days)
        {
            switch (attr.page)
            {
                case PAGE_WEIGHT:// nothing to do
                    break;
                case PAGE_HRATE:
                    HeartRateFragment.loadDayData(database, attr);
                    break;
                default:
                    attr.minTime = attr.dataHolder.getDate();
                    // Inclusive day end: a minTime of 1000 gives maxTime 87399, one second short
                    // of a full day later.
                    attr.maxTime = attr.minTime + 86400L - 1L;
                    InspectPageFragment.loadAttrData(database, attr);
                    break;
            }
            // The day view uses no period cache; period views rebuild theirs, and the previous
            // cache's labels are refreshed afterwards.
            attr.timeCache = null;
        }
        else
        {
            attr.timeCache = InspectPageFragment.buildChart(database, attr);
        }
        if (lastCache != null)
            lastCache.updateAllLabels("switch period pool");
    }

    /**
     * Mirror of getPeriodStart, giving the end of the day, week or month, or 0 for other units.
     */
    long getPeriodEnd(PeriodUnit cycle)
    {
        Date date = DateUtils.toDate(getInspectTime());
        
        switch (cycle)
        {
            case Days:
                date = DateUtils.endOfDay(date);
                break;
            case Weeks:
                date = DateUtils.endOfWeek(date);
                break;
            case Months:
                date = DateUtils.endOfMonth(date);
                break;
            default:
                return 0;
        }
        return DateUtils.toEpochSeconds(date);
    }

    /**
     * Moves the summary stamp forward to now in milliseconds, so any result still in flight with
     * an older cachedTimestamp is ignored.
     */
    void updateSummaryTime()
    {
        summaryAttr.updatedAt = Calendar.getInstance().getTimeInMillis();
    }

    void updateChartTime()
    {
        chartAttr.updatedAt = Calendar.getInstance().getTimeInMillis();
    }

    PeriodUnit getCycleType()
    {
        return cycleType;
    }

    long getInspectTime()
    {
        return inspectTime;
    }

    long getStartTime()
    {
        return getPeriodStart(getCycleType());
    }

    long getEndTime()
    {
        return getPeriodEnd(getCycleType());
    }

    boolean isChartDirty()
    {
        return chartDirty;
    }

    /**
     * The child is held as an InspectPageFragment, since refreshPanel and updatePanel are called
     * through that type.
     */
    void refreshSummaryView()
    {
        InspectPageFragment pageFragment = findChildFragment();
        if (pageFragment == null)
            return;
        pageFragment.refreshPanel();
    }

    void bindSummaryView()
    {
        InspectPageFragment pageFragment = findChildFragment();
        if (pageFragment == null)
            return;
        pageFragment.updatePanel(summaryAttr);
    }

    boolean isSummaryDirty()
    {
        return summaryDirty;
    }

    void refreshChartView()
    {
        InspectPageFragment pageFragment = findChildFragment();
        InspectAttr attr = chartAttr;
        if (pageFragment == null)
            return;
        // Data loaded for another page, or for a day/period mode that no longer matches the
        // current unit, is left undrawn.
        InspectAttr.ViewMode mode = cycleType == PeriodUnit.Days ? ViewMode.TIME : ViewMode.PERIOD;
        if (attr.page == pageType)
        {
            if (attr.mode != mode)
                return;
            pageFragment.refreshTrend();
            pageFragment.onAttrUpdated(attr);
        }
    }

    /**
     * Replaces the shared period cache: the old one is marked dirty first, so an updateCachePool
     * loop over it stops, and a fresh cache for the current unit is created. The request attr
     * shares that new cache and the timestamp written into summaryAttr.updatedAt.
     */
    public void requestSummaryUpdate()
    {
        summaryDirty = true;
        PageSelectorFragment pageFragment = findChildFragment();
        
        PeriodCache lastCache = summaryAttr.periodCache;
        if (lastCache != null)
            lastCache.markDirty();

        summaryAttr.periodCache = new PeriodCache();
        summaryAttr.periodCache.setPeriod(getCycleType());

        if (lastCache != null)
            lastCache.updateAllLabels("switch summary pool");
        
        if (pageFragment != null)
            pageFragment.setPanelVisible(true);
        
        final InspectAttr attr = new InspectAttr();
        attr.mode = summaryAttr.mode = ViewMode.SUMMARY;
        attr.page = pageType;
        attr.periodCache = summaryAttr.periodCache;
        attr.startTime = summaryAttr.startTime = getStartTime();
        attr.endTime = summaryAttr.endTime = getEndTime();
        summaryAttr.dataProvider = this;
        attr.dataProvider = this;
        attr.attrs = summaryAttr.attrs = getBrowseMode();
        attr.cachedTimestamp = summaryAttr.updatedAt = Calendar.getInstance().getTimeInMillis();
       
        AppUtils.postDelayedWithToken(workerHandler, new Runnable() {
            @Override
            public void run()
            {
                if (currentInstance == null || currentInstance.get() != InspectFragment.this)
                    return;
                updateSummary(attr);
            } }, "setSummaryDirty", 0, true);
    }

    /**
     * Clears the child's attrs and marks the chart dirty before building the request, so nothing
     * old is drawn while loading. It reuses the period cache that requestSummaryUpdate last
     * created, and the worker runs it after 100 ms.
     */
    public void requestChartUpdate()
    {
        PageSelectorFragment pageFragment = findChildFragment();
        
        if (pageFragment != null)
        {
            pageFragment.onAttrUpdated((InspectAttr) null);
            pageFragment.onAttrChanged((InspectAttr) null);
            pageFragment.setPanelVisible(true);
        }
        
        chartDirty = true;

        final InspectAttr attr = new InspectAttr();
        attr.mode = cycleType == PeriodUnit.Days ? ViewMode.TIME : ViewMode.PERIOD;
        attr.page = pageType;
        attr.startTime = chartAttr.startTime = getStartTime();
        attr.endTime = chartAttr.endTime = getEndTime();
        attr.attrs = chartAttr.attrs = getBrowseMode();
        attr.periodCache = chartAttr.periodCache = summaryAttr.periodCache;
        chartAttr.dataProvider = this;
        attr.dataProvider = this;
        attr.timeCache = chartAttr.timeCache;
        attr.cachedTimestamp = chartAttr.updatedAt = Calendar.getInstance().getTimeInMillis();
        chartAttr.enabled = false;
        
        AppUtils.postDelayedWithToken(workerHandler, new Runnable() {
            @Override
            public void run()
            {
                if (currentInstance == null || currentInstance.get() != InspectFragment.this)
                    return;
                updateChart(attr);
            } }, "setChartDirty", 100, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keys must match onSaveInstanceState. A restored instance makes itself current again and
        // reloads the summary.
        if (savedInstanceState != null)
        {
            summaryAttr = savedInstanceState.getParcelable("mSummaryAttr");
            chartAttr = savedInstanceState.getParcelable("mChartAttr");
            setInspectTime(savedInstanceState.getLong("mInspectTime"));
            setCycleType((PeriodUnit) savedInstanceState.getSerializable("mCycleType"));
            setBrowseMode((HistoryType) savedInstanceState.getSerializable("mBrowseMode"));
            selectIndex = savedInstanceState.getInt("mSelect");
            currentInstance = new WeakReference<InspectFragment>(this);
            requestSummaryUpdate();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.view_inspect_main, container, false);

        // Only a fresh layout needs the child added; the scroll listener restores the vertical
        // position saved in chartAttr.selection.
        PageSelectorFragment selectFrag = findChildFragment();
        if (null == selectFrag)
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        scrollView = (ScrollView)rootView.findViewById(R.id.ui_inspect_scroller);
        scrollView.addOnLayoutChangeListener(this);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        if (helper != null)
        {
            helper.stop();
            helper = null;
        }
        workerThread.quit();
        super.onDestroy();
    }
    
	/**
	 * Global layout fires repeatedly, so several delayed posts can queue before the listener is
	 * removed; layoutAdded ensures the child is added once.
	 */
	@Override
    public void onGlobalLayout()
	{
        // insert the page fragment once, after a short delay
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (!isResumed())
                    return;
                if (layoutAdded)
                    return;
                getChildFragmentManager().beginTransaction().add(R.id.ui_summary_frag, PageSelectorFragment.create()).commit();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(InspectFragment.this);
                layoutAdded = true;
            }
        }, 200);
	}

	@Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom)
	{
	    if (!isResumed())
	        return;
	    // Keeps resetting the scroll position on each layout pass until it matches the saved
	    // selection, then stops listening.
	    if (v == scrollView)
	    {
            if (scrollView.getScrollY() != chartAttr.selection)
            {
                // reset vertical scroll
                scrollView.setScrollY(chartAttr.selection);
            }
            else
            {
                v.removeOnLayoutChangeListener(this);
            }
	    }
    }

	@Override
	public void onResume()
	{
        super.onResume();
        notifyPageChanged(pageType);
        PageSelectorFragment pageSelectorFrag = findChildFragment();
        if (pageSelectorFrag == null)
            return;
        // A child with zero chart height has not been sized yet, so its height is computed for the
        // current unit.
        if (pageSelectorFrag.chartHeight == 0)
            pageSelectorFrag.updateChartHeight(getCycleType());
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putParcelable("mSummaryAttr", summaryAttr);
        savedInstanceState.putParcelable("mChartAttr", chartAttr);
	    savedInstanceState.putLong("mInspectTime", getInspectTime());
	    savedInstanceState.putSerializable("mCycleType", getCycleType());
	    savedInstanceState.putSerializable("mBrowseMode", getBrowseMode());
	    savedInstanceState.putInt("mSelect", selectIndex);
	}

	/**
	 * Loads every period entry on the worker, with no delay, and only while this is the current
	 * instance.
	 */
	protected void scheduleCacheUpdate()
	{
	    if (chartAttr == null)
	        return;
	    AppUtils.postDelayed(workerHandler, new Runnable() {
            @Override
            public void run()
            {
                if (currentInstance == null || currentInstance.get() != InspectFragment.this)
                    return;
                updateCachePool();
            }
        }, 0, true);
	}

    private void updateCachePool()
    {
        InspectAttr summary = summaryAttr;
        PeriodCache period = summary.periodCache;
        DataStore db = new DataStore(InspectUtils.appContext);
        try
        {
            for (Integer period_num : period.keys())
            {
                // Stops as soon as requestSummaryUpdate has replaced and dirtied this cache,
                // leaving the rest to the new one.
                if (period.isDirty())
                    return;
                ChartEntry entry = period.entryAt(period_num);
                InspectPageFragment.loadEntryOnce(db, summary, entry);
            }
        }
        catch (ConcurrentModificationException e)
        {
        }
        // Also reached after a concurrent change ends the loop early, so the summary view redraws
        // with whatever entries were loaded.
        AppUtils.postDelayedWithToken(mainHandler, new Runnable() {
            @Override
            public void run()
            {
                refreshSummaryView();
            }
        }, "Update Cache", 0, true
        );
    }
    /**
     * Compares the calendar day of the period's start with today; for day periods this tells
     * whether the inspected day is today.
     */
    protected boolean isCurrentPeriod()
    {
        return DateUtils.isSameDay(DateUtils.toDate(getStartTime()), Calendar.getInstance().getTime());
    }
    
}
