/*
 * Compact date bar that steps back from today one day at a time, never before a fixed start
 * instant, and reports the chosen time to its parent fragment. The selection is shiftDay, a count
 * of days relative to now, where 0 is today and negatives are past days. Each navigation method
 * saves it to default shared preferences and then calls refresh. refresh sets the buttons and
 * label, then posts the resolved time through the handler. The parent, if it implements
 * DateSelectionListener, gets onDateSelected only while this fragment is resumed.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DashboardDateCompactFragment extends Fragment {
	public interface DateSelectionListener {
		public void onDateSelected(long timeMillis);
		public void onDateClicked();
	}
	@SuppressWarnings("unused")
	private static final String TAG = "af";
	private boolean resumed = false;
	private View rootView;
	/**
	 * Delivery goes through the message queue and resumed is checked when the message is handled.
	 * A selection posted just before onPause is therefore dropped instead of reaching the parent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!resumed)
				return;
			switch (msg.what) {
				case 0:
					Fragment f = getParentFragment();
					if (f instanceof DateSelectionListener)
						((DateSelectionListener)f).onDateSelected((Long)msg.obj);
					break;
			}
		}
	};
	
	private long shiftDay = 0;
	private long appStart = 0;

	/**
	 * onCreate reads the initial shift back from the arguments. A saved state, or a stored
	 * preference of zero or below, replaces it later in onCreateView.
	 */
	public static DashboardDateCompactFragment newInstance(long shiftDay) {
		DashboardDateCompactFragment fragment = new DashboardDateCompactFragment();
		
        Bundle args = new Bundle();
        args.putLong("shift", shiftDay);
        fragment.setArguments(args);
        
        return fragment;
	}
	
	private void refresh() {
		long now = System.currentTimeMillis();
		TextView tDate = ((TextView)rootView.findViewById(R.id.date));
		
		// Future days are not allowed, so any positive shift collapses to today before the buttons
		// are set.
		if (shiftDay > 0)
			shiftDay = 0;
		
		((Button)rootView.findViewById(R.id.button_next)).setEnabled(shiftDay == 0 ? false : true);
		
		// The product is computed in long because shiftDay is long: a shift of -2 gives now minus
		// 172,800,000 ms.
		long date = now + shiftDay * 86400 * 1000;
		long appDate = appStart * 1000;
		Button btn = ((Button)rootView.findViewById(R.id.button_prev));
		// Back navigation stays enabled only while the selected time is more than one full day
		// after the start instant. Otherwise the time is pinned to the start instant and the
		// previous button is disabled.
		if (date >= appDate && (date - appDate) > 24*3600*1000)
			btn.setEnabled(true);
		else {
			date = appDate;
			btn.setEnabled(false);
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("E, MMM d, y");
		Date w1 = new Date(date);
		Date w2 = new Date(appDate);
		// The label follows the shift, not the possibly pinned time: 0 shows today, -1 yesterday,
		// and anything earlier the formatted date of w1.
		if (shiftDay >= 0)
			tDate.setText(R.string.today);
		else if (shiftDay == -1)
			tDate.setText(getActivity().getString(R.string.yesterday));
		else
			tDate.setText(UiUtils.formatDateWithWeekday(getActivity(), w1));
		
		Message msg = new Message();
		msg.what = 0;
		msg.obj = new Long(date);
		handler.sendMessage(msg);
	}
	
	/**
	 * Repeats refresh's time calculation without changing buttons or shiftDay. A positive shift
	 * not yet clamped by refresh therefore gives a time after now.
	 */
	public long getSelectedTime() {
		long now = System.currentTimeMillis();
		
		long date = now + shiftDay * 86400 * 1000;
		long appDate = appStart * 1000;
		return date >= appDate ? ((date - appDate) > 24*3600*1000 ? date : appDate) : appDate;
	}
	
	public void nextDay() {
		Button btn = ((Button)rootView.findViewById(R.id.button_next));
		// The enabled state comes from the last refresh, so the step is taken only when the view
		// is not already at today.
		if (btn.isEnabled()) {
			shiftDay++;
			if (shiftDay > 1)
				shiftDay = 0;
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
			refresh();
		}
	}
	
	public void setShiftDay(long shiftDay) {
		// Accepts any value. A positive one is stored in preferences as given, while refresh
		// resets the field to 0.
		this.shiftDay = shiftDay;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", this.shiftDay).commit();
		refresh();
	}
	
	public void previousDay() {
		Button btn = ((Button)rootView.findViewById(R.id.button_prev));
		if (btn.isEnabled()) {
			shiftDay--;
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
			refresh();
		}
	}
	
	public void resetToToday() {
		shiftDay = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		refresh();
	}
	
	/*
	 * Life cycle methods
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			shiftDay = args.getLong("shift");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		long now = System.currentTimeMillis();
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		appStart = 1325376000; // 2012-01-01 00:00:00 UTC, in seconds
		
		rootView = inflater.inflate(R.layout.dashboard_stats_date_compact_bar, container, false);
		
		if (savedInstanceState != null) {
			shiftDay = savedInstanceState.getLong("m_shiftDay");
			appStart = savedInstanceState.getLong("m_appStart");
		}
		
		// The default of 1 marks a missing entry, because only values of zero or below are
		// applied. A stored shift therefore overrides both the arguments and the saved instance
		// state.
		long s = prefs.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);
		if (s <= 0)
			shiftDay = s;
		
		((Button)rootView.findViewById(R.id.button_prev)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previousDay();
			}
		});
		
		Button btn = ((Button)rootView.findViewById(R.id.button_next));
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextDay();
			}
		});
		
		btn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				resetToToday();
				return true;
			}
		});
		
		((TextView)rootView.findViewById(R.id.date)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Let the parent fragment handle a click on the date
				Fragment f = getParentFragment();
				if (f instanceof DateSelectionListener)
					((DateSelectionListener)f).onDateClicked();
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
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		resumed = true;
		
		refresh();
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both values are read back in onCreateView, not in onCreate.
		outState.putLong("m_shiftDay", shiftDay);
		outState.putLong("m_appStart", appStart);
		
		super.onSaveInstanceState(outState);
	}
}
