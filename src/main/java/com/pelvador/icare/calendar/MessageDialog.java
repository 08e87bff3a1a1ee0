/*
 * Shows a yes/no alert whose title, text, button labels and icon come from the arguments bundle
 * filled by newInstance. A click on either button is sent to the parent fragment if it implements
 * MessageDialogListener, otherwise to the hosting activity, together with the message id so one
 * listener can serve several dialogs. Cancelling the dialog reports onNegative to the parent
 * fragment alone. The dismissOnBack flag is written into the saved state and read back when the
 * dialog is rebuilt, defaulting to true.
 */
package com.pelvador.icare.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.icare.ui.UiUtils;

public class MessageDialog extends DialogFragment {
	/**
	 * Set in onCreateDialog; the show listener reads it to find the message view.
	 */
	private AlertDialog dialog;
	/**
	 * Read from the "id" argument and passed unchanged to every listener call.
	 */
	private int messageId;

	private boolean dismissOnBack = true;

	/*
	 * interface for dialog call back
	 */

	public interface MessageDialogListener {
		/**
		 * Receives the id given to newInstance, not a button index.
		 */
		public void onPositive(int messageId);

		public void onNegative(int messageId);
	}

	/**
	 * All values go into the arguments bundle, so they are still there when the framework
	 * re-creates the fragment.
	 */
	public static MessageDialog newInstance(int messageId, int titleIcon, String title, String text, String txtOK, String txtCancel) {
		MessageDialog f = new MessageDialog();

		Bundle args = new Bundle();
		args.putInt("id", messageId);
		args.putInt("titleIcon", titleIcon);
		args.putString("title", title);
		args.putString("message", text);
		args.putString("txtOK", txtOK);
		args.putString("txtCancel", txtCancel);
		f.setArguments(args);

		return f;
	}

	/*
	 * callback functions
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Unlike the button clicks, a cancel does not fall back to the activity; without a
		// listener parent fragment nothing is reported.
		Fragment fragmentParent = getParentFragment();
		if (fragmentParent instanceof MessageDialog.MessageDialogListener) {
			((MessageDialog.MessageDialogListener) fragmentParent).onNegative(messageId);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These defaults are used only when the fragment has no arguments at all.
		String title = "";
		String txtOK = "";
		String txtCancel = "";
		CharSequence message = "";
		boolean linkify = false;
		int iconRes = R.drawable.logo;

		Bundle args = getArguments();
		if (args != null) {
			messageId = args.getInt("id");
			title = args.getString("title");
			message = args.getString("message");
			txtOK = args.getString("txtOK");
			txtCancel = args.getString("txtCancel");
			// Bundle.getInt yields 0 for a missing key, and 0 skips the bitmap decoding below.
			iconRes = args.getInt("titleIcon");
			// newInstance writes no "linkify" key, so dialogs made through it show the message
			// without link spans.
			if (args.containsKey("linkify")) linkify = args.getBoolean("linkify");
		}

		if (savedInstanceState != null) {
			dismissOnBack = savedInstanceState.getBoolean("mBackkeyAsDismiss", true);
		}

		FragmentActivity context = getActivity();
		BitmapDrawable icon = null;
		if (iconRes > 0) {
			try {
				// The decoded bitmap is scaled to fit a square of 48 dp converted to pixels for
				// this screen.
				int limit = (int) DensityUtil.dpToPx(48.0F, getContext());
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconRes);
				bitmap = UiUtils.scaleBitmap(bitmap, limit, limit);
				icon = new BitmapDrawable(getResources(), bitmap);
			} catch (Exception ex) {

			}
		}

		// The linkified copy is always built but used only when linkify is true.
		SpannableString msgLinkify = new SpannableString(message);
		Linkify.addLinks(msgLinkify, Linkify.ALL);
		AlertDialog d = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(linkify ? msgLinkify : message)
				.setPositiveButton(txtOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The parent fragment wins over the activity; if neither implements the
						// listener the click just closes the dialog.
						Object fragmentParent = getParentFragment();
						if (!(fragmentParent instanceof MessageDialog.MessageDialogListener)) {
							fragmentParent = getActivity();
							if (!(fragmentParent instanceof MessageDialog.MessageDialogListener)) return;
						}
						((MessageDialog.MessageDialogListener) fragmentParent).onPositive(messageId);
					}
				})
				.setNegativeButton(txtCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Object fragmentParent = getParentFragment();
						if (!(fragmentParent instanceof MessageDialog.MessageDialogListener)) {
							fragmentParent = getActivity();
							if (!(fragmentParent instanceof MessageDialog.MessageDialogListener)) return;
						}
						((MessageDialog.MessageDialogListener) fragmentParent).onNegative(messageId);
					}
				}
		).create();
		if (icon == null)
			d.setIcon(iconRes);
		else
			d.setIcon(icon);

		dialog = d;
		// The animation is set on the window attributes before the dialog is shown, so it applies
		// to its appearance.
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				try {
					// The message view exists only once the dialog is shown; giving it a link
					// movement method makes any link spans clickable.
					TextView message = (TextView) MessageDialog.this.dialog.findViewById(android.R.id.message);
					if (message != null) {
						message.setMovementMethod(LinkMovementMethod.getInstance());
					}
				} catch (Exception e) {
				}
			}
		});

		return d;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Same key and default that onCreateDialog reads when restoring.
		savedInstanceState.putBoolean("mBackkeyAsDismiss", dismissOnBack);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
