/*
 * Drives a dashboard screen for the focused friend: it shows one day's summary in three child
 * graph fragments, an event card, a date strip that can be swapped for a calendar, and a friend
 * picture that cycles through the stored friends with a flip animation. A displayed day comes from
 * the date strip or calendar, is kept in currentDisplayMillis and is turned into a DataStore
 * lookup by updateDaySummary. Sync progress reaches the screen through the CaredUserManager
 * callback and two broadcast receivers. Those callbacks refresh the panels, the event card and the
 * friend list. Receivers are registered in onResume and removed in onPause, and the manager is
 * opened in onCreateView and closed in onDestroyView, so each pair must stay matched.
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
import com.pelvador.icare.ui.inspecthistory.InspectHistoryFragment;
import com.pelvador.icare.ui.inspect.InspectAttr;
import com.pelvador.icare.ui.notifications.HealthSyncNotificationFragment;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.icare.ui.pals.PalStickerCache.ImageLoadTask;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.DeviceRecord;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DailySummary.TimeSummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the dashboard child fragments and acts as their listener: the icon card reports event
 * changes, the date strip reports picked days, and the event dialog asks to be reopened. All view
 * fields are valid only between onCreateView and onDestroyView.
 */
public class DashboardFragment2
        extends Fragment
        implements IconCardFragment.IconFragmentListener,
        DashboardDateFragment.DateSelectionListener,
        EventDialogFragment.EventDialogListener {
    private static final String TAG = "x";

    /**
     * Message code handled by messageHandler; postValue sends it with the status-icon index boxed
     * as a Long.
     */
    private static final int MESSAGE_SET_STATUS = 2;
    /**
     * Default-preferences key that remembers whether the calendar was left expanded, read in
     * onCreateView and written by setCalendarExpanded.
     */
    private static final String SP_CALENDAR_EXPAND = "MA_LAST_CALENDAR_EXPAND";
    /**
     * Bundle keys for the four values saved in onSaveInstanceState and read back in onCreate; the
     * keys on both sides must stay the same.
     */
    private static final String KEY_IS_TODAY = "m_isToday";
    private static final String KEY_TODAY_STEPS = "m_todaySteps";
    private static final String KEY_TODAY_CALORIES = "m_todayCalories";
    private static final String KEY_CUR_DISP_MILLIS_SEC = "m_curDispMillisSec";

    /**
     * Whether the last summary loaded by updateDaySummary was for the current calendar day in the
     * device time zone.
     */
    private boolean isToday;
    /**
     * -1 means "not known"; onPause only writes TodayInfo when todaySteps holds something other
     * than -1.
     */
    private long todaySteps = -1;
    private long todayCalories = -1;
    private boolean calendarExpanded;

    /**
     * Start of the displayed day in epoch millis. 0 means no day has been picked: openInspectPage
     * then refuses the step, calorie and sleep pages, and onDateClicked and onCreateView show the
     * current time instead.
     */
    private long currentDisplayMillis;

    private View rootView;
    private ViewGroup calendarContainer;
    private LayoutTransition layoutTransition;
    private UserEventReceiver eventReceiver = null;
    private ImageView spinnerIcon;
    private ImageView statusIcon;
    /**
     * This first handler only returns early; onCreateView replaces it with the handler that
     * updates the status icon, so status messages take effect only once a view exists.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
        }
    };

    private Button refreshButton;

    private StatusReceiver syncReceiver;
    private TextView summaryView;
    private Handler updateHandler;
    private Runnable updateTask;

    /**
     * Five drawable ids for the friend sync-state icon, filled in onCreate from a typed array and
     * indexed by UiUtils.percentToIndex; both callers check that the index is in 0..4 before use.
     */
    private int[] statusIconIds = new int[ 5];

    /**
     * Friend list loaded by refreshFriendData; currentFriendIndex is a position in this list, and
     * -1 means no friend has been shown yet.
     */
    private FriendStore friendList;
    private ImageView friendImage;
    private int currentFriendIndex = -1;
    /**
     * Animators and listener for the friend-picture flip are created lazily by startFlipAnimation
     * and cleared by resetAnimators in onResume, so they are rebuilt against the current view
     * width.
     */
    private ObjectAnimator shrinkAnimator;
    private ObjectAnimator growAnimator;
    private AnimatorSet animatorSet;
    private Animator.AnimatorListener flipListener = null;

    /**
     * Receives calendar picks and converts them to day offsets for the date strip; the date strip
     * then reports back through onDateSelected, which is where currentDisplayMillis is actually
     * set.
     */
    private CalendarFragment.OnDateSelectedListener calendarListener = new CalendarFragment.OnDateSelectedListener() {

        @Override
        public void onMonthChanged(Date date) {
        }

        @Override
        public void onDateSelected(Date date) {
            // A past date gives a day offset that is zero or negative; a date at or after the
            // current instant gives 1.
            long dayOffset = dayOffset(date);

            // Picking a future day clears the selection to 0 instead of moving the date strip, and
            // the panels are reloaded for that cleared value.
            if (dayOffset>0) {
                currentDisplayMillis = 0;
                updateDaySummary(0);
                return;
            }

            DashboardDateFragment dateFragment = (DashboardDateFragment) getChildFragmentManager().findFragmentById(R.id.date_container);
            if (dateFragment!=null)
                dateFragment.setShiftDay(dayOffset);
        }

        @Override
        public void onReloadRequested() {
            // A reload collapses the calendar back to the date strip. When no day has been picked,
            // the strip is reset to today with shift 0.
            setCalendarExpanded(false);

            if (currentDisplayMillis<=0) {
                DashboardDateFragment dateFragment = (DashboardDateFragment) getChildFragmentManager().findFragmentById(R.id.date_container);
                if (dateFragment != null) {
                    dateFragment.setShiftDay(0);
                }
            }
            return;
        }
    };

    /**
     * Counts whole days between the date and now, negated so that past days are negative. Example:
     * a date 2.5 days ago gives (now−date)=216000 s, /86400 = 2 after integer division, so the
     * result is −2. A date earlier on the same day gives 0, and any date at or after now gives 1.
     */
    private long dayOffset(Date date) {
        long result;
        Date now;
        now = new Date(System.currentTimeMillis());
        if (date.getTime()>=now.getTime())
            return 1;
        result = (now.getTime()/1000 - date.getTime()/1000) / 86400;
        result = -result;
        return result;
    }

    /**
     * Builds the event-card text for one sync record from its type, its JSON data string and its
     * data long. An empty string means the record has no text to show, and refreshEventList
     * deletes such records.
     */
    private String eventMessage(SyncRecord p) {
        String result;
        AppAccount account;
        String dataString;
        long dataLong;
        long t;

        account = AppAccount.getInstance(getContext());
        result = "";
        dataString = p.getDataString();
        dataLong = p.getDataLong();
        t = p.getType();
        if (dataString!=null && dataString.length()>0) {
            parseJson(dataString);
        }
        // Fixed-text record types are matched one by one with if/else. A type that matches
        // nothing, and type 206, leaves the result empty.
        if (t == 101) {
            result = getString(R.string.event_reboot_system);
        }
        else
        if (t == 201) {
            result = getString(R.string.event_update_system_settings);
        }
        else
        if (t == 202) {
            result = getString(R.string.event_update_system_language);
        }
        else
        if (t == 102) {
            // The enter-mode text uses the account's pal name, with the "unknown" string when it
            // is empty or null.
            String bandNickName = account.getPalName();
            if (bandNickName==null || bandNickName.length()<=0)
                bandNickName = getString(R.string.unknown);
            result = String.format(getString(R.string.event_enter_mode),bandNickName);
        }
        else
        if (t == 106) {
            // Prefers the stored account user name and falls back to the pal name, then to
            // "unknown", the same way as the branch above.
            AccountStore accountStore = AccountStore.getInstance(getActivity());
            if (!TextUtils.isEmpty(accountStore.userName)) {
                result = String.format(getString(R.string.event_user_online_warning), accountStore.userName);
            } else {
                String bandNickName = account.getPalName();
                if (bandNickName == null || bandNickName.length() <= 0)
                    bandNickName = getString(R.string.unknown);
                result = String.format(getString(R.string.event_user_online_warning), bandNickName);
            }
        }
        else
        if (t == 103) {
            result = getString(R.string.event_step_goal_achieve);
        }
        else
        if (t == 104) {
            result = getString(R.string.event_calorie_goal_achieve);
        }
        else
        if (t == 205) {
            result = getString(R.string.event_upgrade_complete);
        }
        else
        if (t == 206) {
            result = "";
        }
        else
        if (t == 107) {
            result = String.format("%s: %s", getString(R.string.os_event_watch), getString(R.string.event_set_weather_data));
        }
        else
        if (t == 108) {
            result = String.format("%s: %s", getString(R.string.os_event_phone), getString(R.string.event_set_system_time));
        }
        else
        if (t == 109) {
            result = getString(R.string.device_sos_msg);
        }
        else
        if (t>=110 && t<=114) {
            String[] action;
            String[] unitText;
            String text;
            JSONObject jsonObject;

            action = getContext().getResources().getStringArray(R.array.sync_action_string);
            unitText = getContext().getResources().getStringArray(R.array.sync_action_unit);
            text = null;
            // If the data string does not parse, jsonObject is null, and the getLong call below
            // throws into the empty catch, leaving the result as "".
            jsonObject = parseJson(p.getDataString());

            try {
                long result2;
                long uid;
                FriendStore friendStore;

                uid = p.getDataLong();
                friendStore = FriendStore.load(getActivity());
                // A record about a friend no longer in the friend store is shown as "unknown" and
                // is not removed.
                if (friendStore.findByUid(uid)==null) {
                    return getString(R.string.unknown);
                }

                result2 = jsonObject.getLong("result");
                jsonObject.getLong("value");

                // A "result" below 1 leaves the message empty, so refreshEventList will delete the
                // record.
                if (result2 < 1) {
                } else {
                    // 112 and 114 carry a duration in minutes
                    if (t == 112 || t == 114) {
                        // Minutes are split into hours and minutes. Example: value 135 gives
                        // 135/60 = 2 hours and 135 − 120 = 15 minutes.
                        int minValue = (int) jsonObject.getLong("value");
                        int hourValue = minValue / 60;
                        minValue = minValue - hourValue * 60;
                        String hour = getString(R.string.hour_unit);
                        String min = getString(R.string.minute_unit);
                        text = String.format("%s: %d %s %d %s", action[(int) (t - 110)],hourValue,hour,minValue,min);
                    }
                    else {
                        // Other types print the value with the unit string at the same index. For
                        // example t=111 uses action[1] and unitText[1].
                        text = String.format("%s: %d %s", action[(int) (t - 110)], jsonObject.getLong("value"), unitText[(int) (t - 110)]);
                    }
                    result = text;
                }
            }
            catch (Exception e) {
            }
        }
        else
        if (t == 1000) {
            // Type 1000 shows the JSON "sos_msg" field as is; a missing field or unparsable data
            // leaves the result empty.
            String text = "";
            JSONObject jsonObject = parseJson(p.getDataString());

            try {
                text = jsonObject.getString("sos_msg");
                result = text;
            }
            catch (Exception ww) {
            }
        }
        return result;
    }

    /**
     * Returns the parsed object, or null for any parse failure including a null input. Callers
     * must check for null or let the resulting exception be caught.
     */
    private JSONObject parseJson(String dataString) {
        JSONObject result=null;

        try {
            JSONObject jsonObject = new JSONObject(dataString);
            if (jsonObject!=null) {
                result = jsonObject;
            }
        }
        catch (Exception ee) {
            result=null;
        }
        return result;
    }

    /**
     * Opens the history page for a dashboard panel: 0 is steps, 1 is calories, 2 is sleep, 3 is
     * heart rate, and any other value opens steps.
     */
    private void openInspectPage(int i) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // Nothing opens until the host activity reports paired devices, and nothing opens when the
        // fragment is detached.
        if (!activity.hasPairedDevices())
            return;
        // The step, calorie and sleep pages need a picked day that is not in the future; the
        // heart-rate page opens without one.
        if (i == 0 || i == 1 || i == 2) { //only valid for step/calorie/sleep
            if (currentDisplayMillis == 0) return;
            if (currentDisplayMillis > System.currentTimeMillis()) return;
        }

        InspectAttr.PageType pageType;

        DashboardDateFragment dateFragment = (DashboardDateFragment) getChildFragmentManager().findFragmentById(R.id.date_container);

        // The history page starts at the date strip's selected time, or at 0 when the strip
        // fragment is absent.
        long timeMillis = 0;
        if (dateFragment!=null) timeMillis = dateFragment.getSelectedTime();

        switch (i) {
            case 0:
                pageType = InspectAttr.PageType.PAGE_STEP;
                break;
            case 1:
                pageType = InspectAttr.PageType.PAGE_COLORIE;
                break;
            case 2:
                pageType = InspectAttr.PageType.PAGE_SLEEP;
                break;
            case 3:
                pageType = InspectAttr.PageType.PAGE_HRATE;
                break;
            default:
                pageType = InspectAttr.PageType.PAGE_STEP;
                break;
        } // end switch


        InspectHistoryFragment inspectHistoryFragment = InspectHistoryFragment.newInstance(0, pageType, timeMillis, 0);
        activity.showFragment(inspectHistoryFragment);

        return;
    }

    /**
     * Sends the value boxed as a Long because handleMessage unboxes msg.obj with a Long cast.
     * Sending another boxed type would throw a ClassCastException there.
     */
    private void postValue(int what, int val) {
        if (messageHandler != null) {
            Message m;

            m = new Message();
            m.what = what;
            m.obj = new Long(val);
            messageHandler.sendMessage(m);
        }
        return;
    }

    /**
     * Feeds the steps_graph CircleValueFragment with a value, a clamped difference and the calorie
     * goal, all divided by 1000.
     */
    private void updateStepsPanel(long steps, long dif, boolean isToday) {
        AppObject app = (AppObject) getActivity().getApplication();
        AppAccount account;
        int goal;
        CircleValueFragment circleValueFragment;

        account = AppAccount.getInstance(getActivity());
        goal = account.getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));

        // Clamps dif to 0..steps. Example: with steps 12345, a dif of −50 becomes 0 and a dif of
        // 20000 becomes 12345.
        if (dif <= 0) dif = 0;
        if (dif >= steps) dif = steps;

        circleValueFragment = (CircleValueFragment) getChildFragmentManager().findFragmentById(R.id.steps_graph);
        if (circleValueFragment != null) {
            // All three values are divided by 1000 in long/int arithmetic, so 12345 calories with a
            // calorie goal of 8000 reach the panel as 12 and 8; anything under 1000 becomes 0.
            circleValueFragment.setValues(steps/1000, dif/1000, goal/1000);
        }
        return;
    }

    /**
     * Feeds the calories_graph circle with the given value against the step goal of the current
     * pal.
     */
    private void updateCaloriesPanel(long calories, boolean isToday) {
        AppObject app = (AppObject) getActivity().getApplication();
        AppAccount account;
        int goal;
        DashboardCircleFragment graphDrawer;

        account = AppAccount.getInstance(getActivity());
        goal = account.getStepGoal(UiUtils.getCurrentPalsId(getContext()));

        graphDrawer = (DashboardCircleFragment) getChildFragmentManager().findFragmentById(R.id.calories_graph);
        if (graphDrawer != null) {
            graphDrawer.setValues(calories, goal);
        }
        return;
    }

    /**
     * Passes the day's time summary to the sleep circle; resetPanels clears it with null.
     */
    private void updateSummaryPanel(TimeSummary timeSummary) {
        SleepCircleFragment graphDrawer;

        graphDrawer = (SleepCircleFragment) getChildFragmentManager().findFragmentById(R.id.sleep_graph);
        if (graphDrawer != null) {
            graphDrawer.setSleepData(timeSummary);
        }

        return;
    }

    /**
     * Downloads a friend avatar in the background for the given uid. A successful result redraws
     * the current friend only if the fragment still has a context and is resumed, so late results
     * after pause are dropped.
     */
    private void loadAvatar(long uid, String url) {
        ImageLoadTask t;

        t = new ImageLoadTask(getContext(), uid, null, new ImageLoadTask.ImageLoadListener() {
            @Override
            public void onImageResult(long uid, Bitmap bmp, String url, int err) {
                Context context;
                context = getContext();
                if (context==null) return;
                if (!isResumed()) {
                    return;
                }
                if (err==0) {
                    if (isResumed())
                        showCurrentFriend();
                }
            }
        });
        // On HONEYCOMB and later the task runs on the thread-pool executor, so several avatar
        // downloads can run at once instead of queuing on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        else {
            t.execute(url);
        }
    }

    /**
     * Sets the sync-state icon from the current pal's stored device percent. It does nothing when
     * there is no current pal (-1) or no DeviceRecord for it.
     */
    private void refreshFriendIcon(boolean defaultImage) {
        DeviceRecord deviceRecord;
        long palsId;

        palsId = UiUtils.getCurrentPalsId(getContext());
        if (palsId == -1) {
            return;
        }
        deviceRecord = DeviceRecord.load(getActivity(), palsId);
        if (deviceRecord == null) {
            return;
        }

        // true sets the icon at once, as onCreateView does. false posts it through messageHandler,
        // which drops the update if the fragment has lost its activity by the time the message
        // runs.
        if (defaultImage) {
            int index;
            index = UiUtils.percentToIndex(deviceRecord.percent);
            if (index >= 0 && index < 5) {
                if (statusIcon != null) {
                    statusIcon.setImageResource(statusIconIds[index]);
                }
            }
        }
        else {
            postValue(MESSAGE_SET_STATUS, UiUtils.percentToIndex(deviceRecord.percent));
        }
        return;
    }

    public DashboardFragment2() {
    }

    /**
     * Creates the fragment with an empty arguments bundle; state is restored through
     * onSaveInstanceState rather than arguments.
     */
    public static DashboardFragment2 newInstance() {
        DashboardFragment2 fragment = new DashboardFragment2();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Maps a CaredUserManager sync state to the UI. States 0 and 1 hide the spinner and enable
     * refresh; states 2, 3 and 4 show the spinner and disable refresh; any other value changes
     * nothing. Only state 1 also reloads the summary, the status icon and the event list.
     */
    private void updateButtonsState(int syncState) {
        if (syncState == 1 || syncState == 0) {
            spinnerIcon.setVisibility(View.INVISIBLE);
            refreshButton.setEnabled(true);
            if (syncState == 1) {
                updateDaySummary(currentDisplayMillis);
                refreshFriendIcon(false);
                // The event list is rebuilt only when resumed, because it commits a child fragment
                // transaction.
                if (isResumed())
                    refreshEventList();
            }
        } else if (syncState == 2 || syncState == 3 || syncState == 4) {
            spinnerIcon.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(false);
        }

        return;
    }

    /**
     * Loads the DailySummary of the focused friend for the local day containing
     * currentDisplayMillis and fills the three panels. The panels are cleared first, so a day with
     * no record stays blank.
     */
    private void updateDaySummary(long currentDisplayMillis) {
        resetPanels();
        Date d;
        Date current;
        long startTime, endTime, tmp;

        d = new Date(currentDisplayMillis);
        tmp = System.currentTimeMillis();
        current = new Date(tmp);
        // The day is compared by year, month and date with the deprecated Date getters, which use
        // the device's default time zone.
        isToday = d.getYear() == current.getYear() && d.getMonth() == current.getMonth() && d.getDate() == current.getDate();

        // Milliseconds are not zeroed, but startTime/1000 below drops them. Example: 10:15:30.250
        // becomes 00:00:00.250, and dividing by 1000 gives the whole second of midnight.
        d.setHours(0);
        d.setMinutes(0);
        d.setSeconds(0);

        startTime = d.getTime();
        d.setHours(23);
        d.setMinutes(59);
        d.setSeconds(59);

        endTime = d.getTime();

        DataStore dataStore;
        ArrayList<DailySummary> records;
        dataStore = new DataStore(getActivity());
        records = new ArrayList<DailySummary>();
        DailySummary dailySummary;
        dailySummary = null;
        long uid;
        uid = FriendStore.getFocusedUid(getContext());
        // With no focused friend (uid −1) there is no lookup and the panels stay reset.
        if (uid!=-1) {
            dailySummary = dataStore.getRecord(uid, startTime / 1000, 1);
        }
        if (dailySummary!=null) {
            records.add(dailySummary);
        }

        if (records != null && records.size() > 0) {
            long compareSteps, dif;
            DailySummary record;
            long compCalories;
            double total;
            AppObject app = (AppObject) getActivity().getApplication();
            TimeSummary timeSummary;
            AppAccount account = AppAccount.getInstance(getActivity());
            int calorieGoal;
            int stepGoal;

            record = records.get(0);
            long curTimeSec = tmp;
            curTimeSec = curTimeSec / 1000;

            calorieGoal = account.getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));
            stepGoal = account.getStepGoal(UiUtils.getCurrentPalsId(getContext()));
            // Negative comparison values from the record are clamped to 0 before display.
            compareSteps = record.getCompareSteps(dataStore);
            if (compareSteps < 0) compareSteps = 0;

            compCalories = record.getCompareCalories(dataStore);
            total = record.getBmr();

            // For a record from an earlier day, the BMR rate is scaled to a full day. Example: a
            // rate of 0.8 gives 0.8·86400 = 69120. For today it is scaled only by the seconds from
            // the record date to recordTime+duration.
            if (AppUtils.isDifferentDay(curTimeSec, record.getDate())) {
                double tCal = total;
                tCal = tCal * 24 * 3600;
                total = (long)tCal;
            } else {
                total = (record.getRecordTime() + record.getDuration() - record.getDate()) * total;
            }

            if (compCalories < 0) compCalories = 0;

            timeSummary = record.getTimeSummary();

            // The calories panel is fed compareSteps, shown against the step goal, and the steps
            // panel compCalories with dif = compCalories minus the BMR total, shown against the
            // calorie goal.
            updateCaloriesPanel(compareSteps, false);
            // Example: compCalories 1500 with a BMR total of 1200 gives dif 300, which
            // updateStepsPanel then clamps to 0..1500.
            dif = compCalories - (long) total;
            updateStepsPanel(compCalories, dif, false);
            updateSummaryPanel(timeSummary);
        } else {
            resetPanels();
        }
        return;
    }

    /**
     * Swaps the date strip for the calendar, hides both option panels while expanded, and saves
     * the choice. A fresh LayoutTransition is set on each call so the visibility changes animate
     * over 500 ms. rootView must already be inflated.
     */
    private void setCalendarExpanded(boolean expanded) {
        calendarExpanded = expanded;
        setupLayoutTransition();
        (rootView.findViewById(R.id.date_container)).setVisibility((expanded) ? View.GONE : View.VISIBLE);
        (rootView.findViewById(R.id.calendar_container)).setVisibility((expanded) ? View.VISIBLE : View.GONE);
        (rootView.findViewById(R.id.option_panel_steps)).setVisibility((expanded) ? View.GONE : View.VISIBLE);
        (rootView.findViewById(R.id.option_panel_graph)).setVisibility((expanded) ? View.GONE : View.VISIBLE);
        // commit writes the preference synchronously on the calling thread, so the choice is on
        // disk before the method returns.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SP_CALENDAR_EXPAND, calendarExpanded).commit();
    }

    /**
     * Returns the cached sticker for the friend at index, loaded by uid and gender. It returns
     * null when there is no friend list, when the index is negative, or when it exceeds the list
     * size.
     */
    private Bitmap getFriendBitmap(int index) {
        Bitmap result;
        Context context;

        result = null;
        if (friendList==null || index > friendList.size() || index < 0)
            return result;
        context = getContext();
        FriendItem item;

        item = friendList.get( index);

        result = PalStickerCache.loadStickerBitmapById(context, item.uid, item.gender);

        return result;
    }

    /**
     * Registers UserEventReceiver once; the null check makes repeated calls from onResume
     * harmless. Priority only affects ordered broadcasts.
     */
    private void registerEventReceiver() {
        if (eventReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelvador.icare.UserEventListenReceiver");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            eventReceiver = new UserEventReceiver();
            getActivity().registerReceiver(eventReceiver, intentFilter);
        }
        return;
    }

    /**
     * Removes the receiver and clears the field so registerEventReceiver can add a new one on the
     * next resume.
     */
    private void unregisterEventReceiver() {
        if (eventReceiver != null) {
            getActivity().unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
        return;
    }

    /**
     * Decides whether onResume must reload all users. It returns true when there is no active user
     * or the active user is not in the friend store.
     */
    private boolean shouldRefresh() {
        boolean result=true;
        FriendStore store;
        MCare.User user;

        store = FriendStore.load(getContext());
        CaredUserManager manager;

        manager = CaredUserManager.getInstance();
        user = manager.getActiveUser();
        if (user==null)
            return result;
        FriendItem item = store.findByUid(user.uid);
        if (item == null) {
            return result;
        }

        // Compares seconds since the friend's last sync with 30 minutes. Example: 2000 s since the
        // last sync is at least 1800, so a sync starts, and the method returns true only if
        // startSync returned 13. At 1000 s no sync starts and it returns false.
        long tt = System.currentTimeMillis();
        tt /= 1000;
        tt = tt - item.lastSyncTime;
        if (tt >= 30 * 60) {
            int ok;

            ok = manager.startSync();
            if (ok != 13) {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Points the calendar at the current pal's id, so it shows that pal's data.
     */
    private void updateCalendarSelection() {
        long id;
        Fragment calendarFragment;

        calendarFragment = getChildFragmentManager().findFragmentById(R.id.calendar_container);
        if (calendarFragment!=null) {
            id = UiUtils.getCurrentPalsId(getContext());
            ((CalendarFragment) calendarFragment).setAccountId(id);
        }
        return;
    }

    /**
     * Puts every panel back to an empty state: value 0 with a goal of 1, and null sleep data. The
     * instanceof checks skip containers holding some other fragment type.
     */
    private void resetPanels() {
        Fragment fragment;
        FragmentManager fm;

        fm = getChildFragmentManager();
        fragment = fm.findFragmentById(R.id.calories_graph);
        if (fragment != null && fragment instanceof DashboardCircleFragment) {
            DashboardCircleFragment f;

            f = (DashboardCircleFragment) fragment;
            f.setValues(0, 1);
        }

        fragment = fm.findFragmentById(R.id.steps_graph);
        if (fragment != null && fragment instanceof CircleValueFragment) {
            CircleValueFragment f;

            f = (CircleValueFragment) fragment;
            f.setValues(0, 0, 1);
        }

        fragment = fm.findFragmentById(R.id.sleep_graph);
        if (fragment != null && fragment instanceof SleepCircleFragment) {
            SleepCircleFragment f;

            f = (SleepCircleFragment) fragment;
            f.setSleepData(null);
        }

        return;
    }

    /**
     * Opens the event dialog when there are stored records from time 0 up to now in seconds;
     * otherwise it shows the no-message toast.
     */
    private void showEventDialog() {
        DataStore store;
        ArrayList<SyncRecord> items;
        Fragment fragment;
        long timeSec;

        timeSec = System.currentTimeMillis();
        timeSec = timeSec / 1000;
        store = new DataStore(getActivity());
        items = store.getItemsInRange(0, timeSec);
        if (items == null || items.size() <= 0) {
            String msg = getString(R.string.no_message_hint);

            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            return;
        } // end if

        FragmentManager fm = getChildFragmentManager();

        // The tag lookup keeps a second dialog from being stacked on one that is already showing.
        fragment = fm.findFragmentByTag("DIALOG_EVENT_VIEW");
        if (fragment == null) {
            EventDialogFragment dialog = EventDialogFragment.newInstance("");
            dialog.show(fm, "DIALOG_EVENT_VIEW");
        }

        return;
    }

    /**
     * Moves the calendar display to the date strip's selected time; both child fragments must
     * exist for anything to change.
     */
    private void updateCalendarDate() {
        long selectedTime;

        FragmentManager fm = getChildFragmentManager();
        DashboardDateFragment dateFragment = (DashboardDateFragment) fm.findFragmentById(R.id.date_container);
        if (dateFragment != null) {
            selectedTime = dateFragment.getSelectedTime();
            Date date = new Date(selectedTime);

            CalendarFragment calendarFragment;
            calendarFragment = (CalendarFragment) fm.findFragmentById(R.id.calendar_container);
            if (calendarFragment!=null) {
                calendarFragment.setDisplayDate(date, true);
            }
        } // end if dateFragment
        return;
    }

    /**
     * Rebuilds the event card from the stored records in three passes: it drops failed sync
     * records, shows the first record with text, and deletes records without text along the way.
     * It then updates the calendar when a settings or language event exists and checks the
     * remembered system-event id.
     */
    private void refreshEventList()
    {
        DataStore dataStore = new DataStore(getActivity());
        ArrayList<SyncRecord> items;
        IconCardFragment iconFragment = null;
        long timeSec = System.currentTimeMillis();
        timeSec = timeSec / 1000;
        items = dataStore.getAllItems();
        SyncRecord record;

        // process the sync records first.
        ArrayList<SyncRecord> deleteItems = new ArrayList<SyncRecord>();

        // Sync-type records whose JSON "result" is 0 or less are collected for deletion. Records
        // whose data does not parse are kept.
        for (int i = 0; i < items.size(); i ++) {
            record = items.get(i);
            if (record.isSyncType() == false) {
                continue;
            }

            try {
                JSONObject jo = new JSONObject(record.getDataString());
                long result = jo.getLong("result");

                if (result <= 0) {
                    deleteItems.add(record);
                } // end if result
            }
            catch (Exception ee) {
            }
        } // end for i

        // Deletion is done after the scan, so the first loop's indices are not shifted by
        // removals.
        for (int i = 0; i < deleteItems.size(); i ++) {
            record = deleteItems.get(i);
            dataStore.removeUser(record.getDbKey());
            items.remove(record);
        }

        boolean hasEvents;
        hasEvents = false;
        if (items != null && items.size() > 0) {
            // Walks from the head of the list. Example: [A with empty text, B with text "x", C]
            // deletes A and shows "x" with a count of 2, the records left including B.
            while (items.size()>0) {
                String msg;
                record = items.get(0);
                msg = eventMessage(record);

                if (msg!=null && msg.length()>0) {
                    iconFragment = IconCardFragment.newInstance(msg, items.size());
                    hasEvents = true;
                    break;
                } else {
                    dataStore.removeUser(record.getDbKey());
                    items.remove(record);
                }
            }
            if (!hasEvents) {
                // If every record turned out to have no text, the card shows the no-message hint
                // with count −1, the same as an empty store.
                iconFragment = IconCardFragment.newInstance(getString(R.string.no_message_hint), -1);
            }
        }
        else {
            iconFragment = IconCardFragment.newInstance(getString(R.string.no_message_hint), -1);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // replace swaps out any earlier card in fl_container_icon, so repeated refreshes leave one
        // card.
        transaction.replace(R.id.fl_container_icon, iconFragment);
        transaction.commit();

        // update the calendar when a settings or language event exists.
        boolean refresSth;
        ArrayList<SyncRecord> rangeItems;

        rangeItems = dataStore.getItemsInRange(0, timeSec);
        refresSth = false;
        // Record types 201 and 202, also mapped in eventMessage, make the calendar follow the date
        // strip again.
        for (int i = 0; i < rangeItems.size(); i ++) {
            record = rangeItems.get(i);
            if (record.getType() == 201 ||
                    record.getType() == 202) {
                refresSth = true;
                break;
            }
        } // end for i
        if (refresSth) {
            updateCalendarDate();
        }

        if (items==null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long lastUpdateId;
        // A stored system-event id of −1 means none is remembered and the check is skipped.
        lastUpdateId = sp.getLong("MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID", -1);

        if (lastUpdateId != -1) {
            boolean hasEvent;
            final String tokenText;
            hasEvent = false;
            for (int i = 0; i < items.size(); i ++) {
                if (items.get(i).getDbKey() == lastUpdateId) {
                    hasEvent = true;
                    break;
                } // end if
            } // end for i

            // When the remembered record is no longer among the remaining records, UiUtils.noOp is
            // called with the token-invalid text.
            if (hasEvent == false) {
                tokenText = getString(R.string.token_invalid);
                UiUtils.noOp(getActivity(), tokenText);
            }
        } // end if lastUpdateId

        return;
    }

    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        calendarContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
        return;
    }

    /**
     * Registers a StatusReceiver once, with the same null guard and priority as the event
     * receiver. Its status callback returns without acting; sync state reaches the UI through
     * userListener.
     */
    private void registerSyncReceiver() {
        if (syncReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter();
            intentFilter.addAction(StatusReceiver.ACTION_RECEIVER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            syncReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {
                @Override
                public void onStatusChanged(int status) {
                    return;
                }
            });

            getActivity().registerReceiver(syncReceiver, intentFilter);
        }
        return;
    }

    private void unregisterSyncReceiver() {
        if (syncReceiver != null) {
            getActivity().unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
        return;
    }

    /**
     * Shows the picture and name of the friend at currentFriendIndex. It returns when the list is
     * missing, when the index is −1 or negative, or when the index exceeds the list size.
     */
    private void showCurrentFriend() {
        Bitmap bmp;
        FriendItem friend;

        if (friendList==null ||currentFriendIndex>friendList.size()) {
            return;
        }
        if (currentFriendIndex<0)
            return;
        ImageView imageView;

        friend = friendList.get(currentFriendIndex);

        bmp = getFriendBitmap(currentFriendIndex);

        imageView = (ImageView) rootView.findViewById(R.id.friend_image);
        imageView.setImageBitmap(bmp);

        TextView textView;
        textView = (TextView) rootView.findViewById(R.id.friend_name);
        textView.setText(friend.userName);
    }

    /**
     * Advances with wrap-around. Example: with 3 friends, index 2 gives 0 and index 0 gives 1.
     * friendList must not be null.
     */
    private int nextFriendIndex() {
        int result;
        result = currentFriendIndex + 1;
        if (result>= friendList.size()) {
            result = 0;
        }
        return result;
    }

    /**
     * Flips to the next friend in two 300 ms phases. The picture shrinks to 0.3 scale while
     * sliding right by the parent width. Then it is swapped to the next friend, placed at −width
     * and grown back to full size at x 0. Only after the second phase does the focus actually
     * change.
     */
    private void startFlipAnimation() {
        // Runs only while resumed and with at least two friends, so a single friend never
        // animates.
        if (!isResumed())
            return;
        if (friendList.size()<=1)
            return;

        final int x;
        View parentView;

        parentView = (View) friendImage.getParent();
        // The width is captured when the listener and shrinkAnimator are first built. Later flips
        // reuse it until resetAnimators clears the caches on the next resume.
        x = parentView.getWidth();

        if (flipListener==null) {
            flipListener = new Animator.AnimatorListener() {

                private boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancelled = true;
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (cancelled) {
                        flipListener = null;
                        return;
                    }

                    int nextFriendIndex;

                    // Uses the same wrap-around as nextFriendIndex, so the bitmap shown here
                    // matches the index committed when the grow phase ends.
                    nextFriendIndex = (currentFriendIndex + 1) % friendList.size();

                    friendImage.setImageBitmap(getFriendBitmap(nextFriendIndex));
                    friendImage.setX(-x);

                    if (growAnimator==null) {
                        growAnimator = ObjectAnimator.ofPropertyValuesHolder(friendImage,
                                PropertyValuesHolder.ofFloat("scaleX", 1f),
                                PropertyValuesHolder.ofFloat("scaleY", 1f),
                                PropertyValuesHolder.ofFloat("x", 0));

                        growAnimator.setDuration(300);
                    }
                    animatorSet = new AnimatorSet();
                    animatorSet.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            FriendItem item;

                            // Clearing animatorSet and enabling the picture allow the next flip.
                            // startFlipAnimation starts nothing while a set is still stored.
                            animatorSet = null;
                            friendImage.setEnabled(true);

                            // The focus change is applied in a fixed order: save the new focus,
                            // reload friend data (which also sets the active user), start a sync,
                            // then redraw the summary, the status icon and the calendar for the
                            // new friend.
                            currentFriendIndex = nextFriendIndex();
                            item = friendList.get( currentFriendIndex);
                            TextView textView;
                            textView = (TextView) rootView.findViewById(R.id.friend_name);
                            textView.setText(item.userName);

                            FriendStore.saveFocus(getContext(), currentFriendIndex);

                            refreshFriendData();
                            CaredUserManager.getInstance().startSync();
                            updateDaySummary(currentDisplayMillis);
                            refreshFriendIcon(false);
                            updateCalendarSelection();
                        }//end animation end

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }); // end listener
                    animatorSet.play(growAnimator);
                    animatorSet.start();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

            }; // end listener
        }
        if (shrinkAnimator==null) {
            shrinkAnimator = ObjectAnimator.ofPropertyValuesHolder(friendImage,
                    PropertyValuesHolder.ofFloat("scaleX", 0.3f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.3f),
                    PropertyValuesHolder.ofFloat("x", x));

            shrinkAnimator.setDuration(300);
        }
        // An existing set means a flip is in progress, so a click during the animation only
        // disables the picture again.
        if (animatorSet==null) {
            animatorSet = new AnimatorSet();

            animatorSet.addListener(flipListener);
            animatorSet.play(shrinkAnimator);
            animatorSet.start();
        }
        friendImage.setEnabled(false);
    } // end startFlipAnimation

    /**
     * Called from onResume so the animators and the captured width are rebuilt after any layout
     * change while paused.
     */
    private void resetAnimators() {
        shrinkAnimator = null;
        growAnimator = null;
        animatorSet = null;
        flipListener = null;
        return;
    }

    /**
     * The icon card reports a change; the list is rebuilt only when resumed, because that commits
     * a fragment transaction.
     */
    @Override
    public void onEventsChanged() {
        if (isResumed())
            refreshEventList();
    }

    /**
     * Called by the date strip. It is the place where the displayed day is stored, the panels
     * reload and the calendar's selected date is mirrored.
     */
    @Override
    public void onDateSelected(long newTimeMillis) {
        currentDisplayMillis = newTimeMillis;

        updateDaySummary(newTimeMillis);
        CalendarFragment calendarFragment;
        calendarFragment = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);
        if (calendarFragment!=null) {
            Date d;

            d = new Date(newTimeMillis);

            calendarFragment.setSelectedDate(d);
        }
    }

    /**
     * Reloads the friend list and its focus. It returns early when nothing is focused, leaving
     * currentFriendIndex and the active user unchanged.
     */
    public void refreshFriendData() {
        FriendItem friend;

        friendList = FriendStore.load(getContext());
        friend = friendList.getFocused();
        if (friend==null) {
            return;
        }

        currentFriendIndex = friendList.getFocus();
        // View updates need the inflated layout, so they run only when resumed. The flip arrow
        // shows only when there are at least two friends.
        if (isResumed()) {
            ImageView imageView;

            imageView = (ImageView) rootView.findViewById(R.id.friend_flip);
            imageView.setVisibility((friendList.size()>1)?View.VISIBLE:View.INVISIBLE);

            showCurrentFriend();
        }

        List<MCare.HealthItem> list;

        list = AppAccount.getInstance(getContext()).getCaredItems();
        MCare.User user;

        // Makes the cared user whose uid matches the focused friend the manager's active user.
        // shouldRefresh reads that user, so this must run before shouldRefresh in onResume.
        for (int i = 0; i < list.size(); i ++) {
            user = list.get(i).owner;
            if (user.uid == friend.uid) {
                CaredUserManager.getInstance().setActiveUser(user);
                break;
            }
        }

        return;
    }

    /**
     * Opening the calendar selects the displayed day, or the current day when none is picked (0).
     */
    @Override
    public void onDateClicked() {
        long d;

        setCalendarExpanded(true);
        CalendarFragment calendarFragment;
        calendarFragment = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);
        if (calendarFragment!=null) {

            d = (currentDisplayMillis<=0)?System.currentTimeMillis():currentDisplayMillis;

            calendarFragment.setSelectedDate(new Date(d));
        }
    }

    @Override
    public void onDismissRequested() {
        showEventDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        return;
    }

    /**
     * Restores the four saved values when recreated and reads five status icon ids. A missing
     * array entry gives id 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean(KEY_IS_TODAY);
            todaySteps = savedInstanceState.getLong(KEY_TODAY_STEPS);
            todayCalories = savedInstanceState.getLong(KEY_TODAY_CALORIES);
            currentDisplayMillis = savedInstanceState.getLong(KEY_CUR_DISP_MILLIS_SEC);
        }

        TypedArray ta;
        ta = getActivity().getResources().obtainTypedArray(R.array.friend_sync_state_icons);
        int id;
        for (int i = 0; i < statusIconIds.length; i ++) {
            id = ta.getResourceId(i, 0);
            statusIconIds[i] = id;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentManager fm;
        FragmentTransaction transaction;
        DashboardDateFragment dateFragment;
        Fragment fragment;
        CalendarFragment calendarFragment;
        DashboardCircleFragment circleGraphFragment;
        CircleValueFragment circleValueFragment;
        SleepCircleFragment sleepGraphFragment;
        CircleGoalFragment circleGoalFragment;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Replaces the field's placeholder handler with one that sets the status icon from a boxed
        // Long index in 0..4. Messages arriving after the activity is gone are ignored.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Object obj;
                int val;

                if (getActivity() == null) {
                    return;
                }
                if (msg.what == MESSAGE_SET_STATUS) {
                    obj = msg.obj;

                    val = (int) ((Long) obj).longValue();
                    if (val >= 0 && val < 5) {
                        statusIcon.setImageResource(statusIconIds[val]);
                    }
                } // end if
            }
        };
        rootView = inflater.inflate(R.layout.fragment_dashboard2, container, false);
        // Taking focus in touch mode makes the root view hold focus when the dashboard appears.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        summaryView = (TextView) rootView.findViewById(R.id.friend_name);
        summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFlipAnimation();
            }
        });

        rootView.findViewById(R.id.friend_refresh);

        refreshButton = (Button) rootView.findViewById(R.id.refresh_btn);
        // A refresh tap starts a sync. The network-error toast shows only when startSync returns
        // nonzero and the device reports no network.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ok;
                ok = CaredUserManager.getInstance().startSync();
                if (ok==0 || AppUtils.isNetworkConnected(getContext())) {
                }
                else {
                    String text;
                    text = getString( R.string.error_network_not_connected_default);
                    Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Until refreshFriendData runs on resume, the picture shows the sticker loaded for uid 0
        // and gender 1.
        Bitmap friendBmp = PalStickerCache.loadStickerBitmapById(getContext(), 0, 1);
        friendImage = (ImageView) rootView.findViewById(R.id.friend_image);
        friendImage.setImageBitmap(friendBmp);
        friendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFlipAnimation();
            }
        });

        // entry button
        View optButton;

        // Each of the four panels opens its own inspect page. The shared touchListener clears the
        // pressed look of the other panels on touch-down.
        optButton = rootView.findViewById(R.id.option_panel0);
        optButton.setOnTouchListener(touchListener);
        optButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(0);
            }
        });

        optButton = rootView.findViewById(R.id.option_panel1);
        optButton.setOnTouchListener(touchListener);
        optButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(1);
            }
        });

        optButton = rootView.findViewById(R.id.option_panel2);
        optButton.setOnTouchListener(touchListener);
        optButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(2);
            }
        });

        optButton = rootView.findViewById(R.id.option_panel3);
        optButton.setOnTouchListener(touchListener);
        optButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInspectPage(3);
            }
        });

        spinnerIcon = (ImageView) rootView.findViewById(R.id.sync_spinner_icon);
        statusIcon = (ImageView) rootView.findViewById(R.id.icon_sync);
        calendarContainer = (ViewGroup) rootView.findViewById(R.id.dashboard_panel);
        AnimationDrawable spinAnimation;
        // The spinner frames are the view background, so the layout must give it an
        // AnimationDrawable or this cast fails. Visibility, not the animation, is what
        // updateButtonsState toggles.
        spinAnimation = (AnimationDrawable) spinnerIcon.getBackground();
        spinAnimation.start();

        fm = getChildFragmentManager();

        // Child fragments are added only when missing, because after recreation the child manager
        // restores them into their containers. All additions go in one committed transaction.
        transaction = fm.beginTransaction();
        dateFragment = (DashboardDateFragment) fm.findFragmentById(R.id.date_container);
        if (dateFragment == null) {
            dateFragment = DashboardDateFragment.newInstance(0);
            transaction.add(R.id.date_container, dateFragment);
        }
        calendarFragment = (CalendarFragment) fm.findFragmentById(R.id.calendar_container);
        if (calendarFragment==null) {
            calendarFragment = CalendarFragment.newInstance(getActivity(), new Date(System.currentTimeMillis()), UiUtils.getCurrentPalsId(getActivity()));
            transaction.add(R.id.calendar_container, calendarFragment);
        }
        else {
            long d;
            // A restored calendar is moved to the displayed day, or to the current day when none
            // is picked.
            d = (currentDisplayMillis<=0)?System.currentTimeMillis():currentDisplayMillis;
            calendarFragment.setSelectedDate(new Date(d));
        }

        // The listener is set again on every view creation because it is not kept across
        // recreation.
        calendarFragment.setListener(calendarListener);
        fragment = fm.findFragmentById(R.id.calories_graph);
        if (fragment == null) {
            circleGraphFragment = DashboardCircleFragment.newInstance();
            transaction.add(R.id.calories_graph, circleGraphFragment);
        }
        fragment = fm.findFragmentById(R.id.steps_graph);
        if (fragment == null) {
            circleValueFragment = CircleValueFragment.newInstance();
            transaction.add(R.id.steps_graph, circleValueFragment);
        }
        fragment = fm.findFragmentById(R.id.sleep_graph);
        if (fragment == null) {
            sleepGraphFragment = SleepCircleFragment.newInstance();
            transaction.add(R.id.sleep_graph, sleepGraphFragment);
        }
        fragment = fm.findFragmentById(R.id.inspect_graph);
        if (fragment == null) {
            circleGoalFragment = CircleGoalFragment.newInstance();
            transaction.add(R.id.inspect_graph, circleGoalFragment);
        }
        transaction.commit();

        // The calendar opens or stays closed as the saved preference says, so the user's last
        // choice survives restarts.
        boolean isExpand = sp.getBoolean(SP_CALENDAR_EXPAND, false);
        calendarExpanded = isExpand;
        setCalendarExpanded(isExpand);

        CaredUserManager manager;
        manager = CaredUserManager.getInstance();
        // open here is paired with closeOnce in onDestroyView, and setCallback with
        // removeCallback.
        manager.open(getContext());

        manager.setCallback(userListener);
        refreshFriendIcon(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        return;
    }

    /**
     * Removes a pending updateTask if an update handler was set, then detaches the user callback
     * and closes the manager opened in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (updateHandler != null) {
            updateHandler.removeCallbacks(updateTask);
            updateHandler = null;
            updateTask = null;
        }
        CaredUserManager manager;

        manager = CaredUserManager.getInstance();
        manager.removeCallback(userListener);
        manager.closeOnce();
    }

    /**
     * Saves today's steps and calories with the current time in seconds, unless they are still −1.
     * It then removes both receivers registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (todaySteps != -1) {
            TodayInfo tmpTodayInfo;
            tmpTodayInfo = TodayInfo.load(getActivity());
            tmpTodayInfo.steps = todaySteps;
            tmpTodayInfo.calories = todayCalories;
            tmpTodayInfo.dateTimeSec = System.currentTimeMillis() / 1000;
            TodayInfo.save(getActivity(), tmpTodayInfo);
        }

        unregisterSyncReceiver();
        unregisterEventReceiver();
    } // end pause.

    /**
     * Order matters: animators are reset and receivers registered before any refresh.
     * refreshFriendData sets the active user before shouldRefresh reads it. The button state is
     * synced last from the manager's current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity;
        activity = (MainActivity) getActivity();
        activity.setActionBarState(false, "");

        resetAnimators();
        registerEventReceiver();
        registerSyncReceiver();
        refreshEventList();
        refreshFriendData();

        boolean refresh;
        long currentTSec;
        long lastTSec;
        refresh = shouldRefresh();
        currentTSec = System.currentTimeMillis()/1000;
        lastTSec = UiUtils.getLastUserRefreshTime(getContext());
        // Reloads all users when shouldRefresh asks for it or when at least 300 s have passed
        // since the last user refresh. Example: a last refresh 240 s ago with shouldRefresh false
        // skips the reload.
        if (refresh ||
                currentTSec - lastTSec >= 5 * 60) {
                CaredUserManager.getInstance().reloadAll(true);
        }

        HealthSyncNotificationFragment.syncIfPending(getContext());
        updateCalendarSelection();
        updateButtonsState(CaredUserManager.getInstance().getSyncState());
        return;
    } // end resume

    /**
     * Saves the same four values under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_TODAY, isToday);
        outState.putLong(KEY_TODAY_STEPS, todaySteps);
        outState.putLong(KEY_TODAY_CALORIES, todayCalories);
        outState.putLong(KEY_CUR_DISP_MILLIS_SEC, currentDisplayMillis);
    }

    /**
     * Shared by the four option panels. It returns false so the panels' click listeners still
     * receive the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            int i;
            final int[] panelIds = new int[] {
                    R.id.option_panel0,
                    R.id.option_panel1,
                    R.id.option_panel2,
                    R.id.option_panel3,
            };
            View view;
            int mask;

            // Masking the action keeps only the action code without the pointer index, so
            // multi-touch down events are also treated as down here.
            mask = MotionEvent.ACTION_MASK&motionEvent.getAction();
            switch (mask) {
                case MotionEvent.ACTION_DOWN:
                    for (i = 0; i < panelIds.length; i ++) {
                        view = rootView.findViewById(panelIds[i]);
                        if (view != v && view != null) {
                            DensityUtil.resetPressedState(view);
                        } // end if
                    } // end for i
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            } // end switch mask

            return false;
        }
    };

    /**
     * Callback set on CaredUserManager. It drives the refresh-button state and rebuilds the friend
     * store whenever the user list is reloaded.
     */
    private final MCare.CareListener userListener = new MCare.CareListenerAdapter() {

        @Override
        public void onUserStatus(MCare.User user, int state, int step) {
            // State 1 also refreshes the calendar's pal, in addition to what updateButtonsState
            // does for it.
            updateButtonsState(state);

            if (state==1)
                updateCalendarSelection();
        }

        @Override
        public void onDeviceEvent(MCare.User user, BleDevice bleDevice, int state) {
        }

        @Override
        public void onDeviceData(MCare.User user, BleDevice bleDevice, Object[] list) {
        }

        // reload or clear user image
        @Override
        public void onUsersLoaded(List<MCare.User> users, com.pelvador.ilib.network.v2.ApiError error) {
            // On an API error the stored friend list is left as it is.
            if (error!=null) {
                return;
            }

            FriendStore oldStore;
            FriendStore newStore;
            MCare.User userInfo;
            FriendItem item;
            boolean found;

            oldStore = FriendStore.load(getContext());
            newStore = new FriendStore();
            long focusedUid;
            item = oldStore.getFocused();
            focusedUid = (item!=null)?item.uid:-1;

            // Merges the server list into a new store. Friends already known keep their stored
            // item with the name and alias updated; unknown users are added from the user data and
            // their avatar is requested.
            for ( int i = 0; i < users.size(); i ++) {
                userInfo = users.get(i);

                // try to find in oldStore
                item = oldStore.findByUid(userInfo.uid);
                if (item!=null) {
                    oldStore.removeByUid(item.uid);
                    item.userName = userInfo.name;
                    item.alias = userInfo.alias;
                    newStore.add( item);
                }
                else {
                    // reload image.
                    item = FriendStore.fromUser(userInfo);
                    newStore.add( item);
                    loadAvatar(userInfo.uid, userInfo.thumbUrl);
                }
            }
            // clear old images.
            for ( int i = 0; i < oldStore.size(); i ++) {
                item = oldStore.get( i);
                PalStickerCache.deleteStickerFile(getContext(), Long.valueOf(item.uid));
            }
            // reload images
            for ( int i = 0; i < users.size(); i ++) {
                userInfo = users.get( i);
                item = newStore.findByUid( userInfo.uid);
                if (item!=null) {
                    // A non-empty thumbnail URL is downloaded again when it differs from the
                    // stored one or when no sticker file exists for the uid.
                    if (userInfo.thumbUrl.length()>0) {
                        if (!item.userPicUrl.equals(userInfo.thumbUrl) ||
                                !PalStickerCache.hasStickerFileById(getContext(), userInfo.uid)) {
                            loadAvatar(userInfo.uid, userInfo.thumbUrl);
                        }
                    }
                }
            }

            found=false;
            // keep the previously focused friend, found by uid
            for ( int i = 0; i < newStore.size(); i ++) {
                item = newStore.get( i);
                if (focusedUid==item.uid) {
                    newStore.setFocus( i);
                    found=true;
                    break;
                }
            }
            if (!found) {
                // set 0 to first.
                if (newStore.size()>0)
                    newStore.setFocus( 0);
            }

            // save store.
            FriendStore.save( getContext(), newStore);
            refreshFriendData();

            // Stamps the refresh time in seconds, which onResume compares against its 300 s
            // threshold.
            UiUtils.saveLastUserRefreshTime(getContext(), System.currentTimeMillis()/1000);
        }

    };


    /**
     * Handles the user-event broadcast: it starts a sync and, only while resumed, rebuilds the
     * event card. It is registered and unregistered with the fragment's resume and pause.
     */
    public class UserEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // The action is checked again because the receiver only acts on this one action
            // string.
            if (action.equals("com.pelvador.icare.UserEventListenReceiver")) {
                CaredUserManager.getInstance().startSync();
                if (isResumed())
                    refreshEventList();
            }
        }
    }

}
