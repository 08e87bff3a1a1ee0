/*
 * Full-size date bar for moving the dashboard's selected day back from today, bounded below by a
 * fixed start instant, with the result reported to the parent fragment. State is shiftDay, in days
 * relative to now (0 today, negatives in the past). Every navigation path writes it to default
 * shared preferences and then runs refresh. refresh updates the controls and posts the resolved
 * time through the handler to a parent that implements DateSelectionListener. Both the buttons and
 * the surrounding arrow containers drive navigation.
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

public class DashboardDateFragment extends Fragment {
	public interface DateSelectionListener {
		public void onDateSelected(long timeMillis);
		public void onDateClicked();
	}
	
	@SuppressWarnings("unused")
	private static final String TAG = "ae";
	private boolean resumed = false;
	private View rootView;
	/**
	 * resumed is tested when the message is handled, not when it is sent. A time posted just
	 * before onPause never reaches the parent.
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
	 * The arguments only seed the shift; onCreateView may replace it with saved state or a stored
	 * preference of zero or below.
	 */
	public static DashboardDateFragment newInstance(long shiftDay) {
		DashboardDateFragment fragment = new DashboardDateFragment();
		
        Bundle args = new Bundle();
        args.putLong("shift", shiftDay);
        fragment.setArguments(args);
        
        return fragment;
	}
	
	private void refresh() {
		long now = System.currentTimeMillis();
		TextView tDate = ((TextView)rootView.findViewById(R.id.date));
		
		// Days after today are not allowed, so a positive shift is reset to 0 before the buttons
		// are updated.
		if (shiftDay > 0)
			shiftDay = 0;
		
		((Button)rootView.findViewById(R.id.button_next)).setEnabled(shiftDay == 0 ? false : true);
		
		// shiftDay is long, so the multiplication cannot overflow int: a shift of -3 gives now
		// minus 259,200,000 ms.
		long date = now + shiftDay * 86400 * 1000;
		long appDate = appStart * 1000;
		Button btn = ((Button)rootView.findViewById(R.id.button_prev));
		// The previous button is enabled only when the selected time is more than 86,400,000 ms
		// past the start instant. Otherwise the time is clamped to the start instant and going
		// back is blocked.
		if (date >= appDate && (date - appDate) > 24*3600*1000)
			btn.setEnabled(true);
		else {
			date = appDate;
			btn.setEnabled(false);
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("E, MMM d, y");
		Date w1 = new Date(date);
		Date w2 = new Date(appDate);
		// The text depends on the shift alone: 0 gives today, -1 yesterday, and smaller shifts the
		// formatted date of w1, which may be the clamped start instant.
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
	 * Gives the same clamped time as refresh but leaves buttons and shiftDay untouched. A positive
	 * shift that refresh has not yet reset yields a time after now.
	 */
	public long getSelectedTime() {
		long now = System.currentTimeMillis();
		
		long date = now + shiftDay * 86400 * 1000;
		long appDate = appStart * 1000;
		return date >= appDate ? ((date - appDate) > 24*3600*1000 ? date : appDate) : appDate;
	}
	
	public void nextDay() {
		Button btn = ((Button)rootView.findViewById(R.id.button_next));
		// Acts only when the last refresh left the next button enabled, meaning the selection is
		// before today.
		if (btn.isEnabled()) {
			shiftDay++;
			if (shiftDay > 1)
				shiftDay = 0;
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
			refresh();
		}
	}
	
	/**
	 * No range check is done. A positive value is written to preferences unchanged, while refresh
	 * sets the field back to 0.
	 */
	public void setShiftDay(long shiftDay) {
		this.shiftDay = shiftDay;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", this.shiftDay).commit();
		refresh();
	}
	
	public void previousDay() {
		Button btn = ((Button)rootView.findViewById(R.id.button_prev));
		// Acts only when the last refresh left the previous button enabled. That keeps the shift
		// from running past the start instant.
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
		
		rootView = inflater.inflate(R.layout.dashboard_stats_date_bar, container, false);
		
		if (savedInstanceState != null) {
			shiftDay = savedInstanceState.getLong("m_shiftDay");
			appStart = savedInstanceState.getLong("m_appStart");
		}
		
		// A missing entry reads as 1 and is ignored, since only values of zero or below are
		// applied. When present, the stored shift wins over the arguments and the saved state.
		long s = prefs.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);
		if (s <= 0)
			shiftDay = s;
		
		((Button)rootView.findViewById(R.id.button_prev)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previousDay();
			}
		});
		
		((ViewGroup)rootView.findViewById(R.id.arrow_prev)).setOnClickListener(new OnClickListener() {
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
		
		((ViewGroup)rootView.findViewById(R.id.arrow_next)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextDay();
			}
		});
		
		((ViewGroup)rootView.findViewById(R.id.arrow_next)).setOnLongClickListener(new OnLongClickListener() {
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
		// Read back in onCreateView, where a stored preference can still override the saved shift.
		outState.putLong("m_shiftDay", shiftDay);
		outState.putLong("m_appStart", appStart);
		
		super.onSaveInstanceState(outState);
	}
}
