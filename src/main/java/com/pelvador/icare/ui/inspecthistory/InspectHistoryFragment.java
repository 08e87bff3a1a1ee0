/*
 * Fragment that shows daily or workout history by hosting an InspectFragment child in
 * fl_fragment_holder, with day, week and month tabs above it. In onCreate, the arguments from
 * newInstance, or the saved state when recreated, set the date, page type, tab index and view
 * mode. onCreateView colours the tabs and builds the child, and the child reports period and page
 * changes back through a listener. The tab index doubles as the ordinal into
 * InspectAttr.PeriodUnit. Between onResume and onPause a StatusReceiver is registered, so a status
 * of 1 makes the child refresh its summary.
 */
package com.pelvador.icare.ui.inspecthistory;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.StatusReceiver;
import com.pelvador.icare.ui.inspect.InspectAttr;
import com.pelvador.icare.ui.inspect.InspectFragment;

import java.util.Date;

public class InspectHistoryFragment extends Fragment {
    private static final String logTag = "a";
    private View rootView;
    /**
     * Current page of the child. showDetailPage may remap it to one the view mode supports, and
     * the child's page changes update it.
     */
    public InspectAttr.PageType pageType;
    /**
     * Focus time in milliseconds. The child's listener overwrites it as the user moves between
     * periods, and it is saved with the instance state.
     */
    public long date;
    /**
     * Selected tab index, 0 to 2, also used as the ordinal into InspectAttr.PeriodUnit.
     */
    public int categoryId;
    public int attrId;
    private long deleteWorkoutId;
    /**
     * Start and end of the focused day in milliseconds; 0 means none was given, and onCreate then
     * derives both from date.
     */
    private long focusDateStart = 0;
    private long focusDateEnd = 0;
    private int curOptionAction;
    private StatusReceiver receiver;
    private int viewMode = 1; //0: daily history, 1: workout history
    /**
     * Each row pairs a tab's label text id with its clickable container id; the row index is the
     * tab and category index.
     */
    private int[][] tabViewIds = {{R.id.txt_tab_day, R.id.ll_tab_day}, {R.id.txt_tab_week, R.id.ll_tab_week}, {R.id.txt_tab_month, R.id.ll_tab_month}};

    /**
     * focusDate is stored as the date argument in milliseconds; the page type travels as its
     * ordinal and onCreate turns it back into the enum.
     */
    public static InspectHistoryFragment newInstance(int eCategory, InspectAttr.PageType pageId, long focusDate, int viewMode) {
        InspectHistoryFragment fgInspect = new InspectHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("categoryId", eCategory);
        args.putInt("pageId", pageId.ordinal());
        args.putLong("date", focusDate);
        args.putInt("viewMode", viewMode);
        fgInspect.setArguments(args);
        return fgInspect;
    }

    /**
     * The null check stops repeated onResume calls from registering a second receiver; priority
     * 100 sets its place among receivers of an ordered broadcast.
     */
    private void registerDateReceiver() {
        if(receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StatusReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            receiver = new StatusReceiver(new StatusReceiver.StatusListener(){
                @Override
                public void onStatusChanged(int newStatus) {
                    if(newStatus == 1) {
                        // The child is looked up when the broadcast arrives, so whichever child is
                        // in the holder at that moment is refreshed.
                        InspectFragment fgInspect = (InspectFragment) getChildFragmentManager().findFragmentById(R.id.fl_fragment_holder);
                        if(fgInspect != null) {
                            fgInspect.requestSummaryUpdate();
                        }
                    }
                }
            });
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLong and getInt return 0 for absent keys. newInstance does not put attrId, focusBegin
        // or focusEnd, so these read 0 for fragments created through it.
        Bundle args = getArguments();
        if (args != null) {
            date = args.getLong("date");
            int value = args.getInt("pageId");
            this.pageType = InspectAttr.PageType.values()[value];
            this.categoryId = args.getInt("categoryId");
            this.attrId = args.getInt("attrId");
            // focusBegin and focusEnd are in seconds and are converted to milliseconds here.
            this.focusDateStart = args.getLong("focusBegin") * 1000;
            this.focusDateEnd = args.getLong("focusEnd") * 1000;
            this.viewMode = args.getInt("viewMode");
        }

        // Saved state, when present, replaces the values read from the arguments.
        if (savedInstanceState != null) {
            date = savedInstanceState.getLong("m_date");
            int value = savedInstanceState.getInt("m_pageId");
            this.pageType = InspectAttr.PageType.values()[value];
            this.attrId = savedInstanceState.getInt("m_attrId");
            this.categoryId = savedInstanceState.getInt("m_categoryId");
            this.deleteWorkoutId = savedInstanceState.getLong("m_deleteWkoId");
            this.focusDateStart = savedInstanceState.getLong("m_focusDateStart");
            this.focusDateEnd = savedInstanceState.getLong("m_focusDateEnd");
            this.curOptionAction = savedInstanceState.getInt("m_curOptionAction");
            this.viewMode = savedInstanceState.getInt("m_viewMode");
        } else {
            // With no focus range given, the range is the local day containing date. Only hours,
            // minutes and seconds are reset, so the milliseconds carry over: a date at
            // 14:30:12.345 gives 00:00:00.345 to 23:59:59.345 of that day.
            if (focusDateStart == 0) {
                Date ts = new Date(date);
                ts.setHours(0);
                ts.setMinutes(0);
                ts.setSeconds(0);
                this.focusDateStart = ts.getTime();

                ts.setHours(23);
                ts.setMinutes(59);
                ts.setSeconds(59);
                this.focusDateEnd = ts.getTime();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Setting receiver back to null lets the next onResume register a fresh one.
     */
    private void unregisterDateReceiver() {
        if(receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.inspect_history_fragment, container, false);
        // A tab click is matched against the container ids and forwarded with its row index.
        View.OnClickListener tabOnclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i = 0; i < tabViewIds.length; i++) {
                    if(v.getId() == tabViewIds[i][1]){
                        selectCategory(i);
                    }
                }
            }
        };

        // For the initial styling, the tab whose index equals categoryId is bold and
        // accent-coloured and the others are grey.
        for(int i = 0; i < tabViewIds.length; i++) {
            TextView categoryTextView = (TextView) rootView.findViewById(tabViewIds[i][0]);
            categoryTextView.setTextColor(Color.parseColor(i==categoryId ? "#ff3F48CC" : "#8F8F8F"));
            categoryTextView.setTypeface(i==categoryId ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            ViewGroup categoryTab = (ViewGroup) rootView.findViewById(tabViewIds[i][1]);
            categoryTab.setOnClickListener(tabOnclick);
        }
        showDetailPage(viewMode);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds a new child for the view mode, set to the current date, page and period unit, and
     * replaces whatever the holder contained.
     */
    private void showDetailPage(int viewMode) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        InspectAttr.HistoryType historyId = (viewMode == 0) ? InspectAttr.HistoryType.DAILY_HISTORY : InspectAttr.HistoryType.WORKOUT_HISTORY;

        final InspectFragment fgInspect = InspectFragment.create(getActivity(), historyId);
        fgInspect.setInspectDate(new Date(date));

        // In the daily view duration is swapped for sleep, and in the workout view sleep is
        // swapped for duration; the heart-rate page starts at selection 0.
        if(pageType == InspectAttr.PageType.PAGE_DURATION && viewMode == 0) {
            pageType = InspectAttr.PageType.PAGE_SLEEP;
        } else if (pageType == InspectAttr.PageType.PAGE_SLEEP && viewMode == 1) {
            pageType = InspectAttr.PageType.PAGE_DURATION;
        } else if(pageType == InspectAttr.PageType.PAGE_HRATE) {
            fgInspect.setSelectIndex(0);
        }

        fgInspect.setPageType(pageType);
        fgInspect.setListener(new InspectFragment.InspectListener() {

            @Override
            public void onPeriodChanged(long sDate, long eDate, long pos) {
                // pos is in seconds; storing it as milliseconds keeps date current for the saved
                // state and for later rebuilds.
                date = pos*1000;
            }

            @Override
            public void onPageChanged(InspectAttr.PageType page) {
                InspectHistoryFragment.this.setPage(page);
            }
        });

        // categoryId must be a valid PeriodUnit ordinal, or values()[...] throws
        // ArrayIndexOutOfBoundsException.
        fgInspect.changeCycleType(InspectAttr.PeriodUnit.values()[categoryId]);
        transaction.replace(R.id.fl_fragment_holder, fgInspect);

        LinearLayout holder;
        // The daily view gives the holder full height; the workout view fixes it at 180 dp,
        // converted to pixels for this display.
        if(viewMode == 0) { //daily
            holder = (LinearLayout) rootView.findViewById(R.id.fl_fragment_layout);
            holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            holder = (LinearLayout) rootView.findViewById(R.id.fl_fragment_layout);
            holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)DensityUtil.dpToPx(180.0f, getActivity())));
        }

        transaction.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no status broadcast
        // reaches the fragment while it is paused.
        unregisterDateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is rebuilt on each resume from the current page type and view mode.
        updateActionBarTitle();
        registerDateReceiver();
    }

    private void setPage(InspectAttr.PageType page) {
        pageType = page;
        updateActionBarTitle();
    }

    /**
     * Reselecting the current tab does nothing. Otherwise the tab styles are redrawn, the index is
     * stored, and the existing child switches to the matching period unit without being rebuilt.
     */
    private void selectCategory(int category) {
        if(this.categoryId == category) return;
        for(int i = 0; i < tabViewIds.length; i++) {
            TextView categoryTextView = (TextView) rootView.findViewById(tabViewIds[i][0]);
            categoryTextView.setTextColor(Color.parseColor(i==category ? "#ff3F48CC" : "#8F8F8F"));
            categoryTextView.setTypeface(i==category ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        this.categoryId = category;

        InspectFragment fgInspect = (InspectFragment) getChildFragmentManager().findFragmentById(R.id.fl_fragment_holder);
        if(fgInspect != null) {
            fgInspect.changeCycleType(InspectAttr.PeriodUnit.values()[this.categoryId]);
        }
    }

    private void updateActionBarTitle() {
        // Only a MainActivity host offers setActionBarState; any other host keeps its own title.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setActionBarState(true, buildTitle());
        }
    }

    /**
     * Daily mode returns the page title alone, or an empty string for pages it does not list.
     * Workout mode puts the general summary title first, then " - ", then the page title; a page
     * it does not list leaves the part after the dash empty.
     */
    private String buildTitle() {
        String title = "";
        if(this.viewMode == 0) {
            if (this.pageType == InspectAttr.PageType.PAGE_STEP) {
                return getActivity().getString(R.string.summary_step_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_COLORIE) {
                return getActivity().getString(R.string.summary_calorie_brun_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_SLEEP) {
                return getActivity().getString(R.string.summary_sleep_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_DISTANCE) {
                return getActivity().getString(R.string.summary_walking_duration_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_WEIGHT) {
                return getActivity().getString(R.string.summary_weight_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_HRATE) {
                return getActivity().getString(R.string.summary_heart_rate_title);
            }
            return "";
        } else {
            if (this.pageType == InspectAttr.PageType.PAGE_STEP) {
                title = getActivity().getString(R.string.summary_step_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_COLORIE) {
                title = getActivity().getString(R.string.summary_calorie_brun_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_DURATION) {
                title = getActivity().getString(R.string.summary_workout_duration_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_DISTANCE) {
                title = getActivity().getString(R.string.summary_walking_duration_title);
            } else if (this.pageType == InspectAttr.PageType.PAGE_WEIGHT) {
                title = getActivity().getString(R.string.summary_step_title);
            }
        }
        return String.format("%s - %s", getString(R.string.summary_title), title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("m_date", date);
        outState.putInt("m_pageId", pageType.ordinal());
        outState.putInt("m_attrId", attrId);
        outState.putInt("m_categoryId", categoryId);
        outState.putLong("m_deleteWkoId", deleteWorkoutId);
        outState.putInt("m_curOptionAction", curOptionAction);
        outState.putInt("m_viewMode", viewMode);
    }
}
