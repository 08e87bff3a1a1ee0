/*
 * Shows a non-cancelable animated progress dialog while it loads the cared-for user list and each
 * user's thumbnail, then saves the collected friends and reports a result code to a
 * ProgressDialogListener. onCreateDialog opens CaredUserManager and asks it to reload.
 * userListCallback keeps the returned users and starts the first image load. loadCallback moves
 * each finished user into friendList and starts the next load, so images load one at a time. An
 * empty list reports 0, and an API error reports its code.
 */
package com.pelvador.icare.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.R;
import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.network.v2.ApiError;

import java.util.List;

public class ProgressDialogFragment extends DialogFragment implements MessageDialog.MessageDialogListener {
	public static int STATE_IDLE    = 0;
	public static int STATE_RUNNING = 1;
	public static int STATE_DONE    = 2;
	private final static String TAG = "d";
	private Dialog dialog;
	private View view;
	/**
	 * Gets one FriendItem per user as each image finishes; saved through FriendStore.save once no
	 * users are pending.
	 */
	private FriendStore friendList = new FriendStore();
	/**
	 * Users whose images are still pending; set by onUsersLoaded and shrunk by loadCallback.
	 */
	private List<MCare.User> users = null;

	private PalStickerCache.ImageLoadTask.ImageLoadListener loadCallback = new PalStickerCache.ImageLoadTask.ImageLoadListener() {
		@Override
		public void onImageResult(long uid, Bitmap image, String path, int error) {
			// Locks on the list itself; onUsersLoaded sets users before the first load starts, so
			// it is non-null here.
			synchronized(users) {
				for (int ui = 0; ui < users.size(); ui++) {
					MCare.User user = users.get(ui);
					// Matches the finished load by uid; if no pending user matches, the code below
					// still starts a load for the head of the list.
					if (user.uid == uid) {
						FriendItem f = FriendStore.fromUser(user);
						// A failed load keeps the friend but clears its picture URL.
						if (error != 0) {
							f.userPicUrl = "";
						}
						friendList.add(f);
						if (ui == 0) //this means the first icon is ready
							friendList.setFocus(0);
						users.remove(user);
						break;
					}
				}

				// The next load always takes the head of the list: with three users, after the
				// first result two remain and users.get(0) is the former second user.
				if (users.size() > 0) {
					MCare.User user = users.get(0);
					PalStickerCache.ImageLoadTask task = new PalStickerCache.ImageLoadTask(getActivity(), user.uid, null, loadCallback);
					// From API 11, executeOnExecutor runs loads on the thread pool; older versions
					// use plain execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.thumbUrl);
					} else {
						task.execute(user.thumbUrl);
					}
				} else { //all done
					//save config values
					FragmentActivity activity = getActivity();
					if (activity != null) {
						FriendStore.save(activity, friendList);
					}
					// Result 0 is reported only after every user's image, failed or not, has been
					// handled.
					dismissWithResult(0);
				}
			}
		}
	};

	/**
	 * setCancelable(false) stops back presses and outside taps from closing it, so only
	 * dismissWithResult closes it.
	 */
	public static ProgressDialogFragment newInstance(){
		ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		frag.setCancelable(false);
		return frag;
	}

	/**
	 * The parent fragment takes precedence over the activity; the dialog is dismissed even when
	 * neither implements the listener.
	 */
	private void dismissWithResult(int result) {
		Fragment frag = getParentFragment();
		if (frag instanceof ProgressDialogListener) {
			((ProgressDialogListener) frag).onProgressResult(result);
		} else {
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof ProgressDialogListener) {
				((ProgressDialogListener) activity).onProgressResult(result);
			}
		}
		dialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When an arguments bundle exists, its "message" entry replaces this default; showMessage
		// leaves the view unchanged if that entry is null or empty.
		String message = getActivity().getString(2131559126);

		Bundle args = getArguments();
		if (args != null) {
			message = args.getString("message");
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(2131361844, null);

		dialog = new Dialog(getActivity(), 2131624107);
		dialog.setTitle(null);
		dialog.setContentView(view);

		ImageView iv = (ImageView)view.findViewById(2131231100);
		// The image's background must be an AnimationDrawable; start begins its frame animation.
		AnimationDrawable drawable = (AnimationDrawable)iv.getBackground();
		drawable.start();

		showMessage(message);
		CaredUserManager mgr = CaredUserManager.getInstance();
		mgr.open(getContext());
		mgr.setCallback(userListCallback);
		// Loading starts as soon as the dialog is built, and results arrive through
		// userListCallback.
		mgr.reloadAll(true);
		return dialog;
	}

	@Override
	public void onNegative(int requestId) {
	}

	@Override
	public void onPositive(int requestId) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CaredUserManager mgr = CaredUserManager.getInstance();
		// Removing the callback first stops late user-list results from reaching a destroyed
		// fragment.
		mgr.removeCallback(userListCallback);
		// Pairs with open in onCreateDialog.
		mgr.closeOnce();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void showMessage(String message) {
		// A null or empty message leaves the message view as laid out.
		if (message != null && message.length() > 0) {
			view.findViewById(R.id.message).setVisibility(View.VISIBLE);
			TextView tv = (TextView) view.findViewById(R.id.message);
			tv.setText(message);
			tv.invalidate();
		}
	}

	public interface ProgressDialogListener{
		public void onProgressResult(int result);
	}

	private final MCare.CareListener userListCallback = new MCare.CareListenerAdapter() {
		@Override
		public void onUsersLoaded(List<MCare.User> l, ApiError err) {
			int result = 0;
			// A non-null err ends the dialog with err.code; an empty list ends it with 0 and saves
			// nothing.
			if (err == null) {
				users = l;
				if (users.size() > 0) { //start download the first friend icon
					MCare.User user = users.get(0);
					PalStickerCache.ImageLoadTask task = new PalStickerCache.ImageLoadTask(getContext(), user.uid, null, loadCallback);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.thumbUrl);
					} else {
						task.execute(user.thumbUrl);
					}
					// Returns without dismissing; loadCallback closes the dialog once the last
					// image is handled.
					return;
				}
			} else {
				result = err.code;
			}
			dismissWithResult(result);
		}

		@Override
		public void onDeviceEvent(MCare.User user, BleDevice bleDevice, int batteryLevel) {
		}
	};
}
