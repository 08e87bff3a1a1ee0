/*
 * Shows one cared-for friend's health summary for a chosen day and lets the user switch friend,
 * change the date, open detail pages and start a sync. onCreateView adds the child fragments (date
 * selector, calendar, value, steps, hourly bar, goal) once, and registers s_userListener with
 * CaredUserManager. showDayEvents reads the focused friend's DailySummary from DataStore and
 * pushes derived numbers into those children. Sync-state and user-list callbacks drive
 * updateSyncState and rebuild the stored FriendStore. displayMillis is the selected day shared by
 * most methods, where 0 or less means the current day. Broadcast receivers live between onResume
 * and onPause, and the manager callback lives between onCreateView and onDestroyView.
 */
package com.pelvador.icare.ui.dashboard;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.icare.AppObject;
import com.pelvador.icare.R;
import com.pelvador.icare.calendar.CalendarFragment;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.StatusReceiver;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.icare.ui.inspect.InspectAttr;
import com.pelvador.icare.ui.inspecthistory.InspectHistoryFragment;
import com.pelvador.icare.ui.notifications.HealthSyncNotificationFragment;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.DeviceRecord;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DashboardFragment extends Fragment implements TextCardFragment.TextFragmentListener, DateSelectorFragment.DateFragmentListener, EventDialogFragment.EventDialogListener {
    private static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Mirrors the "MA_LAST_CALENDAR_EXPAND" preference; setCalendarExpanded updates both the field
     * and the preference together.
     */
    private boolean calendarExpanded;
    /**
     * -1 means no value; onPause writes TodayInfo only when this differs from -1. Both this and
     * todayCalories survive recreation through the instance state bundle.
     */
    private long todaySteps = -1;
    private long todayCalories = -1;
    private UserEventReceiver userEventReceiver = null;
    private View rootView;
    private ObjectAnimator slideOutAnimator;
    private ObjectAnimator slideInAnimator;
    private AnimatorSet slideAnimatorSet;
    /**
     * Snapshot of the stored friend list, reloaded by refreshCurrentFriend; the slide animation
     * and updateFriendView index into it.
     */
    private FriendStore friendList;
    private Animator.AnimatorListener slideListener = null;
    /**
     * Index of the focused friend in friendList, taken from the store's focus; it stays -1 until a
     * focused item is found, and updateFriendView ignores negative values.
     */
    private int currentIndex = -1;
    /**
     * Five drawable ids from R.array.friend_bt_status_icons, indexed by the result of
     * UiUtils.percentToIndex; every reader checks the index against 0 to 4 first.
     */
    private int [] statusIcons = new int[5];
    private StatusReceiver notifyReceiver;
    private ViewGroup calendarContainer;
    private LayoutTransition layoutTransition;
    // Placeholder handler, replaced once the view is created.
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
            }
        }
    };
    /**
     * Selected day in epoch milliseconds; 0 or less stands for the current day wherever it is
     * turned into a Date. It is saved under "m_curDispMillisSec".
     */
    private long displayMillis;
    private boolean isToday;
    private TextView nameView;
    /**
     * When set, onDestroyView removes pendingRunnable from this handler and clears both fields.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    private Button syncButton;
    private ImageView loadingIcon;
    private ImageView statusIcon;
    private ImageView pagerImage;
    /**
     * Reacts to picks in the expanded calendar by either resetting to the current day or shifting
     * the date selector back.
     */
    private final CalendarFragment.OnDateSelectedListener calendarListener = new CalendarFragment.OnDateSelectedListener() {
        @Override
        public void onDateSelected(Date date) {
            // daysFromDate gives 1 for any date at or after now, so a positive shift means the
            // pick was not in the past.
            long shift = daysFromDate(date);
            if (shift > 0) {
                // Resets the shared selection to the current day before reloading, so later
                // readers of displayMillis also see the current day.
                displayMillis = 0;
                showDayEvents(0);
            } else {
                // Past dates are handed to the date selector as a negative day count; this branch
                // does not touch displayMillis itself.
                DateSelectorFragment fragment = (DateSelectorFragment) getChildFragmentManager().findFragmentById(R.id.date_selector_frame);
                if (fragment != null) {
                    fragment.setShiftDays(shift);
                }
            }
        }

        @Override
        public void onMonthChanged(Date date) {
        }

        @Override
        public void onReloadRequested() {
            // Collapses the calendar first; the selector is put back to shift 0 only when the
            // current day is the one being shown.
            setCalendarExpanded(false);
            if (displayMillis <= 0) {
                DateSelectorFragment fragment = (DateSelectorFragment) getChildFragmentManager().findFragmentById(R.id.date_selector_frame);
                if (fragment != null) {
                    fragment.setShiftDays(0);
                }
            }
        }
    };

    /**
     * Measures against the current instant, not midnight, truncating whole 86400-second periods. A
     * date 25 hours ago gives 90000/86400 = 1, so -1. A date 23 hours ago gives 0, and a date at
     * or after now returns 1.
     */
    private long daysFromDate(Date date) {
        long diffSec;
        Date today = new Date(System.currentTimeMillis());
        if (date.getTime() >= today.getTime()) {
            return 1;
        }
        diffSec = (today.getTime()/1000) - (date.getTime()/1000);
        return -(diffSec/86400);
    }

    /**
     * Creates the fragment with an empty arguments bundle; all state comes from preferences,
     * stores and saved instance state.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment instance = new DashboardFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle exists only on recreation. Otherwise the field initialisers apply: -1 for
        // steps and calories, and 0 for displayMillis, meaning the current day.
        if (savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean("m_isToday");
            todaySteps = savedInstanceState.getLong("m_todaySteps");
            todayCalories = savedInstanceState.getLong("m_todayCalories");
            displayMillis = savedInstanceState.getLong("m_curDispMillisSec");
        }

        // Load friend status icons.
        TypedArray icons = getActivity().getResources().obtainTypedArray(R.array.friend_bt_status_icons);
        // getResourceId returns 0 for any slot missing from the resource array, so a shorter array
        // leaves trailing zeros.
        for (int i=0; i<statusIcons.length; i++) {
            statusIcons[i] = icons.getResourceId(i, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Replaces the placeholder now that statusIcon can be found. Message 2 carries a Long
        // index from postMessage; out-of-range indexes are ignored and nothing runs once the
        // fragment has no activity.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getActivity() == null) {
                    return;
                }
                if (msg.what == 2) {
                    int index = (int) ((Long)msg.obj).longValue();
                    if (index >= 0 && index < statusIcons.length) {
                        statusIcon.setImageResource(statusIcons[index]);
                    }
                }
            }
        };

        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        nameView = (TextView)rootView.findViewById(R.id.account);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startSlideAnimation();
            }
        });

        // Activate the sync button.
        syncButton = (Button)rootView.findViewById(R.id.btnsync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-zero result from startSync shows the no-network toast only when the device
                // is offline; other non-zero results give no feedback here.
                int result = CaredUserManager.getInstance().startSync();
                if (result != 0) {
                    if (!AppUtils.isNetworkConnected(getContext())) {
                        Toast.makeText(getContext(), getString(R.string.msg_no_network),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Starts with the sticker for id 0. updateFriendView later swaps in the focused friend's
        // picture once the friend list is known.
        Bitmap image = PalStickerCache.loadStickerBitmapById(getContext(), 0, 1);
        pagerImage = (ImageView) rootView.findViewById(R.id.staff_pic);
        pagerImage.setImageBitmap(image);
        pagerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSlideAnimation();
            }
        });

        View inspectView;
        inspectView = rootView.findViewById(R.id.btnStep);
        // Each of the four tiles shares touchListener and opens the inspect page with its own
        // range index, 0 to 3, in the same order as the ids in touchListener.
        inspectView.setOnTouchListener(touchListener);
        inspectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(0);
            }
        });
        inspectView = rootView.findViewById(R.id.btnCalori);
        inspectView.setOnTouchListener(touchListener);
        inspectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(1);
            }
        });
        inspectView = rootView.findViewById(R.id.btnLifePower);
        inspectView.setOnTouchListener(touchListener);
        inspectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(2);
            }
        });
        inspectView = rootView.findViewById(R.id.btnHeart);
        inspectView.setOnTouchListener(touchListener);
        inspectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(3);
            }
        });

        loadingIcon = (ImageView)rootView.findViewById(R.id.imgeLoading);
        // The view's background must be an AnimationDrawable or this cast fails. The animation
        // runs for the life of the view, and updateSyncState only toggles its visibility.
        AnimationDrawable loadingAnimation = (AnimationDrawable)loadingIcon.getBackground();
        loadingAnimation.start();

        calendarContainer = (ViewGroup)rootView.findViewById(R.id.calendar_layout);
        statusIcon = (ImageView)rootView.findViewById(R.id.friend_bt_status);

        // After recreation the child manager restores the children, so each one is added only when
        // findFragmentById finds nothing. All additions go in one transaction.
        FragmentManager fManager = getChildFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();

        DateSelectorFragment dateFragment = (DateSelectorFragment) fManager.findFragmentById(R.id.date_selector_frame);
        if (dateFragment == null) {
            dateFragment = DateSelectorFragment.newInstance(0);
            fTransaction.add(R.id.date_selector_frame, dateFragment);
        }

        CalendarFragment calendarFragment = (CalendarFragment) fManager.findFragmentById(R.id.bottom_calendar_frame);
        if (calendarFragment == null) {
            calendarFragment = CalendarFragment.newInstance(getActivity(),
                    new Date(System.currentTimeMillis()), UiUtils.getCurrentPalsId(getActivity()));
            fTransaction.add(R.id.bottom_calendar_frame, calendarFragment);
        } else {
            // A restored calendar is moved to the saved selection, or to now when displayMillis is
            // 0 or less.
            calendarFragment.setSelectedDate(new Date(displayMillis<=0?System.currentTimeMillis():displayMillis));
        }
        // Set on both paths because the listener object belongs to this instance and is not
        // carried over when the child is restored.
        calendarFragment.setListener(calendarListener);

        DashboardValueFragment topFragment = (DashboardValueFragment)fManager.findFragmentById(R.id.fgTop);
        if (topFragment == null) {
            topFragment = DashboardValueFragment.newInstance();
            fTransaction.add(R.id.fgTop, topFragment);
        }

        StepsFragment stepsFragment = (StepsFragment)fManager.findFragmentById(R.id.fgVerticalBar);
        if (stepsFragment == null) {
            stepsFragment = StepsFragment.newInstance();
            fTransaction.add(R.id.fgVerticalBar, stepsFragment);
        }

        SleepNinePatchFragment hourlyBar = (SleepNinePatchFragment)fManager.findFragmentById(R.id.fgHourlyBar);
        if (hourlyBar == null) {
            hourlyBar = SleepNinePatchFragment.newInstance();
            fTransaction.add(R.id.fgHourlyBar, hourlyBar);
        }

        ValueGoalFragment goalFragment = (ValueGoalFragment)fManager.findFragmentById(R.id.fgGoal);
        if (goalFragment == null) {
            goalFragment = ValueGoalFragment.newInstance();
            fTransaction.add(R.id.fgGoal, goalFragment);
        }
        // commit() only schedules the transaction, so newly added children may not be found by
        // findFragmentById until it has run; later lookups all tolerate null.
        fTransaction.commit();

        // Restore the calendar expanded state.
        calendarExpanded = prefs.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
        // Must come after rootView and calendarContainer are assigned, because setCalendarExpanded
        // uses both. It also writes the same value back to preferences.
        setCalendarExpanded(calendarExpanded);

        // Set caredUserManager.
        CaredUserManager mgr = CaredUserManager.getInstance();
        // The callback set here is removed in onDestroyView. The status icon is updated directly
        // because the view now exists.
        mgr.open(getContext());
        mgr.setCallback(s_userListener);
        updateCurrentFriendStatus(true);

        return rootView;
    }

    /**
     * Maps range 0 to 3 onto step, calorie, sleep and heart-rate pages. It returns silently when
     * there is no MainActivity or no paired device. For ranges 0 to 2 it also returns when
     * displayMillis is exactly 0 (the default current day) or later than now.
     */
    private void openInspectPage(int range) {
        InspectAttr.PageType type;

        MainActivity parentActivity = (MainActivity) getActivity();
        if (parentActivity == null) {
            return;
        }

        if (!parentActivity.hasPairedDevices()) {
            return;
        }

        if (range == 0 || range == 1 || range == 2) {
            if (displayMillis == 0) {
                return;
            }
            if (displayMillis > System.currentTimeMillis()) {
                return;
            }
        }

        long millisecondsBase = 0;
        // The page is based on the date selector's time, or 0 when that child is absent.
        DateSelectorFragment df = (DateSelectorFragment) getChildFragmentManager().findFragmentById(R.id.date_selector_frame);
        if (df != null) {
            millisecondsBase = df.getSelectedTime();
        }
        // PAGE_STEP is the default, covering range 0 and any value outside 1 to 3.
        type = InspectAttr.PageType.PAGE_STEP;
        switch (range) {
            case 1:
                type = InspectAttr.PageType.PAGE_COLORIE;
                break;
            case 2:
                type = InspectAttr.PageType.PAGE_SLEEP;
                break;
            case 3:
                type = InspectAttr.PageType.PAGE_HRATE;
                break;
            case 0: {
            }
        }

        parentActivity.showFragment(InspectHistoryFragment.newInstance(0, type,
                millisecondsBase, 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView so manager callbacks no longer reach this
        // fragment's destroyed views.
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
        CaredUserManager mgr = CaredUserManager.getInstance();
        mgr.removeCallback(s_userListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the values with the save time in epoch seconds, so a later reader can tell which
        // day they belong to.
        if (todaySteps != -1) {
            TodayInfo info = TodayInfo.load(getActivity());
            info.steps = todaySteps;
            info.calories = todayCalories;
            info.dateTimeSec = System.currentTimeMillis() / 1000;
            TodayInfo.save(getActivity(), info);
        }
        // Pairs with the registrations in onResume; each unregister is skipped when its field is
        // already null.
        unregisterNotifyReceiver();
        unregisterUserEventReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setActionBarState(false, "");
        // Drops animators cached against an earlier width or view, so the next slide builds fresh
        // ones.
        clearAnimators();
        registerUserEventReceiver();
        registerNotifyReceiver();
        refreshEventList();
        refreshCurrentFriend();

        // Reload the user list if needed.
        boolean reloadNeeded = needsRefresh();
        long currentSec = System.currentTimeMillis()/1000;
        if (reloadNeeded || (currentSec -
                UiUtils.getLastUserRefreshTime(getContext()) >= 300)) {
            CaredUserManager.getInstance().reloadAll(true);
        }

        // Refresh health sync notifications.
        HealthSyncNotificationFragment.syncIfPending(getContext());

        refreshCalendar();
        // Applies the manager's current state at once so the loading icon and sync button match it
        // after returning to the screen.
        updateSyncState(CaredUserManager.getInstance().getSyncState());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putBoolean("m_isToday", isToday);
        outState.putLong("m_todaySteps", todaySteps);
        outState.putLong("m_todayCalories", todayCalories);
        outState.putLong("m_curDispMillisSec", displayMillis);
    }

    /**
     * Registered in onResume and removed in onPause. On the user-event action it starts a sync
     * and, while resumed, rebuilds the event card.
     */
    public class UserEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tAction = intent.getAction();
            if (!tAction.equals("com.pelvador.icare.UserEventListenReceiver")) {
                return;
            }

            CaredUserManager.getInstance().startSync();

            if (isResumed()) {
                refreshEventList();
            }
        }
    }

    /**
     * Turns a stored record into card text by its type. An empty string means the record has
     * nothing to show, and refreshEventList deletes such records when they reach the front of the
     * list.
     */
    private String getEventText(SyncRecord item) {
        JSONObject jObj;
        String clientInfo;
        long senderUserId, type;

        AppAccount account = AppAccount.getInstance(getContext());
        clientInfo = item.getDataString();
        senderUserId = item.getDataLong();
        type = item.getType();
        if (clientInfo != null && clientInfo.length() > 0) {
            jObj = parseJson(clientInfo);
        }

        // Types with fixed text return a string resource; 203, 204, 105, 206, 301, 302 and any
        // type not listed give an empty string.
        if (type == 101) {
            return getString(R.string.goal_reached);
        }
        if (type == 201) {
            return getString(R.string.msg_inoutbound_on);
        }
        if (type == 202) {
            return getString(R.string.msg_inoutbound_off);
        }
        // Inserts the account's pal name, falling back to the default account label when it is
        // null or empty.
        if (type == 102) {
            String name = account.getPalName();
            if (name == null || name.length() <= 0) {
                name = getString(R.string.default_account);
            }
            return String.format(getString(R.string.msg_has_fallen), name);
        }
        if (type == 106) {
            // Prefers the stored user name when it is non-empty, otherwise uses the same pal-name
            // fallback as type 102.
            AccountStore as = AccountStore.getInstance(getActivity());
            if (!TextUtils.isEmpty(as.userName)) {
                return String.format(getString(R.string.msg_invite_accepting), as.userName);
            }
            String name = account.getPalName();

            if (name == null || name.length() <= 0) {
                name = getString(R.string.default_account);
            }
            return String.format(getString(R.string.msg_invite_accepting), name);
        }
        if (type == 204) {
            return "";
        }

        if (type == 103) {
            return getString(R.string.msg_invite_distance_alert);
        }
        if (type == 203) {
            return "";
        }
        if (type == 104) {
            return getString(R.string.msg_inactive_thres_alert);
        }
        if (type == 205) {
            return getString(R.string.msg_reply_monitoring);
        }
        if (type == 105) {
            return "";
        }
        if(type== 206){
            return "";
        }
        if(type==301||type==302){
            return "";
        }
        // Shown as "label: message", for example the steps label followed by the step alert text.
        if (type == 107) {
            return String.format("%s: %s",
                    getString(R.string.item_steps),
                    getString(R.string.msg_step_thres_alert));
        }
        if (type == 108) {
            return String.format("%s: %s",
                    getString(R.string.item_calories),
                    getString(R.string.msg_calorie_thres_alert));
        }
        if (type == 109) {
            return getString(R.string.msg_step_calorie_thres_alert);
        }
        // Types 110 to 114 index the event_health and unit_health arrays at type-110, so both need
        // at least five entries. An unknown sender gives the default account label. A result below
        // 1 gives an empty string.
        if ((type >= 110) && (type <= 114) ) {
            String[] eventType = getContext().getResources().getStringArray(R.array.event_health);
            String[] eventUnit = getContext().getResources().getStringArray(R.array.unit_health);
            JSONObject eventObj=parseJson( item.getDataString() );
            try{
                long sendId=item.getDataLong();
                FriendStore list = FriendStore.load(getActivity());
                FriendItem f = list.findByUid(sendId);
                if(f==null){
                    return getString(R.string.default_account);
                }else{
                    long eventResult=eventObj.getLong("result");
                    long eventValue=eventObj.getLong("value");
                    if(eventResult>=1) {
                        // Types 112 and 114 carry a duration in minutes.
                        if((type==112)||(type==114)) {
                            // Splits whole minutes into hours and minutes; 135 becomes 2 hours and
                            // 15 minutes.
                            int totalMin=(int)eventObj.getLong("value");
                            int hour=totalMin/60;
                            int min=totalMin-hour*60;
                            return String.format("%s: %d %s %d %s",
                                    eventType[(int)(type-110)],
                                    hour,getString(R.string.unit_sleep_hours),
                                    min,getString(R.string.unit_sleep_mins));

                        }else {
                            // Other types in this range show the raw value followed by the
                            // matching unit string.
                            return String.format("%s: %d %s",
                                    eventType[(int)(type-110)],
                                    eventObj.getLong("value"),
                                    eventUnit[(int) (type - 110)]);
                        }
                    }else{
                        return "";
                    }
                }

            }catch(Exception e){

            }
        }
        // Type 1000 shows the "sos_msg" field as-is; a missing field or unparseable payload gives
        // an empty string.
        if(type==1000){
            JSONObject sosObj = parseJson(item.getDataString());
            try{
                String sosMsg=sosObj.getString("sos_msg");
                return  sosMsg;
            }catch(Exception e){

            }
        }

        return "";

    }

    /**
     * Returns null for any input the JSONObject constructor rejects, including null, so callers
     * either check for null or rely on their own catch blocks.
     */
    private JSONObject parseJson(String input){
        JSONObject jObj=null;
        try {
            jObj = new JSONObject(input);
            if (jObj != null) {
                return jObj;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * On touch down it clears the pressed state of the other three tiles. Returning false leaves
     * the touch unconsumed, so the tiles' click listeners still fire.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        int[] ids = {R.id.btnStep, R.id.btnCalori, R.id.btnLifePower, R.id.btnHeart};

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    for (int i=0; i < ids.length; i++) {
                        View view = rootView.findViewById(ids[i]);
                        if (view != v && view != null) {
                            DensityUtil.resetPressedState(view);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Boxes the index as a Long because the handler in onCreateView unboxes msg.obj as Long. The
     * message is queued, so the icon changes after the current call returns.
     */
    private void postMessage(int type, int index) {
        if (messageHandler != null) {
            Message msg = new Message();
            msg.what = type;
            msg.obj = new Long(index);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Clamps stepCount into [0, total] and then passes thousandths of both and of the calorie goal
     * to the steps fragment (the callers give calories). Integer division drops the remainder, so
     * 2500 becomes 2 and anything under 1000 becomes 0.
     */
    private void updateProgress(long total, long stepCount, boolean animation) {
        AppObject app = (AppObject) getActivity().getApplication();
        AppAccount account = AppAccount.getInstance(getActivity());
        int compareCalorieGoal = account.getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));

        if (stepCount <= 0) {
            stepCount = 0;
        }

        if (stepCount >= total) {
            stepCount = total;
        }

        StepsFragment stepsFragment = (StepsFragment)getChildFragmentManager().findFragmentById(R.id.fgVerticalBar);
        if (stepsFragment != null) {
            stepsFragment.setValues(total/1000, stepCount/1000, compareCalorieGoal/1000);
        }
    }

    /**
     * Redraws the friend picture and name when a download finishes with error 0, but only while
     * the fragment is attached and resumed.
     */
    private PalStickerCache.ImageLoadTask.ImageLoadListener loadListener =
            new PalStickerCache.ImageLoadTask.ImageLoadListener() {
                @Override
                public void onImageResult(long uid, Bitmap bitmap, String url, int error) {
                    if (getContext() == null) {
                        return;
                    }
                    if (!isResumed()) {
                        return;
                    }
                    if (error == 0 && isResumed()) {
                        updateFriendView();
                    }
                }
            };

    /**
     * On API 11 and later the task runs on the shared thread pool so several avatar downloads can
     * proceed at once; older platforms use plain execute.
     */
    private void loadFriendAvatar(long uid, String picUrl) {
        PalStickerCache.ImageLoadTask task = new PalStickerCache.ImageLoadTask(getContext(), uid, null, loadListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picUrl);
        } else {
            task.execute(picUrl);
        }
    }

    /**
     * showDayEvents passes the day's step total here; it is shown with the current pal's step goal
     * in the top value child.
     */
    private void updateChart(long calorie, boolean animation) {
        AppObject app = (AppObject) getActivity().getApplication();
        AppAccount account = AppAccount.getInstance(getActivity());
        int compareStepGoal = account.getStepGoal(UiUtils.getCurrentPalsId(getContext()));
        DashboardValueFragment fragment = (DashboardValueFragment)getChildFragmentManager().findFragmentById(R.id.fgTop);
        if (fragment != null) {
            fragment.setValues(calorie, compareStepGoal);
        }
    }

    /**
     * A null summary is passed on unchanged; resetFragments uses that to clear the hourly bar.
     */
    private void updateChartData(DailySummary.TimeSummary summary) {
        SleepNinePatchFragment fragment = (SleepNinePatchFragment)getChildFragmentManager().findFragmentById(R.id.fgHourlyBar);
        if (fragment != null) {
            fragment.setSleepData(summary);
        }
    }

    /**
     * The focused id of -1 means no friend, and nothing changes. With instantUpdate the icon is
     * set directly, which needs statusIcon to exist; otherwise the index is posted as message 2 to
     * messageHandler.
     */
    private void updateCurrentFriendStatus(boolean instantUpdate) {
        long focusUid = UiUtils.getCurrentPalsId(getContext());

        if (focusUid != -1) {
            DeviceRecord device = DeviceRecord.load(getActivity(), focusUid);
            if (device != null) {
                if (instantUpdate) {
                    int index = UiUtils.percentToIndex(device.percent);
                    if (index >= 0 && index < 5 && statusIcon != null) {
                        statusIcon.setImageResource(statusIcons[index]);
                    }
                } else {
                    postMessage(2, UiUtils.percentToIndex(device.percent));
                }
            }
        }
    }

    /**
     * States 0 and 1 hide the spinner and enable the sync button; 1 also reloads the day, status
     * icon and, if resumed, the event card. States 2 to 4 show the spinner and disable the button.
     * Any other value changes nothing.
     */
    private void updateSyncState(int state) {
        switch (state) {
            case 1:
            case 0:
                loadingIcon.setVisibility(View.INVISIBLE);
                syncButton.setEnabled(true);
                if (state == 1) {
                    showDayEvents(displayMillis);
                    updateCurrentFriendStatus(false);
                    if (isResumed()) {
                        refreshEventList();
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                loadingIcon.setVisibility(View.VISIBLE);
                syncButton.setEnabled(false);
                break;
        }
    }

    /**
     * Clears the charts, then loads the focused friend's record for the local day containing the
     * given time, or the current day when it is 0 or less. If there is no record, the charts stay
     * cleared.
     */
    private void showDayEvents(long millisecondSinceEpic) {
        resetFragments();
        Date selectedDate = new Date(millisecondSinceEpic<=0?System.currentTimeMillis():millisecondSinceEpic);
        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);

        // Compares local-time year, month and day, so any time earlier today counts as today.
        isToday = (selectedDate.getYear()==nowDate.getYear()) &&
                (selectedDate.getMonth()==nowDate.getMonth()) &&
                (selectedDate.getDate()==nowDate.getDate());

        // Compute starting time.
        selectedDate.setHours(0);
        // Milliseconds are left as they were, but startTime/1000 below truncates them, so the
        // lookup key is the whole second of local midnight.
        selectedDate.setMinutes(0);
        selectedDate.setSeconds(0);
        long startTime = selectedDate.getTime();

        selectedDate.setHours(23);
        selectedDate.setMinutes(59);
        selectedDate.setSeconds(59);
        long endTime = selectedDate.getTime();

        DataStore dataStore = new DataStore(getActivity());

        ArrayList<DailySummary> record = new ArrayList<DailySummary>();
        DailySummary item = null;
        // The record is looked up by FriendStore's focused uid, while the goals below use
        // UiUtils.getCurrentPalsId.
        long focusUserId = FriendStore.getFocusedUid(getContext());
        if (focusUserId != -1) {
            item = dataStore.getRecord(focusUserId, startTime/1000, 1);
        }
        if (item != null) {
            record.add(item);
        }

        // With no record there is nothing to derive; the charts are reset again and the method
        // stops.
        if (record != null && record.size() > 0) {
            item = record.get(0);
        } else {
            resetFragments();
            return;
        }

        double totalCalories;
        long totalCaloriesValue;
        long totalSteps;
        double caloriesByHour;

        AppObject app = (AppObject) getActivity().getApplication();
        AppAccount account = AppAccount.getInstance(getActivity());
        int compareCalorieGoal = account.getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));
        int compareStepGoal = account.getStepGoal(UiUtils.getCurrentPalsId(getContext()));
        // Negative step totals from the store are clamped to 0 before display.
        totalSteps = item.getCompareSteps(dataStore);
        if (totalSteps < 0) {
            totalSteps = 0;
        }

        totalCaloriesValue = item.getCompareCalories(dataStore);
        caloriesByHour = item.getBmr();

        long curTimeSec = now/1000;
        // getBmr() is multiplied by a count of seconds. For a record from a different day that is
        // 86400. For today it is the span from the record's date to recordTime+duration, so a rate
        // of 0.02 over 30000 s gives 600.
        if (AppUtils.isDifferentDay(curTimeSec, item.getDate())) {
            totalCalories = (long)(caloriesByHour*86400);
        } else {
            totalCalories = caloriesByHour*(item.getRecordTime()+item.getDuration()-item.getDate());
        }

        // Negative calorie totals are clamped to 0, like steps.
        if (totalCaloriesValue < 0) {
            totalCaloriesValue = 0;
        }

        DailySummary.TimeSummary timeSummary = item.getTimeSummary();

        // The steps child gets the calorie total and the total minus the basal amount. For
        // example, 1800 and 600 give 1800 and 1200, which updateProgress turns into 1 and 1 after
        // its clamp and division by 1000.
        updateChart(totalSteps, false);
        updateProgress(totalCaloriesValue,
                       totalCaloriesValue-(long)totalCalories,
                       false);
        updateChartData(timeSummary);
    }

    /**
     * Registered in onCreateView and removed in onDestroyView; the device hooks are left empty.
     */
    private final MCare.CareListener s_userListener = new MCare.CareListenerAdapter() {
        @Override
        public void onUserStatus(MCare.User user, int status, int error) {
            // A status of 1 also re-targets the calendar to the current pal after the usual
            // sync-state handling.
            updateSyncState(status);
            if (status == 1) {
                refreshCalendar();
            }
        }

        @Override
        public void onDeviceEvent(MCare.User user, BleDevice device, int event) {

        }

        @Override
        public void onDeviceData(MCare.User user, BleDevice device, Object[] params) {

        }

        @Override
        public void onUsersLoaded(List<MCare.User> userList, ApiError error) {
            // #### Synchronize the local database and user list.
            if (error != null) {
                // Failed to retrieve data from the server.
                return;
            }

            // Rebuilds the stored list in server order. Known friends keep their stored item with
            // the name and alias refreshed, and each match is taken out of oldList so only
            // departed friends remain in it.
            FriendStore oldList = FriendStore.load(getContext());
            FriendStore newList = new FriendStore();

            long oldFocused = -1;

            FriendItem f = oldList.getFocused();
            if (f != null)
                oldFocused = f.uid;

            // Step 1. Migrate the userList to the cachedUserList.
            int n = userList.size();
            boolean found;
            for (int i = 0; i < n; i++) {
                MCare.User jUser = userList.get(i);
                FriendItem item = oldList.findByUid(jUser.uid);
                if (item != null) {
                    oldList.removeByUid(item.uid);
                    item.userName = jUser.name;
                    item.alias = jUser.alias;
                    newList.add(item);
                } else {
                    item = FriendStore.fromUser(jUser);
                    newList.add(item);
                    // Friends not stored before start an avatar download right away.
                    loadFriendAvatar(jUser.uid, jUser.thumbUrl);
                }
            }

            // Delete the sticker files of friends no longer listed.
            n = oldList.size();
            for (int i = 0; i < n; i++) {
                FriendItem item = oldList.get(i);
                PalStickerCache.deleteStickerFile(getContext(), Long.valueOf(item.uid));
            }

            // A second pass downloads avatars whose non-empty URL differs from the stored one or
            // whose sticker file is missing.
            for (int i = 0; i < userList.size(); i++) {
                MCare.User jUser = userList.get(i);
                FriendItem item = newList.findByUid(jUser.uid);
                if (item != null) {
                    if (jUser.thumbUrl.length() > 0) {
                        if (!item.userPicUrl.equals(jUser.thumbUrl) ||
                                !PalStickerCache.hasStickerFileById(getContext(), jUser.uid)) {
                            loadFriendAvatar(jUser.uid, jUser.thumbUrl);
                        }
                    }
                }
            }

            // Keeps the previous focus when that uid is still listed. Otherwise the first friend
            // is focused; an empty list is saved with no focus.
            found = false;
            for (int i = 0; i < newList.size(); i++) {
                FriendItem item = newList.get(i);
                if (oldFocused == item.uid) {
                    newList.setFocus(i);
                    found = true;
                    break;
                }
            }

            if (!found && newList.size() > 0) {
                newList.setFocus(0);
            }

            // Must be saved before refreshCurrentFriend, which reloads the list from storage
            // rather than using newList.
            FriendStore.save(getContext(), newList);

            // Refresh the currently focused friend.
            refreshCurrentFriend();
            // Recorded only after a successful load, since the error path returns early;
            // onResume's 300-second check counts from here.
            UiUtils.saveLastUserRefreshTime(getContext(), System.currentTimeMillis()/1000);
        }
    };

    /**
     * Reloads the stored list, takes its focus as currentIndex and, while resumed, redraws the
     * picture, name and page indicator. It then makes the cared item whose owner uid matches the
     * focused friend the active user. With no focus it returns early and currentIndex keeps its
     * old value.
     */
    public void refreshCurrentFriend() {
        friendList = FriendStore.load(getContext());
        FriendItem item = friendList.getFocused();
        if (item == null) {
            return;
        }
        currentIndex = friendList.getFocus();
        if (isResumed()) {
            ImageView v = (ImageView) rootView.findViewById(R.id.page_indicator);
            // The page indicator is shown only when there are at least two friends to slide
            // between.
            v.setVisibility(friendList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            updateFriendView();
        }

        AppAccount account = AppAccount.getInstance(getContext());
        List<MCare.HealthItem> items = account.getCaredItems();
        for (int i=0; i<items.size(); i++) {
            MCare.HealthItem h = items.get(i);
            if (h.owner.uid == item.uid) {
                CaredUserManager.getInstance().setActiveUser(h.owner);
                break;
            }
        }
    }

    /**
     * Puts the top, steps and hourly children back to zero values. Children not yet created by the
     * pending transaction are skipped.
     */
    private void resetFragments() {
        FragmentManager fManager = getChildFragmentManager();
        DashboardValueFragment topFragment = (DashboardValueFragment)fManager.findFragmentById(R.id.fgTop);
        if (topFragment != null) {
            topFragment.setValues(0, 1);
        }

        StepsFragment stepFragment = (StepsFragment)fManager.findFragmentById(R.id.fgVerticalBar);
        if (stepFragment != null) {
            stepFragment.setValues(0, 0, 1);
        }

        SleepNinePatchFragment hourlyBar = (SleepNinePatchFragment)fManager.findFragmentById(R.id.fgHourlyBar);
        if (hourlyBar != null) {
            hourlyBar.setSleepData(null);
        }
    }

    /**
     * Opens the event dialog only when the store has records from time 0 to now. The
     * "DIALOG_EVENT_VIEW" tag keeps a second dialog from opening; with no records a toast is shown
     * instead.
     */
    private void showEventDialog() {
        ArrayList<SyncRecord> events = null;

        DataStore dataStore = new DataStore(getActivity());
        long now = System.currentTimeMillis()/1000;

        events = dataStore.getItemsInRange(0, now);
        if (events != null && events.size() > 0) {
            FragmentManager fm = getChildFragmentManager();
            EventDialogFragment dialogFragment = (EventDialogFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
            if (dialogFragment == null) {
                dialogFragment = EventDialogFragment.newInstance("");
                dialogFragment.show(fm, "DIALOG_EVENT_VIEW");
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_no_event),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the calendar's displayed month to the date selector's current time; it does nothing
     * when either child is absent.
     */
    private void syncCalendarToSelectedDay() {
        FragmentManager mgr = getChildFragmentManager();
        DateSelectorFragment dateFragment = (DateSelectorFragment) mgr.findFragmentById(R.id.date_selector_frame);
        if (dateFragment != null) {
            long milliSec = dateFragment.getSelectedTime();
            Date date = new Date(milliSec);
            CalendarFragment calendarFragment = (CalendarFragment)mgr.findFragmentById(R.id.bottom_calendar_frame);
            if (calendarFragment != null) {
                calendarFragment.setDisplayDate(date, true);
            }
        }
    }

    /**
     * Runs in three stages: delete sync records whose result is 0 or less, show the first
     * remaining record that has text, then do follow-ups for types 201/202 and the saved event id.
     */
    private void refreshEventList() {
        TextCardFragment fragment = null;

        // Remove stale health records.
        ArrayList<SyncRecord> items = null;
        DataStore dataStore = new DataStore(getActivity());
        long now = System.currentTimeMillis()/1000;

        items = dataStore.getAllItems();
        ArrayList<SyncRecord> removedList = new ArrayList<SyncRecord>();
        // Records with isSyncType() set whose JSON result is 0 or less are queued for deletion.
        // Records whose payload fails to parse are kept.
        for (int i=0; i<items.size(); i++) {
            SyncRecord item = items.get(i);
            if (item.isSyncType()) {
                try {
                    JSONObject obj = new JSONObject(item.getDataString());
                    long count = obj.getLong("result");
                    if (count <= 0) {
                        removedList.add(item);
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        // Remove all removed items.
        for (int i=0; i<removedList.size(); i++) {
            SyncRecord item = removedList.get(i);
            // Removal is by getDbKey(), both from the data store and from the in-memory list, so the
            // loop below does not see these records.
            dataStore.removeUser(item.getDbKey());
            items.remove(item);
        }

        // Show the first event that has a message, dropping those without one.
        if (items != null && items.size() > 0) {
            // Leading records without text are deleted from the store one at a time. With five
            // records whose first two are empty, both are deleted and the card shows the third
            // with a count of 3.
            while (items.size() > 0) {
                SyncRecord item = items.get(0);
                String text = getEventText(item);
                if (text != null && text.length() > 0) {
                    fragment = TextCardFragment.newInstance(text, items.size());
                    break;
                } else {
                    dataStore.removeUser(item.getDbKey());
                    items.remove(item);
                }
            }

            // If every record was empty and deleted, the card falls back to the no-event message
            // with count -1.
            if (fragment == null) {
                fragment = TextCardFragment.newInstance(getString(R.string.msg_no_event), -1);
            }
        } else {
            fragment = TextCardFragment.newInstance(getString(R.string.msg_no_event), -1);
        }

        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        // replace swaps out whatever card was shown before, so repeated refreshes never stack
        // cards.
        fragTrans.replace(R.id.event_card_frame, fragment);
        fragTrans.commit();

        // Sync the calendar if an event of type 201 or 202 is found.
        ArrayList<SyncRecord> passiveList = dataStore.getItemsInRange(0, now);
        for (int i=0; i<passiveList.size(); i++) {
            SyncRecord item = passiveList.get(i);
            if (item.getType() == 201 || item.getType() == 202) {
                syncCalendarToSelectedDay();
                break;
            }
        }

        // When a saved system event id exists but no remaining record has that key, the
        // update-error message is passed to UiUtils.noOp.
        if (items != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long lastId = prefs.getLong("MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID", -1);
            if (lastId != -1) {
                boolean found = false;
                for (int i=0; i<items.size(); i++) {
                    SyncRecord item = items.get(i);
                    if (item.getDbKey() == lastId) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    String msg = getString(R.string.msg_health_status_info_update_error);
                    UiUtils.noOp(getActivity(), msg);
                }
            }
        }
    }

    @Override
    public void onEventsChanged() {
        // Ignored while not resumed; onResume calls refreshEventList anyway.
        if (isResumed()) {
            refreshEventList();
        }
    }

    @Override
    public void onDateSelected(long millisecondsSinceEpoc) {
        // Stores the pick first, since later readers such as openInspectPage and the slide
        // animation reuse displayMillis.
        displayMillis = millisecondsSinceEpoc;
        showDayEvents(millisecondsSinceEpoc);
        CalendarFragment f = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.bottom_calendar_frame);
        if (f != null) {
            f.setSelectedDate(new Date(millisecondsSinceEpoc));
        }
    }

    @Override
    public void onDateLabelClick() {
        // Expanding hides the date selector, so the calendar is moved to the shown day, or to now
        // when displayMillis is 0 or less.
        setCalendarExpanded(true);
        CalendarFragment f = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.bottom_calendar_frame);
        if (f != null) {
            f.setSelectedDate(new Date(displayMillis<=0?System.currentTimeMillis():displayMillis));
        }
    }

    @Override
    public void onDismissRequested() {
        // Opens the event dialog, or shows a no-event toast when there is nothing to list.
        showEventDialog();
    }

    private void setupLayoutTransition() {
        // Installs a fresh 500 ms transition on calendarContainer on every call so the visibility
        // changes that follow are animated; calendarContainer must already be set.
        layoutTransition = new LayoutTransition();
        calendarContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Expanding shows only the calendar, hiding the date selector, event list, divider, category
     * icon and chart indicator; collapsing reverses each. The choice is committed to preferences
     * immediately.
     */
    private void setCalendarExpanded(boolean toExpand) {
        calendarExpanded = toExpand;
        setupLayoutTransition();
        ViewGroup viewGroup = (ViewGroup)rootView.findViewById(R.id.date_selector_frame);
        viewGroup.setVisibility(toExpand?View.GONE:View.VISIBLE);

        viewGroup = (ViewGroup)rootView.findViewById(R.id.bottom_calendar_frame);
        viewGroup.setVisibility(toExpand?View.VISIBLE:View.GONE);

        viewGroup = (ViewGroup)rootView.findViewById(R.id.event_list_frame);
        viewGroup.setVisibility(toExpand?View.GONE:View.VISIBLE);

        viewGroup = (ViewGroup)rootView.findViewById(R.id.line);
        viewGroup.setVisibility(toExpand?View.GONE:View.VISIBLE);

        ImageView imgView = (ImageView)rootView.findViewById(R.id.account_cate);
        imgView.setVisibility(toExpand?View.GONE:View.VISIBLE);

        viewGroup = (ViewGroup)rootView.findViewById(R.id.layout_chart_indicator);
        viewGroup.setVisibility(toExpand?View.GONE:View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded).commit();
    }

    private Bitmap loadFriendBitmap(int index) {
        Bitmap bitmap = null;

        // Returns null when no list is loaded or the index is outside the checked range;
        // ImageView.setImageBitmap accepts that null.
        if (friendList == null || index > friendList.size() || index < 0) {
            return bitmap;
        }

        FriendItem item = friendList.get(index);
        // The sticker is looked up by the friend's uid and gender.
        bitmap = PalStickerCache.loadStickerBitmapById(getContext(), item.uid, item.gender);
        return bitmap;
    }

    private void registerUserEventReceiver() {
        // The null check keeps repeated onResume calls from registering twice; onPause clears the
        // field so the next resume registers again.
        if (userEventReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelvador.icare.UserEventListenReceiver");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            userEventReceiver = new UserEventReceiver();
            getActivity().registerReceiver(userEventReceiver, filter);
        }
    }

    private void unregisterUserEventReceiver() {
        if (userEventReceiver != null) {
            getActivity().unregisterReceiver(userEventReceiver);
            userEventReceiver = null;
        }
    }

    /**
     * Returns true when there is no active user or the active user is not in the stored list. For
     * a listed user it returns true only when 1800 s have passed since lastSyncTime and startSync
     * returns 13. Because of short-circuiting, 1000 s gives false without starting a sync.
     */
    private boolean needsRefresh() {
        boolean result = true;

        FriendStore list = FriendStore.load(getContext());
        MCare.User activeUser = CaredUserManager.getInstance().getActiveUser();
        if (activeUser != null) {
            FriendItem item = list.findByUid(activeUser.uid);
            if (item != null) {
                long currentTime = System.currentTimeMillis()/1000;
                if (currentTime-item.lastSyncTime >= 1800
                        && CaredUserManager.getInstance().startSync() == 13) {
                    return true;
                }
                result = false;
            }
        }

        return result;
    }

    private void refreshCalendar() {
        CalendarFragment calendarFragment =
                (CalendarFragment)getChildFragmentManager().findFragmentById(R.id.bottom_calendar_frame);
        if (calendarFragment != null) {
            // Points the calendar at the current pal's id; it does nothing when the calendar child
            // is absent.
            calendarFragment.setAccountId(UiUtils.getCurrentPalsId(getContext()));
        }
    }

    /**
     * Wraps to 0 past the end: with three friends, index 2 becomes 0.
     */
    private int nextFriendIndex() {
        int index = currentIndex+1;
        if (index >= friendList.size()) {
            index = 0;
        }
        return index;
    }

    private void updateFriendView() {
        // Both bounds are checked before the list is read, so a list that shrank since
        // currentIndex was set leaves the view unchanged.
        if (friendList == null || currentIndex >= friendList.size()) {
            return;
        }
        if (currentIndex < 0) {
            return;
        }

        FriendItem item = friendList.get(currentIndex);
        Bitmap image = loadFriendBitmap(currentIndex);

        ImageView imgView = (ImageView)rootView.findViewById(R.id.staff_pic);
        imgView.setImageBitmap(image);

        TextView txtView = (TextView)rootView.findViewById(R.id.account);
        txtView.setText(item.userName);
    }

    /**
     * Needs the fragment resumed and at least two friends. The picture slides right while
     * shrinking to 0.3, then the next friend's picture slides in from the left at full size, and
     * focus moves only when the second stage ends.
     */
    private void startSlideAnimation() {
        if (!isResumed()) {
            return;
        }
        if (friendList.size() <= 1) {
            return;
        }

        // The parent width is captured once by the cached listener and animator, so the same value
        // is used until clearAnimators drops them in onResume.
        final int width = ((View)pagerImage.getParent()).getWidth();

        if (slideListener == null) {
            slideListener = new Animator.AnimatorListener() {
                // After a cancel, the end callback only clears slideListener so the next tap
                // builds a fresh listener.
                private boolean canceled = false;

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (canceled) {
                        slideListener = null;
                        return;
                    }
                    // Same wrap-around as nextFriendIndex; with three friends at index 2 the
                    // picture for index 0 is shown.
                    int index = currentIndex + 1;
                    index = index % friendList.size();
                    Bitmap image = loadFriendBitmap(index);
                    pagerImage.setImageBitmap (image);
                    pagerImage.setX(-width);

                    if (slideInAnimator == null) {
                        slideInAnimator = ObjectAnimator
                                .ofPropertyValuesHolder(pagerImage,
                                        PropertyValuesHolder.ofFloat("scaleX",
                                                1.0f),
                                        PropertyValuesHolder.ofFloat("scaleY",
                                                1.0f),
                                        PropertyValuesHolder.ofFloat("x",
                                                0));
                        slideInAnimator.setDuration(300);
                    }
                    // Replacing the field keeps slideAnimatorSet non-null for the whole two-stage
                    // run, so the guard further down ignores taps until the slide-in ends.
                    slideAnimatorSet = new AnimatorSet();
                    slideAnimatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The set is cleared and the picture re-enabled first, so another
                            // slide may start once this callback finishes.
                            slideAnimatorSet = null;
                            pagerImage.setEnabled(true);
                            currentIndex = nextFriendIndex();
                            FriendItem item = friendList.get(currentIndex);
                            nameView.setText(item.userName);

                            // The new focus is saved before refreshCurrentFriend, which reloads
                            // the list and re-reads its focus, and before the sync, day reload,
                            // status icon and calendar updates for the new friend.
                            FriendStore.saveFocus(getContext(), currentIndex);
                            refreshCurrentFriend();
                            CaredUserManager.getInstance().startSync();
                            showDayEvents(displayMillis);
                            updateCurrentFriendStatus(false);
                            refreshCalendar();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    slideAnimatorSet.play(slideInAnimator);
                    slideAnimatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    canceled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            };
        }

        // Built once with the captured width and reused for later slides until clearAnimators.
        if (slideOutAnimator == null) {
            slideOutAnimator = ObjectAnimator
                    .ofPropertyValuesHolder(pagerImage,
                            PropertyValuesHolder.ofFloat("scaleX",
                                    .3f),
                            PropertyValuesHolder.ofFloat("scaleY",
                                    .3f),
                            PropertyValuesHolder.ofFloat("x",
                                    width));
            slideOutAnimator.setDuration(300);
        }

        // A set that is still running, or the slide-in set in its place, blocks starting another
        // slide from either the name or the picture.
        if (slideAnimatorSet == null) {
            slideAnimatorSet = new AnimatorSet();
            slideAnimatorSet.addListener(slideListener);
            slideAnimatorSet.play(slideOutAnimator);
            slideAnimatorSet.start();
        }
        // Re-enabled only in the slide-in end callback.
        pagerImage.setEnabled(false);
    }

    /**
     * Drops the references without cancelling anything already running; the next tap rebuilds
     * every piece.
     */
    private void clearAnimators() {
        slideOutAnimator = null;
        slideInAnimator = null;
        slideAnimatorSet = null;
        slideListener = null;

    }

    private void registerNotifyReceiver() {
        // Guarded by the field like the user-event receiver, and paired with
        // unregisterNotifyReceiver in onPause.
        if (notifyReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StatusReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            notifyReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {
                @Override
                public void onStatusChanged(int type) {

                }
            });
            getActivity().registerReceiver(notifyReceiver, filter);
        }
    }

    private void unregisterNotifyReceiver() {
        // Clearing the field lets the next onResume register a new receiver.
        if (notifyReceiver != null) {
            getActivity().unregisterReceiver(notifyReceiver);
            notifyReceiver = null;
        }
    }
}
