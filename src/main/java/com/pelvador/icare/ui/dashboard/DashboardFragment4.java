/*
 * Drives a dashboard screen that shows one cared-for friend's daily figures, lets the user rotate
 * between friends with a two-stage photo animation, and shows the newest event as a badge card.
 * onCreateView builds the views and child fragments (compact date bar, calendar, calorie, step,
 * sleep and goal cards) and attaches serviceListener to the shared CaredUserManager; onResume
 * registers two broadcast receivers, reloads events and friends and may trigger a full reload,
 * while onPause and onDestroyView undo this. Date choices set displayMillis, where 0 means today,
 * and call loadDayData, which reads one DailySummary for the focused friend and pushes values into
 * the child fragments. Friend order and focus live in FriendStore, which onUsersLoaded rewrites
 * and the swap animation advances.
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

/**
 * 儀錶版用 fragment，提供總覽型儀表版
 */
public class DashboardFragment4 extends Fragment implements
        BadgeCardFragment.BadgeFragmentListener,
        DashboardDateCompactFragment.DateSelectionListener,
        EventDialogFragment.EventDialogListener {
  private final static String TAG = "z";

  // for activity state
  private View rootView;
  /**
   * -1 marks the value as not set; onPause writes TodayInfo only when todaySteps differs from -1,
   * and both values survive recreation through onSaveInstanceState.
   */
  private long todaySteps = -1, todayCalories = -1;

  // pal
  private ImageView friendPhotoView;
  private TextView friendNameView;
  /**
   * Loaded by reloadFriends; the swap animation and refreshFriendView index into it with
   * friendIndex, so both must be refreshed together.
   */
  private FriendStore friendList;

  // cached value
  private boolean isToday;

  private ImageView heartRateIconView;
  private ViewGroup calendarContainer;
  private ImageView statusIconView;
  private Button refreshButton;

  // animation
  private long displayMillis;
  /**
   * Persisted under MA_LAST_CALENDAR_EXPAND by setCalendarExpanded and read back in onCreateView.
   */
  private boolean calendarExpanded;
  /**
   * Only cleared in onDestroyView, where any scheduled pendingTask is removed before both are
   * nulled.
   */
  private Handler delayedHandler;
  private Runnable pendingTask;
  private ObjectAnimator scaleInAnimator;
  private ObjectAnimator slideInAnimator;
  /**
   * Non-null while a swap phase is running; startSwapAnimation starts a new swap only when it is
   * null, which keeps taps during an animation from stacking a second one.
   */
  private AnimatorSet swapAnimatorSet;
  private Animator.AnimatorListener swapListener = null;
  private LayoutTransition layoutTransition;

  /**
   * -1 until reloadFriends copies the stored focus; refreshFriendView does nothing while it is
   * outside 0..size-1.
   */
  private int friendIndex = -1;

  // broadcast receiver
  private UserEventReceiver userEventReceiver = null;
  /**
   * Registered in onResume and unregistered in onPause; the null check in both helpers keeps
   * either from running twice.
   */
  private StatusReceiver eventReceiver;

  // 方便取得 image 資源的陣列
  private int[] hrateIconIds = new int[5];

  /**
   * Receives calendar callbacks; it is attached in onCreateView to both a new and a restored
   * CalendarFragment.
   */
  private CalendarFragment.OnDateSelectedListener calendarListener = new CalendarFragment.OnDateSelectedListener() {

    @Override
    public void onReloadRequested() {
      setCalendarExpanded(false);

      // With no past date chosen (displayMillis 0), the compact date bar is moved back to today so
      // it matches the collapsed calendar.
      if (displayMillis <= 0) {
        DashboardDateCompactFragment frag = (DashboardDateCompactFragment) getChildFragmentManager().findFragmentById(R.id.frg_date);

        if (frag != null) {
          frag.setShiftDay(0);
        }
      }
    }

    @Override
    public void onDateSelected(Date date) {
      // A date at or after now gives 1, so the first branch shows today; an earlier date gives a
      // zero or negative whole-day offset for the compact bar.
      long dd = daysSince(date);

      if (dd > 0) {
        displayMillis = 0;
        loadDayData(0);
      } else {
        DashboardDateCompactFragment frag = (DashboardDateCompactFragment) getChildFragmentManager().findFragmentById(R.id.frg_date);

        if (frag != null) {
          frag.setShiftDay(dd);
        }
      }
    }

    @Override
    public void onMonthChanged(Date date) {

    }
  };

  /**
   * Measures whole 24-hour periods between date and now on raw timestamps, not calendar days.
   */
  private long daysSince(Date date) {
    Date now = new Date(System.currentTimeMillis());

    // Any date not in the past returns the positive sentinel 1 rather than a count.
    if (date.getTime() >= now.getTime()) {
      return 1;
    }

    long today = now.getTime() / 1000;
    long baseline = date.getTime() / 1000;
    long diff = today - baseline;

    // Integer division truncates toward zero, e.g. 36 hours ago gives diff 129600 s, 129600 /
    // 86400 = 1, result -1; 10 hours ago gives 0, which is treated as today.
    return -(diff / 86400);
  }

  /**
   * 根據系統事件訊息的類型產生對應的格式
   */
  private String buildEventText(SyncRecord item) {
    // 根據事件記錄的 type 產生訊息文字
    AppAccount app = AppAccount.getInstance(getContext());
    // Event types are numeric codes; most map to a fixed string resource, some to a formatted
    // name, and several deliberately to an empty string, which loadEvents treats as "drop this
    // event".
    String dataText = item.getDataString();
    long dataLong = item.getDataLong();
    long type = item.getType();

    if (dataText != null && dataText.length() > 0) {
      JSONObject json = parseJson(dataText);
    }

    if (type == 101) {
      return getString(2131558774);
    }

    if (type == 201) {
      return getString(2131558755);
    }

    if (type == 202) {
      return getString(2131558756);
    }

    if (type == 102) {
      // The pal name is used when non-empty; otherwise a fixed fallback string is substituted
      // before formatting.
      String email = app.getPalName();
      String name = (email != null && email.length() > 0) ? email : getString(2131559699);
      String fmt = getString(2131558757);

      return String.format(fmt, name);
    }

    if (type == 106) {
      // The stored account user name takes precedence; the pal name and then the fallback string
      // are tried only when it is empty.
      AccountStore account = AccountStore.load(getActivity());
      String name = account.userName;

      if (!TextUtils.isEmpty(name)) {
        return String.format(getString(2131558777), name);
      }

      String email = app.getPalName();
      name = (email != null && email.length() > 0) ? email : getString(2131559699);

      return String.format(getString(2131558777), name);
    }

    if (type == 204) {
      return "";
    }

    if (type == 103) {
      return getString(2131558769);
    }

    if (type == 203) {
      return "";
    }

    if (type == 104) {
      return getString(2131558761);
    }

    if (type == 205) {
      return getString(2131558782);
    }

    if (type == 105) {
      return "";
    }

    if (type == 206) {
      return "";
    }

    if (type == 301 || type == 302) {
      return "";
    }

    if (type == 107) {
      return String.format("%s: %s", getString(2131558779), getString(2131558753));
    }

    if (type == 108) {
      return String.format("%s: %s", getString(2131559368), getString(2131558754));
    }

    if (type == 109) {
      return getString(2131558786);
    }

    // inspect warning
    if (type >= 110 && type <= 114) {
      // Both arrays are indexed by type - 110, so codes 110..114 select entries 0..4; they must
      // hold at least five items each.
      String[] evts = getContext().getResources().getStringArray(2130837511);
      String[] units = getContext().getResources().getStringArray(2130837512);
      JSONObject json = parseJson(item.getDataString());
      long uid;
      long value;
      long diff;

      // Any failure here, including a null json from parseJson or a missing key, is swallowed;
      // control then falls through to the final empty-string return.
      try {
        uid = item.getDataLong();

        // The event's numeric payload holds the friend uid; events about friends no longer in the
        // stored list yield the fallback text instead of a value.
        FriendItem friend = FriendStore.load(getActivity()).findByUid(uid);

        if (friend == null) {
          return getString(2131559699);
        }

        diff = json.getLong("result");
        value = json.getLong("value");

        // A result of zero or less means nothing to report, so the event text is empty and
        // loadEvents will delete it.
        if (diff <= 0) {
          return "";
        }
        // sleep time or wearing duration
        if (type == 112 || type == 114) {
          // Sleep and wearing durations arrive in minutes and are shown as hours plus leftover
          // minutes, e.g. 135 becomes 2 and 15.
          int min = (int) value;
          int hr = min / 60;

          return String.format("%s: %d %s %d %s", evts[(int) (type - 110)],
                  hr, getString(R.string.hr),
                  min - hr * 60, getString(2131559694));
        }

        // Other warning codes show the raw value with its unit, e.g. type 111 reads entry 1 of
        // both arrays.
        return String.format("%s: %d %s", evts[(int) (type - 110)], value,
                units[(int) (type - 110)]);
      } catch (Exception e) {
        // 資料格式錯誤時不顯示
      }
    }

    // For code 1000 the text is taken verbatim from the sos_msg field of the JSON payload.
    if (type == 1000) {
      JSONObject json = parseJson(item.getDataString());

      try {
        return json.getString("sos_msg");
      } catch (Exception err) {
        // 資料格式錯誤時不顯示
      }
    }

    return "";
  }

  // convenience method
  private JSONObject parseJson(String json) {
    // Returns the parsed object, or null when the text is null or not valid JSON; callers must
    // handle the null.
    try {
      JSONObject obj = new JSONObject(json);

      if (obj != null) {
        return obj;
      }
    } catch (Exception e) {
      // do nothing
    }

    return null;
  }

  /**
   * 選取項轉換到「詳細項目」以查看詳細資料。
   *
   * @param type 目前選取項的類型（0：步數，1：卡路里，2：睡眠，3：心率）
   */
  private void openInspectPage(int type) {
    // Nothing opens unless the host activity exists and reports at least one paired device.
    MainActivity activity = (MainActivity) getActivity();

    if (activity == null) {
      return;
    }

    if (!activity.hasPairedDevices()) {
      return;
    }

    long curTime = 0;

    // 步數、卡路里、睡眠只在已選取過去日期時開啟
    if (type == 0 || type == 1 || type == 2) {
      // Steps, calories and sleep open only for a chosen past date: displayMillis 0 means today
      // and a future value is also rejected; heart rate (type 3) skips this check.
      if (displayMillis == 0) {
        return;
      }

      if (displayMillis > System.currentTimeMillis()) {
        return;
      }
    }

    FragmentManager fm = getChildFragmentManager();
    DashboardDateCompactFragment partialFrag = (DashboardDateCompactFragment) fm.findFragmentById(R.id.frg_date);

    if (partialFrag != null) {
      // The selected time comes from the compact date bar; if that fragment is missing, 0 is
      // passed on.
      curTime = partialFrag.getSelectedTime();
    }

    InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;

    switch (type) {
      // 步数
      case 0:
        pageType = InspectAttr.PageType.PAGE_STEP;
        break;

      // 卡路里
      case 1:
        pageType = InspectAttr.PageType.PAGE_COLORIE;
        break;

      // 睡眠
      case 2:
        pageType = InspectAttr.PageType.PAGE_SLEEP;
        break;

      // 心率
      case 3:
        pageType = InspectAttr.PageType.PAGE_HRATE;
    }

    // The history page is pushed through the activity rather than this fragment's own child
    // manager.
    activity.showFragment(InspectHistoryFragment.newInstance(0,
            pageType,
            curTime,
            0));
  }

  /**
   * 透過 handler 傳送訊息。
   */
  private void postValue(int type, int value) {
    // Packs the value as a Long in msg.obj because the handler built in onCreateView unboxes it
    // from there; calls before that handler exists are dropped only if it is null.
    if (messageHandler != null) {
      Message msg = new Message();
      msg.what = type;
      msg.obj = new Long(value);

      messageHandler.sendMessage(msg);
    }
  }

  /**
   * Clamps value into 0..target before dividing everything by 1000, e.g. target 2000000 and value
   * 1136000 become 2000 and 1136; the calorie goal of the current pal is passed as the third
   * value.
   */
  private void updateStepsProgress(long target, long value, boolean fromInterval) {
    AppObject app = (AppObject) getActivity().getApplication();
    int bmr = AppAccount.getInstance(getActivity()).getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));

    if (value <= 0) {
      value = 0;
    }

    if (value >= target) {
      value = target;
    }

    PercentageValueFragment frag = (PercentageValueFragment) getChildFragmentManager().findFragmentById(R.id.frg_steps);

    if (frag != null) {
      frag.setValues(target / 1000, value / 1000, bmr / 1000);
    }
  }

  private void loadThumbnail(long uid, String token) {
    // Downloads a friend's sticker from the given URL token on a background task; the listener
    // only redraws the friend view when the download succeeded and the page is still showing.
    PalStickerCache.ImageLoadTask task = new PalStickerCache.ImageLoadTask(getContext(), uid,
                                                                           null, new PalStickerCache.ImageLoadTask.ImageLoadListener() {
      @Override
      public void onImageResult(long uid, Bitmap img, String path, int code) {
        // Results can arrive after the fragment is detached, so every view access is guarded
        // first.
        if (getContext() == null) {
          return;
        }

        // 已解除頁面
        if (!isResumed()) {
          return;
        }

        // 沒有存檔成功
        if (code != 0) {
          // A non-zero code means the image was not stored, so the old picture is kept.
          return;
        }

        // 頁面已失去焦點
        if (!isResumed()) {
          return;
        }

        refreshFriendView();
      }
    });

    // On Honeycomb and later the thread-pool executor lets several sticker downloads run in
    // parallel instead of queuing on the default serial executor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    } else {
      task.execute(token);
    }
  }

  /**
   * Passes the value together with the current pal's step goal to the card held in frg_calories.
   */
  private void updateCalorieCard(long value, boolean fromInterval) {
    AppObject app = (AppObject) getActivity().getApplication();
    int rate = AppAccount.getInstance(getActivity()).getStepGoal(UiUtils.getCurrentPalsId(getContext()));

    DashboardPercentageFragment frag = (DashboardPercentageFragment) getChildFragmentManager().findFragmentById(R.id.frg_calories);

    if (frag != null) {
      frag.setValues(value, rate);
    }
  }

  /**
   * A null summary is accepted by the sleep card and is what resetFragments uses to clear it.
   */
  private void updateChart(DailySummary.TimeSummary summary) {
    SleepPercentageFragment frag = (SleepPercentageFragment) getChildFragmentManager().findFragmentById(R.id.frg_sleep);

    if (frag != null) {
      frag.setSleepData(summary);
    }
  }

  /**
   * isFirst sets the icon directly during view creation; later calls go through messageHandler so
   * the update runs on the handler's thread.
   */
  private void refreshIcon(boolean isFirst) {
    long curId = UiUtils.getCurrentPalsId(getContext());

    // -1 means no current pal is selected, so the icon is left unchanged.
    if (curId == -1) {
      return;
    }

    DeviceRecord item = DeviceRecord.load(getActivity(), curId);

    if (item == null) {
      return;
    }

    // percentToIndex converts the device's stored percent into an index into hrateIconIds; only
    // 0..4 are drawn.
    int level = UiUtils.percentToIndex(item.percent);

    if (isFirst) {
      if (level >= 0 && level < 5 && heartRateIconView != null) {
        heartRateIconView.setImageResource(hrateIconIds[level]);
      }
    } else {
      postValue(2, UiUtils.percentToIndex(item.percent));
    }
  }

  /**
   * Use this factory method to create a new instance of this fragment using the provided parameters.
   *
   * @return A new instance of fragment DashboardFragment4.
   */
  public static DashboardFragment4 newInstance() {
    // The bundle is empty; the fragment reads no arguments.
    DashboardFragment4 fragment = new DashboardFragment4();
    Bundle args = new Bundle();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * 處理同步過程的狀態改變事件，根據同步過程更新同步按鈕與圖示狀態。
   */
  private void onSyncStateChanged(int state) {
    // States 0 and 1 mean idle, so the spinner hides and the refresh button re-enables; 1
    // additionally reloads day data, icon and events.
    if (state == 0 || state == 1) {
      statusIconView.setVisibility(View.INVISIBLE);
      refreshButton.setEnabled(true);

      if (state == 1) {
        // 刷新數據
        loadDayData(displayMillis);
        refreshIcon(false);

        // Events are only rebuilt while resumed because loadEvents commits a child fragment
        // transaction.
        if (isResumed()) {
          loadEvents();
        }
      }
    } else if (state == 2 || state == 3 || state == 4) {
      // States 2, 3 and 4 are in-progress states: the spinner shows and the button is disabled to
      // avoid a second sync; any other state changes nothing.
      statusIconView.setVisibility(View.VISIBLE);
      refreshButton.setEnabled(false);
    }
  }

  /**
   * 按照日期載入各個項目資料並且顯示在各個圖示上
   */
  private void loadDayData(long time) {
    // Cards are cleared first so a day with no record shows empty values instead of the previous
    // day's.
    resetFragments();

    // A time of 0 or less stands for today.
    Date date = new Date(time > 0 ? time : System.currentTimeMillis());
    long curMillis = System.currentTimeMillis();
    Date today = new Date(curMillis);

    // Day match uses the deprecated local-time getters, so the comparison follows the device time
    // zone.
    isToday = date.getYear() == today.getYear()
            && date.getMonth() == today.getMonth()
            && date.getDate() == today.getDate();

    // Moves the Date to local midnight; milliseconds are left as they were and are dropped by the
    // later division by 1000.
    date.setHours(0);
    date.setMinutes(0);
    date.setSeconds(0);

    long beginSec = date.getTime();

    date.setHours(23);
    date.setMinutes(59);
    date.setSeconds(59);

    long endSec = date.getTime();

    // 從資料庫載入今日資料
    DataStore store = new DataStore(getActivity());
    ArrayList<DailySummary> res = new ArrayList<>();

    DailySummary item = null;
    long uid = FriendStore.getFocusedUid(getContext());

    if (uid != -1) {
      // The store is queried with the day start in seconds for the focused friend; a uid of -1
      // skips the lookup and the cards stay empty.
      item = store.getRecord(uid, beginSec / 1000, 1);
    }

    if (item != null) {
      res.add(item);
    }

    if (res != null && res.size() > 0) {
      // 取得紀錄與各別紀錄的計算
      DailySummary dr = res.get(0);
      AppObject app = (AppObject) getActivity().getApplication();
      AppAccount account = AppAccount.getInstance(getActivity());
      int ibmr = account.getStepGoal(UiUtils.getCurrentPalsId(getContext()));
      int bmr = account.getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));
      // The card and progress values are compared results from the store, floored at zero.
      long steps = dr.getCompareSteps(store);

      if (steps < 0) {
        steps = 0;
      }

      long calories = dr.getCompareCalories(store);
      double baseCalories = dr.getBmr();
      double expect = 0;

      // For a past day the expected base burn is the per-second rate times a full day, e.g. 0.01 *
      // 86400 = 864. For today it covers only the recorded span from the day start to
      // recordTime + duration.
      if (AppUtils.isDifferentDay(curMillis / 1000, dr.getDate())) {
        // For a past day the expected base burn is the per-second rate times a full day, e.g. 0.01
        // * 86400 = 864.
        expect = (long) (baseCalories * 86400);
      } else {
        expect = (dr.getRecordTime() + dr.getDuration() - dr.getDate()) * baseCalories;
      }

      if (calories < 0) {
        calories = 0;
      }

      DailySummary.TimeSummary summary = dr.getTimeSummary();

      updateCalorieCard(steps, false);
      // The first argument is the full figure and the second the figure minus the expected base
      // burn, so updateStepsProgress shows the active part clamped into 0..calories.
      updateStepsProgress(calories, calories - (long) expect, false);
      updateChart(summary);
    } else {
      // 空白狀態
      resetFragments();
    }
  }

  /**
   * 日曆展開/收合動作。
   * @param expand 是否展開
   */
  private void setCalendarExpanded(boolean expand){
    // Rebuilds the layout transition before changing visibility so the swap between compact bar
    // and calendar animates.
    calendarExpanded = expand;
    setupLayoutTransition();

    rootView.findViewById(R.id.frg_date)
            .setVisibility(expand ? View.GONE : View.VISIBLE);
    rootView.findViewById(R.id.calendar_container)
            .setVisibility(expand ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.dv_today).setVisibility(expand?View.GONE:View.VISIBLE);
    rootView.findViewById(R.id.top_preview).setVisibility(expand?View.GONE:View.VISIBLE);

    // commit writes synchronously so the choice is already stored when onCreateView reads it back.
    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
            .putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded).commit();

  }

  private Bitmap loadFriendBitmap(int idx) {
    // Returns null for a missing list or negative index; the sticker is looked up by the friend's
    // uid and gender.
    if (friendList == null || idx > friendList.size() || idx < 0) {
      return null;
    }

    FriendItem friend = friendList.get(idx);

    return PalStickerCache.loadStickerBitmapById(getContext(), friend.uid, friend.gender);
  }

  private void refreshFriendView() {
    // Guards against an unloaded list or an index outside 0..size-1 before reading the friend
    // entry.
    if (friendList == null || friendIndex >= friendList.size() || friendIndex < 0) {
      return;
    }

    FriendItem friend = friendList.get(friendIndex);
    Bitmap img = loadFriendBitmap(friendIndex);

    ((ImageView) rootView.findViewById(R.id.friendPhoto)).setImageBitmap(img);
    ((TextView) rootView.findViewById(R.id.tv_friend)).setText(friend.userName);
  }

  /**
   * Wraps past the last friend back to 0, e.g. with 3 friends index 2 becomes 0.
   */
  private int nextFriendIndex() {
    int n = friendIndex + 1;

    if (n >= friendList.size()) {
      return 0;
    }

    return n;
  }

  /**
   * Runs a two-stage swap: the photo shrinks to 0.3 scale while sliding right by the parent width,
   * then the next friend's photo enters from the left at full scale.
   */
  private void startSwapAnimation() {
    if (!isResumed()) {
      return;
    }

    // 只有一個不處理
    if (friendList.size() <= 1) {
      return;
    }

    // The parent width is captured once; the cached animators and listener keep this value until
    // resetAnimators clears them in onResume.
    final int slideStep = ((View) friendPhotoView.getParent()).getWidth();

    // The listener is cached, and its cancel flag is local to that instance; a cancelled listener
    // discards itself so the next swap builds a fresh one.
    if (swapListener == null) {
      swapListener = new Animator.AnimatorListener() {
        private boolean cancel;

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // 下一張圖片，從另一邊滑進來
          if (cancel) {
            swapListener = null;

            return;
          }

          // Modulo wraps to the first friend, matching nextFriendIndex.
          int next = (friendIndex + 1) % friendList.size();
          Bitmap img = loadFriendBitmap(next);

          friendPhotoView.setImageBitmap(img);
          // Placing the view one parent width to the left lets the slide-in animator move it to x
          // = 0.
          friendPhotoView.setX(-slideStep);

          if (slideInAnimator == null) {
            slideInAnimator = ObjectAnimator.ofPropertyValuesHolder(friendPhotoView,
                                                                    PropertyValuesHolder.ofFloat("scaleX", 1), PropertyValuesHolder.ofFloat(
                    "scaleY", 1), PropertyValuesHolder.ofFloat("x", 0));
            slideInAnimator.setDuration(300);
          }

          // A new set is created for the second phase and assigned to swapAnimatorSet, so
          // startSwapAnimation stays blocked until it ends.
          swapAnimatorSet = new AnimatorSet();
          swapAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
              // Clearing the set here is what allows the next tap to start another swap.
              swapAnimatorSet = null;

              // 切換完畢
              friendPhotoView.setEnabled(true);
              // The index advances only after the slide finishes, so tapping mid-animation cannot
              // move focus twice.
              friendIndex = nextFriendIndex();
              FriendItem friend = friendList.get(friendIndex);
              ((TextView) rootView.findViewById(R.id.tv_friend)).setText(friend.userName);

              // 保存目前的 index
              FriendStore.saveFocus(getContext(), friendIndex);

              // 切換目前的 friend id
              reloadFriends();
              // After focus moves, reloadFriends switches the active user, then a sync starts and
              // the day data, icon and calendar are reloaded for the new friend.
              CaredUserManager.getInstance().startSync();
              loadDayData(displayMillis);
              refreshIcon(false);
              refreshCalendar();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
          });
          swapAnimatorSet.play(slideInAnimator);
          swapAnimatorSet.start();
        }

        // Marks the listener so that the end callback that follows a cancel does not start the
        // slide-in.
        @Override
        public void onAnimationCancel(Animator animation) {
          cancel = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      };
    }

    // Created once per resume with the captured width; later swaps reuse it.
    if (scaleInAnimator == null) {
      scaleInAnimator = ObjectAnimator.ofPropertyValuesHolder(friendPhotoView,
                                                              PropertyValuesHolder.ofFloat("scaleX", 0.3f), PropertyValuesHolder.ofFloat(
              "scaleY", 0.3f), PropertyValuesHolder.ofFloat("x", slideStep));
      scaleInAnimator.setDuration(300);
    }

    if (swapAnimatorSet == null) {
      swapAnimatorSet = new AnimatorSet();
      swapAnimatorSet.addListener(swapListener);
      swapAnimatorSet.play(scaleInAnimator);
      swapAnimatorSet.start();
    }

    // The photo is disabled while animating; it is re-enabled when the slide-in finishes.
    friendPhotoView.setEnabled(false);
  }

  /**
   * Dropping cached animators forces them to be rebuilt with the current view width and the
   * current friendPhotoView.
   */
  private void resetAnimators() {
    scaleInAnimator = null;
    slideInAnimator = null;
    swapAnimatorSet = null;
    swapListener = null;
  }

  /**
   * 處理圖示顯色作業相關訊息，於 onCreateView 時替換。
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // This placeholder handler is replaced in onCreateView; messages posted before then are
      // ignored.
      if (getActivity() == null) {
      }
    }
  };

  /**
   * Events are only reloaded while resumed, since loadEvents commits a child fragment transaction.
   */
  @Override
  public void onEventsChanged() {
    if (isResumed()) {
      loadEvents();
    }
  }

  /**
   * 選取日期變更時的回呼，透過這個回呼指定目前時間。
   */
  @Override
  public void onDateSelected(long curTime) {
    // Stores the chosen time so sync completion and friend swaps reload the same day.
    displayMillis = curTime;
    loadDayData(curTime);

    // 回收日曆點選狀態
    CalendarFragment frag = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);

    if (frag != null) {
      frag.setSelectedDate(new Date(curTime));
    }
  }

  /**
   * 重新載入好友清單，並依焦點好友切換目前使用者
   */
  public void reloadFriends() {
    // Rereads the list from storage; callers that change focus must save it first, as the swap
    // animation does.
    friendList = FriendStore.load(getContext());

    FriendItem friend = friendList.getFocused();

    // With no focused friend the previous index and active user are kept.
    if (friend == null) {
      return;
    }

    friendIndex = friendList.getFocus();

    // View updates are skipped when not resumed; the swap icon is visible only with more than one
    // friend.
    if (isResumed()) {
      ((ImageView) rootView.findViewById(R.id.iv_swap))
              .setVisibility(friendList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
      refreshFriendView();
    }

    AppAccount account = AppAccount.getInstance(getContext());
    List<MCare.HealthItem> items = account.getCaredItems();

    // The first cared item whose owner uid equals the focused friend's uid becomes the active
    // user; with no match the active user is unchanged.
    for (int i = 0; i < items.size(); ++i) {
      MCare.HealthItem entry = items.get(i);

      if (entry.owner.uid == friend.uid) {
        CaredUserManager.getInstance().setActiveUser(entry.owner);
        break;
      }
    }
  }

  @Override
  public void onDateClicked() {
    setCalendarExpanded(true);

    CalendarFragment frag = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);

    if (frag != null) {
      // The calendar opens on the displayed date, or on now when displayMillis is 0.
      frag.setSelectedDate(new Date(displayMillis > 0 ? displayMillis : System.currentTimeMillis()));
    }
  }

  @Override
  public void onDismissRequested() {
    showEventDialog();
  }

  /**
   * 同步服務事件回呼
   */
  private final MCare.CareListener serviceListener = new MCare.CareListenerAdapter() {
    @Override
    public void onUsersLoaded(List<MCare.User> users, ApiError err) {
      // On an API error the stored friend list is left untouched.
      if (err != null) { return; }
      FriendStore old = FriendStore.load(getContext());
      FriendStore store = new FriendStore();
      long lastFriend = -1;
      // The previously focused uid is remembered so focus can be restored after the list is
      // rebuilt.
      FriendItem lastItem = old.getFocused();

      if (lastItem != null) {
        lastFriend = lastItem.uid;
      }

      for (int i = 0; i < users.size(); i++) {
        // 如果是已知朋友，則更新暱稱與電子郵件
        MCare.User user = users.get(i);
        // Known friends are moved from old to the new store with updated name and alias, keeping
        // their other stored fields; whatever stays in old afterwards is no longer returned by the
        // service.
        FriendItem item = old.findByUid(user.uid);

        if (item != null) {
          old.removeByUid(item.uid);
          item.userName = user.name;
          item.alias = user.alias;
          store.add(item);
          continue;
        }

        // 加入新朋友
        store.add(FriendStore.fromUser(user));

        loadThumbnail(user.uid, user.thumbUrl);
      }

      // 刪除沒有留下來的
      for (int i = 0; i < old.size(); i++) {
        // Stickers of friends that dropped out of the list are deleted.
        FriendItem item = old.get(i);
        PalStickerCache.deleteStickerFile(getContext(), Long.valueOf(item.uid));
      }

      // 重新下載所有與現有輸入不同的圖片
      for (int i = 0; i < users.size(); i++) {
        MCare.User user = users.get(i);
        // A sticker is fetched again when the user has a non-empty thumbnail URL that differs from
        // the stored one or when no sticker file exists for that uid.
        FriendItem item = store.findByUid(user.uid);

        if (item != null) {
          if (user.thumbUrl.length() > 0
                  && (!item.userPicUrl.equals(user.thumbUrl)
                  || !PalStickerCache.hasStickerFileById(getContext(), user.uid))) {
            loadThumbnail(user.uid, user.thumbUrl);
          }
        }
      }

      boolean found = false;

      // 又回到上次的 focus
      for (int i = 0; i < store.size(); i++) {
        // Focus returns to the same uid at its new position in the rebuilt list.
        if (lastFriend == store.get(i).uid) {
          store.setFocus(i);
          found = true;
          break;
        }
      }

      // If the old focus is gone, the first friend takes focus; an empty list keeps no focus.
      if (!found && store.size() > 0) {
        store.setFocus(0);
      }

      // The list is saved before reloadFriends, which reads it back from storage.
      FriendStore.save(getContext(), store);
      reloadFriends();
      UiUtils.saveLastUserRefreshTime(getContext(), System.currentTimeMillis() / 1000);
    }

    // Every status update is forwarded to the button and spinner logic.
    @Override
    public void onUserStatus(MCare.User user, int status, int from) {
      onSyncStateChanged(status);

      // 同步完成時重新設定日曆帳號
      if (status == 1) {
        // On status 1 the calendar is pointed at the current pal's account.
        refreshCalendar();
      }
    }

    @Override
    public void onDeviceData(MCare.User user, BleDevice dev, Object[] data) {

    }

    @Override
    public void onDeviceEvent(MCare.User user, BleDevice dev, int result) {

    }
  };

  /**
   * Points the calendar at the current pal's account id so it shows that person's data.
   */
  private void refreshCalendar() {
    CalendarFragment frag = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);

    if (frag != null) {
      frag.setAccountId(UiUtils.getCurrentPalsId(getContext()));
    }
  }

  /**
   * 清除各個要在儀錶版顯示的資料
   */
  private void resetFragments() {
    // Each card is reset only when present and of the expected type; these fixed values are what
    // the empty state displays.
    FragmentManager fm = getChildFragmentManager();
    Fragment fragCalories = fm.findFragmentById(R.id.frg_calories);

    if (fragCalories != null && fragCalories instanceof DashboardPercentageFragment) {
      ((DashboardPercentageFragment) fragCalories).setValues(0, 1);
    }

    Fragment fragSteps = fm.findFragmentById(R.id.frg_steps);

    if (fragSteps != null && fragSteps instanceof PercentageValueFragment) {
      ((PercentageValueFragment) fragSteps).setValues(0, 0, 1);
    }

    Fragment fragSleep = fm.findFragmentById(R.id.frg_sleep);

    if (fragSleep != null && fragSleep instanceof SleepPercentageFragment) {
      ((SleepPercentageFragment) fragSleep).setSleepData(null);
    }
  }

  /**
   * 用快顯訊息顯示所有事件
   */
  private void showEventDialog() {
    // Looks up all events up to the current second; with none a toast is shown instead of the
    // dialog.
    DataStore store = new DataStore(getActivity());
    long lLongSec = System.currentTimeMillis() / 1000;
    ArrayList<SyncRecord> items = store.getItemsInRange(0, lLongSec);

    if (items != null && items.size() > 0) {
      FragmentManager fm = getChildFragmentManager();
      EventDialogFragment dlg = (EventDialogFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");

      // The tag lookup keeps a second copy of the dialog from being shown while one is already
      // open.
      if (dlg == null) {
        dlg = EventDialogFragment.newInstance("");
        dlg.show(fm, "DIALOG_EVENT_VIEW");
      }

      return;
    }

    Toast.makeText(getActivity(), getString(2131558772), Toast.LENGTH_LONG).show();
  }

  /**
   * 將日曆的顯示日期設為目前選取的日期
   */
  private void syncCalendarToFriend() {
    FragmentManager fm = getChildFragmentManager();
    DashboardDateCompactFragment partialFrag = (DashboardDateCompactFragment) fm.findFragmentById(R.id.frg_date);

    if (partialFrag != null) {
      long curTime = partialFrag.getSelectedTime();
      Date date = new Date(curTime);
      CalendarFragment frag = (CalendarFragment) fm.findFragmentById(R.id.calendar_container);

      if (frag != null) {
        frag.setDisplayDate(date, true);
      }
    }
  }

  /**
   * Prunes stored events and shows the first one that has display text as the badge card, with the
   * remaining count.
   */
  private void loadEvents() {
    DataStore store = new DataStore(getActivity());
    long lLongSec = System.currentTimeMillis() / 1000;
    ArrayList<SyncRecord> items = store.getAllItems();
    ArrayList<SyncRecord> discard = new ArrayList<>();

    // 清除 "result" 不大於 0 的事件
    for (int i = 0; i < items.size(); ++i) {
      SyncRecord item = items.get(i);

      // Sync-type events whose JSON result is 0 or less are deleted from the store; records whose
      // data cannot be parsed are kept.
      if (item.isSyncType()) {
        try {
          JSONObject json = new JSONObject(item.getDataString());

          if (json.getLong("result") <= 0) {
            discard.add(item);
          }
        } catch (Exception e) {
          // 資料格式錯誤時保留
        }
      }
    }

    for (int i = 0; i < discard.size(); ++i) {
      SyncRecord item = discard.get(i);
      store.removeUser(item.getDbKey());
      items.remove(item);
    }

    BadgeCardFragment badgeFragment = null;

    if (items != null && items.size() > 0) {
      while (items.size() > 0) {
        // Walks from the head of the list; each event whose text is empty is deleted from the
        // store and the list until one with text is found.
        SyncRecord lastItem = items.get(0);
        // 沒有訊息文字的事件直接刪除
        String title = buildEventText(lastItem);

        if (title != null && title.length() > 0) {
          // The count passed is the number of events left, including the one shown.
          badgeFragment = BadgeCardFragment.newInstance(title, items.size());
          break;
        } else {
          store.removeUser(lastItem.getDbKey());
          items.remove(lastItem);
        }
      }

      // When every event was dropped, a fixed message with count -1 is shown instead.
      if (badgeFragment == null) {
        String title = getString(2131558772);
        badgeFragment = BadgeCardFragment.newInstance(title, -1);
      }
    } else {
      String title = getString(2131558772);
      badgeFragment = BadgeCardFragment.newInstance(title, -1);
    }

    // The badge card in pal_msg_frame is replaced on every call.
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction trans = fm.beginTransaction();
    trans.replace(R.id.pal_msg_frame, badgeFragment);
    trans.commit();

    // 其他特別處理的訊息類型（配對及移除過程相關訊息）
    ArrayList<SyncRecord> rangeItems = store.getItemsInRange(0, lLongSec);

    // If any event up to now has type 201 or 202, the calendar is moved to the date chosen in the
    // compact bar, once.
    for (int i = 0; i < rangeItems.size(); i++) {
      SyncRecord lastItem = rangeItems.get(i);

      // 將日曆同步到目前選取的日期
      if (lastItem.getType() == 201 || lastItem.getType() == 202) {
        syncCalendarToFriend();

        break;
      }
    }

    // 檢查上次更新帳號資料的事件是否仍存在
    if (items != null) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // -1 means no account-update event id has been stored.
      long eventID = pref.getLong("MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID", -1);

      if (eventID != -1) {
        // 判斷 eventID 是否存在
        boolean foundUpdateAccount = false;

        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).getDbKey() == eventID) {
            foundUpdateAccount = true;

            break;
          }
        }

        // 未找到 eventID，提示資料有變更
        if (!foundUpdateAccount) {
          // The stored event id is no longer among the remaining events, so this message is passed
          // to UiUtils.noOp.
          UiUtils.noOp(getActivity(), getString(2131559014));
        }
      }
    }
  }

  // 初始化日曆與計步的過渡動畫設定
  private void setupLayoutTransition(){
    // A new transition is created on every expand or collapse and attached to calendar_container2,
    // replacing the previous one.
    layoutTransition = new LayoutTransition();
    calendarContainer.setLayoutTransition(layoutTransition);
    layoutTransition.setDuration(500);
  }

  /**
   * 接收使用者事件廣播，並重新載入事件訊息。
   */
  public class UserEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only this action is handled; it starts a sync and, when resumed, reloads the event card.
      if (intent.getAction().equals("com.pelvador.icare.UserEventListenReceiver")) {
        CaredUserManager.getInstance().startSync();

        if (isResumed()) {
          loadEvents();
        }
      }
    }
  }

  /**
   * 註冊事件接收器，於 {@link DashboardFragment4#onResume()} 執行。
   */
  private void registerEventReceiver() {
    if (userEventReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.pelvador.icare.UserEventListenReceiver");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Priority 100 orders this receiver among others for ordered broadcasts; the null check
      // prevents double registration.
      filter.setPriority(100);
      userEventReceiver = new UserEventReceiver();
      getActivity().registerReceiver(userEventReceiver, filter);
    }
  }

  /**
   * 註銷事件接收器，於 {@link DashboardFragment4#onPause()} 執行。
   */
  private void unregisterEventReceiver() {
    // Paired with registerEventReceiver; nulling the field lets the next onResume register again.
    if (userEventReceiver != null) {
      getActivity().unregisterReceiver(userEventReceiver);
      userEventReceiver = null;
    }
  }

  /**
   * Returns true when there is no active user or the active user is not in the stored friend list;
   * otherwise the result depends on the last sync time below.
   */
  private boolean shouldRefreshData() {
    FriendStore store = FriendStore.load(getContext());
    MCare.User user = CaredUserManager.getInstance().getActiveUser();
    boolean needRefresh = true;

    if (user != null) {
      FriendItem friend = store.findByUid(user.uid);

      if (friend != null) {
        // The 30-minute check (1800 s) comes first, so startSync is only called, as a side effect,
        // when it passes; only a return code of 13 makes the result true.
        long cur = System.currentTimeMillis() / 1000;

        // 距離上次同步超過 30 分鐘，且同步狀態符合時才需要更新
        if (cur - friend.lastSyncTime >= 60 * 30
                && CaredUserManager.getInstance().startSync() == 13) {
          return true;
        }

        needRefresh = false;
      }
    }

    return needRefresh;
  }

  //////////////////////////////////////////////////
  // 訊息接收器
  private void registerFriendReceiver() {
    if (eventReceiver == null) {
      IntentFilter iFilter = new IntentFilter();
      iFilter.addAction(StatusReceiver.ACTION_RECEIVER);
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      iFilter.setPriority(100);
      // The status listener does nothing; the receiver is registered and unregistered like the
      // event receiver.
      eventReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {
        @Override
        public void onStatusChanged(int status) {
        }
      });

      getActivity().registerReceiver(eventReceiver, iFilter);
    }
  }

  private void unregisterFriendReceiver() {
    if (eventReceiver != null) {
      getActivity().unregisterReceiver(eventReceiver);
      eventReceiver = null;
    }
  }

  //////////////////////////////////////////////////
  // fragment life cycle
  public DashboardFragment4() {
    // Required empty public constructor
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores the displayed date and today values saved in onSaveInstanceState.
    if (savedInstanceState != null) {
      isToday = savedInstanceState.getBoolean("m_isToday");
      todaySteps = savedInstanceState.getLong("m_todaySteps");
      todayCalories = savedInstanceState.getLong("m_todayCalories");
      displayMillis = savedInstanceState.getLong("m_curDispMillisSec");
    }

    // 方便取得 image 資源的陣列
    TypedArray iconIds = getActivity().getResources().obtainTypedArray(2130837516);

    // Reads one resource id per icon level; missing entries become 0.
    for (int i = 0; i < hrateIconIds.length; i++) {
      hrateIconIds[i] = iconIds.getResourceId(i, 0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // On touch-down the other three tiles have their pressed state reset; returning false lets the
    // click listener still fire.
    final View.OnTouchListener touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        int[] list = new int[] {
            R.id.dv_step,
            R.id.dv_calorie,
            R.id.dv_pulse,
            R.id.dv_sleep
        };

        int action = event.getAction();

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
          // 點下時，暫時取消其他頁的點選狀態
          for (int i = 0; i < list.length; ++i) {
            View item = rootView.findViewById(list[i]);

            if (item == v || item == null) {
              continue;
            }

            DensityUtil.resetPressedState(item);
          }
        }

        return false;
      }
    };

    // Replaces the placeholder handler; message 2 carries an icon index and is ignored outside
    // 0..4.
    messageHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (getActivity() == null) {
          return;
        }

        switch (msg.what) {
          // 更新圖示
          case 2:
            int rate = (int) ((Long) msg.obj).longValue();

            if (rate < 0 || rate >= 5) {
              break;
            }

            heartRateIconView.setImageResource(hrateIconIds[rate]);
            break;

        }
      }
    };

    // layout 布置
    rootView = inflater.inflate(2131361873, container, false);
    // Taking focus in touch mode lets the root view receive focus when it is first shown.
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();

    friendNameView = (TextView ) rootView.findViewById(R.id.tv_friend);
    friendNameView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startSwapAnimation();
      }
    });
    rootView.findViewById(R.id.dv_preview);
    refreshButton = (Button) rootView.findViewById(R.id.bt_syn);
    // 同步按鈕
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A non-zero response together with no network connection shows a toast; other outcomes
        // are silent.
        int rsp = CaredUserManager.getInstance().startSync();

        if (rsp != 0 && !AppUtils.isNetworkConnected(getContext())) {
          Toast.makeText(getContext(), getString(2131559566), Toast.LENGTH_LONG).show();
        }
      }
    });

    // load default friend photo sticker
    Bitmap img = PalStickerCache.loadStickerBitmapById(getContext(), 0, 1);
    // A default sticker is shown until reloadFriends loads the focused friend's picture.
    friendPhotoView = (ImageView) rootView.findViewById(R.id.friendPhoto);
    friendPhotoView.setImageBitmap(img);
    friendPhotoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startSwapAnimation();
      }
    });

    // Get Title views
    // 步数标题栏
    View view = rootView.findViewById(R.id.dv_step);
    view.setOnTouchListener(touchListener);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openInspectPage(0);
      }
    });

    // 卡路里标题栏
    view = rootView.findViewById(R.id.dv_calorie);
    view.setOnTouchListener(touchListener);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openInspectPage(1);
      }
    });

    // 脉搏标题栏
    view = rootView.findViewById(R.id.dv_pulse);
    view.setOnTouchListener(touchListener);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openInspectPage(3);
      }
    });

    // 睡眠标题栏
    view = rootView.findViewById(R.id.dv_sleep);
    view.setOnTouchListener(touchListener);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openInspectPage(2);
      }
    });

    statusIconView = (ImageView) rootView.findViewById(R.id.iv_status);
    heartRateIconView = (ImageView) rootView.findViewById(R.id.curr_device_img);
    calendarContainer = (ViewGroup) rootView.findViewById(R.id.calendar_container2);
    ((AnimationDrawable) statusIconView.getBackground()).start();

    // All child fragments are added in one transaction and only when absent, so a recreated
    // fragment reuses the ones restored by the manager.
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction trans = fm.beginTransaction();
    DashboardDateCompactFragment dateFragment = (DashboardDateCompactFragment) fm.findFragmentById(R.id.frg_date);

    if (dateFragment == null) {
      trans.add(R.id.frg_date, DashboardDateCompactFragment.newInstance(0));
    }

    CalendarFragment calendar = (CalendarFragment) fm.findFragmentById(R.id.calendar_container);

    if (calendar == null) {
      calendar = CalendarFragment.newInstance(getActivity(),
              new Date(System.currentTimeMillis()), UiUtils.getCurrentPalsId(getActivity()));
      trans.add(R.id.calendar_container, calendar);
    } else {
      // A restored calendar is moved back to the displayed date, or to now for today.
      calendar.setSelectedDate(new Date(displayMillis > 0 ? displayMillis : System.currentTimeMillis()));
    }

    // The listener is attached in both branches because it does not survive recreation.
    calendar.setListener(calendarListener);

    Fragment fragment = fm.findFragmentById(R.id.frg_calories);

    if (fragment == null) {
      trans.add(R.id.frg_calories, DashboardPercentageFragment.newInstance());
    }

    fragment = fm.findFragmentById(R.id.frg_steps);

    if (fragment == null) {
      trans.add(R.id.frg_steps, PercentageValueFragment.newInstance());
    }

    // load Sleep Chart
    fragment = fm.findFragmentById(R.id.frg_sleep);

    if (fragment == null) {
      trans.add(R.id.frg_sleep, SleepPercentageFragment.newInstance());
    }

    fragment = fm.findFragmentById(R.id.frg_goal);

    if (fragment == null) {
      trans.add(R.id.frg_goal, PercentageGoalFragment.newInstance());
    }

    trans.commit();

    // 還原上次的日曆展開狀態
    calendarExpanded = sp.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
    // Applies the saved expand state, which also sets up the layout transition.
    setCalendarExpanded(calendarExpanded);

    // Opened here and closed in onDestroyView; the callback is removed there too, so service
    // events stop once the view is gone.
    CaredUserManager manager = CaredUserManager.getInstance();
    manager.open(getContext());
    manager.setCallback(serviceListener);

    // 第一次需要更新圖示顯色
    refreshIcon(true);

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Removes any scheduled pending task so it cannot run against a destroyed view.
    if (delayedHandler != null) {
      delayedHandler.removeCallbacks(pendingTask);
      delayedHandler = null;
      pendingTask = null;
    }

    CaredUserManager manager = CaredUserManager.getInstance();
    manager.removeCallback(serviceListener);
    manager.closeOnce();
  }

  @Override
  public void onPause() {
    super.onPause();

    // 儲存 TodayInfo
    if (todaySteps != -1) {
      // Today's values are saved with the current time in seconds only when they have been set.
      TodayInfo info = TodayInfo.load(getActivity());
      info.steps = todaySteps;
      info.calories = todayCalories;
      info.dateTimeSec = (System.currentTimeMillis() / 1000);
      TodayInfo.save(getActivity(), info);
    }

    // unregister receivers
    unregisterFriendReceiver();
    // Both receivers are unregistered here and registered again in onResume.
    unregisterEventReceiver();
  }

  @Override
  public void onResume() {
    super.onResume();

    ((MainActivity) getActivity()).setActionBarState(false, "");

    // Cached animators are dropped so the next swap measures the current layout.
    resetAnimators();

    // listen event from reciever
    registerEventReceiver();
    registerFriendReceiver();

    // Events load before friends; reloadFriends then sets the active user that shouldRefreshData
    // checks.
    loadEvents();
    reloadFriends();
    boolean refreshData = shouldRefreshData();
    long curSeconds = System.currentTimeMillis() / 1000;

    // 已過 5 分鐘以上或需同步的情形才觸發同步
    if (refreshData || (curSeconds - UiUtils.getLastUserRefreshTime(getContext())) >= 300) {
      // A full reload runs when shouldRefreshData asks for it or at least 300 s have passed since
      // the last user refresh.
      CaredUserManager.getInstance().reloadAll(true);
    }

    HealthSyncNotificationFragment.syncIfPending(getContext());
    refreshCalendar();
    // Applies the manager's current sync state so the button and spinner match it after returning.
    onSyncStateChanged(CaredUserManager.getInstance().getSyncState());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // displayMillis is stored under m_curDispMillisSec and read back under the same key in
    // onCreate.
    outState.putBoolean("m_isToday", isToday);
    outState.putLong("m_todaySteps", todaySteps);
    outState.putLong("m_todayCalories", todayCalories);
    outState.putLong("m_curDispMillisSec", displayMillis);
  }
}
