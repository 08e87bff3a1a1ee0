/*
 * Shows the recorded locations of one cared-for friend on a Google Map and lets the user switch
 * friends, pick a location, and request a fresh one from the friend's device. onCreateView builds
 * the header, the child LocationListFragment and the MapFragment2, and registers the push
 * receiver. onResume asks for the map, and onMapReady either reloads the friend list through
 * CaredUserManager (which ends in userListener.onUsersLoaded) or draws the stored locations
 * straight away. A find request sends "find_loc", marks the friend LOADING in the static
 * userStatuses table and starts a 30-second timer; handleLocationPush later saves the reply as a
 * type-8 blob, or records a failure reason. m_listLoc, m_listMarker and each marker's tag share
 * one index, which selection code in the marker, list and refresh paths relies on.
 */
package com.pelvador.icare.ui.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.calendar.WaitDialog;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.GcmReceiver;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.PlayServicesHelper;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.icare.ui.UserLocation;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.BlobTable;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, MessageDialog.MessageDialogListener, LocationListFragment.LocationListListener {
  private static final String TAG = "a";
  /**
   * Location blobs of the shown friend, filled by loadLocations; handleLocationPush inserts a new
   * reply at index 0, and marker tags and list positions index into this list.
   */
  private ArrayList<BlobTable.BlobRecord> m_listLoc = null;
  /**
   * True while a CaredUserManager reload started in onMapReady is pending; it keeps the wait
   * dialog up in onResume and is saved across recreation.
   */
  private boolean m_refresh = false;
  /**
   * True from adding a new MapFragment2 in onCreateView until onMapReady, so onResume shows the
   * wait dialog meanwhile.
   */
  private boolean m_initMap = false;
  /**
   * Chooses the second argument for LocationListFragment: 0 while true, -1 once false; saved under
   * "m_initFirst".
   */
  private boolean initFirst = true;
  private View rootView;
  private GoogleMap map;
  private ImageView avatarView;
  private TextView nameView;
  private Button refreshButton;
  private Button findButton;
  private GcmReceiver m_rcv;
  private Handler m_hTimeout = new Handler();
  /**
   * Static, so request states and their timers are keyed by friend uid and shared by every
   * instance of this fragment; onDestroy cancels all timers and empties it.
   */
  private static HashMap<Long, UserStatus> userStatuses = new HashMap<Long, UserStatus>();
  /**
   * Cached avatar-switch animators; resetAnimators drops them in onResume so they are rebuilt
   * against the current header width.
   */
  private Animator.AnimatorListener animatorListener = null;
  private ObjectAnimator shrinkAnimator;
  private ObjectAnimator slideAnimator;
  private AnimatorSet animatorSet;
  private FriendStore friendStore;
  /**
   * Index of the shown friend; currentFriendId, cancelFindLocation and showFindDialog apply it to
   * a freshly loaded FriendStore, so it has to match the stored order.
   */
  private int friendIndex;
  /**
   * The blue highlighted marker, or null; its Integer tag is the index of its record in m_listLoc.
   */
  private Marker m_selMarker = null;
  /**
   * Accuracy circle of the selected location, replaced on each selection and removed by
   * zoomToLocations.
   */
  private Circle m_accuCircle = null;
  /**
   * Collects every drawn marker position in loadLocations so zoomToLocations can fit them all on
   * screen.
   */
  private LatLngBounds.Builder m_boundsBuilder = null;
  /**
   * Markers in m_listLoc order; selection code swaps entries in place with remove(i) then add(i,
   * ...) so positions never shift.
   */
  private ArrayList<Marker> m_listMarker = new ArrayList<Marker>();
  private PalStickerCache.SendMessageTask.ResultListener findCallback = null;
  /**
   * Negative accuracy gives dark gray, anything else a half-transparent green (alpha 128); every
   * caller here passes only accuracy above zero, so they always get the green.
   */
  private int accuracyColor(double accuracy) {
    if (accuracy < 0.0) {
      return Color.DKGRAY;
    }
    return Color.argb(128, 100, 225, 137);
  }
  
  public static MapFragment newInstance() {
    MapFragment fragment = new MapFragment();

    Bundle args = new Bundle();
    fragment.setArguments(args);

    return fragment;
  }
  
  private void showUser(long uid) {
    showUserFragment(uid, false);
  }
  
  /**
   * Moves the friend's request to IDLE with the given failure reason and redraws the status panel;
   * with no status entry it only redraws, which hides the panel.
   */
  private void setUserState(long uid, int reason) {
    UserStatus status = userStatuses.get(uid);
    if (status != null) {
      status.state = UserStatus.IDLE;
      status.reason = reason;
    }
    refreshStatusView(uid);
  }
  
  /**
   * Downloads a friend's avatar; when the task reports 0 and the fragment is still attached and
   * resumed, the header is redrawn so it shows the new sticker.
   */
  private void loadAvatar(long uid, String url) {
    PalStickerCache.ImageLoadTask task = new PalStickerCache.ImageLoadTask(getContext(), uid, null, new PalStickerCache.ImageLoadTask.ImageLoadListener() {
      @Override
      public void onImageResult(long _uid, Bitmap bmp, String url, int result) {
        if (getContext() == null)
          return;
        if (!isResumed())
          return;
        if (result == 0 && isResumed()) {
          refreshHeader();
        }
      }
    });
    
    // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread-pool executor
    // lets several avatar downloads proceed in parallel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    else
      task.execute(url);
  }
  
  /**
   * Adds the location list for uid on first use, or retargets the existing one; firstTime passes
   * 0, otherwise -1, in both paths.
   */
  private void showUserFragment(long uid, boolean firstTime) {
    refreshStatusView(uid);
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    LocationListFragment fragment = (LocationListFragment)fm.findFragmentById(R.id.list_container);
    if (fragment == null) {
      ft.add(R.id.list_container, LocationListFragment.newInstance(uid, firstTime ? 0 : -1));
      ft.commit();
    } else {
      fragment.updateUser(uid, firstTime ? 0 : -1);
    }
  }
  
  /**
   * Highlights the record at index: the old highlight turns back red, the marker at index is
   * replaced by a blue one with its info window, the accuracy circle is redrawn and the camera
   * jumps there; picking the current index again does nothing.
   */
  private void showLocationMarker(UserLocation loc, int index) {
    
    if (m_selMarker != null) {
      // The tag is always an Integer set by this class, so the unboxing cast yields the record
      // index.
      int prevIndex = (int)m_selMarker.getTag();
      if (index == prevIndex) {
        return;
      }
      // Clear SelMarker and InfoWindow.
      m_selMarker.hideInfoWindow();
      LatLng latlng = m_selMarker.getPosition();
      // Hue 0.0 is the default red, the colour loadLocations gives unselected markers; keeping
      // zIndex and title equal to the original makes the copy indistinguishable.
      Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(latlng.latitude, latlng.longitude)).icon(BitmapDescriptorFactory.defaultMarker(0.0f)).zIndex(prevIndex) .title(m_selMarker.getTitle()));
      marker.setTag(prevIndex);
      m_selMarker.remove();
      // Replacing at the same position keeps m_listMarker aligned with m_listLoc for later lookups
      // by tag.
      m_listMarker.remove(prevIndex);
      m_listMarker.add(prevIndex, marker);
    }
    
    SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
    Marker oldMarker = m_listMarker.get(index);
    // loc.time is in seconds, so it is multiplied by 1000 for Date; the marker keeps the record
    // index as both zIndex and tag.
    Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(loc.lat, loc.lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).zIndex(index) .title(df.format(new Date(loc.time*1000))));
    marker.setTag(index);
    marker.showInfoWindow();
    m_listMarker.remove(index);
    m_listMarker.add(index, marker);
    m_selMarker = marker;
    // Hide old marker. Show AccuCircle.
    oldMarker.remove();
    if (m_accuCircle != null) {
      m_accuCircle.remove();
    }
    // Without a positive accuracy the old circle is removed and none is drawn, but m_accuCircle
    // still holds the removed circle.
    if (loc.accuracy > 0.0) {
      m_accuCircle = map.addCircle(new CircleOptions().center(new LatLng(loc.lat, loc.lng)).radius(loc.accuracy).strokeWidth(4.0f).strokeColor(Color.GRAY) .fillColor(accuracyColor(loc.accuracy)) .clickable(false));
    }
    // Zooms to three levels below the map maximum, which is the same cap configureMap sets as the
    // max zoom preference.
    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.lat, loc.lng), map.getMaxZoomLevel() - 3);
    map.moveCamera(cameraUpdate);
  }
  
  /**
   * Handles a location reply pushed for ex.fromUid. ai1 of 0 with a JSON body is a fix: it is
   * stored as a type-8 blob, possibly replacing the previous one, and redrawn if that friend is on
   * screen. Any other ai1 is a failure whose code becomes the friend's status reason. In both
   * paths the friend's timeout timer is cancelled.
   */
  private void handleLocationPush(String action, long ai1, String raw, AccountStore.BroadcastExtras ex) {
    // Long.valueOf throws NumberFormatException when fromUid is not numeric.
    long uid = Long.valueOf(ex.fromUid);
    // An empty raw string counts as a failure and goes to the else branch with the given ai1.
    if (ai1 == 0L && raw.length() > 0) {
      UserLocation loc = new UserLocation();
      if (loc.readFromJson(raw) == false) {
        return;
      }
      DataStore ds = new DataStore(getContext());
      boolean override = false;
      // Looks for an earlier fix stored up to 120 seconds before the new one; only the last record
      // returned is compared.
      ArrayList<BlobTable.BlobRecord> listBlob = ds.getBlobs(uid, loc.time-120, loc.time, 8L);
      Logger.debug(TAG, "queryBlobInfo " + (loc.time-300) + " - " + loc.time + " count -> " + listBlob.size());
      if (listBlob != null && listBlob.size() > 0) {
        BlobTable.BlobRecord br = listBlob.get(listBlob.size()-1);
        UserLocation prevLoc = new UserLocation();
        if (!prevLoc.readFromBytes(br.data)) {
          // Do nothing.
        } else if ((loc.provider.equalsIgnoreCase("gps") && 
              (prevLoc.provider.equalsIgnoreCase("gps") ||
                prevLoc.provider.equalsIgnoreCase("network"))
            ) || (
              loc.provider.equalsIgnoreCase("network") && 
              (prevLoc.provider.equalsIgnoreCase("network") ||
                prevLoc.provider.equalsIgnoreCase("passive"))
              )) {
          // Remove blob.
          override = ds.removeRange(uid, br.dateTime-1, br.dateTime, 8L);
        }
      }
      Boolean br = ds.saveBlob(uid, loc.time, 8L, loc.toBytes(), false);
      // Reads back the blob just saved at loc.time so the same record object can be put into
      // m_listLoc.
      listBlob = ds.getBlobs(uid, loc.time, loc.time, 8L);
      long curUid = currentFriendId();
      if (curUid == uid) {
        // When a record was replaced, the entry at index 0 is dropped before the new fix goes in
        // at the front.
        if (override && m_listLoc != null && m_listLoc.size() > 0) {
          m_listLoc.remove(0);
        }
        if (m_listLoc != null && listBlob.size() > 0) {
          m_listLoc.add(0, listBlob.get(0));
          // loadLocations then re-reads the two-day window and redraws all markers;
          // showUserFragment passes firstTime true, so the list fragment gets 0.
          loadLocations(uid);
          showUserFragment(uid, true);
        }
        // The request is complete: timer cancelled, state STOPPED and the status panel hidden.
        cancelTimeout(curUid);
        finishUserUpdate(curUid, true);
      } else {
        // For a friend not on screen only the stored status changes; it is drawn when that friend
        // is shown again.
        UserStatus status = userStatuses.get(uid);
        if (status == null) {
          Logger.debug(TAG, "Not found status for uid" + uid);
          return;
        }
        status.state = UserStatus.STOPPED;
        if (status.timeoutTimer != null) {
          status.timeoutTimer.cancel();
          status.timeoutTimer = null;
        }
      }
    } else {
      long curUid = currentFriendId();
      if (curUid == uid) {
        int reason = UserStatus.REASON_ERROR;
        // Push code 1 maps to REASON_NOT_FOUND and 2 to REASON_OUTSIDE_ZONE; any other code, and a
        // code of 0 with an empty body, becomes REASON_ERROR.
        if (ai1 == 1L) {
          reason = UserStatus.REASON_NOT_FOUND;
        } else if (ai1 == 2L) {
          reason = UserStatus.REASON_OUTSIDE_ZONE;
        }
        setUserState(uid, reason);
        cancelTimeout(uid);
        updateUserState(curUid, UserStatus.IDLE);
      } else {
        UserStatus status = userStatuses.get(uid);
        if (status != null) {
          status.state = UserStatus.IDLE;
          // For friends not on screen the raw code is stored as the reason; codes 1 and 2 equal
          // the two matching REASON constants, other values select no message in
          // refreshStatusView.
          status.reason = (int)ai1;
          if (status.timeoutTimer != null) {
            status.timeoutTimer.cancel();
            status.timeoutTimer = null;
          }
        }
      }
    }
  }
  
  private void showProgress(final boolean flag) {
    ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.progress);
    if (pb != null) {
      pb.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Reads the friend's type-8 blobs for yesterday and today, redraws all of them as red markers
   * titled with their time, rebuilds m_listMarker and the bounds, then fits the camera. Does
   * nothing until the map is ready.
   */
  private void loadLocations(long uid) {
    if (map == null)
      return;
    showProgress(true);
    
    long curTime = System.currentTimeMillis();
    Date dt = new Date(curTime);
    dt.setHours(0);
    dt.setMinutes(0);
    dt.setSeconds(0);
    // Both bounds are in seconds around local midnight; with midnight at T the window is T-86400
    // to T+86400, which covers yesterday and today.
    long time1 = dt.getTime() / 1000 - (24*60*60);
    long time2 = dt.getTime() / 1000 + (24*60*60);
    DataStore ds = new DataStore(getContext());
    m_listLoc = ds.getBlobs(uid, time1, time2, 8L);
    // The list read from the store is reversed before markers are built, and from here on
    // m_listLoc indices are the ones used by markers and the list fragment.
    Collections.reverse(m_listLoc);
    // Clear MapView.
    map.clear();
    m_boundsBuilder = new LatLngBounds.Builder();
    m_listMarker.clear();
    m_selMarker = null;
    Logger.debug(TAG, "m_listLoc.size() -> " + m_listLoc.size());
    // Walking backwards and inserting at the front gives m_listMarker the m_listLoc order: with
    // three decodable records it ends as the markers for 0, 1, 2, each tagged with its own index.
    for (int idx = m_listLoc.size()-1; idx >= 0; idx--) {
      BlobTable.BlobRecord br = m_listLoc.get(idx);
      UserLocation loc = new UserLocation();
      if (loc.readFromBytes(br.data)) {
        String title = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(loc.time*1000));
        Marker marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(new LatLng(loc.lat, loc.lng)).title(title).zIndex(idx));
        marker.setTag(idx);
        m_boundsBuilder.include(new LatLng(loc.lat, loc.lng));
        m_listMarker.add(0, marker);
      } else {
        Logger.debug(TAG, "loc.fromRawData Error.");
      }
    }
    
    // Registered after the markers exist, so clicks always find them in m_listMarker.
    map.setOnMarkerClickListener(this);
    zoomToLocations();
    showProgress(false);
  }
  
  private void updateUserState(long uid, int state) {
    UserStatus status = userStatuses.get(uid);
    if (status != null) {
      status.state = state;
    }
  }
  
  /**
   * Marks the friend's request STOPPED and, if asked, redraws the panel, which hides it and
   * enables the find button.
   */
  private void finishUserUpdate(long uid, boolean refreshUI) {
    UserStatus status = userStatuses.get(uid);
    if (status != null) {
      status.state = UserStatus.STOPPED;
    }
    if (refreshUI) {
      refreshStatusView(uid);
    }
  }
  
  /**
   * Shows or dismisses the single wait dialog found by its tag; showing again when one exists, or
   * hiding when none exists, does nothing.
   */
  private void showWaitDialog(boolean show) {
    FragmentManager fm = getChildFragmentManager();
    WaitDialog waitDialog = (WaitDialog) fm.findFragmentByTag("DIALOG_WAIT"); 
    if (waitDialog == null && show) {
      // It is only shown while resumed, because a fragment transaction committed after the state
      // is saved throws; dismissal allows state loss for the same reason.
      if (isResumed()) {
        WaitDialog.newInstance().show(fm, "DIALOG_WAIT");
      }
    } else if (waitDialog != null && !show) {
      waitDialog.dismissAllowingStateLoss();
    }
  }
  
  /**
   * Draws the status panel for uid: hidden with find enabled when there is no entry or the state
   * is STOPPED, otherwise visible with a spinner while LOADING and a message chosen by state and
   * reason.
   */
  private void refreshStatusView(final long uid) {
    ViewGroup vg = (ViewGroup)rootView.findViewById(R.id.status_panel);
    UserStatus status = userStatuses.get(uid);
    if (status == null) {
      vg.setVisibility(View.GONE);
      findButton.setEnabled(true);
      return;
    }
    TextView tv = (TextView)rootView.findViewById(R.id.message);
    
    final ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.progress_bar);
    boolean loading = status.state == UserStatus.LOADING;
    boolean stopped = status.state == UserStatus.STOPPED;
    if (status.state == UserStatus.STOPPED) {
      vg.setVisibility(View.GONE);
      findButton.setEnabled(true);
      return;
    }
    vg.setVisibility(stopped ? View.GONE : View.VISIBLE);
    pb.setVisibility(loading ? View.VISIBLE : View.GONE);
    // LOADING shows the loading text; otherwise the reason picks the message, and a reason with no
    // branch, such as 0, leaves whatever text was shown before.
    if (loading) {
      String text = getString(R.string.request_loading_text);
      tv.setText(text);
    } else if (status.reason == UserStatus.REASON_NOT_FOUND) {
      String text = getString(R.string.error_sp_not_found);
      tv.setText(text);
    } else if (status.reason == UserStatus.REASON_OUTSIDE_ZONE) {
      String text = getString(R.string.error_out_safezone);
      tv.setText(text);
    } else if (status.reason == UserStatus.REASON_NETWORK) {
      String text = getString(R.string.hint_no_internet);
      tv.setText(text);
    } else if (status.reason == UserStatus.REASON_ERROR) {
      String format = getString(R.string.error_generic_or_not_login);
      String text = String.format("%s", format);
      tv.setText(text);
    }
    ViewGroup panel = (ViewGroup)rootView.findViewById(R.id.cancel_container);
    // Tapping the cancel area sends a cancel command only while the request is still LOADING, then
    // stops the request locally and cancels its timer in either case.
    panel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserStatus status = userStatuses.get(uid);
        if (status.state == UserStatus.LOADING) {
          cancelFindLocation();
        }
        status.state = UserStatus.STOPPED;
        refreshStatusView(uid);
        cancelTimeout(uid);
      }
    });
    // The find button stays disabled while a request for this friend is loading, so only one
    // request per friend runs at a time.
    findButton.setEnabled(!loading);
  }

  /**
   * Redraws the avatar and name for friendIndex; an out-of-range index or a missing store leaves
   * the header unchanged.
   */
  private void refreshHeader() {
    if (friendStore == null)
      return;
    if (friendIndex >= friendStore.size())
      return;
    if (friendIndex < 0)
      return;
    
    FriendItem item = friendStore.get(friendIndex);
    Bitmap avatar = friendAvatar(friendIndex);
    
    ImageView imageView = (ImageView)rootView.findViewById(R.id.user_avatar);
    imageView.setImageBitmap(avatar);
    TextView textView = (TextView)rootView.findViewById(R.id.user_name);
    textView.setText(item.userName);
  }

  /**
   * Stops the friend's timer and clears the field so startTimeout can create a new one; calling it
   * with no entry or no timer does nothing.
   */
  private void cancelTimeout(long uid) {
    UserStatus status = userStatuses.get(uid);
    if (status != null && status.timeoutTimer != null) {
      status.timeoutTimer.cancel();
      status.timeoutTimer = null;
    }
  }
  
  /**
   * Asks for confirmation before finding the shown friend; the dialog uses id 0, which onPositive
   * turns into startFindLocation, and the tag keeps it from being shown twice.
   */
  private void showFindDialog() {
    FriendStore store = FriendStore.load(getContext());
    FriendItem item = store.get(friendIndex);
    if (item == null)
      return;
    String text = String.format(getString(R.string.msg_start_finding), item.userName);
    String title = getString(R.string.menu_find);
    FragmentManager fm = getChildFragmentManager();
    MessageDialog dlg = (MessageDialog)fm.findFragmentByTag("DIALOG_FIND_LOC"); 
    if (dlg == null) {
      dlg = MessageDialog.newInstance(0, R.drawable.ic_search_white, title, text, getString(android.R.string.ok), getString(android.R.string.cancel));
      dlg.show(fm, "DIALOG_FIND_LOC");
    }
  }
  
  /**
   * Keeps the location list's selection in step with a marker picked on the map.
   */
  private void selectLocationInList(int index) {
    FragmentManager fm = getChildFragmentManager();
    LocationListFragment fragment = (LocationListFragment)fm.findFragmentById(R.id.list_container);
    if (fragment != null) {
      fragment.selectLocation(index);
    }
  }
  
  /**
   * Gives a find request 30 seconds for a reply; if none arrives the friend's request becomes IDLE
   * with REASON_ERROR. Needs an existing status entry for uid, which startFindLocation creates
   * first, and does nothing if a timer is already running.
   */
  private void startTimeout(final long uid) {
    UserStatus status = userStatuses.get(uid);
    if (status.timeoutTimer == null) {
      status.timeoutTimer = new Timer();
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          // Runs on the Timer's background thread; cancelling the timer first also stops the
          // one-second repeat, so the task runs once.
          cancelTimeout(uid);
          updateUserState(uid, UserStatus.IDLE);
          Activity activity = getActivity();
          if (activity != null) {
            // View updates happen on the UI thread, and only if the fragment still has an
            // activity; setUserState redraws the panel only for the friend on screen.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                long curUid = currentFriendId();
                if (uid == curUid) {
                  setUserState(uid, UserStatus.REASON_ERROR);
                } else {
                  UserStatus status = userStatuses.get(uid);
                  if (status != null) {
                    status.state = UserStatus.IDLE;
                    status.reason = UserStatus.REASON_ERROR;
                  }
                }
              }
            });
          }
        }
      };
      
      // Stop waiting for a location reply after 30 seconds.
      status.timeoutTimer.schedule(task, 30000, 1000);
    }
  }

  /**
   * Switches the header to the next friend with two 300 ms animations: the avatar shrinks to 30%
   * while sliding right off its parent, then the next friend's avatar enters from the left at full
   * size. After the second ends, friendIndex advances and the map and list load that friend. Needs
   * the fragment resumed and at least two friends.
   */
  private void animateNextFriend() {
    if (!isResumed())
      return;

    if (friendStore.size() <= 1)
      return;

    // The parent width is the slide distance; the listener and shrink animator keep the width from
    // the call that created them until resetAnimators clears them.
    final int width = ((View) avatarView.getParent()).getWidth();

    // The listener is built once and reused, so its cancelled flag persists until a cancellation
    // makes it drop itself.
    if (animatorListener == null) {
      animatorListener = new Animator.AnimatorListener() {
        private boolean cancelled = false;

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
          if (cancelled) {
            animatorListener = null;
            return;
          }

          // Wraps like nextFriendIndex: with 3 friends and index 2 the next avatar is friend 0.
          final int next = (friendIndex + 1) % friendStore.size();
          avatarView.setImageBitmap(friendAvatar(next));
          // Placing the avatar one width to the left makes the slide animator bring it in from the
          // left edge to x 0.
          avatarView.setX(-width);

          if (slideAnimator == null) {
            slideAnimator = ObjectAnimator.ofPropertyValuesHolder(avatarView, PropertyValuesHolder.ofFloat("scaleX", 1), PropertyValuesHolder.ofFloat("scaleY", 1), PropertyValuesHolder.ofFloat("x", 0));
            slideAnimator.setDuration(300);
          }

          // A new set is created for the slide, and animatorSet stays non-null until the slide
          // ends, which keeps a second tap from starting another shrink.
          animatorSet = new AnimatorSet();
          animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
              // Only here does friendIndex change, so taps during the animation cannot skip
              // friends.
              animatorSet = null;
              avatarView.setEnabled(true);
              FriendItem item;
              friendIndex = nextFriendIndex();
              item = friendStore.get(friendIndex);
              nameView.setText(item.userName);
              loadLocations(item.uid);
              showUser(item.uid);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
          });

          animatorSet.play(slideAnimator);
          animatorSet.start();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
          // A cancelled shrink ends without sliding in the next friend and without changing
          // friendIndex.
          cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
      };
    }

    if (shrinkAnimator == null) {
      shrinkAnimator = ObjectAnimator.ofPropertyValuesHolder(avatarView, PropertyValuesHolder.ofFloat("scaleX", .3f), PropertyValuesHolder.ofFloat("scaleY", .3f), PropertyValuesHolder.ofFloat("x", width));
      shrinkAnimator.setDuration(300);
    }

    // A non-null animatorSet means an animation is still running, so the tap is ignored.
    if (animatorSet == null) {
      animatorSet = new AnimatorSet();
      animatorSet.addListener(animatorListener);
      animatorSet.play(shrinkAnimator);
      animatorSet.start();
    }

    // The avatar stays disabled until the slide ends.
    avatarView.setEnabled(false);
  }

  /**
   * Loads the sticker for the friend at index, or the default bitmap when the store has no item
   * there; a null store or negative index returns null.
   */
  private Bitmap friendAvatar(int index) {
    if (null == friendStore || index > friendStore.size() || index < 0) {
      return null;
    }

    FriendItem item = friendStore.get(index);
    if (item != null) {
      return PalStickerCache.loadStickerBitmapById(getContext(), item.uid, item.gender);
    } else {
      return PalStickerCache.loadDefaultBitmap(getContext(), 1);
    }
  }

  /**
   * Wraps to the first friend: with 3 friends, index 2 gives 0 and index 0 gives 1.
   */
  private int nextFriendIndex() {
    int next = friendIndex + 1;
    next = next >= friendStore.size() ? 0 : next;
    return next;
  }

  /**
   * Forces the animators to be rebuilt on next use, which refreshes the width they captured.
   */
  private void resetAnimators() {
    shrinkAnimator = null;
    slideAnimator = null;
    animatorSet = null;
    animatorListener = null;
  }

  /**
   * Registers one GcmReceiver for location replies, routing each command result to
   * handleLocationPush; a second call while registered does nothing.
   */
  private void registerLocationReceiver() {
    if (m_rcv == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(GcmReceiver.ACTION_RECEIVER);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Priority 100 orders this receiver among others for the action in an ordered broadcast.
      filter.setPriority(100);

      m_rcv = new GcmReceiver(new GcmReceiver.GcmListener() {
        @Override
        public void onCommandResult(String action, long ai1, String _raw, AccountStore.BroadcastExtras _ex) {
          handleLocationPush(action, ai1, _raw, _ex);
        }
      });

      getContext().registerReceiver(m_rcv, filter);
    }
  }
  
  /**
   * Counterpart of registerLocationReceiver, called from onDestroyView; clearing the field lets
   * the next onCreateView register again.
   */
  private void unregisterLocationReceiver() {
    if (m_rcv != null) {
      getContext().unregisterReceiver(m_rcv);
      m_rcv = null;
    }
  }
  
  /**
   * Sets map type and gestures once the map exists; does nothing before onMapReady.
   */
  private void configureMap() {
    if (map == null) {
      return;
    }
    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    UiSettings settings = map.getUiSettings();
    settings.setCompassEnabled(false);
    settings.setScrollGesturesEnabled(true);
    settings.setTiltGesturesEnabled(true);
    settings.setZoomControlsEnabled(true);
    settings.setZoomGesturesEnabled(true);
    // Capping zoom three levels below the maximum matches the zoom showLocationMarker uses.
    map.setMaxZoomPreference(map.getMaxZoomLevel() - 3.0f);
    // The 60 dp top padding keeps map controls and markers clear of the overlay at the top of the
    // layout.
    map.setPadding(20, (int)DensityUtil.dpToPx(60f, getActivity()), 20, 20);
  }
  
  /**
   * Clears the list fragment's selection if the list exists; the transaction begun here is never
   * committed.
   */
  private void resetLocationList() {
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    LocationListFragment fragment = (LocationListFragment)fm.findFragmentById(R.id.list_container);
    if (fragment != null) {
      fragment.resetSelection();
    }
  }
  
  /**
   * Fits the camera to every drawn location with 60 dp padding, or shows the whole world when
   * there are none; the accuracy circle is removed either way.
   */
  private void zoomToLocations() {
    if (m_accuCircle != null) {
      m_accuCircle.remove();
    }
    if (m_listLoc != null && m_listLoc.size() > 0 && map != null) {
      int padding = (int)DensityUtil.dpToPx(60f, getActivity());
      LatLngBounds locBounds = m_boundsBuilder.build();
      try {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(locBounds, padding);
        map.animateCamera(cameraUpdate);
      } catch (Exception ex) {
        // Camera update failed; keep the current view.
      }
    } else {
      if (map != null) {
        // Centering on 0,0 at minimum zoom shows the whole world when there is nothing to show.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), map.getMinZoomLevel());
        map.moveCamera(cameraUpdate);
      }
    }
  }
  
  /**
   * Sends "cancel_find_loc" for the shown friend without a result listener, so a failure to send
   * goes unreported.
   */
  private void cancelFindLocation() {
    FriendStore store = FriendStore.load(getContext());
    FriendItem item = store.get(friendIndex);

    PalStickerCache.sendCommandWithParameter(getContext(), item.uid, "cancel_find_loc", "", null);
  }

  /**
   * Reloads the store on each call and assumes friendIndex addresses an existing friend.
   */
  private long currentFriendId() {
    FriendStore store = FriendStore.load(getContext());
    FriendItem item = store.get(friendIndex);
    return item.uid;
  }
  
  /**
   * Starts a find request for the shown friend: no network shows a toast and stops; otherwise the
   * wait dialog appears, the friend is marked LOADING, the 30-second timer starts and "find_loc"
   * is sent. The location itself arrives later through handleLocationPush; the callback here only
   * reports whether the command was sent.
   */
  private void startFindLocation() {
    if (!AppUtils.isNetworkConnected(getContext())) {
      Toast.makeText(getContext(), getString(R.string.hint_no_internet), Toast.LENGTH_LONG).show();
      return;
    }
    
    showWaitDialog(true);

    FriendStore store = FriendStore.load(getContext());
    final FriendItem item = store.get(friendIndex);
    
    // The status entry is created here when missing, which startTimeout relies on.
    UserStatus status = userStatuses.get(item.uid);
    if (status == null) {
      status = new UserStatus();
      status.state = UserStatus.LOADING;
      userStatuses.put(item.uid, status);
    } else {
      status.state = UserStatus.LOADING;
    }
    refreshStatusView(item.uid);
    
    final long uid = item.uid;
    // currentFriendId resolves friendIndex the same way as above, so this is the same uid.
    startTimeout(currentFriendId());
    findCallback = new PalStickerCache.SendMessageTask.ResultListener() {
      @Override
      public void onResult(final long result) {
        Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A result of 0 only closes the wait dialog. Non-zero results are checked in order:
              // offline gives REASON_NETWORK; a missing access token or result 6 or 1 gives the
              // generic error toast; anything else shows the network-failed message with the code;
              // the last two set REASON_ERROR.
              if (result != 0L) {
                if (!AppUtils.isNetworkConnected(getContext())) {
                  setUserState(uid, UserStatus.REASON_NETWORK);
                } else if (NetAccessToken.getCurrent() == null || result == 6L || result == 1L) {
                  String text = getString(R.string.default_error);
                  Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                  setUserState(uid, UserStatus.REASON_ERROR);
                } else {
                  String format = getString(R.string.e_network_failed);
                  // For result 5 the toast reads the network-failed text followed by "(5)".
                  String text = String.format("%s(%d)", format, result);
                  Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                  setUserState(uid, UserStatus.REASON_ERROR);
                }
              }
              // The wait dialog closes after every result, success or failure.
              showWaitDialog(false);
            }
          });
        }
      }
    };
    PalStickerCache.sendCommandWithParameter(getContext(), item.uid, "find_loc", "", findCallback);
  }

  /**
   * Turns the blue highlight back into a red marker at the same index and leaves nothing selected;
   * does nothing when nothing is selected.
   */
  private void clearSelection() {
    if (m_selMarker != null) {
      int prevIndex = (int)m_selMarker.getTag();

      // Clear SelMarker, InfoWindow.
      m_selMarker.hideInfoWindow();
      LatLng latlng = m_selMarker.getPosition();
      Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(latlng.latitude, latlng.longitude)).icon(BitmapDescriptorFactory.defaultMarker(0.0f)).zIndex(prevIndex) .title(m_selMarker.getTitle()));
      marker.setTag(prevIndex);
      m_selMarker.remove();
      m_listMarker.remove(prevIndex);
      m_listMarker.add(prevIndex, marker);
      m_selMarker = null;
    }
  }
  
  /**
   * Non-cancelable dialog with id -1 and only an OK button; both onPositive and onNegative send id
   * -1 back to the default screen.
   */
  private void showPairRequiredDialog() {
    FragmentManager fm = getChildFragmentManager();
    MessageDialog dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_PAIR_REQUIRED");
    if (dlg == null) {
      dlg = MessageDialog.newInstance(-1, R.drawable.ic_alert_white, getString(R.string.title_error), getString(R.string.msg_error_pair_required), getString(android.R.string.ok), null);
      dlg.setCancelable(false);
      dlg.show(fm, "DIALOG_PAIR_REQUIRED");
    }
  }

  /**
   * Id -1 is the pair-required dialog, which returns to the default screen; id 0 is the find
   * dialog, which starts the request.
   */
  @Override
  public void onPositive(int id) {
    if (id == -1) {
      ((MainActivity)getActivity()).showDefaultFragment();
    } else if (id == 0) {
      startFindLocation();
    }
  }
  
  /**
   * Asks the child MapFragment2 for its map, ending in onMapReady; skipped once the map is set or
   * before the child fragment exists.
   */
  public void initMapFragment() {
    if (map != null)
      return;
    MapFragment2 mapFragment = (MapFragment2)getChildFragmentManager().findFragmentById(R.id.location_map);
    if (mapFragment == null)
      return;
    mapFragment.setMapStateListener(new MapStateListeners.MapStateListener() {
      @Override
      public void onMapStateChanged() {
      }
      @Override
      public void onMapStateReset() {
      }
      @Override
      public void onMapStateChanged(boolean flag) {
      }
      @Override
      public void onMapStateCleared() {
      }
    });
    mapFragment.getMapAsync(MapFragment.this);
  }
  
  @Override
  public void onNegative(int id) {
    if (id == -1) {
      ((MainActivity)getActivity()).showDefaultFragment();
    }
  }
  
  /**
   * Called by the location list; positions outside m_listLoc and records that fail to decode are
   * ignored, otherwise the matching marker is highlighted.
   */
  @Override
  public void onLocationSelected(int position) {
    
    if (m_listLoc == null) {
      return;
    }
    
    if (position < 0 || position >= m_listLoc.size())
      return;

    BlobTable.BlobRecord br = m_listLoc.get(position);

    UserLocation loc = new UserLocation();
    if (loc.readFromBytes(br.data)) {
      showLocationMarker(loc, position);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
  
  /**
   * Loads the requested transition animation itself when the superclass supplies none; the
   * listener takes no action.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
    if (anim == null && nextAnim != 0) {
      anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
      if (anim != null) {
        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}
          @Override
          public void onAnimationEnd(Animation animation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            }
          }
          @Override
          public void onAnimationRepeat(Animation animation) {}
        });
      }
    }
    return anim;
  }

  /**
   * Adds the fragment's menu but hides its refresh item, so find is the action it offers.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_location_map, menu);
    
    MenuItem item;
    item = menu.findItem(R.id.action_refresh);
    if (item != null) {
      item.setVisible(false);
    }
  }

  /**
   * Builds the view and its wiring: restores the three flags, sets up the buttons and header for
   * the focused friend, attaches the location list and map child fragments, opens CaredUserManager
   * with userListener and registers the push receiver. Both buttons start disabled until
   * onMapReady.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Keys match onSaveInstanceState; initFirst is stored under "m_initFirst".
    if (savedInstanceState != null) {
      m_refresh = savedInstanceState.getBoolean("m_refresh");
      m_initMap = savedInstanceState.getBoolean("m_initMap");
      initFirst = savedInstanceState.getBoolean("m_initFirst");
    }
    
    setHasOptionsMenu(false);
    rootView = inflater.inflate(R.layout.fragment_maps, container, false);
    
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();
    refreshButton = (Button)rootView.findViewById(R.id.refresh);
    // Refresh shows all locations again: fits the camera, drops the highlight and clears the list
    // selection.
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        zoomToLocations();
        clearSelection();
        resetLocationList();
      }
    });
    refreshButton.setEnabled(false);
    
    findButton = (Button)rootView.findViewById(R.id.find);
    findButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showFindDialog();
      }
    });
    findButton.setEnabled(false);
    
    nameView = (TextView) rootView.findViewById(R.id.user_name);
    nameView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        animateNextFriend();
      }
    });

    avatarView = (ImageView) rootView.findViewById(R.id.user_avatar);

    // friendIndex starts at the store's focused friend; avatar taps only switch friends when such
    // a friend exists.
    friendStore = FriendStore.load(getContext());
    friendIndex = friendStore.getFocus();
    FriendItem item = friendStore.getFocused();
    
    if (item != null) {
      Bitmap sticker = PalStickerCache.loadStickerBitmapById(getContext(), item.uid, item.gender);
      avatarView.setImageBitmap(sticker);
      avatarView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          animateNextFriend();
        }
      });

      nameView.setText(item.userName);

      ImageView dot = (ImageView)rootView.findViewById(R.id.user_avatar_dot);
      if (dot != null) {
        // The dot appears only when there is more than one friend to switch to.
        dot.setVisibility(friendStore.size() > 1 ? View.VISIBLE : View.INVISIBLE);
      }

      FragmentManager fm = getChildFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      LocationListFragment fragment = (LocationListFragment)fm.findFragmentById(R.id.list_container);
      // The list fragment is added only when absent, which avoids adding a second copy after
      // recreation when the child fragment survives.
      if (fragment == null) {
        ft.add(R.id.list_container, LocationListFragment.newInstance(item.uid, initFirst ? 0 : -1));
        ft.commit();
      } else {
        fragment.setUser(item.uid);
      }
    } else {
      Bitmap sticker = PalStickerCache.loadDefaultBitmap(getContext(), 1);
      avatarView.setImageBitmap(sticker);
    }

    // Opened here and closed in onDestroyView with removeCallback and closeOnce, so each view
    // lifetime has one open and one close.
    CaredUserManager mgr = CaredUserManager.getInstance();
    mgr.open(getContext());
    mgr.setCallback(userListener);
    
    FragmentManager fm = getChildFragmentManager();
    MapFragment2 mapFragment = (MapFragment2)fm.findFragmentById(R.id.location_map);
    // A new map fragment sets m_initMap, which keeps the wait dialog visible in onResume until
    // onMapReady clears it.
    if (mapFragment == null) {
      mapFragment = new MapFragment2();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.location_map, mapFragment);
      ft.commit();
      m_initMap = true;
    }
    registerLocationReceiver();
    
    return rootView;
  }
  
  /**
   * Cancels every friend's timer before clearing the static table, since timers are stored only in
   * their entries.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    for (Long uid : userStatuses.keySet()) {
      cancelTimeout(uid);
    }
    userStatuses.clear();
  }

  /**
   * Undoes the callback, manager and receiver set up in onCreateView.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    CaredUserManager mgr = CaredUserManager.getInstance();
    mgr.removeCallback(userListener);
    mgr.closeOnce();
    unregisterLocationReceiver();
  }

  /**
   * Stores and configures the map, then prepares the data. With no paired devices the buttons stay
   * disabled and the dot is hidden. Online, all users are reloaded and the wait dialog stays up
   * until userListener answers. Offline, stored locations for the current pal id are drawn
   * directly. In both paired cases the buttons are then enabled.
   */
  @Override
  public void onMapReady(GoogleMap _map) {
    m_initMap = false;
    map = _map;
    configureMap();
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null && activity instanceof MainActivity) {
      if (!activity.hasPairedDevices()) {
        refreshButton.setEnabled(false);
        findButton.setEnabled(false);
        showWaitDialog(false);
        ((ImageView)rootView.findViewById(R.id.user_avatar_dot)).setVisibility(View.INVISIBLE);
      } else {
        if (AppUtils.isNetworkConnected(getContext())) {
          CaredUserManager.getInstance().reloadAll(true);
          m_refresh = true;
          showWaitDialog(true);
        } else {
          // A pal id of -1 means no friend is selected, so nothing is drawn.
          long uid = UiUtils.getCurrentPalsId(getContext());
          if (uid != -1) {
            loadLocations(uid);
            showUserFragment(uid, initFirst);
          }
          initFirst = false;
          showWaitDialog(false);
        }
        refreshButton.setEnabled(true);
        findButton.setEnabled(true);
      }
    }
  }
  
  /**
   * Receives the reloaded friend list. On error it shows a toast for codes 6 or 1, or when
   * offline, and falls back to stored locations. With no users it clears the store and asks for
   * pairing. Otherwise it merges the list into the FriendStore, keeps the previously focused
   * friend where possible, and redraws the header, map and list.
   */
  private final MCare.CareListener userListener = new MCare.CareListenerAdapter() {
    @Override
    public void onUsersLoaded(final List<MCare.User> users, final ApiError err) {
      if (err != null) {
        if (err.code == 6 || err.code == 1) {
          Toast.makeText(getContext(), getString(R.string.default_error), Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isNetworkConnected(getContext())) {
          Toast.makeText(getContext(), getString(R.string.hint_no_internet), Toast.LENGTH_LONG).show();
        }
        
        m_refresh = false;
        showWaitDialog(false);
        
        long uid = UiUtils.getCurrentPalsId(getContext());
        if (uid != -1) {
          loadLocations(uid);
          showUserFragment(uid, initFirst);
        }
        // The error path sets initFirst back to true, so the next list update again passes 0.
        initFirst = true;
        return;
      }

      if (users.size() <= 0) {
        FriendStore.clear(getContext());
        showPairRequiredDialog();
        return;
      } else {
        // Friends already known keep their stored items and move into the new store in server
        // order; new friends get fresh items and an avatar download.
        FriendStore oldFs = FriendStore.load(getContext());
        FriendStore newFs = new FriendStore();
        FriendItem item = oldFs.getFocused();
        long curUid = item != null ? item.uid : -1;

        // Move known users to the new store; fetch avatars for new ones.
        for (int i = 0; i < users.size(); ++i) {
          MCare.User u = users.get(i);
          FriendItem fi = oldFs.findByUid(u.uid);
          if (fi != null) {
            oldFs.removeByUid(fi.uid);
            newFs.add(fi);
          } else {
            newFs.add(FriendStore.fromUser(u));
            loadAvatar(u.uid, u.thumbUrl);
          }
        }

        // Whatever is left in the old store belongs to friends no longer returned, so their
        // sticker files are deleted.
        for (int i = 0; i < oldFs.size(); ++i) {
          FriendItem fi = oldFs.get(i);
          PalStickerCache.deleteStickerFile(getContext(), fi.uid);
        }

        for (int i = 0; i < users.size(); ++i) {
          MCare.User u = users.get(i);
          FriendItem fi = newFs.findByUid(u.uid);
          if (fi == null) {
            continue;
          }
          // An avatar is fetched again when the server has a non-empty URL and it differs from the
          // stored one or the sticker file is missing.
          if (u.thumbUrl.length() > 0 && (!fi.userPicUrl.equals(u.thumbUrl) || !PalStickerCache.hasStickerFileById(getContext(), u.uid))) {
            loadAvatar(u.uid, u.thumbUrl);
          }
        }

        // Focus follows the previously focused uid to its new position, otherwise the first
        // friend; for example if that friend moved from index 2 to 0, focus becomes 0.
        boolean hasFocus = false;
        for (int i = 0; i < newFs.size(); ++i) {
          FriendItem fi = newFs.get(i);
          if (curUid == fi.uid) {
            newFs.setFocus(i);
            hasFocus = true;
            break;
          }
        }

        if (!hasFocus && newFs.size() > 0) {
          newFs.setFocus(0);
        }

        // The store is saved and read back so that friendStore and later FriendStore.load calls
        // see the same order.
        FriendStore.save(getContext(), newFs);
        friendStore = FriendStore.load(getContext());

        // friendIndex follows the saved focus, so after a reorder it still points to the same
        // friend.
        friendIndex = friendStore.getFocus();
        if (friendIndex >= friendStore.size()) {
          friendIndex = 0;
        }

        item = friendStore.get(friendIndex);
        if (item != null) {
          nameView.setText(item.userName);
          loadLocations(item.uid);
          showUserFragment(item.uid, initFirst);
        } else if (friendStore.size() > 0) {
          nameView.setText(friendStore.get(0).userName);
          loadLocations(friendStore.get(0).uid);
          showUserFragment(friendStore.get(0).uid, initFirst);
        }

        ImageView dot = (ImageView)rootView.findViewById(R.id.user_avatar_dot);
        if (dot != null) {
          dot.setVisibility(friendStore.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        }
        refreshHeader();
        m_refresh = false;
        initFirst = false;
      }
      // m_refresh was cleared above, so the wait dialog closes here.
      boolean show = !m_refresh ? false : true;
      showWaitDialog(show);
    };
    @Override
    public void onUserStatus(MCare.User user, int flowId, int updateData) {
    }
    @Override
    public void onDeviceEvent(MCare.User user, BleDevice device, int updateData) {
    }
    @Override
    public void onDeviceData(MCare.User user, BleDevice device, Object[] args) {
    }
  };
  
  /**
   * Highlights the tapped marker: the previous highlight turns back red, the tapped one is
   * replaced by a blue copy with the same index, title and zIndex, its accuracy circle is drawn
   * and the list selects the same index. Returning false keeps the map's default handling, which
   * centers the marker and opens its info window.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    Integer zIndex = (Integer)marker.getTag();
    if (m_selMarker != null) {
      int prevIndex = (int)m_selMarker.getTag();
      // Tapping the marker that is already highlighted changes nothing here.
      if (prevIndex == (int)marker.getTag()) {
        // Same marker.
        return false;
      }
      // Clear previous selection.
      LatLng latlng = m_selMarker.getPosition();
      // The red replacement keeps the old marker's zIndex, which equals its index, so stacking
      // order is unchanged.
      Marker markerSel = map.addMarker(new MarkerOptions().position(new LatLng(latlng.latitude, latlng.longitude)).icon(BitmapDescriptorFactory.defaultMarker(0.0f)).zIndex(m_selMarker.getZIndex()) .title(m_selMarker.getTitle()));
      markerSel.setTag(prevIndex);
      m_selMarker.remove();
      m_listMarker.remove(prevIndex);
      m_listMarker.add(prevIndex, markerSel);
    }
    // Add new selection, keep zIndex, title
    Marker testMarker = m_listMarker.get(zIndex.intValue());
    LatLng latlng = testMarker.getPosition();
    Marker markerSel = map.addMarker(new MarkerOptions().position(new LatLng(latlng.latitude, latlng.longitude)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).zIndex(testMarker.getZIndex()) .title(testMarker.getTitle()));
    markerSel.setTag(zIndex);
    // intValue() selects remove(int); passing the Integer itself would call remove(Object) and not
    // remove by position.
    m_listMarker.remove(zIndex.intValue());
    m_listMarker.add(zIndex, markerSel);
    m_selMarker = markerSel;

    testMarker.remove();
    // The tag indexes m_listLoc too, so the same record supplies the accuracy for the circle.
    BlobTable.BlobRecord br = m_listLoc.get(zIndex.intValue());
    
    UserLocation loc = new UserLocation();
    if (!loc.readFromBytes(br.data)) {
      return false;
    }
    
    // Clear previous AccuCircle.
    if (m_accuCircle != null) {
      m_accuCircle.remove();
    }
    // As in showLocationMarker, only a positive accuracy draws a new circle.
    if (loc.accuracy > 0.0) {
      m_accuCircle = map.addCircle(new CircleOptions().center(new LatLng(loc.lat, loc.lng)).radius(loc.accuracy).strokeWidth(4.0f).strokeColor(Color.GRAY) .fillColor(accuracyColor(loc.accuracy)) .clickable(false));
    }
    m_selMarker.showInfoWindow();
    selectLocationInList(zIndex);
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_find_location) {
      showFindDialog();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }
  
  /**
   * Shows the wait dialog while a reload is pending or the map is still being created, drops
   * cached animators so they pick up the current width, and requests the map when Play Services
   * are available.
   */
  @Override
  public void onResume() {
    super.onResume();
    
    showWaitDialog(m_refresh || m_initMap);
    resetAnimators();

    if (PlayServicesHelper.isPlayServicesAvailable(getActivity())) {
      initMapFragment();
    }
  }

  /**
   * Saves the flags restored at the start of onCreateView.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putBoolean("m_refresh", m_refresh);
    outState.putBoolean("m_initMap", m_initMap);
    outState.putBoolean("m_initFirst", initFirst);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
  
  /**
   * State of one friend's find request, stored per uid in userStatuses: state is one of the
   * negative constants and reason one of the REASON codes.
   */
  public static class UserStatus {
    public static int NONE = 0;
    /**
     * STOPPED hides the status panel, LOADING shows it with a spinner, IDLE shows it with the
     * message for reason.
     */
    public static int LOADING = -1;
    public static int IDLE = -2;
    public static int STOPPED = -3;
    
    /**
     * Codes 1 and 2 match the failure codes of a location push, so the raw code can be stored
     * directly for friends not on screen.
     */
    public static int REASON_NOT_FOUND = 1;
    public static int REASON_OUTSIDE_ZONE = 2;
    public static int REASON_NETWORK = 3;
    public static int REASON_ERROR = 4;
    
    int state;
    int reason;
    
    /**
     * Running 30-second timeout, or null when none; cancelTimeout and startTimeout both rely on
     * resetting it to null.
     */
    Timer timeoutTimer;
  }
}
