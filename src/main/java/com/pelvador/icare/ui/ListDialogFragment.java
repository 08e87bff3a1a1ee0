/*
 * Shows a single-choice list in an AlertDialog and reports the chosen position or a cancel to
 * whichever of the parent fragment or host activity implements ListDialogListener. The factory
 * methods store every option in the fragment arguments. onCreateDialog reads them, overrides them
 * with any saved instance state and builds the dialog around ListItemAdapter, which reads the
 * fragment's icon, checkbox and selection fields directly. onSaveInstanceState writes the same
 * keys back so the dialog comes back unchanged after re-creation. A tap reports the position and
 * dismisses the dialog.
 */
package com.pelvador.icare.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.common.R;
import com.pelvador.icare.util.DensityUtil;

public class ListDialogFragment extends DialogFragment {
	private final static String TAG = "c";

	public interface ListDialogListener{
		public void onItemSelected(int id, int itemId, String userData);
		public void onCancelled(int id, String userData);
	}

	private View view;
	private String title;
	private String[] titleList;
	private int[] iconList;
	/**
	 * Opaque string passed back to the listener with each callback.
	 */
	private String userData;
	private boolean cancelButton = false;
	/**
	 * Caller-chosen id passed back to the listener, so one listener can tell several dialogs
	 * apart.
	 */
	private int id;
	private AlertDialog dialog;
	private boolean hasCheckBox = false;
	/**
	 * -1 means no default: the list is not scrolled on show and no checkbox is set.
	 */
	private int defSelIdx     = -1;  //default selected index

	public ListDialogFragment() {
	}

	/**
	 * Short form with no user data, no checkbox and no default selection; m_bHasCheckBox is not
	 * stored, so getBoolean reads it back as false.
	 */
	public static ListDialogFragment newInstance(int id, String title, String[] opts, int[] iocn, boolean cancelButton) {
		ListDialogFragment frag = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putString("m_title", title);
		args.putInt("m_id", id);
		args.putStringArray("m_titleList", opts);
		args.putIntArray("m_iconList", iocn);
		args.putBoolean("m_cancelButton", cancelButton);
		args.putString("m_userData", "");
		args.putInt("m_defSelIdx", -1);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * A non-null icon array needs at least one entry per option, because the adapter indexes it by
	 * row position.
	 */
	public static ListDialogFragment newInstanceWithOptions(int id, String title, String[] opts, int[] icon, boolean cancelButton, String userData, boolean checkbox, int selectedIdx) {
		ListDialogFragment frag = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putString("m_title", title);
		args.putInt("m_id", id);
		args.putStringArray("m_titleList", opts);
		args.putIntArray("m_iconList", icon);
		args.putBoolean("m_cancelButton", cancelButton);
		args.putBoolean("m_bHasCheckBox", checkbox);
		args.putString("m_userData", userData);
		args.putInt("m_defSelIdx", selectedIdx);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The parent fragment takes precedence over the activity; if neither implements
	 * ListDialogListener, the selection is dropped.
	 */
	private void notifyItemSelected(int itemId) {
		ListDialogListener listener;
		Fragment frag = getParentFragment();
		if (frag instanceof ListDialogListener) {
			listener = (ListDialogListener)frag;
		}
		else {
			Activity activity = getActivity();
			if (activity != null && activity instanceof ListDialogListener) {
				listener = (ListDialogListener)activity;
			}
			else {
				return;
			}
		}
		listener.onItemSelected(id, itemId, userData);
	}

	/**
	 * Same lookup order as notifyItemSelected; reached only from the cancel button.
	 */
	private void notifyCancelled() {
		ListDialogListener listener;
		Fragment frag = getParentFragment();
		if (frag instanceof ListDialogListener) {
			listener = (ListDialogListener)frag;
		}
		else {
			Activity activity = getActivity();
			if (activity != null && activity instanceof ListDialogListener) {
				listener = (ListDialogListener)activity;
			}
			else {
				return;
			}
		}
		listener.onCancelled(id, userData);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		title = getArguments().getString("m_title");
		titleList = getArguments().getStringArray("m_titleList");
		iconList = getArguments().getIntArray("m_iconList");
		id = getArguments().getInt("m_id");
		userData = getArguments().getString("m_userData");
		cancelButton = getArguments().getBoolean("m_cancelButton");
		hasCheckBox  = getArguments().getBoolean("m_bHasCheckBox");
		defSelIdx    = getArguments().getInt("m_defSelIdx");

		// Arguments are read first and then overwritten, so after re-creation the saved copy of
		// each value wins.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			title = savedInstanceState.getString("m_title");
			titleList = savedInstanceState.getStringArray("m_titleList");
			iconList = savedInstanceState.getIntArray("m_iconList");
			id = savedInstanceState.getInt("m_id");
			cancelButton = savedInstanceState.getBoolean("m_cancelButton");
			hasCheckBox  = savedInstanceState.getBoolean("m_bHasCheckBox");
			userData = savedInstanceState.getString("m_userData");
			defSelIdx= savedInstanceState.getInt("m_defSelIdx");
		}

		final ListItemAdapter adapter;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		adapter = new ListItemAdapter(activity, titleList);
		// The builder gets no click listener; taps are handled by the listener set on the dialog's
		// ListView below.
		AlertDialog dialog = builder.setAdapter(adapter, null)
				.create();
		if (title != null)
			dialog.setTitle(title);


		if (cancelButton) {
			dialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							notifyCancelled();
						}
					}
			);
		}

		final ListView listView = dialog.getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long itemid) {
				// Reports the tapped position as itemId, then dismisses; a selection never
				// triggers notifyCancelled.
				adapter.notifyDataSetChanged();
				notifyItemSelected(pos);
				dismiss();
			}
		});
		listView.setSelector(2131165455);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Scrolls to the default row only once the dialog is showing.
				if(defSelIdx != -1) {
					listView.setSelection(defSelIdx);
				}
			}
		});
		dialog.setView(view);
		this.dialog = dialog;
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Relies on dialog having been set in onCreateDialog before any pause.
		DensityUtil.resetPressedState(dialog.getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Uses the same keys as the factories, so onCreateDialog can read either source the same way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the dialog state into "outState"
		outState.putString("m_title", title);
		outState.putStringArray("m_titleList", titleList);
		outState.putIntArray("m_iconList", iconList);
		outState.putInt("m_id", id);
		outState.putBoolean("m_cancelButton", cancelButton);
		outState.putBoolean("m_bHasCheckBox", hasCheckBox);
		outState.putString("m_userData", userData);
		outState.putInt("m_defSelIdx", defSelIdx);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds rows from the titles array; icon, checkbox visibility and checked state come from the
	 * enclosing fragment's fields.
	 */
	private class ListItemAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private String[] titles;

		public ListItemAdapter(Context context, String[] titles) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.titles = titles;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns no item object; only positions are used, and getItemId echoes them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			// A recycled row is reused as is, so text and checkbox visibility are set again on
			// every call.
			if (convertView == null) {
				row = inflater.inflate(2131361843, null);
			} else {
				row = convertView;
			}

			TextView n = (TextView) row.findViewById(2131231198);
			n.setText(titles[position]);

			ImageView img = (ImageView) row.findViewById(R.id.icon);
			// Without an icon array the image is hidden; otherwise this position must have an icon
			// resource.
			if (iconList == null) {
				img.setVisibility(View.GONE);
			} else {
				img.setImageResource(iconList[position]);
			}

			CheckedTextView checkBox = (CheckedTextView) row.findViewById(2131230835);
			checkBox.setVisibility(hasCheckBox ? View.VISIBLE : View.GONE);
			// Only the defSelIdx row is checked: with defSelIdx 2, row 2 is checked and rows 0, 1
			// and 3 are unchecked, while -1 leaves every row's checked state alone.
			if(hasCheckBox && defSelIdx != -1)
				checkBox.setChecked((defSelIdx == position ? true : false));

			return row;
		}
	}
}
