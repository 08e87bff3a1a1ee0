/*
 * Shows a one-day health dashboard for the focused friend (cared user) and switches between
 * friends. onCreateView builds the view, adds the child date, calendar, bar and sleep fragments,
 * opens CaredUserManager and attaches careListener. onResume registers receivers, shows the top
 * event card, reloads the friend selection and may start a reload. Sync-state callbacks then go
 * through updateSyncState, and a finished sync (state 1) re-runs refreshDayData. refreshDayData
 * reads the DailySummary for the day in displayMillis from DataStore and pushes it into the child
 * fragments. Many methods use rootView, syncButton and loadingIcon, so they only work after
 * onCreateView has run.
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

public class DashboardFragment3 extends Fragment implements IconCardFragment.IconFragmentListener, DashboardDateFragment.DateSelectionListener, EventDialogFragment.EventDialogListener {

	private static final String TAG = "y";
	private View rootView;
	/**
	 * Set by refreshDayData when the shown day matches today's calendar date, and kept across
	 * re-creation through the saved-instance bundle.
	 */
	private boolean isToday;
	/**
	 * -1 marks a value as unknown, and onPause only writes TodayInfo when todaySteps is not -1.
	 */
	private long todaySteps = -1, todayCalories = -1;
	/**
	 * Stays null while unregistered; registerEventReceiver and unregisterEventReceiver keep it
	 * that way, so onResume cannot register it twice.
	 */
	private UserEventReceiver userEventReceiver = null;
	
	private StatusReceiver screenReceiver;

	private Button syncButton;

	/**
	 * When non-null, onDestroyView removes refreshRunnable from this handler and clears both
	 * fields.
	 */
	private Handler refreshHandler;
	private Runnable refreshRunnable;

	/**
	 * The selected day in epoch milliseconds; 0 or less means today. refreshDayData and
	 * onDateClicked fall back to the current time in that case.
	 */
	private long displayMillis;
	
	private TextView headerText;
	private ImageView photoImage;
	/**
	 * Built lazily by animateToNextFriend and dropped by clearAnimators. animatorSet is non-null
	 * while a swipe is running, which blocks a second swipe.
	 */
	private ObjectAnimator scaleOutAnimator;
	private ObjectAnimator slideInAnimator;
	private AnimatorSet animatorSet;
	private Animator.AnimatorListener swipeListener = null;
	/**
	 * Reloaded from storage by updateFriendSelection. friendIndex stays -1 until some load finds a
	 * focused friend.
	 */
	private FriendStore friendList;
	private int friendIndex = -1;
	private ImageView stateIcon, loadingIcon;
	private ViewGroup itemContainer;
	/**
	 * Five battery-level icon resource ids, filled in onCreate and indexed by the result of
	 * UiUtils.percentToIndex.
	 */
	private int[] stateIconIds = new int[5];
	
	@Override
	public void onEventsChanged() {
		// showEvents commits a child transaction, so the callback is ignored unless the fragment
		// is resumed.
		if (!isResumed()) {
			return;
		}
		showEvents();
	}

	@Override
	public void onDateSelected(long millis) {
		// The date strip reports a day: store it, reload that day's bars, then mirror the same day
		// into the calendar if it exists.
		displayMillis = millis;
		refreshDayData(displayMillis);

		// update calendar selected date if necessary
		CalendarFragment calendar = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.fragment_calendar);
		if (calendar != null) {
			calendar.setSelectedDate(new Date(millis));
		}
	}
	
	/**
	 * Re-reads the friend store, so it reflects any focus saved just before the call. With no
	 * focused friend it returns without touching friendIndex or the active user.
	 */
	public void updateFriendSelection() {
		friendList = FriendStore.load(getContext());
		FriendItem friend = friendList.getFocused();
		if (friend == null) {
			return;
		}
		
		friendIndex = friendList.getFocus();
		if (isResumed()) {
			ImageView nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
			// The next button is shown only when there are at least two friends to cycle through.
			nextButton.setVisibility(friendList.size() > 1? View.VISIBLE: View.INVISIBLE);
			updateFriendView();		
		}
		
		// make the focused friend the active user
		List<MCare.HealthItem> items = AppAccount.getInstance(getContext()).getCaredItems();
		// The first cared item whose owner uid matches the focused friend becomes the active user;
		// if none matches, the active user is left as it was.
		for (int i = 0; i < items.size(); ++i) {
			MCare.HealthItem health = items.get(i);
			if (health.owner.uid == friend.uid) {
				CaredUserManager.getInstance().setActiveUser(health.owner);
				break;
			}
		}
	}

	@Override
	public void onDateClicked() {
		// Opening the calendar hides the date strip. It then selects the displayed day, or today
		// when displayMillis is 0 or less.
		setCalendarExpanded(true);
		CalendarFragment calendar = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.fragment_calendar);
		if (calendar != null) {
			calendar.setSelectedDate(new Date(displayMillis > 0? displayMillis: System.currentTimeMillis()));
		}
	}
	
	/**
	 * Attached to the calendar child in onCreateView for both newly created and restored
	 * calendars.
	 */
	private CalendarFragment.OnDateSelectedListener calendarListener = new CalendarFragment.OnDateSelectedListener() {

		@Override
		public void onReloadRequested() {
			// Collapses the calendar. When today is shown, the strip's shift is also set back to 0
			// so strip and data agree.
			setCalendarExpanded(false);
			if (displayMillis <= 0) {
				DashboardDateFragment dateFragment = (DashboardDateFragment) getChildFragmentManager().findFragmentById(R.id.fragment_date);
				if (dateFragment != null) {
					dateFragment.setShiftDay(0);
				}
			}
		}
		
		@Override
		public void onDateSelected(Date selectedTime) {
			// A positive shift means a future date. The view is then reset to today (millis 0) rather
			// than handing a future day to the date strip.
			long shiftDay = daysFromNow(selectedTime);
			if (shiftDay > 0) {
				displayMillis = 0;
				refreshDayData(0);
			} else {
				DashboardDateFragment dateFragment = (DashboardDateFragment) getChildFragmentManager().findFragmentById(R.id.fragment_date);
				if (dateFragment != null) {
					dateFragment.setShiftDay(shiftDay);
				}
			}
		}

		@Override
		public void onMonthChanged(Date date) {
		}
	};

	@Override
	public void onDismissRequested() {
		showEventDialog();
	}
	
	/**
	 * Compares whole seconds and integer-divides by 86400, which truncates toward zero. For
	 * example, 30 hours ago is -108000 / 86400 = -1, and 20 hours ago is -72000 / 86400 = 0, the
	 * same as today.
	 */
	private long daysFromNow(Date date) {
		Date now = new Date(System.currentTimeMillis());
		if (date.getTime() >= now.getTime()) {
			return 1L;
		}
		
		long acuteNow = now.getTime() / 1000L;
		long acuteDate = date.getTime() / 1000L;
		return -(acuteNow - acuteDate) / 86400L;
	}
	

	/**
	 * Turns a record's numeric type into card text. Types with no branch, and the branches that
	 * assign an empty string, yield "", and showEvents deletes every record whose text comes back
	 * empty.
	 */
	private String getEventMessage(SyncRecord item) {
		String eventMessage = "";
		AppAccount account = AppAccount.getInstance(getContext());
		JSONObject data;
		String strData = item.getDataString();
		long longData = item.getDataLong();
		long type = item.getType();
		if (strData != null && strData.length() > 0) {
			data = parseJson(strData);
		}
		
		if (type == 101) {
			eventMessage = getString(R.string.schronization_low_battery);

		} else if (type == 201) {
			eventMessage = getString(R.string.dashboard_rebond);

		} else if (type == 102) {
			// Falls back to the "unknown" pal label when no pal name is stored.
			String name = account.getPalName();
			if (name == null || name.length() <= 0) {
				name = getString(R.string.pals_default_unknown);
			}
			eventMessage = String.format(getString(R.string.dashboard_first_bound), name);

		} else if (type == 202) {
			eventMessage = getString(R.string.dashboard_update_device_successful);

		} else if (type == 204) {
			eventMessage = "";

		} else if (type == 106) {
			// Type 106 prefers the stored account user name, then the pal name, then the "unknown"
			// label.
			AccountStore store = AccountStore.getInstance(getActivity());
			if (!TextUtils.isEmpty(store.userName)) {
				eventMessage = String.format(getString(R.string.dashboard_accont_resume), store.userName);
			} else {
				String name = account.getPalName();
				if (name == null || name.length() <= 0) {
					name = getString(R.string.pals_default_unknown);
				}
				eventMessage = String.format(getString(R.string.dashboard_accont_resume), name);
			}

		} else if (type == 103) {
			eventMessage = getString(R.string.info_low_battery);

		} else if (type == 203) {
			eventMessage = "";

		} else if (type == 104) {
			eventMessage = getString(R.string.info_recommend_update);

		} else if (type == 205) {
			eventMessage = getString(R.string.info_require_update);
		
		} else if (type == 107) {
			// Types 107 and 108 join a heading string and a description string as "heading:
			// description".
			eventMessage = String.format("%s: %s", getString(R.string.dashboard_avg_morning_promotion), getString(R.string.msg_today_solar_term_description));
			
		} else if (type == 108) {
			eventMessage = String.format("%s: %s", getString(R.string.dashboard_avg_night_promotion), getString(R.string.msg_tomorrow_solar_term_description));
			
		} else if (type == 109) {
			eventMessage = getString(R.string.dashboard_week_summary);
			
		} else if (type == 105) {
			eventMessage = "";

		} else if (type == 206) {
			eventMessage = "";

		} else if (type == 301 || type == 302) {
			eventMessage = "";

		} else if (type >= 110 && type <= 114) {
			String[] typeName = getContext().getResources().getStringArray(R.array.alv_table_method_names);
			String[] typeUnit = getContext().getResources().getStringArray(R.array.alv_unit_names);
			// parseJson returns null for unparsable data, so the getLong calls below then throw.
			// The catch leaves the text as it was before the throw.
			JSONObject json = parseJson(item.getDataString());
			try {
				long dbKey = item.getDataLong();
				FriendItem friend = FriendStore.load(getActivity()).findByUid(dbKey);
				if (friend == null) {
					eventMessage = getString(R.string.pals_default_unknown);
				} else {
					long result = json.getLong("result");
					long trigger = json.getLong("value");
					if (result >= 1) {
						// these two types carry minutes, shown as hours and minutes
						if (type == 112 || type == 114) {
                            // For example, a value of 135 minutes gives hrs 2 and mins 15, shown
                            // as "name: 2 hr 15 min" with the localized unit strings.
                            int mins=(int)json.getLong("value");
							int hrs=mins/60;
							mins=mins-hrs*60;
							eventMessage = String.format("%s: %d %s %d %s", typeName[(int) (type - 110)],
                                    hrs,getString(R.string.hr),mins,getString(R.string.min));
						} else {
							eventMessage = String.format("%s: %d %s", typeName[(int) (type - 110)], json.getLong("value"), typeUnit[(int) (type - 110)]);
						}
					}
				}
				
			} catch (Exception e) {
			}
			
		} else if (type == 1000) {
			// A type 1000 record shows its "sos_msg" text. A missing key or unparsable data leaves
			// the text empty.
			JSONObject json = parseJson(item.getDataString());
			try {
				eventMessage = json.getString("sos_msg");
			} catch (Exception e) {
			}
		}
		
		return eventMessage;
	}
	
	/**
	 * Returns null on any parse failure instead of throwing, so each caller has to deal with null.
	 */
	private JSONObject parseJson(String line) {
		JSONObject data;
		try {
			data = new JSONObject(line);
			if (data != null) {
				return data;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Types 0 to 3 open the step, calorie, sleep or heart-rate history page. Nothing opens without
	 * an activity or without a paired device.
	 */
	private void openInspectPage(int type) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}
		
		if (!activity.hasPairedDevices()) {
			return;
		}
		
		// The step, calorie and sleep pages open only for an explicitly chosen past day:
		// displayMillis 0 (today) or a future time is refused. The heart-rate page opens for any
		// date.
		if (type == 0 || type == 1 || type == 2) {
			if (displayMillis == 0) {
				return;
			}
			
			if (displayMillis > System.currentTimeMillis()) {
				return;
			}
		}
		
		// The page starts at the date strip's selected time, or 0 when the strip is missing. Any
		// type outside 0 to 3 keeps the step page default.
		long start = 0;
		DashboardDateFragment dateFragment = (DashboardDateFragment) getChildFragmentManager().findFragmentById(R.id.fragment_date);
		if (dateFragment != null) {
			start = dateFragment.getSelectedTime();
		}
		
		InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;
		switch (type) {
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
		
		}
		
		InspectHistoryFragment fragment = InspectHistoryFragment.newInstance(0, pageType, start, 0);
		activity.showFragment(fragment);
	}
	
	/**
	 * onCreateView replaces this handler with one that handles message 2, so this version only
	 * covers the time before the view exists.
	 */
	private Handler stateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
		}
	};
	
	/**
	 * Boxes param as a Long in obj, which the handler from onCreateView unboxes for message 2. The
	 * icon update then runs on a later pass of the handler's looper, not inline.
	 */
	private void sendStateMessage(int what, int param) {
		if (stateHandler != null) {
			Message message = new Message();
			message.what = what;
			message.obj = new Long(param);
			stateHandler.sendMessage(message);
		}
	}

	/**
	 * Clamps activityStep into 0 to dailyGoal, then passes goal, progress and calorie goal, each
	 * integer-divided by 1000, to the value bar. For example, goal 2500 and progress 3000 clamp to
	 * 2500 and are sent as 2, 2 and bmr / 1000.
	 */
	private void updateProgress(long dailyGoal, long activityStep, boolean upload) {
		AppObject app = (AppObject) getActivity().getApplication();
		int bmr = AppAccount.getInstance(getActivity()).getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));
		if (activityStep <= 0) {
			activityStep = 0;
		}
		if (activityStep >= dailyGoal) {
			activityStep = dailyGoal;
		}
		
		BarValueFragment barValue = (BarValueFragment) getChildFragmentManager().findFragmentById(R.id.fragment_bar_value);
		if (barValue != null) {
			barValue.setValues(dailyGoal / 1000, activityStep / 1000, bmr / 1000);
		}
	}
	
	/**
	 * Runs the sticker cache's load task. On Honeycomb and later it uses the thread pool, so
	 * several friends' photos load in parallel; older platforms use the serial execute.
	 */
	private void loadFriendPhoto(long uid, String photoPath) {
		long dbKey = uid;
		PalStickerCache.ImageLoadTask loadTask = new PalStickerCache.ImageLoadTask(getContext(), dbKey, null, new PalStickerCache.ImageLoadTask.ImageLoadListener() {

			@Override
			public void onImageResult(long dbKey, Bitmap bitmap, String path, int result) {
				// The result arrives after the task finishes, when the fragment may be gone. Only
				// a result of 0 while resumed redraws, and updateFriendView then loads the picture
				// from the sticker cache by uid.
				if (getContext() == null || !isResumed()) {
					return;
				}
				
				if (result != 0) {
					return;
				}
				
				if (!isResumed()) {
					return;
				}
				updateFriendView();
			}
		});
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath);
		} else {
			loadTask.execute(photoPath);
		}
	}
	
	/**
	 * Called from refreshDayData with the day's step count, which goes to the dash bar together
	 * with the account's step goal for the current pal.
	 */
	private void updateCalories(long calories, boolean upload) {
		AppObject app = (AppObject) getActivity().getApplication();
		int calgp = AppAccount.getInstance(getActivity()).getStepGoal(UiUtils.getCurrentPalsId(getContext()));
		DashboardBarFragment barFragment = (DashboardBarFragment) getChildFragmentManager().findFragmentById(R.id.fragment_dash_bar);
		if (barFragment != null) {
			barFragment.setValues(calories, calgp);
		}
	}

	private void updateSummary(DailySummary.TimeSummary summary) {
		// A null summary clears the sleep bar, as resetChildFragments does.
		SleepBarFragment sleepBar = (SleepBarFragment) getChildFragmentManager().findFragmentById(R.id.fragment_sleep_bar);
		if (sleepBar != null) {
			sleepBar.setSleepData(summary);
		}
	}
	
	/**
	 * Needs a current pal id other than -1 and a saved device record for it. With sync true the
	 * icon is set at once after a range check; otherwise the index is posted through stateHandler,
	 * which ignores levels outside 0 to 4.
	 */
	private void updateStateIcon(boolean sync) {
		long accountId = UiUtils.getCurrentPalsId(getContext());
		if (accountId == -1) {
			return;
		}
		
		DeviceRecord record = DeviceRecord.load(getActivity(), accountId);
		if (record == null) {
			return;
		}
		
		if (sync) {
			int index = UiUtils.percentToIndex(record.percent);
			if (index < 0 || index >= stateIconIds.length) {
				return;
			}
			
			if (stateIcon != null) {
				stateIcon.setImageResource(stateIconIds[index]);
			}
			
		} else {
			int index = UiUtils.percentToIndex(record.percent);
			sendStateMessage(2, index);
		}
	}
	
	public static DashboardFragment3 newInstance() {
		
		DashboardFragment3 fragment = new DashboardFragment3();
		// Uses an empty arguments bundle; all state comes from storage and the saved-instance
		// bundle.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the four values written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			isToday = savedInstanceState.getBoolean("m_isToday");
			todaySteps = savedInstanceState.getLong("m_todaySteps");
			todayCalories = savedInstanceState.getLong("m_todayCalories");
			displayMillis = savedInstanceState.getLong("m_curDispMillisSec");
		}
		
		// Copies the battery icon ids into stateIconIds; a missing array entry becomes resource id
		// 0.
		TypedArray icons = getActivity().getResources().obtainTypedArray(R.array.alv_trakerbattery_icons);
		for (int i = 0; i < stateIconIds.length; ++i) {
			stateIconIds[i] = icons.getResourceId(i, 0);
		}
	}

	/**
	 * States 0 and 1 are idle: the spinner is hidden and the sync button enabled. State 1 also
	 * reloads the day, the icon and the event card. States 2 to 4 show the spinner and disable the
	 * button, and any other state changes nothing.
	 */
	private void updateSyncState(int state) {
		switch (state) {
		case 0:
		case 1:
			loadingIcon.setVisibility(View.INVISIBLE);
			syncButton.setEnabled(true);
			if (state == 1) {
				refreshDayData(displayMillis);
				updateStateIcon(false);
				if (isResumed()) {
					showEvents();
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A new handler is made each time the view is built, on the thread running onCreateView.
		// Its message 2 sets the battery icon when the level is within the five stored ids.
		stateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (getActivity() == null) {
					return;
				}
				
				int what = msg.what;
				switch (what) {

				case 2:
					int level = (int) ((Long)msg.obj).longValue();
					if (level >= 0 && level < 5) {
						stateIcon.setImageResource(stateIconIds[level]);
					}
					break;

				}
			}
		};
		
		rootView = inflater.inflate(R.layout.fragment_dashboard_v3, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		
		headerText = (TextView) rootView.findViewById(R.id.profile_name);
		// Tapping the name or the photo both start the swipe to the next friend.
		headerText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				animateToNextFriend();
			}
		});
		
		View header2 = rootView.findViewById(R.id.header_text2);
		stateIcon = (ImageView) rootView.findViewById(R.id.profile_state_icon);
		syncButton = (Button) rootView.findViewById(R.id.done_button);
		syncButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A non-zero return from startSync counts as a failed start. A toast appears only
				// when the network is down; other failures stay silent.
				if (CaredUserManager.getInstance().startSync() != 0) {
					if (!AppUtils.isNetworkConnected(getContext())) {
						Toast.makeText(getContext(), getString(R.string.network_server_invalid), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Shows the sticker for id 0 from the cache until updateFriendView puts in the focused
		// friend's picture.
		Bitmap bitmap = PalStickerCache.loadStickerBitmapById(getContext(), 0, 1);
		photoImage = (ImageView) rootView.findViewById(R.id.photoImage);
		photoImage.setImageBitmap(bitmap);
		photoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animateToNextFriend();
			}
		});
		
		View stepsLayout = rootView.findViewById(R.id.dash_layout_steps);
		// Each of the four tiles shares touchListener, which clears the other tiles' pressed
		// state, and opens its own inspect page on click.
		stepsLayout.setOnTouchListener(touchListener);
		stepsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openInspectPage(0);
			}
		});
		
		View caloriesLayout = rootView.findViewById(R.id.dash_layout_colorie);
		caloriesLayout.setOnTouchListener(touchListener);
		caloriesLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openInspectPage(1);
			}
		});

		View sleepsLayout = rootView.findViewById(R.id.dash_layout_sleep);
		sleepsLayout.setOnTouchListener(touchListener);
		sleepsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openInspectPage(2);
			}
		});

		View heartLayout = rootView.findViewById(R.id.dash_layout_heart);
		heartLayout.setOnTouchListener(touchListener);
		heartLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openInspectPage(3);
			}
		});

		loadingIcon = (ImageView) rootView.findViewById(R.id.progress_bar);
		// The spinner's background must be an AnimationDrawable or this cast fails. The animation
		// runs from here on, and updateSyncState only toggles its visibility.
		final AnimationDrawable aniFrame = (AnimationDrawable) loadingIcon.getBackground();
		itemContainer = (ViewGroup) rootView.findViewById(R.id.item_container);
		aniFrame.start();
		
		// Children are added only when the manager does not already hold them, because after
		// re-creation it restores them and a second add would duplicate them.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DashboardDateFragment dateFragment = (DashboardDateFragment) fm.findFragmentById(R.id.fragment_date);
		if (dateFragment == null) {
			ft.add(R.id.fragment_date, DashboardDateFragment.newInstance(0));
		}
		
		CalendarFragment calendar = (CalendarFragment) fm.findFragmentById(R.id.fragment_calendar);
		if (calendar == null) {
			// A new calendar starts on today for the current pal; a restored one is moved to the
			// displayed day instead.
			calendar = CalendarFragment.newInstance(getActivity(), new Date(System.currentTimeMillis()), UiUtils.getCurrentPalsId(getActivity()));
			ft.add(R.id.fragment_calendar, calendar);
		} else {
			calendar.setSelectedDate(new Date(displayMillis > 0? displayMillis: System.currentTimeMillis()));
		}
		calendar.setListener(calendarListener);
		
		DashboardBarFragment barFragment = (DashboardBarFragment) fm.findFragmentById(R.id.fragment_dash_bar);
		if (barFragment == null) {
			ft.add(R.id.fragment_dash_bar, DashboardBarFragment.newInstance());
		}
		
		BarValueFragment barValue = (BarValueFragment) fm.findFragmentById(R.id.fragment_bar_value);
		if (barValue == null) {
			ft.add(R.id.fragment_bar_value, BarValueFragment.newInstance());
		}
		
		SleepBarFragment sleepBar = (SleepBarFragment) fm.findFragmentById(R.id.fragment_sleep_bar);
		if (sleepBar == null) {
			ft.add(R.id.fragment_sleep_bar, SleepBarFragment.newInstance());
		}
		
		BarGoalFragment barGoal = (BarGoalFragment) fm.findFragmentById(R.id.fragment_bar_goal);
		if (barGoal == null) {
			ft.add(R.id.fragment_bar_goal, BarGoalFragment.newInstance());
		}
		// commit is asynchronous, so lookups of newly added children can return null until it
		// runs, which is why every later lookup checks for null.
		ft.commit();
		
		// Restores the last calendar state from preferences; setCalendarExpanded writes the same
		// key back.
		calendarExpanded = sh.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
		setCalendarExpanded(calendarExpanded);

		// open here pairs with closeOnce in onDestroyView, and the callback is removed there as
		// well.
		CaredUserManager caredManager = CaredUserManager.getInstance();
		caredManager.open(getContext());
		caredManager.setCallback(careListener);
		// Passing true sets the battery icon directly instead of posting it through the handler.
		updateStateIcon(true);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending refresh runnable so it cannot run against the destroyed view.
		if (refreshHandler != null) {
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler = null;
			refreshRunnable = null;
		}
		
		// Undoes the open and setCallback from onCreateView, so the manager stops calling into
		// this fragment.
		CaredUserManager caredManager = CaredUserManager.getInstance();
		caredManager.removeCallback(careListener);
		caredManager.closeOnce();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves today's step and calorie figures with a timestamp in seconds, but only once
		// todaySteps is known.
		if (todaySteps != -1) {
			TodayInfo todayInfo = TodayInfo.load(getActivity());
			todayInfo.steps = todaySteps;
			todayInfo.calories = todayCalories;
			todayInfo.dateTimeSec = System.currentTimeMillis()/1000L;

			TodayInfo.save(getActivity(), todayInfo);
		}
		
		// Unregisters the receivers registered in onResume, so each resume/pause pair leaves none
		// behind.
		unregisterScreenReceiver();
		unregisterEventReceiver();
	}
	
	private LayoutTransition layoutTransition;
	private boolean calendarExpanded;
	
	/**
	 * A fresh 500 ms transition on the item container makes the following visibility changes
	 * animate.
	 */
	private void setupLayoutTransition() {
		layoutTransition = new LayoutTransition();
		itemContainer.setLayoutTransition(layoutTransition);
		layoutTransition.setDuration(500);
	}

	/**
	 * Expanded shows the calendar and hides the date strip, goal bar and dash bar; collapsed does
	 * the reverse. The state is written with a synchronous preferences commit and needs rootView
	 * to exist.
	 */
	private void setCalendarExpanded(boolean expand) {
		calendarExpanded = expand;
		setupLayoutTransition();
		
		ViewGroup fragmentDate = (ViewGroup) rootView.findViewById(R.id.fragment_date);
		fragmentDate.setVisibility(expand? View.GONE: View.VISIBLE);
		
		ViewGroup fragmentCalendar = (ViewGroup) rootView.findViewById(R.id.fragment_calendar);
		fragmentCalendar.setVisibility(expand? View.VISIBLE: View.GONE);
		
		ViewGroup fragmentDisplayGoal = (ViewGroup) rootView.findViewById(R.id.layout_bar_goal);
		fragmentDisplayGoal.setVisibility(expand? View.GONE: View.VISIBLE);
		
		ViewGroup fragmentDisplay = (ViewGroup) rootView.findViewById(R.id.layout_dash_bar);
		fragmentDisplay.setVisibility(expand? View.GONE: View.VISIBLE);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded).commit();
	}

	private void refreshDayData(long millis) {		
		// Bars are zeroed first, so a day with no stored record shows empty values rather than the
		// previous day's.
		resetChildFragments();
		
		Date dateWanted = new Date(millis > 0 ? millis : System.currentTimeMillis());
		long nowMillis = System.currentTimeMillis();
		Date today = new Date(nowMillis);
		isToday = dateWanted.getYear() == today.getYear()
				&& dateWanted.getMonth() == today.getMonth()
				&& dateWanted.getDate() == today.getDate();
		
		// Setting hours, minutes and seconds keeps the original milliseconds; start / 1000 below
		// drops them again.
		dateWanted.setHours(0);
		dateWanted.setMinutes(0);
		dateWanted.setSeconds(0);
		long start = dateWanted.getTime();
		
		dateWanted.setHours(23);
		dateWanted.setMinutes(59);
		dateWanted.setSeconds(59);
		long end = dateWanted.getTime();

		DataStore dataStore = new DataStore(getActivity());
		ArrayList<DailySummary> data = new ArrayList<DailySummary>();
		DailySummary resultItem = null;
		// Data comes from the focused friend's uid. Without a focused friend (-1) no record is
		// read and the bars stay zeroed.
		long accountId = FriendStore.getFocusedUid(getContext());
		if (accountId != -1) {
			resultItem = dataStore.getRecord(accountId, start/1000, 1);
		}
		
		if (resultItem != null) {
			data.add(resultItem);
		}
		
		if (data == null || data.size() <= 0) {
			resetChildFragments();
			
			return;
		}
		
		DailySummary currentSummary = data.get(0);
		AppObject app = (AppObject) getActivity().getApplication();
		AppAccount account = AppAccount.getInstance(getActivity());
		int dailyGoal = account.getStepGoal(UiUtils.getCurrentPalsId(getContext()));
		int bmr = account.getCalorieGoal(UiUtils.getCurrentPalsId(getContext()));
		long avtivityCal = 0;
		
		// A negative step count from the summary is shown as 0.
		long steps = currentSummary.getCompareSteps(dataStore);
		if (steps < 0) {
			steps = 0;
		}

		long calories = currentSummary.getCompareCalories(dataStore);
		double todayMealCal = 0;
		// The summary's base rate is scaled by elapsed seconds: all 86400 when the summary's date
		// is a different day from now, otherwise record time plus duration minus the summary's
		// date. For example, a rate of 0.01 over 36000 seconds gives 360.
		double bmrPerHour = currentSummary.getBmr();
		long differentDay = nowMillis / 1000;
		if (AppUtils.isDifferentDay(differentDay, currentSummary.getDate())) {
			todayMealCal = (long) (bmrPerHour * 24 * 3600);
		} else {
			todayMealCal = (currentSummary.getRecordTime()+currentSummary.getDuration()-currentSummary.getDate())*bmrPerHour;
		}

		// A negative calorie value leaves the activity calories at 0.
		if (calories >= 0) {
			avtivityCal = calories;
		}

		DailySummary.TimeSummary sleepSummary = currentSummary.getTimeSummary();
		updateCalories(steps, false);
		// The goal is the day's calories and the progress is calories minus the base part. For
		// example, 1800 and 1200 give progress 600, sent as 1 and 0 after updateProgress divides
		// by 1000.
		updateProgress(avtivityCal, avtivityCal - (long)todayMealCal, false);
		updateSummary(sleepSummary);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Assumes the host is MainActivity; the cast fails under any other activity.
		MainActivity activity = (MainActivity) getActivity();
		activity.setActionBarState(false, "");
		
		// Drops the cached animators so the next swipe rebuilds them with the photo's current
		// parent width.
		clearAnimators();
		registerEventReceiver();
		registerScreenReceiver();
		showEvents();
		updateFriendSelection();
		
		// A reload starts when shouldRefreshData says so, or when at least 300 seconds have passed
		// since the last friend-list refresh. For example, a refresh 200 seconds ago and a false
		// result skip the reload. shouldRefreshData may itself start a sync.
		boolean startSync = shouldRefreshData();
		long	systemTime = System.currentTimeMillis() / 1000; // in seconds
		long	lastRunTime = UiUtils.getLastUserRefreshTime(getContext());
		if (!startSync && systemTime - lastRunTime >= 300) { // if at least five minutes have passed, start loading friend list
			startSync = true;
		}
		if (startSync) {
			CaredUserManager.getInstance().reloadAll(true);
		}
		HealthSyncNotificationFragment.syncIfPending(getContext());
        updateCalendarDate();
		// Applies the manager's current sync state, which may have changed while the fragment was
		// paused.
		updateSyncState(CaredUserManager.getInstance().getSyncState());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the current date shown to user in bundle
		outState.putBoolean("m_isToday", isToday);
		outState.putLong("m_todaySteps", todaySteps);
		outState.putLong("m_todayCalories", todayCalories);
		outState.putLong("m_curDispMillisSec", displayMillis);
	}
	
	/**
	 * Set as the manager callback in onCreateView and removed in onDestroyView.
	 */
	private final MCare.CareListener careListener = new MCare.CareListenerAdapter() {
		
		@Override
		public void onUserStatus(MCare.User user, int state, int param) {
			// Every status change updates the spinner and button; a finished sync (state 1) also
			// gives the calendar the current pal id.
			updateSyncState(state);
			
			// update activity info in calendar
			if (state == 1) {
				updateCalendarDate();
			}
		}
		
		@Override
		public void onDeviceEvent(MCare.User user, BleDevice de, int action) {
		}
		
		@Override
		public void onDeviceData(MCare.User user, BleDevice device, Object[] datas) {
		}
		
		@Override
		public void onUsersLoaded(List<MCare.User> userList, ApiError error) {
			// On error nothing changes and the refresh time is not saved, so the 300-second check
			// in onResume asks for a reload again.
			if (error != null) {
				return;
			}
			
			// Rebuilds the friend list in the order the server returns it. Known friends are moved
			// out of loadedStore and keep their stored fields apart from name and alias; new
			// friends are built from the user record and their photos fetched.
			FriendStore loadedStore = FriendStore.load(getContext());
			FriendStore friendStore = new FriendStore();
			long focusUid = -1;
			FriendItem focusedItem = loadedStore.getFocused();
			if (focusedItem != null) {
				focusUid = focusedItem.uid;
			}
			for (int i = 0; i < userList.size(); ++i) {
				MCare.User loadedUser = userList.get(i);

				FriendItem item = loadedStore.findByUid(loadedUser.uid);
				if (item != null) {
					loadedStore.removeByUid(item.uid);
					item.userName = loadedUser.name;
					item.alias = loadedUser.alias;
					friendStore.add(item);

				} else {
					FriendItem friend = FriendStore.fromUser(loadedUser);
					friendStore.add(friend);
					loadFriendPhoto(loadedUser.uid, loadedUser.thumbUrl);
				}
			}
			
			// After the loop, loadedStore holds only friends the server no longer returns, so
			// their sticker files are deleted.
			for (int i = 0; i < loadedStore.size(); ++i) {
				FriendItem lostItem = loadedStore.get(i);
				PalStickerCache.deleteStickerFile(getContext(), lostItem.uid);
			}
			
			// if old user phto url or file changed, trigger loading
			for (int i = 0; i < userList.size(); ++i) {
				MCare.User loadedUser = userList.get(i);
				FriendItem friend = friendStore.findByUid(loadedUser.uid);
				// Reloads a photo when the user has a thumbnail URL that differs from the stored
				// one, or when no sticker file exists for that uid.
				if (friend != null && loadedUser.thumbUrl.length() > 0
						&& (!friend.userPicUrl.equals(loadedUser.thumbUrl) 
						|| !PalStickerCache.hasStickerFileById(getContext(), loadedUser.uid))) {
					loadFriendPhoto(loadedUser.uid, loadedUser.thumbUrl);
				}
			}
			
			// select previously selected friend or first one if not found
			boolean foundFocusedUser = false;
			for (int i = 0; i < friendStore.size(); ++i) {
				FriendItem loadedUser = friendStore.get(i);
				if (focusUid == loadedUser.uid) {
					friendStore.setFocus(i);
					foundFocusedUser = true;
					break;
				}
			}
			// If the previously focused uid is gone, focus moves to the first friend. An empty
			// list is saved with no focus set.
			if (!foundFocusedUser) {
				if (friendStore.size() > 0) {
					friendStore.setFocus(0);
				}
			}
			
			// save and update new index
			FriendStore.save(getContext(), friendStore);
			updateFriendSelection();
			UiUtils.saveLastUserRefreshTime(getContext(), System.currentTimeMillis() / 1000);
		}
	};
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		int[] layoutIds = new int[] {R.id.dash_layout_steps, R.id.dash_layout_colorie, R.id.dash_layout_sleep, R.id.dash_layout_heart};
		
		@Override 
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on ACTION_DOWN and always returns false, so the tile's own press and click
			// handling still run.
			if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
				return false;
			}
			
			// Clears the pressed state of the other three tiles so only the touched one looks
			// pressed.
			for (int i = 0; i < layoutIds.length; ++i) {
				View otherView = rootView.findViewById(layoutIds[i]);
				if (otherView != v && otherView != null) {
					DensityUtil.resetPressedState(otherView);
				}
			}
			return false;
		}
	};
	
	/**
	 * Registered in onResume for the app's user event action; each matching broadcast starts a
	 * cared-user sync.
	 */
	public class UserEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals("com.pelvador.icare.UserEventListenReceiver")) {
				return;
			}
			
			// trigger to sync cared user
			CaredUserManager caredManager = CaredUserManager.getInstance();
			caredManager.startSync();
			
			// The event card is redrawn only while resumed, since showEvents commits a child
			// transaction.
			if (isResumed()) {
				showEvents();
			}
		}
	}
	
	private void showEventDialog() {
		
		DataStore dataStore = new DataStore(getActivity());

		long lastSec = 0;
		long currentSec = System.currentTimeMillis() / 1000;
		// The range from 0 to now covers every stored record up to the present.
		ArrayList<SyncRecord> recordList = dataStore.getItemsInRange(lastSec, currentSec);
		if (recordList != null && recordList.size() > 0) {
			FragmentManager manager = getChildFragmentManager();
			// The tag lookup keeps a second dialog from opening while one is already showing.
			EventDialogFragment dlgFragment = (EventDialogFragment)manager.findFragmentByTag("DIALOG_EVENT_VIEW");
			
			if (dlgFragment == null) {
				dlgFragment = EventDialogFragment.newInstance("");
				dlgFragment.show(manager, "DIALOG_EVENT_VIEW");
			}
            return;
		}
		Toast.makeText(getActivity(), getString(R.string.info_no_events), Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves the calendar's displayed month to the date strip's selected day; nothing happens if
	 * either child is missing.
	 */
	private void syncCalendarToDate() {
		FragmentManager fm = getChildFragmentManager();
		DashboardDateFragment dateFragment = (DashboardDateFragment) fm.findFragmentById(R.id.fragment_date);
		if (dateFragment != null) {
			long millis = dateFragment.getSelectedTime();
			Date selectedDate = new Date(millis);
			CalendarFragment calendarFragment = (CalendarFragment) fm.findFragmentById(R.id.fragment_calendar);
			if (calendarFragment != null) {
				calendarFragment.setDisplayDate(selectedDate, true);
			}
		}
	}
	
	/**
	 * Prunes the event store, then shows the first event that still has text in the card
	 * container.
	 */
	private void showEvents() {
		DataStore dataStore = new DataStore(getActivity());

		long lastSec = 0;
		long currentSec = System.currentTimeMillis() / 1000;

		ArrayList<SyncRecord> allEvents = dataStore.getAllItems();
		
		ArrayList<SyncRecord> removeItems = new ArrayList<SyncRecord>();
		for (int i = 0; i < allEvents.size(); i++) {
			SyncRecord item = allEvents.get(i);
			// A sync-type record whose JSON result is 0 or less is deleted from the store and from
			// the local list. Records whose data fails to parse are kept.
			if (item.isSyncType()) {
				try {
					JSONObject json = new JSONObject(item.getDataString());
					long result = json.getLong("result");
					if (result <= 0) {
						removeItems.add(item);
					}
					
				} catch (Exception e) {
				}
			}
		}
		
		for (int i = 0; i < removeItems.size(); ++i) {
			SyncRecord record = removeItems.get(i);
			dataStore.removeUser(record.getDbKey());
			allEvents.remove(record);
		}
		
		IconCardFragment card = null;
		if (allEvents != null && allEvents.size() > 0) {
			int showIndex = 0;

			// remove first item if no text, until one item or no more items.
			while (allEvents.size() > 0) {
				SyncRecord item = allEvents.get(showIndex);
				String eventMessage = getEventMessage(item);
				if (eventMessage == null || eventMessage.length() <= 0) {
					dataStore.removeUser(item.getDbKey());
					allEvents.remove(showIndex);
					
				} else {
					// The card gets the number of remaining events; -1 marks the "no events" card.
					card = IconCardFragment.newInstance(eventMessage, allEvents.size());
					break;
				}
			}
			
			if (card == null) {
				card = IconCardFragment.newInstance(getString(R.string.info_no_events), -1);
			}
		} else {
			card = IconCardFragment.newInstance(getString(R.string.info_no_events), -1);
		}
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// replace keeps at most one card in the container.
		ft.replace(R.id.fragment_container, card);
		ft.commit();
		
		// If any record of type 201 or 202 exists, the calendar jumps to the strip's selected day.
		ArrayList<SyncRecord> itemList = dataStore.getItemsInRange(lastSec, currentSec);
		for (int i = 0; i < itemList.size(); i++) {
			SyncRecord item = itemList.get(i);
			if (item.getType() == 201 || item.getType() == 202) {
				syncCalendarToDate();
				break;
			}
		}
		
		if (allEvents == null) {
			return;
		}
		
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// -1 means no last-update event id is stored, so there is nothing to compare.
		long lastUpdatedId = sh.getLong("MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID", -1);
		if (lastUpdatedId == -1) {
			return;
		}
		
		boolean isLastEventRemoved = true;
		for (int i = 0; i < allEvents.size(); ++i) {
			SyncRecord item = allEvents.get(i);
			if (item.getDbKey() == lastUpdatedId) {
				isLastEventRemoved = false;
				break;
			}
		}
		
		// noOp is called with the update message when the stored id is not among the remaining
		// events.
		if (isLastEventRemoved) {
			UiUtils.noOp(getActivity(), getString(R.string.info_app_update));
		}
	}

	private void registerEventReceiver() {
		if (userEventReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.pelvador.icare.UserEventListenReceiver");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Priority only affects ordered broadcasts; the null guard stops a second
			// registration.
			intentFilter.setPriority(100);
			
			userEventReceiver = new UserEventReceiver();
			getActivity().registerReceiver(userEventReceiver, intentFilter);
		}
	}

	private void registerScreenReceiver() {
		if (screenReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(StatusReceiver.ACTION_RECEIVER);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			intentFilter.setPriority(100);
			
			// The status listener is empty, so this receiver only exists while registered between
			// onResume and onPause.
			screenReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {
				
				@Override
				public void onStatusChanged(int state) {
				}
			});
			getActivity().registerReceiver(screenReceiver, intentFilter);
		}
	}
	
	private void unregisterEventReceiver() {
		if (userEventReceiver != null) {
			// Clearing the field after unregistering lets the next onResume register a fresh
			// receiver.
			getActivity().unregisterReceiver(userEventReceiver);
			userEventReceiver = null;
		}
	}
	
	private void unregisterScreenReceiver() {
		if (screenReceiver != null) {
			getActivity().unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
	}
	
	private void updateCalendarDate() {
		CalendarFragment calendar = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.fragment_calendar);
		if (calendar != null) {
			// Points the calendar at the current pal so its activity marks follow the selected
			// friend.
			calendar.setAccountId(UiUtils.getCurrentPalsId(getContext()));
		}
	}
	
	/**
	 * Zeroes the dash bar and value bar (goal argument 1) and clears the sleep bar. The instanceof
	 * checks skip any container holding another fragment type.
	 */
	private void resetChildFragments() {
		FragmentManager manager = getChildFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.fragment_dash_bar);
		DashboardBarFragment dashbar;
		if (fragment != null && fragment instanceof DashboardBarFragment) {
			dashbar = (DashboardBarFragment) fragment;
			dashbar.setValues(0, 1);
		}
		
		fragment = manager.findFragmentById(R.id.fragment_bar_value);
		BarValueFragment barValue;
		if (fragment != null && fragment instanceof BarValueFragment) {
			barValue = (BarValueFragment) fragment;
			barValue.setValues(0, 0, 1);
		}
		
		fragment = manager.findFragmentById(R.id.fragment_sleep_bar);
		SleepBarFragment sleepBar;
		if (fragment != null && fragment instanceof SleepBarFragment) {
			sleepBar = (SleepBarFragment) fragment;
			sleepBar.setSleepData(null);
		}
	}
	
	/**
	 * Returns true when there is no active user or the active user is not in the friend store.
	 * Within 1800 seconds of the friend's last sync it returns false. Otherwise it starts a sync
	 * and returns true only when startSync returns 13; for example, a sync 2000 seconds ago starts
	 * one.
	 */
	private boolean shouldRefreshData() {
		FriendStore friendStore = FriendStore.load(getContext());
		MCare.User currentUser = CaredUserManager.getInstance().getActiveUser();
		if (currentUser == null) {
			return true;
		}
		
		FriendItem item = friendStore.findByUid(currentUser.uid);
		if (item == null) {
			return true;
		}
		
		long	systemTime = System.currentTimeMillis() / 1000; // in seconds
		long	lastRunTime = item.lastSyncTime;
		if (systemTime - lastRunTime < 1800) { // if period hasn't passed 30 minutes, not sync data for current
			return false;
		}

		if (CaredUserManager.getInstance().startSync() == 13) {
			return true;
		}
		return false;
	}
	
	private void updateFriendView() {
		// An index at or past the list size is ignored.
		if (friendList == null || friendIndex >= friendList.size()) {
			return;
		}
		
		// A negative index means no friend has been focused yet.
		if (friendIndex < 0) {
			return;
		}
		
		FriendItem friend = friendList.get(friendIndex);
		Bitmap bitmap = getFriendBitmap(friendIndex);
		photoImage.setImageBitmap(bitmap);

		TextView friendName = (TextView) rootView.findViewById(R.id.profile_name);
		friendName.setText(friend.userName);
	}
	
	/**
	 * Wraps past the end: with 3 friends, index 2 gives 0.
	 */
	private int nextFriendIndex() {
		int next = friendIndex + 1;
		if (next >= friendList.size()) {
			next = 0;
		}
		
		return next;
	}
	
	private Bitmap getFriendBitmap(int index) {
		if (friendList == null || index > friendList.size() || index < 0) {
			return null;
		}
		
		FriendItem friend = friendList.get(index);
		// The picture comes from the sticker cache by uid and gender, so it shows whatever the
		// last photo load stored.
		Bitmap bitmap = PalStickerCache.loadStickerBitmapById(getContext(), friend.uid, friend.gender);
		return bitmap;
	}
	
	/**
	 * Does nothing unless resumed with at least two friends. The photo first shrinks to 0.3 and
	 * slides right by its parent's width over 300 ms.
	 */
	private void animateToNextFriend() {
		if (!isResumed()) {
			return;
		}
		
		if (friendList.size() <= 1) {
			return;
		}
		
		// The width is read when the listener and scale-out animator are first built and reused
		// until clearAnimators drops them.
		int photoImageWidth = ((View)photoImage.getParent()).getWidth();
		if (swipeListener == null) {
			swipeListener = new Animator.AnimatorListener() {
				private boolean cancelled = false;
				
				@Override
				public void onAnimationStart(Animator animator) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animator) {
				}
				
				@Override
				public void onAnimationEnd(Animator animator) {
					// After a cancel the listener discards itself, so the next swipe builds a new
					// one.
					if (cancelled) {
						swipeListener = null;
						return;
					}
					
					// For example, index 2 of 3 friends gives 0, the same friend nextFriendIndex
					// picks once the slide-in ends.
					int nextIndex = (friendIndex + 1) % friendList.size();
					photoImage.setImageBitmap(getFriendBitmap(nextIndex));
					// The next picture starts one width off to the left, then scales back to full
					// size and slides in to x 0 over 300 ms.
					photoImage.setX(-photoImageWidth);
					if (slideInAnimator == null) {
						PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f);
						PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f);
						PropertyValuesHolder x = PropertyValuesHolder.ofFloat("x", 0.0f);
						
						slideInAnimator = ObjectAnimator.ofPropertyValuesHolder(photoImage, scaleX, scaleY, x);
						slideInAnimator.setDuration(300);
					}
					
					animatorSet = new AnimatorSet();
					animatorSet.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animator) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animator) {
						}
						
						@Override
						public void onAnimationEnd(Animator animator) {
							animatorSet = null;
							photoImage.setEnabled(true);
							// friendIndex advances only after the slide-in ends, so a
							// half-finished swipe never changes the selection.
							friendIndex = nextFriendIndex();
							FriendItem friend = friendList.get(friendIndex);
							TextView friendName = (TextView) rootView.findViewById(R.id.profile_name);
							friendName.setText(friend.userName);
							
							// The focus must be saved before updateFriendSelection, which reloads
							// the store and reads the focus from it.
							FriendStore.saveFocus(getContext(), friendIndex);
							updateFriendSelection();
							CaredUserManager.getInstance().startSync();
							refreshDayData(displayMillis);
							updateStateIcon(false);
							updateCalendarDate();
						}
						
						@Override
						public void onAnimationCancel(Animator animator) {
						}
					});
					animatorSet.play(slideInAnimator);
					animatorSet.start();

				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
					cancelled = true;
				}
			};
		}
		
		if (scaleOutAnimator == null) {
			PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.3f);
			PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.3f);
			PropertyValuesHolder x = PropertyValuesHolder.ofFloat("x", photoImageWidth);
			
			scaleOutAnimator = ObjectAnimator.ofPropertyValuesHolder(photoImage, scaleX, scaleY, x);
			scaleOutAnimator.setDuration(300);
		}
		
		// A non-null set means a swipe is already running, so repeated taps do not stack
		// animations.
		if (animatorSet == null) {
			animatorSet = new AnimatorSet();
			animatorSet.addListener(swipeListener);
			animatorSet.play(scaleOutAnimator);
			animatorSet.start();
		}
		// The photo stays disabled until the slide-in's end listener enables it again.
		photoImage.setEnabled(false);
	}
	
	/**
	 * Drops every cached animator and the listener; animateToNextFriend rebuilds them on next use.
	 */
	private void clearAnimators() {
		scaleOutAnimator = null;
		slideInAnimator = null;
		animatorSet = null;
		swipeListener = null;
	}
}
