/*
 * Settings screen listing the users paired with the logged-in account, with adding through a bind
 * wizard and releasing a pairing. When online, onCreateView asks the server for the paired list
 * and parses each entry into users. It queues avatar downloads for cached friends whose picture
 * URL changed or whose sticker file is missing, and refreshes the list once every queued download
 * has reported back. JSON errors fall back to the cared users stored in AppAccount. A connectivity
 * receiver toggles an offline banner and reloads when the network returns. Releasing runs item
 * click, option list, confirm dialog, server call, then local and FriendStore removal, and finally
 * an offer to delete older records; if the released user was active, onDestroy makes the first
 * remaining user active.
 */
package com.pelvador.icare.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.CallbackReceiver;
import com.pelvador.icare.ui.ListDialogFragment;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.icare.ui.bindwizard.BindWizardActivity;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBindFragment
  extends Fragment
  implements MessageDialog.MessageDialogListener, ListDialogFragment.ListDialogListener, CallbackReceiver.CallbackListener
{
  private static String TAG = "SettingsBindFragment";
  /**
   * These request codes tell onPositive and onItemSelected which dialog reported back.
   */
  private static int REQUEST_ERROR = 1000;
  private static int REQUEST_RETRY = REQUEST_ERROR + 1;
  private static int REQUEST_USER_LIST = REQUEST_ERROR + 2;
  private static int REQUEST_DELETE_DB = REQUEST_ERROR + 3;
  /**
   * No shown code changes this from 0, so onItemSelected always opens the release dialog rather
   * than the delete-records one.
   */
  private static int pendingDialogAction = 0;
  private static int ACTION_DELETE = 1;
  private View rootView;
  private Context appContext = null;
  private Button addButton;
  private TextView emptyText;
  private ListView listView;
  private SettingsBindFragment.UserAdapter userAdapter;
  /**
   * Master copy of the list; the adapter only ever receives copies of it.
   */
  private ArrayList<MCare.User> users = new ArrayList();
  /**
   * Users queued for an avatar download during the current load; its size is the target that
   * loadedAvatarCount must reach.
   */
  private ArrayList<MCare.User> pendingAvatarUsers = new ArrayList();
  private long nextAnchor = 0L;
  /**
   * Set on item click and read by unbindUser and the delete-older-records confirmation.
   */
  private long selectedUid = -1L;
  private int selectedPosition = -1;
  private String defaultName;
  private LinearLayout emptyLayout;
  private LinearLayout networkBanner;
  private ProgressBar progressBar;
  private FriendStore friendStore;
  private CaredUserManager careService;
  private CallbackReceiver networkReceiver;
  /**
   * Stops the connectivity callback from starting a second load while one is in flight.
   */
  private boolean loading = false;
  /**
   * Set when the released user was the active one; onDestroy then picks a new active user.
   */
  private boolean focusChanged = false;
  private int loadedAvatarCount = 0;
  private PalStickerCache.ImageLoadTask.ImageLoadListener avatarListener = null;

  /**
   * Linear scan by uid; returns -1 when the uid is not listed.
   */
  private int indexOfUser(long uid) {
    int index;
    for(index = 0; index < this.users.size(); ++index) {
      if (this.users.get(index).uid == uid) {
        return index;
      }
    }

    index = -1;
    return index;
  }

  /**
   * On API 11 and later the task runs on the thread pool, so several avatars download in parallel
   * instead of one after another. Each result goes to avatarListener. Nothing starts when the
   * fragment has no context.
   */
  private void loadAvatar(long uid, String url) {
    if (this.getContext() != null) {
      PalStickerCache.ImageLoadTask task = new PalStickerCache.ImageLoadTask(this.getContext(), uid, null, this.avatarListener);
      if (Build.VERSION.SDK_INT >= 11) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
      } else {
        task.execute(new String[]{url});
      }
    }

  }

  /**
   * Queues a user only when FriendStore already caches them and either the stored picture URL
   * differs from the server's or no sticker file exists. Users that are not cached are never
   * queued.
   */
  private void queueAvatarIfChanged(MCare.User user) {
    FriendItem item = this.friendStore.findByUid(user.uid);
    if (item != null && (!item.userPicUrl.equals(user.thumbUrl) || !PalStickerCache.hasStickerFileById(this.appContext, user.uid))) {
      this.pendingAvatarUsers.add(user);
    }

  }

  /**
   * Removal deletes the entry at selectedPosition rather than searching by uid, so
   * selectedPosition must still point at this user. The user is also dropped from the persisted
   * FriendStore.
   */
  private void updateUser(MCare.User user, boolean removed) {
    if (removed) {
      this.users.remove(this.selectedPosition);
      FriendStore.removeFriend(this.appContext, user.uid);
      if (!this.focusChanged) {
        MCare.User activeUser = CaredUserManager.getInstance().getActiveUser();
        if (activeUser != null && activeUser.uid == user.uid) {
          this.focusChanged = true;
        }
      }
    } else {
      this.users.add(user);
    }

    this.refreshList();
  }

  /**
   * A missing "user_name" gives defaultName. Gender defaults to UNKNOWN and thumbUrl to an empty
   * string. The avatar check runs after thumbUrl is set, so it compares against the server URL. A
   * JSONException here, such as a missing "uid", switches to the locally stored user list.
   */
  private void parseUser(JSONObject object) {
    try {
      long uid = object.getLong("uid");
      String fallbackName = this.defaultName;
      String name = fallbackName;
      if (object.has("user_name")) {
        name = object.optString("user_name");
      }

      MCare.User user = new MCare.User(uid, name);
      user.gender = XorMask.Gender.UNKNOWN;
      user.thumbUrl = "";
      if (object.has("user_gender")) {
        user.gender = XorMask.Gender.fromCode(object.optString("user_gender"));
      }

      if (object.has("paired_time")) {
        user.pairedTime = object.getLong("paired_time");
      }

      if (object.has("thumb_url")) {
        user.thumbUrl = object.optString("thumb_url");
        this.queueAvatarIfChanged(user);
      }

      this.users.add(user);
    } catch (JSONException e) {
      e.printStackTrace();
      this.loadLocalUsers();
    }

  }

  /**
   * Reloads FriendStore so the avatar check compares against the latest cache, then asks for up to
   * 10 paired users.
   */
  private void loadUsers(final boolean withAvatars) {
    this.showLoading();
    this.pendingAvatarUsers.clear();
    this.friendStore = FriendStore.load(this.appContext);
    // Asks for the first 10 users. The list is replaced, not appended, whenever result is 0.
    ApiRequest request = ApiRequest2.getPairedList(0L, 10, new ApiRequest.ResponseListener() {
      @Override
      public void onResponse(ApiResponse response) {
        ApiError error = response.getError();
        if (error == null) {
          JSONObject json = response.getJson();

          try {
            // A non-zero result only hides the spinner, and the previous entries stay in the list.
            if (json.optLong("result") == 0L) {
              SettingsBindFragment.this.users.clear();
              JSONArray data = json.getJSONArray("data");
              if (json.has("next_anchor")) {
                SettingsBindFragment.this.nextAnchor = json.getLong("next_anchor");
              }

              for(int i = 0; i < data.length(); ++i) {
                JSONObject entry = data.getJSONObject(i);
                SettingsBindFragment.this.parseUser(entry);
              }

              UiUtils.saveLastUserRefreshTime(SettingsBindFragment.this.appContext, 0L);
              // When withAvatars is false, the list refreshes at once and no avatars are
              // downloaded.
              if (withAvatars) {
                SettingsBindFragment.this.loadPendingAvatars();
              } else {
                SettingsBindFragment.this.refreshList();
              }
            } else {
              SettingsBindFragment.this.hideLoading();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            SettingsBindFragment.this.loadLocalUsers();
          }
        } else {
          // Transport or API errors go through showError's code-to-message mapping.
          SettingsBindFragment.this.showError(error.code);
        }

      }
    });
    // If no request can be built, nothing is sent and loading stays false, so a later connectivity
    // change can retry.
    if (request != null) {
      this.loading = true;
      request.send();
    } else {
      this.hideLoading();
    }

  }

  /**
   * Available only when an AccountStore instance exists and reports a login.
   */
  public static boolean isServiceAvailable(Context context) {
    boolean available = false;
    AccountStore store = AccountStore.getInstance(context);
    if (store != null) {
      available = store.isLoggedIn();
    }

    return available;
  }

  public static SettingsBindFragment newInstance() {
    SettingsBindFragment fragment = new SettingsBindFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Defaults to the release confirmation with REQUEST_RETRY; ACTION_DELETE switches to the
   * older-records prompt with REQUEST_DELETE_DB. The tag lookup stops a second copy of the same
   * dialog from stacking.
   */
  private void showDialog(int action) {
    if (this.getContext() != null) {
      String tag = "DIALOG_RELEASE";
      String message = this.getString(R.string.warning_dialog_release);
      int requestCode = REQUEST_RETRY;
      if (action == ACTION_DELETE) {
        tag = "DIALOG_DELETE_DB";
        message = this.getString(R.string.warning_dialog_remove_older_record);
        requestCode = REQUEST_DELETE_DB;
      }

      FragmentManager manager = this.getChildFragmentManager();
      if ((MessageDialog)manager.findFragmentByTag(tag) == null) {
        MessageDialog.newInstance(requestCode, 0, this.getString(R.string.warning_alert), message, this.getString(android.R.string.ok), this.getString(android.R.string.cancel)).show(manager, tag);
      }
    }

  }

  /**
   * Rebuilds the list from AppAccount's cared items and skips items that have no owner.
   */
  private void loadLocalUsers() {
    if (this.getContext() != null) {
      List<MCare.HealthItem> items = AppAccount.getInstance(this.getContext()).getCaredItems();
      this.users.clear();

      for(int i = 0; i < items.size(); ++i) {
        MCare.User user = items.get(i).owner;
        if (user != null) {
          this.users.add(user);
        }
      }

      this.refreshList();
    }

  }

  /**
   * Starts from the generic text followed by the code, so code 5 shows the generic message with
   * "(5)". Code -1 maps to the SSL message, 1120 (sent by startBind and item clicks when offline)
   * to no connection, 1 and 6 to timeout, 2 and 3 to network messages, and 7 (sent by startBind at
   * the 10-user limit) to the maximum-reached message.
   */
  private void showError(int code) {
    if (this.getContext() != null) {
      String message = String.format("%s (%d)", this.getString(R.string.error_dialog_unknown), code);
      if (code != -1) {
        if (code == 1120) {
          message = this.getString(R.string.error_device_no_connected);
        } else {
          switch(code) {
            case 1:
            case 6:
              message = this.getString(R.string.error_dialog_connect_timeout);
              break;
            case 2:
              message = this.getString(R.string.error_dialog_network);
              break;
            case 3:
              message = this.getString(R.string.error_dialog_bad_network);
              break;
            case 7:
              message = this.getString(R.string.error_dialog_add_emergent_number_max_show);
              break;
            default:
              break;
          }
        }
      } else {
        message = this.getString(R.string.error_dialog_ssl);
      }

      // Being offline overrides whatever the code chose.
      if (!AppUtils.isNetworkConnected(this.appContext)) {
        message = this.getString(R.string.error_device_no_connected);
      }

      FragmentManager manager = this.getChildFragmentManager();
      if ((MessageDialog)manager.findFragmentByTag("DIALOG_ERROR_MSG") == null) {
        MessageDialog.newInstance(REQUEST_ERROR, R.drawable.ic_error_outline_24, this.getString(R.string.error_duplicated), message, this.getString(android.R.string.ok), null).show(manager, "DIALOG_ERROR_MSG");
      }
    }

  }

  /**
   * Posts to the UI thread because network and image callbacks call it. The adapter gets a copy of
   * users, so later changes to users do not show until the next refresh. The spinner is hidden at
   * the end.
   */
  private void refreshList() {
    Activity activity = this.getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (SettingsBindFragment.this.userAdapter == null) {
            SettingsBindFragment.this.userAdapter = SettingsBindFragment.this.new UserAdapter(SettingsBindFragment.this.appContext, new ArrayList<MCare.User>(SettingsBindFragment.this.users));
            SettingsBindFragment.this.listView.setAdapter(SettingsBindFragment.this.userAdapter);
          } else {
            SettingsBindFragment.this.userAdapter.setUsers(new ArrayList<MCare.User>(SettingsBindFragment.this.users));
            SettingsBindFragment.this.userAdapter.notifyDataSetChanged();
          }

          SettingsBindFragment.this.hideLoading();
        }
      });
    }

  }

  /**
   * With nothing queued the list refreshes immediately; otherwise the refresh waits for
   * avatarListener to count every download.
   */
  private void loadPendingAvatars() {
    if (this.pendingAvatarUsers.size() == 0) {
      this.refreshList();
    } else {
      for(int i = 0; i < this.pendingAvatarUsers.size(); ++i) {
        MCare.User user = this.pendingAvatarUsers.get(i);
        this.loadAvatar(user.uid, user.thumbUrl);
      }
    }

  }

  /**
   * Created once and shared by every download. Each callback counts up whatever its result; with 3
   * queued avatars, the third callback triggers the refresh. hideLoading resets the counter to 0.
   */
  private void createAvatarListener() {
    if (this.avatarListener == null) {
      this.avatarListener = new PalStickerCache.ImageLoadTask.ImageLoadListener() {
        @Override
        public void onImageResult(long uid, Bitmap bitmap, String url, int result) {
          ++SettingsBindFragment.this.loadedAvatarCount;
          // refresh once every queued avatar has reported back
          if (SettingsBindFragment.this.loadedAvatarCount == SettingsBindFragment.this.pendingAvatarUsers.size()) {
            Activity activity = SettingsBindFragment.this.getActivity();
            if (activity != null) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  SettingsBindFragment.this.refreshList();
                }
              });
            }
          }

        }
      };
    }

  }

  /**
   * Server result 0 removes the selected user locally and then offers to delete older records. Any
   * other result, or unreadable JSON, only hides the spinner.
   */
  private void unbindUser() {
    ApiRequest request = ApiRequest2.releasePairing(this.selectedUid, new ApiRequest.ResponseListener() {
      @Override
      public void onResponse(ApiResponse response) {
        ApiError error = response.getError();
        if (error == null) {
          JSONObject json = response.getJson();

          try {
            if (json.getLong("result") == 0L) {
              SettingsBindFragment.this.updateUser(SettingsBindFragment.this.users.get(SettingsBindFragment.this.selectedPosition), true);
              SettingsBindFragment.this.showDialog(SettingsBindFragment.ACTION_DELETE);
            } else {
              SettingsBindFragment.this.hideLoading();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            SettingsBindFragment.this.hideLoading();
          }
        } else {
          SettingsBindFragment.this.showError(error.code);
        }

      }
    });
    if (request != null) {
      request.send();
    } else {
      this.hideLoading();
    }

  }

  /**
   * Offers a single option; picking it reaches onItemSelected with REQUEST_USER_LIST.
   */
  private void showUserListDialog() {
    if (this.getContext() != null) {
      String[] options = new String[]{this.getString(R.string.warning_alert)};
      FragmentManager manager = this.getChildFragmentManager();
      if (manager.findFragmentByTag("DIALOG_USER_LIST") == null) {
        ListDialogFragment.newInstance(REQUEST_USER_LIST, this.getString(R.string.dialog_title_user_option), options, null, true).show(manager, "DIALOG_USER_LIST");
      }
    }

  }

  /**
   * The connectivity check comes before the 10-user limit, which matches the page size in
   * loadUsers. Request code 1112 is matched again in onActivityResult.
   */
  private void startBind() {
    if (!AppUtils.isNetworkConnected(this.getActivity())) {
      this.showError(1120);
    } else if (this.users.size() >= 10) {
      this.showError(7);
    } else {
      this.startActivityForResult(new Intent(this.getActivity(), BindWizardActivity.class), 1112);
    }

  }

  /**
   * Visibility 0 is VISIBLE and 8 is GONE; the add button stays disabled while loading.
   */
  private void showLoading() {
    this.emptyLayout.setVisibility(0);
    this.progressBar.setVisibility(0);
    this.emptyText.setVisibility(8);
    this.addButton.setEnabled(false);
  }

  /**
   * The empty text appears only once an adapter exists, so the offline path in onCreateView, where
   * no adapter exists yet, shows no empty message. Also clears the loading flag and the avatar
   * counter for the next load.
   */
  private void hideLoading() {
    this.progressBar.setVisibility(8);
    this.addButton.setEnabled(true);
    if (this.users.size() == 0 && this.userAdapter != null) {
      this.emptyText.setVisibility(0);
      this.emptyLayout.setVisibility(0);
    } else {
      this.emptyText.setVisibility(8);
      this.emptyLayout.setVisibility(8);
    }

    this.loading = false;
    this.loadedAvatarCount = 0;
  }

  /**
   * Registers only once; the receiver is removed in onDestroy.
   */
  private void registerNetworkReceiver() {
    if (this.networkReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      filter.addCategory("android.intent.category.DEFAULT");
      this.networkReceiver = new CallbackReceiver(this);
      this.getActivity().registerReceiver(this.networkReceiver, filter);
    }

  }

  private void unregisterNetworkReceiver() {
    if (this.networkReceiver != null) {
      this.getActivity().unregisterReceiver(this.networkReceiver);
      this.networkReceiver = null;
    }

  }

  /**
   * Shows the banner while offline. When back online and no load is running, reloads with avatars.
   */
  @Override
  public void onTriggered() {
    boolean connected = AppUtils.isNetworkConnected(this.getActivity());
    LinearLayout banner = this.networkBanner;
    byte visibility;
    if (connected) {
      visibility = 8;
    } else {
      visibility = 0;
    }

    banner.setVisibility(visibility);
    if (connected && !this.loading) {
      this.loadUsers(true);
    }

  }

  /**
   * REQUEST_RETRY comes from the release confirmation, and the spinner is shown only when online.
   * REQUEST_DELETE_DB removes older DataStore records for the selected uid.
   */
  @Override
  public void onPositive(int requestCode) {
    if (requestCode == REQUEST_RETRY) {
      if (AppUtils.isNetworkConnected(this.appContext)) {
        this.showLoading();
      }

      this.unbindUser();
    } else if (requestCode == REQUEST_DELETE_DB) {
      DataStore store = new DataStore(this.appContext);
      store.removeOlder(this.selectedUid);
    } else if (requestCode == REQUEST_ERROR) {
      this.hideLoading();
    }

  }

  @Override
  public void onItemSelected(int requestCode, int position, String item) {
    if (requestCode == REQUEST_USER_LIST) {
      this.showDialog(pendingDialogAction);
    }

  }

  @Override
  public void onCancelled(int requestCode, String item) {
  }

  @Override
  public void onNegative(int requestCode) {
  }

  /**
   * A resultCode of -1 is Activity.RESULT_OK. A new uid is appended locally without a server round
   * trip; a uid already listed triggers a full reload without avatar downloads.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1112 && resultCode == -1) {
      MCare.User user = (MCare.User)data.getParcelableExtra("user_bind");
      this.showLoading();
      if (this.indexOfUser(user.uid) == -1) {
        this.updateUser(user, false);
      } else {
        this.loadUsers(false);
      }
    }

  }

  /**
   * Restores the list saved by onSaveInstanceState and opens CaredUserManager, which onDestroy
   * closes through closeOnce.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug(TAG, "onCreate");
    if (savedInstanceState != null) {
      this.users = savedInstanceState.getParcelableArrayList("user_list");
    }

    this.careService = CaredUserManager.getInstance();
    this.careService.open(this.getActivity());
  }

  /**
   * appContext and avatarListener must be set before loadUsers runs, because parsing and avatar
   * loading both use them.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.appContext = this.getContext();
    this.createAvatarListener();
    this.defaultName = this.getString(R.string.my_care_name);
    this.rootView = inflater.inflate(R.layout.fragment_settings_bind, container, false);
    this.rootView.setFocusableInTouchMode(true);
    this.rootView.requestFocus();
    this.networkBanner = (LinearLayout)this.rootView.findViewById(R.id.banner_stand_by_mode);
    this.emptyLayout = (LinearLayout)this.rootView.findViewById(R.id.empty_layout);
    this.progressBar = (ProgressBar)this.rootView.findViewById(R.id.progress);
    this.addButton = (Button)this.rootView.findViewById(R.id.button_select);
    this.addButton.setEnabled(false);
    this.addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SettingsBindFragment.this.startBind();
      }
    });
    this.emptyText = (TextView)this.rootView.findViewById(R.id.empty_text);
    this.listView = (ListView)this.rootView.findViewById(R.id.list_view);
    // The offline check comes first. Otherwise the clicked user's uid and position are recorded
    // for the release flow.
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!AppUtils.isNetworkConnected(SettingsBindFragment.this.appContext)) {
          SettingsBindFragment.this.showError(1120);
        } else {
          MCare.User user = SettingsBindFragment.this.users.get(position);
          SettingsBindFragment.this.selectedUid = user.uid;
          SettingsBindFragment.this.selectedPosition = position;
          SettingsBindFragment.this.showUserListDialog();
        }

      }
    });
    if (AppUtils.isNetworkConnected(this.getActivity())) {
      this.networkBanner.setVisibility(8);
      this.loadUsers(true);
    } else {
      this.networkBanner.setVisibility(0);
      this.hideLoading();
    }

    this.registerNetworkReceiver();
    return this.rootView;
  }

  /**
   * Makes the first remaining user active only if the released user was the active one and at
   * least one user remains.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (this.focusChanged && this.users.size() > 0) {
      CaredUserManager manager = CaredUserManager.getInstance();
      manager.setActiveUser(this.users.get(0));
    }

    this.unregisterNetworkReceiver();
    this.hideLoading();
    this.careService.closeOnce();
  }

  @Override
  public void onResume() {
    FragmentActivity activity = this.getActivity();
    if (activity instanceof MainActivity) {
      ((MainActivity)activity).setActionBarState(true, this.getString(R.string.app_service_name));
    }

    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("user_list", this.users);
  }

  /**
   * getItem returns null and item ids are positions, so rows are identified only by index into the
   * copied list.
   */
  private class UserAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MCare.User> users;

    public UserAdapter(Context context, List<MCare.User> users) {
      this.context = context;
      this.inflater = LayoutInflater.from(this.context);
      this.users = users;
    }

    public void setUsers(List<MCare.User> users) {
      this.users = users;
    }

    @Override
    public int getCount() {
      return this.users.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return (long)position;
    }

    /**
     * Reuses convertView when given one. An empty or null name shows defaultName. The sticker
     * comes from the cache by uid and gender, with the st00 drawable when no bitmap exists.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (convertView == null) {
        view = this.inflater.inflate(R.layout.item_presetting_settings, null);
      }

      MCare.User user = this.users.get(position);
      String userName = user.name;
      String name = userName == null || userName.isEmpty() ? SettingsBindFragment.this.defaultName : userName;

      ((TextView)view.findViewById(R.id.text_name)).setText(name);
      ImageView stickerView = (ImageView)view.findViewById(R.id.image_sticker);
      Bitmap bitmap = PalStickerCache.loadStickerBitmapById(this.context, user.uid, PalStickerCache.genderToInt(user.gender));
      if (bitmap == null) {
        stickerView.setImageResource(R.drawable.st00);
      } else {
        stickerView.setImageBitmap(bitmap);
      }

      return view;
    }
  }
}
