/*
 * Builds a dialog of the stored events from time 0 up to the current second, worded by
 * getEventText, and skips those that yield no text. events keeps the listed records in the order
 * of the dialog's items, so an item index picks its record. Tapping an item or Clear all passes
 * the records' keys to DataStore.removeUser and then calls onEventsChanged on the parent fragment
 * when it implements the listener.
 */
package com.pelvador.icare.ui.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelvador.icare.R;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.SyncRecord;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the stored events up to now with their texts. Tapping one deletes it, and "Clear all"
 * deletes every listed one; the parent dashboard is then told to rebuild its event card.
 */
public class EventDialogFragment extends DialogFragment {
	public interface EventDialogListener {
		/** Events were deleted. */
		public void onEventsChanged();
	}

	/**
	 * Parallel to the dialog's items: entry i is the record shown as item i.
	 */
	private final ArrayList<SyncRecord> events = new ArrayList<SyncRecord>();

	public static EventDialogFragment newInstance(String title) {
		EventDialogFragment f = new EventDialogFragment();
		Bundle args = new Bundle();
		args.putString("m_title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DataStore store = new DataStore(getActivity());
		ArrayList<String> texts = new ArrayList<String>();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// Events without a text are not listed, as the dashboard card skips them.
		for (SyncRecord item : store.getItemsInRange(0, System.currentTimeMillis() / 1000)) {
			String text = getEventText(item);
			if (text.length() > 0) {
				events.add(item);
				// Event times are stored in seconds, so they are scaled to milliseconds for Date.
				texts.add(format.format(new Date(item.getTime() * 1000)) + "\n" + text);
			}
		}
		String title = getArguments().getString("m_title");
		return new AlertDialog.Builder(getActivity())
				.setTitle(TextUtils.isEmpty(title) ? getString(R.string.title_events) : title)
				.setItems(texts.toArray(new String[texts.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item's index, the same index in events.
						store.removeUser(events.get(which).getDbKey());
						notifyChanged();
					}
				})
				.setPositiveButton(R.string.action_clear_all, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (SyncRecord item : events) {
							store.removeUser(item.getDbKey());
						}
						notifyChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void notifyChanged() {
		Fragment frag = getParentFragment();
		// Only a parent fragment is told; when the dialog has no parent fragment, the deletion
		// happens with no callback.
		if (frag instanceof EventDialogListener) {
			((EventDialogListener) frag).onEventsChanged();
		}
	}

	/** The event's text, as the first dashboard words it; "" for an event with none. */
	private String getEventText(SyncRecord item) {
		long type = item.getType();
		String name = AppAccount.getInstance(getActivity()).getPalName();
		if (TextUtils.isEmpty(name)) {
			name = getString(R.string.default_account);
		}
		try {
			// These types need no record data and return before the JSON is read.
			if (type == 101) return getString(R.string.goal_reached);
			if (type == 102) return getString(R.string.msg_has_fallen, name);
			if (type == 103) return getString(R.string.msg_invite_distance_alert);
			if (type == 104) return getString(R.string.msg_inactive_thres_alert);
			if (type == 106) return getString(R.string.msg_invite_accepting, name);
			if (type == 107) return getString(R.string.item_steps) + ": " + getString(R.string.msg_step_thres_alert);
			if (type == 108) return getString(R.string.item_calories) + ": " + getString(R.string.msg_calorie_thres_alert);
			if (type == 109) return getString(R.string.msg_step_calorie_thres_alert);
			if (type == 201) return getString(R.string.msg_inoutbound_on);
			if (type == 202) return getString(R.string.msg_inoutbound_off);
			if (type == 205) return getString(R.string.msg_reply_monitoring);
			// Every other type parses the record's data string; bad JSON or a missing field
			// reaches the catch and gives "".
			JSONObject data = new JSONObject(item.getDataString());
			if (type == 1000) return data.getString("sos_msg");
			// Types 110 to 114 with result at least 1 index event_health and unit_health from 0,
			// so 112 picks entry 2.
			if (type >= 110 && type <= 114 && data.getLong("result") >= 1) {
				String event = getResources().getStringArray(R.array.event_health)[(int) (type - 110)];
				long value = data.getLong("value");
				// Sleep (112) and active time (114) are minutes, shown as hours and minutes.
				if (type == 112 || type == 114) {
					return String.format("%s: %d %s %d %s", event, value / 60, getString(R.string.unit_sleep_hours),
							value % 60, getString(R.string.unit_sleep_mins));
				}
				return String.format("%s: %d %s", event, value, getResources().getStringArray(R.array.unit_health)[(int) (type - 110)]);
			}
		} catch (Exception e) {
			// no text for data that can't be read
		}
		// Types not handled above, and 110 to 114 records with result below 1, have no text and
		// are left out of the list.
		return "";
	}
}
