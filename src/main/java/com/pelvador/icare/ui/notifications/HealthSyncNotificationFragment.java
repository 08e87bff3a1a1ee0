/*
 * Shows one cared-for user at a time (sticker photo and name) with that user's
 * NotifyRuleListFragment below, and lets the user step through the stored friend list by tapping,
 * using a two-phase slide animation. Each view creation opens CaredUserManager and reloads users.
 * The listener then merges the server list into the stored FriendStore, may rebuild NotifySettings
 * from each user's paired bytes, and deletes stickers of users who are gone. A shared-preference
 * flag marks settings that still need a NotifySyncTask run; the menu's sync item appears only
 * while it is set. The refreshPending and writeSettingPending fields drive the wait dialog, and
 * one static task reference is shared by both sync entry points.
 */
package com.pelvador.icare.ui.notifications;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.calendar.WaitDialog;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HealthSyncNotificationFragment extends Fragment
        implements MessageDialog.MessageDialogListener {
    private static final String TAG = "e";

    private View rootView;
    private ImageView photoView;
    private ObjectAnimator shrinkAnimator;
    private ObjectAnimator expandAnimator;
    private AnimatorSet animatorSet;

    private TextView nameView;

    /**
     * currentIndex indexes friendList. It starts at the stored focus, advances only after a slide
     * finishes, and drops back to 0 after a reload if it is past the end.
     */
    private FriendStore friendList;
    private int currentIndex;

    /**
     * While either flag is true the wait dialog should be shown. Both are saved in
     * onSaveInstanceState and restored in onCreateView, so a sync started from the menu survives
     * recreation.
     */
    private boolean refreshPending = false;
    private boolean writeSettingPending = false;

    /**
     * Static, so it is shared by every instance and by startSync. Starting a task cancels any task
     * still referenced, and each result callback clears the reference.
     */
    private static NotifySyncTask syncTask;

    public static HealthSyncNotificationFragment newInstance() {
        HealthSyncNotificationFragment fragment = new HealthSyncNotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HealthSyncNotificationFragment() {
    }

    /**
     * Adds the child NotifyRuleListFragment on first use and afterwards only retargets it with
     * setUserId, so the container holds one child at a time.
     */
    private void showFriendPhoto(long uid) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        NotifyRuleListFragment fmtItemView = (NotifyRuleListFragment) fm.findFragmentById(R.id.fragmentRuleList);
        if(fmtItemView == null) {
            ft.add(R.id.fragmentRuleList, NotifyRuleListFragment.newInstance(uid));
            ft.commit();
        }  else {
            fmtItemView.setUserId(uid);
        }
    }

    /**
     * Downloads a sticker on the thread pool. On result 0, if the fragment is still attached and
     * resumed, it redraws the current item so a newly stored sticker appears.
     */
    private void loadPhoto(final long uid, String phtoUrl) {
        PalStickerCache.ImageLoadTask loadTask = new PalStickerCache.ImageLoadTask(
                getContext(), uid, null,
                new PalStickerCache.ImageLoadTask.ImageLoadListener() {
            @Override
            public void onImageResult(long userId, Bitmap bitmap, String url, int res) {
                // The load can finish after the fragment is detached or paused; updateCurrentItem
                // touches rootView, so it must not run then.
                if(getContext() == null)
                    return;
                if(!isResumed())
                    return;
                if (res == 0) {
                    if (!isResumed())
                        return;
                    updateCurrentItem();
                }
            }
        });
        // From Honeycomb on, plain execute() runs tasks one at a time, so the pool lets several
        // photo loads overlap; executeOnExecutor does not exist before that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phtoUrl);
        else
            loadTask.execute(phtoUrl);
    }

    /**
     * Returns false when the key was never written. The same key is written by clearSyncPending,
     * setSyncPending and the success path of startSync.
     */
    public static boolean isSyncPending(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Only when the superclass supplies no animation and a transition resource is given does this
     * load that resource; the attached listener reacts to nothing.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if(anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if(anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
        return anim;
    }

    /**
     * Guards both ends of the range, then reloads the bitmap from the sticker cache for
     * currentIndex and sets it with the name. The title view is the same view held in nameView.
     */
    private void updateCurrentItem() {
        if(friendList == null || currentIndex >= friendList.size())
            return;
        if(currentIndex < 0)
            return;
        FriendItem friend = friendList.get(currentIndex);
        Bitmap bitmap = loadItemBitmap(currentIndex);
        ((ImageView) rootView.findViewById(R.id.imageViewInfo)).setImageBitmap(bitmap);
        TextView title = (TextView) rootView.findViewById(R.id.textViewTitle);
        title.setText(friend.userName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_notify, menu);
        // The sync item is visible only while a sync is pending; setSyncPending invalidates the
        // menu so this runs again.
        boolean syncPending = isSyncPending(getContext());
        MenuItem menuSync = menu.findItem(R.id.action_sync);
        if(menuSync != null)
            menuSync.setVisible(syncPending);
    }

    public static void clearSyncPending(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", false).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sync:
                startSyncFromMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads users first. writeSettingPending makes onUsersLoaded call startNotifySync once the
     * merge is saved, and the wait dialog stays up until that task reports. Without a network only
     * a toast appears and no flag is set.
     */
    private void startSyncFromMenu() {
        if(AppUtils.isNetworkConnected(getContext())) {
            CaredUserManager mgr = CaredUserManager.getInstance();
            mgr.reloadAll(true);
            writeSettingPending = true;
            showWaitDialog(true);
        } else {
            Toast.makeText(getContext(),
                    getString(R.string.msg_no_network_connect), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Static, so it can run without this fragment on screen; it does nothing unless the pending
     * flag is set.
     */
    public static void syncIfPending(Context context) {
        boolean syncPending = isSyncPending(context);
        if(syncPending) {
            startSync(context);
        }
    }

    /**
     * Uses the given context rather than the fragment. Result 0 clears the flag and reports
     * completion. Codes 3 and 10 also clear the flag, so no later retry happens for them, and any
     * other non-zero code leaves the flag set. For example, with a network and res 3 the toast
     * reads the failure text followed by "(3)".
     */
    private static void startSync(final Context context) {
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        syncTask = new NotifySyncTask(context, new NotifySyncTask.ResultCallback() {
            @Override
            public void onResult(int res) {
                Toast toast;
                if (res != 0) {
                    if(res == 3 || res == 10) {
                        HealthSyncNotificationFragment.clearSyncPending(context);
                    }
                    String str;
                    // With no network, that fact replaces the numeric code in the message.
                    if(AppUtils.isNetworkConnected(context))
                        str = String.format("%s (%d)", context.getString(R.string.msg_unable_sync), res);
                    else
                        str = String.format("%s (%s)", context.getString(R.string.msg_unable_sync),
                                context.getString(R.string.msg_no_network_connect));
                    toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
                }
                else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().putBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", false).apply();
                    toast = Toast.makeText(context, context.getString(R.string.msg_sync_complete), Toast.LENGTH_LONG);
                }
                toast.show();
                syncTask = null;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            syncTask.execute("");
    }

    /**
     * Phase one shrinks the photo to 0.3 scale while moving it to x equal to the parent width.
     * Phase two, run from its end listener, shows the next sticker at x minus that width and
     * expands it back to scale 1 at x 0. Only then are currentIndex, the name and the rule list
     * updated. With 3 friends and currentIndex 2, the next item is 0.
     */
    private void startSlideAnimation() {
        if(!isResumed())
            return;

        // With zero or one friend there is nothing to cycle to; the name view stays clickable, so
        // this guard is reached.
        if(friendList.size() <= 1) {
            return;
        }

        View viewParent = (View) photoView.getParent();

        // The width is read once and baked into the cached animators, which keep it until
        // clearAnimators runs in onResume.
        final int width = viewParent.getWidth();

        if(animationListener == null) {
            animationListener = new Animator.AnimatorListener() {
                // Animator calls onAnimationEnd after onAnimationCancel. The flag makes that end
                // skip phase two and drop the listener, so the next start builds a fresh one with
                // the flag unset.
                private boolean cancelled = false;
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(cancelled) {
                        animationListener = null;
                        return;
                    }

                    // Same modulo wrap as nextIndex; the index itself is not advanced until phase
                    // two ends.
                    int next_index = (currentIndex + 1) % friendList.size();
                    photoView.setImageBitmap(loadItemBitmap(next_index));
                    // Starting off the left edge makes the expand animate in from the left while
                    // the old photo left to the right.
                    photoView.setX(- width);
                    if (expandAnimator == null) {
                        expandAnimator = ObjectAnimator.ofPropertyValuesHolder(photoView,
                                PropertyValuesHolder.ofFloat("scaleX", 1f),
                                PropertyValuesHolder.ofFloat("scaleY", 1f),
                                PropertyValuesHolder.ofFloat("x", 0));
                        expandAnimator.setDuration(300);
                    }
                    animatorSet = new AnimatorSet();
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clearing the set here is what allows the next tap to start a new
                            // slide.
                            animatorSet = null;
                            photoView.setEnabled(true);
                            currentIndex = nextIndex();
                            FriendItem friend = friendList.get(currentIndex);
                            nameView.setText(friend.userName);
                            showFriendPhoto(friend.uid);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animatorSet.play(expandAnimator);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }

        // Built once and reused; a single target value animates from whatever the current scale
        // and x are.
        if(shrinkAnimator == null) {
            shrinkAnimator = ObjectAnimator.ofPropertyValuesHolder(photoView,
                    PropertyValuesHolder.ofFloat("scaleX", 0.3f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.3f),
                    PropertyValuesHolder.ofFloat("x", width));
            shrinkAnimator.setDuration(300);
        }

        // A set that is still running blocks a new start, so taps during either phase only disable
        // the photo again.
        if(animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.addListener(animationListener);
            animatorSet.play(shrinkAnimator);
            animatorSet.start();
        }
        photoView.setEnabled(false);
    }
    /**
     * Drops the cached animators and listener without cancelling anything, so the next slide
     * rebuilds them with the current parent width.
     */
    private void clearAnimators() {
        shrinkAnimator = null;
        expandAnimator = null;
        animatorSet = null;
        animationListener = null;
    }

    /**
     * Wraps to 0 past the last item, matching the modulo used in phase two.
     */
    private int nextIndex() {
        int index = currentIndex + 1;
        if(index >= friendList.size())
            index = 0;
        return index;
    }

    /**
     * A null item falls back to the default bitmap rather than a per-user sticker.
     */
    private Bitmap loadItemBitmap(int index) {
        if(friendList == null || index > friendList.size() || index < 0)
            return null;
        FriendItem item = friendList.get(index);
        if(item != null)
            return PalStickerCache.loadStickerBitmapById(getContext(), item.uid, item.gender);
        return PalStickerCache.loadDefaultBitmap(getContext(), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A restored writeSettingPending lets a menu sync that was waiting still start after the
        // reload below; refreshPending is set to true again anyway.
        if (savedInstanceState != null) {
            refreshPending = savedInstanceState.getBoolean("m_refresh");
            writeSettingPending = savedInstanceState.getBoolean("m_writeSetting");
        }

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_notify, container, false);
        // Taking focus in touch mode lets the root view receive key events at once.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        nameView = (TextView) rootView.findViewById(R.id.textViewTitle);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSlideAnimation();
            }
        });

        photoView = (ImageView) rootView.findViewById(R.id.imageViewInfo);
        // The focus index is stored with the list, so the screen reopens on the user shown last.
        friendList = FriendStore.load(getContext());
        currentIndex = friendList.getFocus();
        FriendItem friend = friendList.getFocused();
        Bitmap bitmap;
        // Only with a focused friend does the photo get a click handler; otherwise a default
        // bitmap is shown and tapping it does nothing.
        if (friend != null) {
            bitmap = PalStickerCache.loadStickerBitmapById(getContext(), friend.uid, friend.gender);
            photoView.setImageBitmap(bitmap);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSlideAnimation();
                }
            });
            nameView.setText(friend.userName);
            ImageView imgArrow = (ImageView) rootView.findViewById(R.id.icon_arrow);
            if(imgArrow != null) {
                // The arrow hints at cycling, so it is shown only when more than one friend
                // exists.
                imgArrow.setVisibility(friendList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            }
            showFriendPhoto(friend.uid);
        } else {
            bitmap = PalStickerCache.loadDefaultBitmap(getContext(), 1);
            photoView.setImageBitmap(bitmap);
        }

        // sync users
        CaredUserManager mgr = CaredUserManager.getInstance();
        // open here pairs with removeCallback and closeOnce in onDestroyView, which keeps manager
        // opens and listener registrations balanced across view recreation.
        mgr.open(getContext());
        // Every view creation triggers a full reload, and refreshPending marks it as the one that
        // may rebuild notify settings.
        mgr.setCallback(userListener);
        mgr.reloadAll(true);
        refreshPending = true;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CaredUserManager mgr = CaredUserManager.getInstance();
        // Removing the listener before closing keeps onUsersLoaded from reaching a view that no
        // longer exists.
        mgr.removeCallback(userListener);
        mgr.closeOnce();
    }

    /**
     * Runs on each user reload. It either reports an error, handles an empty list, or merges the
     * server users into the store and refreshes the screen; after a menu sync it then starts
     * NotifySyncTask.
     */
    private final MCare.CareListener userListener = new MCare.CareListenerAdapter() {
        @Override
        public void onUsersLoaded(List<MCare.User> users, ApiError e) {
            boolean bShow;
            if(e != null) {
                int msgId;
                // Codes 6 and 1 get the authorization message; otherwise the message depends on
                // whether the network is up.
                if(e.code == 6
                        || e.code == 1) {
                    msgId = R.string.msg_sync_now_auth_invalid;
                } else if(!AppUtils.isNetworkConnected(getContext())) {
                    msgId = R.string.msg_no_network_connect;
                } else {
                    msgId = R.string.msg_sync_now_no_server;
                }
                Toast.makeText(getContext(), getString(msgId),
                        Toast.LENGTH_LONG).show();
                // On error both flags clear, so the dialog goes away and a waiting menu sync is
                // dropped without a merge.
                refreshPending = false;
                writeSettingPending = false;
                bShow = refreshPending || writeSettingPending;
                showWaitDialog(bShow);
                return;
            }

            // No paired users: the store is emptied and the pairing dialog shown, whose button
            // finishes the activity.
            if(users.size() <= 0) {
                FriendStore.clear(getContext());
                showPairRequired();
                return;
            }

            // A set pending flag means local settings have not been sent yet, so they are not
            // replaced from server data. Otherwise defaults are saved first, then rebuilt from
            // each user's bytes.
            if (refreshPending && !isSyncPending(getContext())) {
                NotifySettings.saveDefaults(getContext());
                byte[] data;
                int i;
                NotifySettings notifySettings = new NotifySettings();
                for (i = 0; i < users.size(); i++) {
                    MCare.User user = users.get(i);
                    data = user.getPairedSettingsBytes();
                    String notifyText = null;
                    if (data != null) {
                        try {
                            //set UTF-8 encoding
                            notifyText = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Users with null or empty bytes, or rules that parse to null, get no entry in
                    // notifySettings.
                    if (notifyText != null && notifyText.length() > 0) {
                        ArrayList<NotifyRule> done = notifySettings.parseRules(notifyText);
                        if (done != null) {
                            notifySettings.putRules(user.uid, done);
                        }
                    }
                }

                NotifySettings.save(getContext(), notifySettings);
            }

            // tmp follows server order. Known friends keep their stored item and are removed from
            // currentFriends as they match; new ones are built from the user and their photo is
            // fetched.
            FriendStore currentFriends = FriendStore.load(getContext());
            FriendStore tmp = new FriendStore();
            FriendItem friend;
            MCare.User user;
            long focusUid = -1;

            friend = currentFriends.getFocused();
            if(friend != null)
                focusUid = friend.uid;
            for (int i = 0; i < users.size(); i++) {
                user = users.get(i);
                friend = currentFriends.findByUid(user.uid);
                if (friend != null) {
                    currentFriends.removeByUid(friend.uid);
                    tmp.add(friend);
                } else {
                    tmp.add(FriendStore.fromUser(user));
                    loadPhoto(user.uid, user.thumbUrl);
                }
            }
            // Whatever is still in currentFriends is no longer returned by the server, so its
            // sticker file is deleted.
            for (int i = 0; i < currentFriends.size(); i++) {
                friend = currentFriends.get(i);
                PalStickerCache.deleteStickerFile(getContext(), friend.uid);
            }

            // Fetches again when the stored picture URL differs from the server's or the sticker
            // file is missing; users with an empty thumbUrl are skipped.
            for (int i = 0; i < users.size(); i++) {
                user = users.get(i);
                friend = tmp.findByUid(user.uid);
                if (friend != null && user.thumbUrl.length() > 0) {
                    boolean referesh = !friend.userPicUrl.equals(user.thumbUrl);
                    if(!referesh)
                        referesh = !PalStickerCache.hasStickerFileById(getContext(), user.uid);
                    if(referesh) {
                        loadPhoto(user.uid, user.thumbUrl);
                    }
                }
            }
            // Focus is matched by uid because positions can change: if uid 42 was focused at index
            // 2 and now arrives first, focus becomes 0. With no match, focus falls back to 0.
            boolean hasFocus = false;
            for (int i = 0; i < tmp.size(); i++) {
                if (focusUid == tmp.get(i).uid) {
                    tmp.setFocus(i);
                    hasFocus = true;
                    break;
                }
            }

            if(!hasFocus && tmp.size() > 0)
                tmp.setFocus(0);
            FriendStore.save(getContext(), tmp);

            // Reloaded from storage so the screen shows exactly what was saved; currentIndex is
            // kept if still in range.
            friendList = FriendStore.load(getContext());
            if(currentIndex >= friendList.size())
                currentIndex = 0;
            friend = friendList.get(currentIndex);
            if(friend != null) {
                nameView.setText(friend.userName);
                showFriendPhoto(friend.uid);
            } else if (friendList.size() > 0) {
                nameView.setText(friendList.get(0).userName);
                showFriendPhoto(friendList.get(0).uid);
            }
            ImageView imgArrow = (ImageView) rootView.findViewById(R.id.icon_arrow);
            if(imgArrow != null) {
                imgArrow.setVisibility(friendList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            }
            updateCurrentItem();

            // Only a waiting menu sync keeps the dialog up, and it starts after the merged list
            // and settings are saved.
            refreshPending = false;
            bShow = refreshPending || writeSettingPending;
            showWaitDialog(bShow);

            if(writeSettingPending) {
                startNotifySync();
            }
        }

        @Override
        public void onUserStatus(MCare.User user, int flag, int typeId) {
        }

        @Override
        public void onDeviceEvent(MCare.User user, BleDevice device, int sensorType) {
        }

        @Override
        public void onDeviceData(MCare.User user, BleDevice device, Object[] extra) {
        }

    };

    /**
     * Built lazily by startSlideAnimation and dropped on cancel or by clearAnimators.
     */
    private Animator.AnimatorListener animationListener = null;

    @Override
    public void onResume() {
        // The cast requires the host activity to be a StatusAlertActivity.
        StatusAlertActivity act = (StatusAlertActivity) getActivity();
        act.showStatusAlert(true, getString(R.string.status_daily_msg));
        // Shows or dismisses the wait dialog to match the flags, which may have been restored from
        // saved state.
        boolean bShow = (refreshPending || writeSettingPending);
        showWaitDialog(bShow);
        clearAnimators();

        super.onResume();
    }

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * The tag lookup keeps a second copy from appearing. The dialog has id 0 and cannot be
     * cancelled, so it is left only through onPositive, which finishes the activity.
     */
    private void showPairRequired() {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dlgMsg = (MessageDialog) fm.findFragmentByTag("DIALOG_PAIR_REQUIRED");
        if (dlgMsg == null) {
            dlgMsg = MessageDialog.newInstance(0,
                    R.drawable.action_pair,
                    getString(R.string.title_pairing), getString(R.string.msg_pairing_no_device),
                    getString(android.R.string.ok), null
            );
            dlgMsg.setCancelable(false);
            dlgMsg.show(fm, "DIALOG_PAIR_REQUIRED");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("m_refresh", refreshPending);
        outState.putBoolean("m_writeSetting", writeSettingPending);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
    }

    /**
     * Only id 0, the pairing dialog, finishes the activity; the failure dialog in startNotifySync
     * uses the non-zero result code as its id.
     */
    @Override
    public void onPositive(int id) {
        if(id == 0) {
            getActivity().finish();
        }
    }

    @Override
    public void onNegative(int id) {
        if(id == 0) {
            getActivity().finish();
        }
    }

    /**
     * Instance version of startSync that reports through this fragment. writeSettingPending clears
     * on both outcomes, while the preference flag clears only on success, through setSyncPending,
     * which also refreshes the menu.
     */
    private void startNotifySync() {
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        syncTask = new NotifySyncTask(getContext(), new NotifySyncTask.ResultCallback() {
            @Override
            public void onResult(int res) {
                boolean show;
                // A result that arrives after the screen was left finds no context and shows
                // nothing; the pending flag stays set.
                if(getContext() == null)
                    return;
                // On failure the pending flag stays set so the menu keeps offering a retry. A
                // dialog already shown under the same tag is not duplicated, and none is added
                // while not resumed, as in showWaitDialog.
                if (res != 0) {
                    // The result code is appended to the text, for example "(5)" for res 5.
                    String str = String.format("%s (%d)", getString(R.string.msg_unable_sync), res);
                    FragmentManager fm = getChildFragmentManager();
                    MessageDialog msgDlg = (MessageDialog)fm.findFragmentByTag("DIALOG_MESSAGE");
                    if(msgDlg == null && isResumed()) {
                        msgDlg = MessageDialog.newInstance(res,
                                R.drawable.action_sync,
                                getString(R.string.title_update_failed),
                                str,
                                getString(android.R.string.ok),
                                null);
                        msgDlg.show(fm, "DIALOG_MESSAGE");
                    }
                }
                else {
                    setSyncPending(false);
                    Toast.makeText(getContext(), getString(R.string.msg_sync_complete), Toast.LENGTH_LONG).show();
                }
                writeSettingPending = false;
                show = (refreshPending || writeSettingPending);
                showWaitDialog(show);
                syncTask = null;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            syncTask.execute("");
    }

    /**
     * Uses one dialog, found by its tag. A new one is shown only while resumed, because committing
     * after state is saved throws. Dismissal allows state loss so it can happen at any time, and
     * onResume re-applies the flags.
     */
    private void showWaitDialog(boolean isShow) {
        FragmentManager fm = getChildFragmentManager();
        WaitDialog frgWait = (WaitDialog) fm.findFragmentByTag("DIALOG_WAIT");
        if(frgWait == null && isShow) {
            if (isResumed()) {
                frgWait = WaitDialog.newInstance();
                frgWait.show(fm, "DIALOG_WAIT");
            }
            return;
        }

        if(frgWait != null && !isShow) {
            frgWait.dismissAllowingStateLoss();
        }
    }

    /**
     * Writes the shared flag and rebuilds the menu so the sync item's visibility follows it.
     */
    public void setSyncPending(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", value).apply();
        getActivity().invalidateOptionsMenu();
    }
}
