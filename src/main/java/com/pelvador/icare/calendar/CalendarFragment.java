/*
 * Draws a six-week grid for the month held in month, marks days that have a day summary for
 * accountId, and reports picks and paging to the listener. The setters only store values and call
 * refresh, which does nothing until onCreateView has built the grid, so they may be called before
 * the view exists. onCreate restores the selected day and shown month from the saved state, else
 * from the arguments of newInstance, but keeps a date set earlier through setSelectedDate. Every
 * redraw reads the marks again from a new DataStore.
 */
package com.pelvador.icare.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A month of days for one cared user. Days that hold a day summary of the user are marked, a day
 * up to today can be picked, the month paged, and the calendar closed. The setters may be called
 * before the view exists; the view shows their values once it is made.
 */
public class CalendarFragment extends Fragment {
	public interface OnDateSelectedListener {
		/** A day was picked; the date is its start, 00:00 local time. */
		public void onDateSelected(Date date);
		/**
		 * Paging moved the shown month; the date is the first of that month at 00:00 local time.
		 */
		public void onMonthChanged(Date date);
		/** The close control was tapped. */
		public void onReloadRequested();
	}

	private OnDateSelectedListener listener;
	private Date selectedDate;
	/**
	 * The first day of the shown month at 00:00:00.000 local time; null until setDisplayDate runs,
	 * and refresh does nothing while it is null.
	 */
	private Calendar month;
	private long accountId;
	private View rootView;
	/**
	 * Six rows of seven cells, enough for any month: at most six leading days plus 31 days is 37
	 * cells.
	 */
	private final TextView[] dayViews = new TextView[42];

	/**
	 * Stores the selected day in milliseconds and the account under the same keys
	 * onSaveInstanceState writes, so onCreate reads either bundle the same way.
	 */
	public static CalendarFragment newInstance(Context context, Date selected, long accountId) {
		CalendarFragment f = new CalendarFragment();
		Bundle args = new Bundle();
		args.putLong("m_selected", selected.getTime());
		args.putLong("m_accountId", accountId);
		f.setArguments(args);
		return f;
	}

	public void setListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	public void setSelectedDate(Date date) {
		selectedDate = date;
		setDisplayDate(date, true);
	}

	/** Shows the month of the date; reload redraws it, with the marks read again. */
	public void setDisplayDate(Date date, boolean reload) {
		month = Calendar.getInstance();
		month.setTime(date);
		// Clears the day and time so that month is always the first of its month at midnight;
		// refresh and changeMonth count from it.
		month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
		month.set(Calendar.MILLISECOND, 0);
		if (reload) {
			refresh();
		}
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state wins over the arguments; both hold m_selected and m_accountId.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		accountId = state.getLong("m_accountId");
		// A date given to setSelectedDate before onCreate is kept; otherwise the shown month comes
		// from m_month, which only a saved state holds, and falls back to the selected day's
		// month.
		if (selectedDate == null) {
			selectedDate = new Date(state.getLong("m_selected"));
			setDisplayDate(new Date(state.getLong("m_month", selectedDate.getTime())), false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.calendar_month, container, false);
		rootView.findViewById(R.id.calendar_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		rootView.findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});
		rootView.findViewById(R.id.calendar_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onReloadRequested();
				}
			}
		});

		// A row of weekday names, then six weeks of days.
		ViewGroup grid = (ViewGroup) rootView.findViewById(R.id.calendar_grid);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int firstDay = Calendar.getInstance().getFirstDayOfWeek();
		LinearLayout row = addRow(grid);
		for (int i = 0; i < 7; i++) {
			// getShortWeekdays is indexed by Calendar's day constants, 1 for Sunday to 7 for
			// Saturday, so the header is rotated to start on the locale's first day: with Monday
			// (2) first, i = 0 gives index 2 and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
			addCell(row).setText(names[(firstDay - 1 + i) % 7 + 1]);
		}
		for (int i = 0; i < dayViews.length; i++) {
			if (i % 7 == 0) {
				row = addRow(grid);
			}
			dayViews[i] = addCell(row);
			dayViews[i].setOnClickListener(dayListener);
		}
		// Fills the new grid at once, since setter calls made before the view existed drew
		// nothing.
		refresh();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Relies on onCreate having set selectedDate and month, which it does whenever they were
		// still null.
		outState.putLong("m_selected", selectedDate.getTime());
		outState.putLong("m_month", month.getTimeInMillis());
		outState.putLong("m_accountId", accountId);
	}

	private final View.OnClickListener dayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the cell's day start in milliseconds, set by refresh; cells refresh left
			// disabled do not report clicks.
			selectedDate = new Date((Long) v.getTag());
			refresh();
			if (listener != null) {
				listener.onDateSelected(selectedDate);
			}
		}
	};

	private void changeMonth(int months) {
		// Calendar.add rolls the year, so December plus one gives January of the next year, still
		// on day 1.
		month.add(Calendar.MONTH, months);
		refresh();
		if (listener != null) {
			listener.onMonthChanged(month.getTime());
		}
	}

	private LinearLayout addRow(ViewGroup grid) {
		LinearLayout row = new LinearLayout(getActivity());
		grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView addCell(LinearLayout row) {
		TextView cell = new TextView(getActivity());
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 12, 0, 12);
		row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return cell;
	}

	/** Fills the grid with the shown month; days with a day summary of the user are marked. */
	private void refresh() {
		// Nothing to draw before onCreateView or before a month is set; the refresh in
		// onCreateView catches up.
		if (rootView == null || month == null) {
			return;
		}
		((TextView) rootView.findViewById(R.id.calendar_title))
				.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));

		Calendar end = (Calendar) month.clone();
		end.add(Calendar.MONTH, 1);
		// Indexed by day of month, 1 to 31; index 0 is unused.
		boolean[] marked = new boolean[32];
		// The range is in seconds, from the month's first second to the second before the next
		// month starts.
		ArrayList<DailySummary> records = new DataStore(getActivity()).getRecordsByDay(accountId,
				month.getTimeInMillis() / 1000, end.getTimeInMillis() / 1000 - 1, 1);
		for (int i = 0; records != null && i < records.size(); i++) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(records.get(i).getDate() * 1000);
			// Records falling outside the shown month are not marked.
			if (c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
				marked[c.get(Calendar.DAY_OF_MONTH)] = true;
			}
		}

		Calendar day = (Calendar) month.clone();
		// Days between the week's first day and the 1st: a month starting on Wednesday (4) with
		// Sunday (1) first gives (4 - 1 + 7) % 7 = 3, so the grid opens on the Sunday three days
		// earlier.
		int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
		day.add(Calendar.DAY_OF_MONTH, -lead);
		long now = System.currentTimeMillis();
		for (TextView cell : dayViews) {
			boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
			int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
			boolean selected = selectedDate != null
					&& UiUtils.isSameDay(day.getTimeInMillis() / 1000, selectedDate.getTime() / 1000);
			cell.setText(inMonth ? String.valueOf(dayOfMonth) : "");
			cell.setTag(day.getTimeInMillis());
			// Days outside the month and days after the current moment can't be picked; today's
			// cell starts at midnight, so it stays enabled.
			cell.setEnabled(inMonth && day.getTimeInMillis() <= now);
			// Selected wins over disabled and disabled over marked, so the marked colour shows
			// only on enabled days of the shown month.
			cell.setTextColor(selected ? Color.WHITE : !cell.isEnabled() ? Color.LTGRAY
					: marked[dayOfMonth] ? 0xff2e7d32 : Color.BLACK);
			cell.setTypeface(null, inMonth && marked[dayOfMonth] ? Typeface.BOLD : Typeface.NORMAL);
			cell.setBackgroundColor(selected && inMonth ? 0xff1976d2 : Color.TRANSPARENT);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
}
