package com.pelvador.icare.ui.map;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvador.ilib.chart.BlobTable;
import com.pelvador.ilib.chart.DataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The stored locations (blobs of type 8) of one friend from yesterday to tomorrow, newest first
 * as MapFragment keeps them, so a row's position is the index of its marker. A selected row is
 * told to the parent fragment.
 */
public class LocationListFragment extends ListFragment {
  public interface LocationListListener {
    void onLocationSelected(int position);
  }

  /**
   * @param selectIndex the row to select and show once listed, -1 for none
   */
  public static LocationListFragment newInstance(long uid, int selectIndex) {
    LocationListFragment fragment = new LocationListFragment();

    Bundle args = new Bundle();
    args.putLong("uid", uid);
    args.putInt("selectIndex", selectIndex);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // The arguments hold the user and selection given last, even if they came before the view
    // existed.
    updateUser(getArguments().getLong("uid"), getArguments().getInt("selectIndex"));
  }

  public void setUser(long uid) {
    updateUser(uid, -1);
  }

  /** Lists the user's locations again, and selects the row selectIndex unless it is -1. */
  public void updateUser(long uid, int selectIndex) {
    // Stored first, so a call made before the view exists is carried out in onViewCreated.
    getArguments().putLong("uid", uid);
    getArguments().putInt("selectIndex", selectIndex);
    if (getView() == null)
      return;

    Calendar day = Calendar.getInstance();
    day.set(Calendar.HOUR_OF_DAY, 0);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    // Today's local midnight in seconds; the milliseconds left set are dropped by the division.
    long midnight = day.getTimeInMillis() / 1000;
    // Blobs of type 8 from 24 hours before to 24 hours after today's midnight.
    ArrayList<BlobTable.BlobRecord> blobs = new DataStore(getContext()).getBlobs(uid, midnight - 24*60*60, midnight + 24*60*60, 8L);
    // Reversed from getBlobs' order, so row positions match the marker indices.
    Collections.reverse(blobs);
    List<String> rows = new ArrayList<String>();
    SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
    for (BlobTable.BlobRecord br : blobs) {
      // dateTime is in seconds; Date needs milliseconds.
      rows.add(df.format(new Date(br.dateTime * 1000)));
    }
    setListAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_activated_1, rows));
    // The new list starts with no row checked.
    resetSelection();
    if (selectIndex >= 0 && selectIndex < rows.size()) {
      getListView().setItemChecked(selectIndex, true);
      // Passed on as a click, so the parent shows that location too.
      onListItemClick(getListView(), null, selectIndex, selectIndex);
    }
  }

  /** Marks the row of a location selected on the map; the map is not told again. */
  public void selectLocation(int index) {
    if (getView() == null)
      return;
    getListView().setItemChecked(index, true);
    getListView().setSelection(index);
  }

  public void resetSelection() {
    if (getView() == null)
      return;
    int checked = getListView().getCheckedItemPosition();
    if (checked != ListView.INVALID_POSITION)
      getListView().setItemChecked(checked, false);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Only a parent implementing LocationListListener is told.
    if (getParentFragment() instanceof LocationListListener)
      ((LocationListListener) getParentFragment()).onLocationSelected(position);
  }
}
