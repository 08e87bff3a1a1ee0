/*
 * Lets the user step a selected day backward from today, keeping the offset in shiftDays, where
 * zero is today and negative values are past days. Each step, set or reset stores the offset in
 * the default SharedPreferences and calls updateDisplay, which clamps the time to the appStartTime
 * floor, enables or disables the arrow buttons and sets the label. updateDisplay also posts the
 * chosen epoch millis through a Handler to a parent fragment that implements DateFragmentListener.
 * The handler drops messages while the fragment is not resumed, and onResume calls updateDisplay
 * so the parent receives the current day again. onCreateView must run before the step methods,
 * because they look up buttons in rootView.
 */
package com.pelvador.icare.ui.dashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Selects a day relative to today. */
public class DateSelectorFragment extends Fragment {
	private static final String TAG = "ad";
	private View rootView;
	/**
	 * Offset in days from the current time; updateDisplay resets positive values to zero, so today
	 * is the latest day that can be shown.
	 */
	private long shiftDays = 0L; // time shift in days
	/**
	 * Earliest selectable time, in epoch seconds, multiplied by 1000 wherever it is compared with
	 * millisecond times.
	 */
	private long appStartTime = 0L; // in seconds
	private boolean resumed = false;
	/**
	 * A message with what 0 carries the selected time as a Long; the resumed flag is checked at
	 * delivery, so a message queued just before onPause is dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!resumed) {
				return;
			}
			switch (msg.what) {
			case 0: {
				Fragment frag = getParentFragment();
				if (frag instanceof DateFragmentListener) {
					((DateFragmentListener) frag)
							.onDateSelected((Long) msg.obj);
				}
				break;
			}
			}
		}
	};
	
	public static DateSelectorFragment newInstance(long shiftDays) {
		DateSelectorFragment fragment = new DateSelectorFragment();
		Bundle args = new Bundle();
		args.putLong("shift", shiftDays);
		fragment.setArguments(args);
		return fragment;
	}
	
	private void updateDisplay() {
		TextView textLabel = (TextView) rootView
				.findViewById(R.id.textLabel_1);
		if (shiftDays > 0) {
			shiftDays = 0;
		}
		Button btn = (Button) rootView.findViewById(R.id.buttonRight);
		// The forward button is enabled only while a past day is shown.
		btn.setEnabled(shiftDays != 0);
		// Example: a shiftDays of -2 gives the current time minus 172,800,000 ms.
		long time = System.currentTimeMillis() + shiftDays * 86400L * 1000L;
		long startTime = appStartTime * 1000L;
		btn = (Button) rootView.findViewById(R.id.buttonLeft);
		// A time before the start, or no more than one day after it, is pinned to the start and
		// going back is disabled; e.g. 12 hours past the start still becomes the start.
		if (time < startTime || time - startTime <= 86400 * 1000) {
			btn.setEnabled(false);
			time = startTime;
		}
		else {
			btn.setEnabled(true);
		}
		Date d = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("E, MMM d, y");
		Date startDate = new Date(startTime);
		// Zero shows one fixed string, -1 another, and anything earlier shows the clamped time
		// formatted with its weekday.
		if (shiftDays >= 0L) {
			textLabel.setText(2131559534);
		}
		else {
			if (shiftDays == -1L) {
				textLabel.setText(getActivity().getString(2131559838));
			}
			else {
				textLabel.setText(UiUtils.formatDateWithWeekday(getActivity(), d));
			}
		}
		// The listener is not called directly: the time is queued on the handler, so it is
		// delivered later from the message loop and only while resumed.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = new Long(time);
		handler.sendMessage(msg);
	}
	
	/** Returns epoch time */
	public long getSelectedTime(){
		// Applies the same start-time clamping as updateDisplay without touching buttons,
		// preferences or the listener; a positive shiftDays is not reset here.
		long time = System.currentTimeMillis() + shiftDays * 86400L * 1000L;
		long startTime = appStartTime * 1000L;
		if (time < startTime) {
			time = startTime;
		}
		else {
			if (time - startTime <= 86400 * 1000) {
				time = startTime;
			}
			else {
				// nop
			}
		}
		return time;
	}

	/** Show the next (future) date, if possible.
	 *  Also, persists 'shift'. */
	public void nextDay() {
		// The enabled state set by updateDisplay is the guard, so this needs at least one earlier
		// updateDisplay to be meaningful.
		Button btn = (Button) rootView.findViewById(R.id.buttonRight);
		if (!btn.isEnabled()) {
			return;
		}
		++shiftDays;
		// Only values above one are reset here; updateDisplay then brings any positive shift back
		// to zero.
		if ( shiftDays > 1 ) {
			shiftDays = 0;
		}
		// Persist
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays).commit();
		updateDisplay();
	}

	/** Save and persist a new shift. */
	public void setShiftDays(long shift) {
		// The value is stored as given, even if positive; onCreateView ignores positive stored
		// values when it reads them back.
		shiftDays = shift;
		// Persist
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays).commit();
		updateDisplay();
	}

	/** Show the previous (past) date, if possible.
	 *  Also, persists 'shift'. */
	public void previousDay() {
		Button btn = (Button) rootView.findViewById(R.id.buttonLeft);
		if (!btn.isEnabled()) {
			return;
		}
		// No lower bound here; updateDisplay pins the shown time to the start and disables the
		// back button once the start is reached.
		--shiftDays;
		// Persist
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays).commit();
		updateDisplay();
	}

	/** Show current (today) date. Persists zero shift. */
	public void resetShift() {
		shiftDays = 0;
		// Persist
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays).commit();
		updateDisplay();
	}
	
	/** Reads the initial shift argument. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			shiftDays = args.getLong("shift");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// 2012-01-01 00:00 UTC, in seconds
		appStartTime = 1325376000L;
		rootView = inflater.inflate(2131361895,
				container, false);
		// Saved state overrides both the argument shift and the fixed start time.
		if ( savedInstanceState != null ) {
			shiftDays = savedInstanceState.getLong("m_shiftDay");
			appStartTime = savedInstanceState.getLong("m_appStart");
		}
		// The default of 1 is positive, so with nothing stored the shift from the arguments or
		// saved state stays; a stored zero or negative shift overrides both.
		long tmp = pref.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1L);
		if ( tmp > 0 ) {
			// A positive shift is invalid; keep the current one
		}
		else {
			shiftDays = tmp;
		}
		Button btnLeft = (Button) rootView.findViewById(R.id.buttonLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousDay();
			}
		});
		Button btnRight = (Button) rootView.findViewById(R.id.buttonRight);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextDay();
			}
		});
		// A long press on the forward button jumps straight back to today; returning true consumes
		// the press so no click follows.
		btnRight.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				resetShift();
				return true;
			}
		});
		TextView calendarIconText = (TextView) rootView.findViewById(R.id.textLabel_1);
		calendarIconText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Fragment frag = getParentFragment();
				if (frag instanceof DateFragmentListener) {
					((DateFragmentListener) frag)
							.onDateLabelClick();
				}
			}
		});
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		// Cleared before super so that any handler message delivered after the pause is ignored.
		resumed = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set before updateDisplay so that the message it posts passes the handler's resumed
		// check.
		resumed = true;
		updateDisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreateView, where a non-positive stored preference still overrides the
		// saved shift.
		outState.putLong("m_shiftDay", shiftDays);
		outState.putLong("m_appStart", appStartTime);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Interface to tell a Fragment that contains this instance about an event
	 * that we want to notify
	 */
	public interface DateFragmentListener {
		/** New day is selected */
		public void onDateSelected(long time);

		/**
		 * Called when the day label is tapped.
		 */
		public void onDateLabelClick();
	}
}
