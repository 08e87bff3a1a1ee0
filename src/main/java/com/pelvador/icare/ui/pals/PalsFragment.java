/*
 * Drives an account settings screen: it loads the stored account, shapes the layout by account
 * type, and lets the user edit name, email, emergency contact and avatar, link a social account,
 * log out or delete the account. Most dialogs are child fragments that are shown only when no
 * fragment with their tag exists, and each reports back through one of the listener callbacks
 * keyed by a request ID. Server work runs in RequestProgressDialog, whose results reach onResult2,
 * which updates AccountStore and the views. Requests raised while not resumed are parked and
 * replayed by onResume, and temp photo paths survive recreation through the saved-state bundle.
 */
package com.pelvador.icare.ui.pals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.ui.InputDialogFragment;
import com.pelvador.icare.ui.ListDialogFragment;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.log.Logger;

import java.io.File;
import java.util.List;

public class PalsFragment extends Fragment implements
        MessageDialog.MessageDialogListener,
        InputDialogFragment.InputListener,
        ListDialogFragment.ListDialogListener,
        PasswordDialogFragment.Callback,
        FacebookShareDialog.ResultCallback,
        RequestProgressDialog.ResultCallback,
        SnsLoginDialogFragment.ResultCallback
{
    private static final String TAG = "i";

    /**
     * Inflated layout. The touch listener and setupDefaultLayout look up views through it, so
     * onCreateView must set it before either of them runs.
     */
    private View rootView;
    /**
     * Bound only for account types 1 and 4. For type 4 it shows the account tag followed by
     * savedEmail, and onResult2 rebuilds it after a profile update.
     */
    private TextView accountText;
    private TextView nameText;
    private TextView footerText;
    private ImageView photoView;
    /**
     * Bound only for account types 1 and 4. Type 1 shows the stored email here, and type 4 shows
     * the status message.
     */
    private TextView statusText;

    /**
     * Each box mirrors one bit of the account's detailFlags through updateCheckBoxes, which does
     * nothing while flagCheckBox2 is null.
     */
    private CheckBox flagCheckBox2;
    private CheckBox flagCheckBox16;
    private CheckBox flagCheckBox4;
    private CheckBox flagCheckBox8;

    private Button actionButton;
    private View passwordRow;
    private View emailRow;
    private View avatarRow;
    private View logoutRow;

    /**
     * Working copy of the stored account. It is loaded in onCreateView and reloaded before profile
     * and link results are merged into it. Changes reach storage only through AccountStore.save.
     */
    private AccountStore accountSettings;

    /**
     * Camera capture target. It stays empty until launchCamera runs, and it is deleted after an
     * upload finishes or when a picker returns without success.
     */
    private String tmpPicFile = "";
    /**
     * Crop output path, reassigned by each cropImage call. The same path is later rewritten as the
     * processed JPEG and passed to the upload request.
     */
    private String tmpCropFile = "";
    /**
     * Action bar title. The fragment argument overrides a saved value, and onResume falls back to
     * a string resource when the title is null or empty.
     */
    private String title = "";

    /**
     * True between onResume and onPause. showFitnessPalsRequest shows its dialog only while this
     * is set, and otherwise parks the request.
     */
    private boolean resumed;
    /**
     * Request parked while not resumed, kept together with its data array. It starts at -1,
     * onResume replays it only when it exceeds REQ_NONE, and then resets it to REQ_NONE.
     */
    private int waitingRequestId = -1;
    private String[] waitingRequestData;

    /**
     * Shared by the tappable rows. On ACTION_DOWN it clears the pressed state of every other
     * listed view, so only the touched one looks pressed. It returns false so the view still gets
     * its click.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // An ID missing from the inflated layout makes findViewById return null, and the loop
            // below skips it.
            int[] targetView = {
                    R.id.btn_change_apple,          // 0
                    R.id.pals_row_reset_password,   // 1
                    R.id.pals_row_email,            // 2
                    R.id.row_avatar,                // 3
                    R.id.btn_logout,                // 4
                    R.id.pals_image,                // 5
                    R.id.pals_name,                 // 6
                    R.id.goggle_bind_layout,        // 7
                    R.id.facebook_bind_layout       // 8
            };

            // Masking removes the pointer-index bits so that they don't affect the ACTION_DOWN
            // comparison.
            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            if (action != MotionEvent.ACTION_DOWN) {
                return false;
            }

            for (int i = 0; i < targetView.length; i++) {
                View anotherView = rootView.findViewById(targetView[i]);
                // Comparing with v leaves the touched view's own pressed state alone.
                if (anotherView != v && anotherView != null) {
                    DensityUtil.resetPressedState(anotherView);
                }
            }

            return false;
        }
    };

    /**
     * All message dialogs share the DIALOG_MSG tag, so a call made while one is showing is
     * silently dropped. requestId is the value onPositive and onNegative switch on. A dialog
     * without a cancel button is also made non-cancelable, so the user must press OK. The
     * link-success messages (IDs 1 and 5) rely on this to reach onPositive.
     */
    private void showMessageDialog(int requestId, int icon, String message, boolean hasCancelButton)
    {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog frag = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");

        if (frag == null){
            frag = MessageDialog.newInstance(
                    requestId,                                      // Request ID
                    icon,                                           // Icon
                    getString(R.string.title_pals_settings),        // Title
                    message,                                        // Message
                    getString(android.R.string.ok),                 // Positive button
                    hasCancelButton ? getString(android.R.string.cancel) : null);     // Negative button

            frag.setCancelable(hasCancelButton);
            frag.show(fm, "DIALOG_MSG");
        }
    }

    /**
     * While resumed, starts a RequestProgressDialog for reqId, or drops the request if a
     * DIALOG_FITNESS_PALS_REQUEST fragment already exists. While not resumed, it overwrites the
     * parked request, so only the latest one is kept for onResume.
     */
    private void showFitnessPalsRequest(int reqId, String[] reqData)
    {
        if (resumed) {
            FragmentManager fm = getChildFragmentManager();
            Fragment fpr = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");

            if (fpr == null) {
                RequestProgressDialog dlg = RequestProgressDialog.newInstance(reqId, reqData);
                dlg.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
            }
        } else {
            // Store for later processing when resumed
            waitingRequestId = reqId;
            waitingRequestData = reqData;
        }
    }

    /**
     * Starts a square 1:1 crop of uri with request code 304 and writes the result to a fresh
     * tmpCropFile. From API 23 the output goes through the app's FileProvider, and each activity
     * that resolves the crop intent gets write access to it. A failure to start the activity is
     * swallowed. Exceptions thrown earlier, such as from FileProvider.getUriForFile, propagate to
     * the caller's try block.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputFormat", "JPEG");
        // With EXTRA_OUTPUT set below, return-data false asks the cropper to write the image to
        // the output URI instead of returning it inside the result intent.
        intent.putExtra("return-data", false);
        tmpCropFile = PalStickerCache.getTempFilePath(getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        File photoFile = new File(tmpCropFile);

        Uri pictureUri = Uri.fromFile(photoFile);
        if (Build.VERSION.SDK_INT >= 23) {
            pictureUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.icare.provider", photoFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Each resolving package gets an explicit grant. The grant covers write access only,
            // while the intent flags carry both read and write.
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

        try {
            startActivityForResult(intent, 304);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a profile update that keeps the stored emergency contact unchanged. Pass "" for name
     * or email, Gender.UNKNOWN for gender and -1 for the flag to leave those fields as they are,
     * which the REQ_UPDATE_PROFILE branch of onResult2 checks for. An empty stored emergency email
     * is replaced by the value from DeviceInfo.getInfo.
     */
    private void updateProfile(String newName, XorMask.Gender newGender, String newEmail, int newFlag) {
        showUpdateProfileDialog(newName, newGender, newEmail, newFlag, accountSettings.emergencyName, accountSettings.emergencyRelation, accountSettings.emergencyPhone,
                accountSettings.emergencyEmail.isEmpty() ? DeviceInfo.getInfo(getContext()) : accountSettings.emergencyEmail);
    }

    /**
     * Packs eight fields in a fixed order: name, gender, Base64 email, flag, then emergency name,
     * relation, phone and email. It runs REQ_UPDATE_PROFILE under its own tag, so a second update
     * is dropped while one is in progress. Example: renaming to Ann puts "Ann" at index 0,
     * String.valueOf(UNKNOWN) at index 1 and "-1" at index 3, with the current emergency values at
     * indices 4 to 7.
     */
    private void showUpdateProfileDialog(
            String newName, XorMask.Gender newGender, String newEmail, int newFlag,
            String newEmergencyName, String newEmergencyRelation, String newEmergencyPhone, String newEmergencyEmail) {

        String[] ary = new String[8];
        ary[0] = newName;
        ary[1] = String.valueOf(newGender);
        ary[2] = UiUtils.encodeBase64(newEmail);   // The email is sent Base64 encoded
        ary[3] = String.valueOf(newFlag);
        ary[4] = newEmergencyName;
        ary[5] = newEmergencyRelation;
        ary[6] = newEmergencyPhone;
        ary[7] = newEmergencyEmail;

        FragmentManager fm = getChildFragmentManager();
        Fragment fpr = fm.findFragmentByTag("DIALOG_UPDATE_PROFILE");

        if (fpr == null) {
            RequestProgressDialog dlg = RequestProgressDialog.newInstance(RequestProgressDialog.REQ_UPDATE_PROFILE, ary);
            dlg.show(fm, "DIALOG_UPDATE_PROFILE");
        }
    }

    /**
     * Keeps the title in the fragment arguments so it is restored with the fragment. onCreate
     * reads it back under the "title" key.
     */
    public static PalsFragment newInstance(String title) {
        PalsFragment f = new PalsFragment();
        Bundle arg = new Bundle();
        arg.putString("title", title);
        f.setArguments(arg);
        return f;
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Layout for account types other than 1 and 4. It also runs again when onPositive gets ID 5
     * after a quick link. It shows the action layout with the Facebook icon for type 2 or the
     * Google+ icon for type 3. The email row becomes a read-only label showing the stored email,
     * or, when that is empty, a type-specific notice that an email is required. The Facebook row,
     * email arrow and platinum views are hidden.
     */
    private void setupDefaultLayout() {
        View viewShowOnFacebook = rootView.findViewById(R.id.pals_row_facebook);
        viewShowOnFacebook.setVisibility(View.GONE);

        View actionLayout = rootView.findViewById(R.id.action_layout);
        actionLayout.setVisibility(View.VISIBLE);

        ImageView actionIcon = (ImageView)rootView.findViewById(R.id.pals_action_icon);
        if (accountSettings.accountType == 2) {
            actionIcon.setImageResource(R.drawable.modern_social_facebook_circle_color);
        }
        else if (accountSettings.accountType == 3) {
            actionIcon.setImageResource(R.drawable.google_plus_circle);
        }

        emailRow = rootView.findViewById(R.id.pals_row_email);
        emailRow.setEnabled(false);
        TextView row2 = (TextView)rootView.findViewById(R.id.pals_row2_text);
        if (!accountSettings.email.isEmpty()) {
            emailRow.setEnabled(false);
            row2.setTextColor(getActivity().getResources().getColor(R.color.list_text_color_primary));
            row2.setText(accountSettings.email);
        }
        else if (accountSettings.accountType == 3) {
            row2.setText(getString(R.string.account_requires_email_google));
        }
        else if (accountSettings.accountType == 2) {
            row2.setText(getString(R.string.account_requires_email_facebook));
        }

        ImageView arrow = (ImageView)rootView.findViewById(R.id.pals_email_arrow);
        arrow.setVisibility(View.INVISIBLE);

        View platinumLayout = rootView.findViewById(R.id.pals_layout_platinum);
        platinumLayout.setVisibility(View.GONE);
        TextView platinumText = (TextView)rootView.findViewById(R.id.pals_platinum_text);
        platinumText.setVisibility(View.INVISIBLE);
    }

    /**
     * Item indices in the picture menu. onItemSelected opens the camera for index 0 and the
     * gallery for index 1.
     */
    private static final int MENU_ID_UPLOAD = 0;
    private static final int MENU_ID_DELETE = 1;

    /**
     * Reads labels and icon resource IDs from two parallel arrays and shows them in a list dialog
     * with request ID 0, which onItemSelected dispatches on. An icon entry that is not a resource
     * yields 0.
     */
    private void showOptionMenu() {
        String[] items = this.getResources().getStringArray(R.array.pals_pictrue_menu);
        TypedArray iconTypedArray = this.getResources().obtainTypedArray(R.array.pals_pictrue_menu_icon);
        int[] icons =  new int[iconTypedArray.length()];
        for (int i = 0; i < iconTypedArray.length(); i++){
            icons[i]  = iconTypedArray.getResourceId(i, 0);
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment frag = fm.findFragmentByTag("OPTION_MENU");
        if (frag == null) {
            ListDialogFragment listDialog = ListDialogFragment.newInstance(0, null, items, icons, false);
            listDialog.show(fm, "OPTION_MENU");
        }
    }

    /**
     * Each box mirrors one bit of flags. Example: flags 0x12 is 0x10 | 0x02, so it checks
     * flagCheckBox2 and flagCheckBox16 and clears flagCheckBox4 and flagCheckBox8.
     */
    private void updateCheckBoxes(int flags) {
        if (flagCheckBox2 == null) {
            return;
        }

        flagCheckBox2.setChecked((flags & 0x02) == 0x02);
        flagCheckBox16.setChecked((flags & 0x10) == 0x10);
        flagCheckBox4.setChecked((flags & 0x04) == 0x04);
        flagCheckBox8.setChecked((flags & 0x08) == 0x08);
    }

    private void showPhotoSticker(String photoFilePath)
    {
        // Post process
        Bitmap sticker = UiUtils.decodeSampledBitmapFromFile(photoFilePath, 256, 256);
        if (sticker != null) {
            photoView.setImageBitmap(sticker);

            // Save for later use
            AccountStore as = AccountStore.load(getActivity());
            PalStickerCache.saveStickerBitmap(getActivity(), sticker, as.userId, false);
        } else {
            Toast.makeText(getActivity(), "Failed to create photo sticker", Toast.LENGTH_SHORT).show();
        }
    }

    // Edit change password
    private void showEditPassword() {
        // The entered text comes back through onPasswordEntered. setCancelable still takes effect
        // after show, because the dialog itself is built later, when the fragment transaction
        // runs.
        FragmentManager fm = getChildFragmentManager();
        Fragment frag = fm.findFragmentByTag("EDIT_PWD");

        if (frag == null) {
            PasswordDialogFragment dialog = PasswordDialogFragment.newInstance();

            dialog.show(fm, "EDIT_PWD");
            dialog.setCancelable(true);
        }
    }

    // Link to Google account
    private void showLinkGoogle() {
        // The SNS login dialog reports back through onResult with REQ_ABOUT_ME.
        FragmentManager fm = getChildFragmentManager();
        Fragment frag = fm.findFragmentByTag("LINK_GOOGLE");

        if (frag == null) {
            SnsLoginDialogFragment dialog = SnsLoginDialogFragment.newInstance(SnsLoginDialogFragment.REQ_ABOUT_ME);

            dialog.show(fm, "LINK_GOOGLE");
        }
    }

    // Link to Facebook account
    private void showLinkFacebook() {
        // The Facebook dialog reports back through onResult3 with REQ_ABOUT_ME.
        FragmentManager fm = getChildFragmentManager();
        Fragment frag = fm.findFragmentByTag("LINK_FACEKBOOK");

        if (frag == null) {
            FacebookShareDialog dialog = FacebookShareDialog.newInstance(FacebookShareDialog.REQ_ABOUT_ME, "");
            dialog.show(fm, "LINK_FACEKBOOK");
        }
    }

    /**
     * Dispatches on message IDs. 1 comes after a successful bind, 2 from the logout row's
     * confirmation, 3 and 4 from the Google and Facebook link rows, and 5 after a successful quick
     * link.
     */
    @Override
    public void onPositive(int reqId) {
        if (reqId == 1)
        {
            // The stored account is reset and the token cleared before the host activity closes.
            AccountStore.reset(getActivity(), true);
            NetAccessToken.save(null);
            getActivity().finish();
        }
        else if (reqId == 2)
        {
            // Runs the delete-account request, which is parked if the fragment is not resumed. Its
            // result is handled in onResult2.
            showFitnessPalsRequest(RequestProgressDialog.REQ_DELETE_ACCOUNT, null);
        }
        else if (reqId == 3)
        {
            // Link Google account
            showLinkGoogle();
        }
        else if (reqId == 4)
        {
            // Link Facebook account
            showLinkFacebook();
        }
        else if (reqId == 5)
        {
            // Reset layout after a quick account linked
            setupDefaultLayout();
        }
    }

    /**
     * Facebook login for a quick link. On success the Facebook user ID is sent as
     * REQ_THIRD_PARTY_LINK with provider code fb. The Google path uses the same tag, so only one
     * link request runs at a time.
     */
    @Override
    public void onResult3(int reqId, int resultCode, Object data) {
        if (reqId == FacebookShareDialog.REQ_ABOUT_ME) {
            if (resultCode == FacebookShareDialog.RESULT_OK) {
                // The cast relies on the Facebook dialog returning a PersonResponse with
                // RESULT_OK.
                SnsRequest.PersonResponse result = (SnsRequest.PersonResponse) data;

                String reqData[] = {"fb", String.valueOf(result.person.userId)};
                FragmentManager fm = getChildFragmentManager();
                Fragment requestDialog = fm.findFragmentByTag("FP_REQUEST_ID_3RD_LINK_QUICK_ACC");

                if (requestDialog == null) {
                    requestDialog = RequestProgressDialog.newInstance(RequestProgressDialog.REQ_THIRD_PARTY_LINK, reqData);
                    ((RequestProgressDialog)requestDialog).show(fm, "FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
                }
            }
        }

    }

    /**
     * Handles the picture menu (request ID 0). On API 23 and above, a missing permission is
     * requested first, with code 110 for the camera or 107 for storage, and
     * onRequestPermissionsResult launches the picker once it is granted. Older releases launch it
     * directly.
     */
    @Override
    public void onItemSelected(int reqId, int which, String tag) {
        if (reqId == 0) {
            switch (which) {
                case MENU_ID_UPLOAD: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 110);
                    } else {
                        launchCamera();
                    }
                    break;
                }
                case MENU_ID_DELETE: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 107);
                    } else {
                        launchGallery();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Routes input dialogs by request ID: 0 name, 1 status, 2 email, 3 to 5 emergency name,
     * relation and phone. Input equal to the stored value sends nothing. Each emergency edit
     * resends all four emergency fields with only the edited one replaced. The blank name, UNKNOWN
     * gender, empty email and -1 flag leave the main profile untouched.
     */
    @Override
    public void onSubmitted(int reqId, String input) {
        if (reqId == 0) {
            // Edit name
            if (accountSettings.userName.equals(input)) {
                // Same, do nothing
            } else {
                updateProfile(input, XorMask.Gender.UNKNOWN, "", -1);
            }
        }
        else if (reqId == 1) {
            // Edit status message
            if (accountSettings.accountType != 1) {
                // The status text is only changed on screen. No request is sent and nothing is
                // stored.
                statusText.setText(input);
            }
        }
        else if (reqId == 2) {
            // Edit email
            if (accountSettings.accountType == 1
                    || accountSettings.accountType == 4) {
                // Email edits are applied only for account types 1 and 4.
                updateProfile("", XorMask.Gender.UNKNOWN, input, -1);
            }
        }
        else if (reqId == 3) {
            // Edit emergency contact name
            if (accountSettings.emergencyName.equals(input)) {
                // Same, do nothing
            } else {
                showUpdateProfileDialog(
                        "", XorMask.Gender.UNKNOWN, "", -1,
                        input, accountSettings.emergencyRelation, accountSettings.emergencyPhone,
                        accountSettings.emergencyEmail.isEmpty() ? DeviceInfo.getInfo(getContext()) : accountSettings.emergencyEmail);
            }
        }
        else if (reqId == 4) {
            // Edit emergency contact relation
            if (accountSettings.emergencyRelation.equals(input)) {
                // Same, do nothing
            } else {
                showUpdateProfileDialog(
                        "", XorMask.Gender.UNKNOWN, "", -1,
                        accountSettings.emergencyName, input, accountSettings.emergencyPhone,
                        accountSettings.emergencyEmail.isEmpty() ? DeviceInfo.getInfo(getContext()) : accountSettings.emergencyEmail);
            }
        }
        else if (reqId == 5) {
            // Edit emergency contact phone
            if (accountSettings.emergencyPhone.equals(input)) {
                // Same, do nothing
            } else {
                showUpdateProfileDialog(
                        "", XorMask.Gender.UNKNOWN, "", -1,
                        accountSettings.emergencyName, accountSettings.emergencyRelation, input,
                        accountSettings.emergencyEmail.isEmpty() ? DeviceInfo.getInfo(getContext()) : accountSettings.emergencyEmail);
            }
        }
    }

    @Override
    public void onPasswordEntered(String newName) {
        // For account types 1 and 4, the entered text is passed to updateProfile in the email
        // position, so it is sent Base64 encoded in slot 2 of the request. Other account types
        // ignore it.
        if (accountSettings.accountType == 1 || accountSettings.accountType == 4) {
            updateProfile("", XorMask.Gender.UNKNOWN, newName, -1);
        }
    }

    @Override
    public void onCancelled(int reqId) {
    }

    @Override
    public void onCancelled(int reqId, String tag) {
        // Do nothing
    }

    @Override
    public void onNegative(int reqId) {
        // Do nothing
    }

    @Override
    public void onResult2(int reqId, int resultCode, Object data) {
        // On success, the linked Google or Facebook session is signed out and the terms-agreement
        // preference is cleared. The token is then cleared and the activity finishes. A failed
        // logout always keeps the page open. A failed delete keeps it open only for
        // RESULT_NO_NETWORK. For example, a delete that fails with any other code still clears the
        // token and closes.
        if (reqId == RequestProgressDialog.REQ_LOGOUT || reqId == RequestProgressDialog.REQ_DELETE_ACCOUNT)
        {
            if (resultCode == RequestProgressDialog.RESULT_OK)
            {
                // Sign out from the linked social network
                if (accountSettings.accountType == 3) {
                    SnsProvider.getProvider(SnsType.GOOGLE).getLoginHandler().logout(getActivity());
                }
                else if (accountSettings.accountType == 2) {
                    SnsProvider.getProvider(SnsType.FACEBOOK).getLoginHandler().logout(getActivity());
                }

                // commit writes synchronously, so the cleared flag is stored before finish runs.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
            }
            else if (reqId != RequestProgressDialog.REQ_DELETE_ACCOUNT || resultCode == RequestProgressDialog.RESULT_NO_NETWORK) {
                // Failed logout, or account deletion without network: keep this page open
                return;
            }

            // Clear the current access token
            NetAccessToken.save(null);

            // Exit activity
            getActivity().finish();
            return;
        }
        else if (reqId == RequestProgressDialog.REQ_UPDATE_PROFILE)
        {
            // Profile update request is completed
            accountSettings = AccountStore.load(getActivity());

            if (resultCode == RequestProgressDialog.RESULT_OK)
            {
                // Read with the request layout: 0 name, 1 gender code, 2 Base64 email, 3 flag.
                // Empty, UNKNOWN and -1 each mean unchanged.
                String[] values = (String[])data;

                // When name is changed
                if (!TextUtils.isEmpty(values[0])) {
                    nameText.setText(values[0]);
                    accountSettings.userName = values[0];
                }

                // When gender is changed
                if (XorMask.Gender.fromCode(values[1]) != XorMask.Gender.UNKNOWN) {
                    accountSettings.gender = PalStickerCache.genderToInt(XorMask.Gender.fromCode(values[1]));
                }

                // When email is changed
                if (!TextUtils.isEmpty(values[2])) {
                    // The encoded form goes to encodedName. Only type 4 also keeps the decoded
                    // address in savedEmail, which the account label shows.
                    accountSettings.encodedName = values[2];
                    if (accountSettings.accountType == 4) {
                        accountSettings.savedEmail = UiUtils.decodeBase64(values[2]);
                    }
                }

                // When the flags are changed
                int flag = Integer.valueOf(values[3]);
                if (flag != -1) {
                    accountSettings.detailFlags = flag;
                    updateCheckBoxes(flag);
                }

                // Refresh the account label
                if (accountSettings.accountType == 4) {
                    String powered = String.format("%s %s", getString(R.string.account_tag), accountSettings.savedEmail);
                    accountText.setText(powered);
                }

                AccountStore.save(getActivity(), accountSettings);
                Toast.makeText(getActivity(), getString(R.string.update_profile_successfully), Toast.LENGTH_SHORT).show();
                return;
            }

            // Any non-OK result resets the boxes to the stored flags.
            updateCheckBoxes(accountSettings.detailFlags);
            return;
        }
        else if (reqId == RequestProgressDialog.REQ_UPDATE_USER_PIC)
        {
            // Return from web access
            if (resultCode == RequestProgressDialog.RESULT_OK) {
                // The sticker is read from tmpCropFile before the cleanup below deletes it.
                showPhotoSticker(tmpCropFile);
                Toast.makeText(getActivity(), getString(R.string.update_profile_successfully), Toast.LENGTH_SHORT).show();

                String[] values = (String[])data;
                AccountStore as = AccountStore.load(getContext());
                as.avatarUrl = values[0]; // Photo file name
                AccountStore.save(getContext(), as);
            }

            // Delete temp file
            try {
                File file = new File(tmpPicFile);
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }

            try {
                File file = new File(tmpCropFile);
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
            return;
        }
        else if (reqId == RequestProgressDialog.REQ_THIRD_PARTY_BIND)
        {
            // Third party binding process is completed
            if (resultCode == RequestProgressDialog.RESULT_OK)
            {
                String[] values = (String[])data;
                String message = getString(R.string.account_login_link_succeed);

                AccountStore as = AccountStore.load(getActivity());
                // A successful bind switches the stored account to type 1 with the returned email.
                // The non-cancelable message with ID 1 then makes onPositive reset the account and
                // close the activity.
                as.accountType = 1;
                as.email = values[0];
                AccountStore.save(getActivity(), as);

                showMessageDialog(1, R.drawable.hline, message, false);
            }
        }
        else if (reqId == RequestProgressDialog.REQ_THIRD_PARTY_LINK)
        {
            // Third party quick binding process is completed
            if (resultCode == RequestProgressDialog.RESULT_OK)
            {
                String[] values = (String[])data;
                String message = getString(R.string.account_link_succeed);

                accountSettings = AccountStore.load(getActivity());
                // The provider code picks the type: "google" in any case gives 3, and any other
                // value gives 2. The type and SNS ID are saved, and message ID 5 makes onPositive
                // rebuild the default layout.
                accountSettings.accountType = (values[0].equalsIgnoreCase("google")) ? 3 : 2;
                accountSettings.snsId = values[1];
                AccountStore.save(getActivity(), accountSettings);

                showMessageDialog(5, R.drawable.hline, message, false);
            }
        }
    }

    @Override
    public void onResult(int reqId, int resultCode, Object data) {
        // Google login for a quick link. On success the Google user ID is sent as
        // REQ_THIRD_PARTY_LINK with provider code google, under the tag the Facebook path also
        // uses.
        if (reqId == SnsLoginDialogFragment.REQ_ABOUT_ME) {
            if (resultCode == SnsLoginDialogFragment.RESULT_OK) {
                SnsRequest.PersonResponse result = (SnsRequest.PersonResponse) data;

                String reqData[] = {"google", String.valueOf(result.person.userId)};
                FragmentManager fm = getChildFragmentManager();
                Fragment requestDialog = fm.findFragmentByTag("FP_REQUEST_ID_3RD_LINK_QUICK_ACC");

                if (requestDialog == null) {
                    requestDialog = RequestProgressDialog.newInstance(RequestProgressDialog.REQ_THIRD_PARTY_LINK, reqData);
                    ((RequestProgressDialog)requestDialog).show(fm, "FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
                }
            }
        }
    }


    /**
     * Captures a photo into a new tmpPicFile with request code 302. From API 23 the target is a
     * FileProvider URI, and each activity that resolves the capture intent gets write access.
     * Older releases pass a plain file URI. Any exception, including a missing camera app, shows
     * the not-supported toast.
     */
    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tmpPicFile = PalStickerCache.getTempFilePath(getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            File photoFile = new File(tmpPicFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri pictureUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.icare.provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            startActivityForResult(intent, 302);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.msg_device_not_support), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the user pick an image; the result comes back with request code 303. A missing picker
     * shows the not-supported toast.
     */
    private void launchGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 303);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.msg_device_not_support), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the avatar pipeline: a capture (302) or a gallery pick (303) goes to cropping, and a
     * finished crop (304) is re-encoded and uploaded. A non-OK result deletes whichever temp files
     * are set. At the end, the result is also passed to every child fragment. Branches that return
     * early skip that step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {  // if the capture or gallery image selection is success
            if (requestCode == 302) {
                // The camera wrote to tmpPicFile, which onCreate restores if the fragment was
                // recreated in the meantime. On API 23 and above it is handed to the cropper
                // through the provider URI.
                File photoFile = new File(tmpPicFile);
                Uri pictureUri = Uri.fromFile(photoFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pictureUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.icare.provider", photoFile);
                }
                try {
                    cropImage(pictureUri);
                    return;
                } catch (Exception e) {
                    String msg = (e != null) ? e.toString() : "";
                    Toast.makeText(getActivity(), "Failed to create photo sticker.\n" + msg, Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == 304) {
                // Loads the crop down-sampled toward 256×256, deletes the file and saves the
                // bitmap as JPEG under the same path.
                Bitmap bitmap = UiUtils.loadOrientedBitmap(tmpCropFile, 256, 256);

                // Delete old file before writing the processed image
                File file = new File(tmpCropFile);
                if (file != null && file.exists()) {
                    file.delete();
                }

                UiUtils.saveBitmapAsJpeg(tmpCropFile, bitmap);

                // Upload to server
                String[] tokens = {tmpCropFile};
                showFitnessPalsRequest(RequestProgressDialog.REQ_UPDATE_USER_PIC, tokens);
                return;
            } else if (requestCode == 303 && data != null && data.getData() != null) {
                Uri selectedImage = data.getData();

                // find PATH of selected image
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Only the first row is read. A null cursor, an empty result or a null column
                // value leaves picturePath null, and the pick is rejected.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                if (picturePath == null) {
                    Toast.makeText(getActivity(), getString(R.string.msg_device_not_support), Toast.LENGTH_SHORT).show();
                    return;
                }

                File photoFile = new File(picturePath);
                Uri uri = Uri.fromFile(photoFile);

                // The picked file is cropped from its own path. Only the crop output goes to
                // tmpCropFile, so the cleanup paths never touch the original.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(getActivity(), "com.pelvador.icare.provider", photoFile);
                }

                try {
                    cropImage(uri);
                    return;
                } catch (Exception e) {
                    String error = String.format("%s", getActivity().getString(R.string.msg_device_not_support));

                    if (e != null)
                        error += "(" + e.toString() + ")";
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
        } else { // not successful
            // delete temporary photo file if there is any
            if (!tmpPicFile.isEmpty()) {
                try {
                    File file = new File(tmpPicFile);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }

            // delete temporary cropped file if there is any
            if (!tmpCropFile.isEmpty()) {
                try {
                    File file = new File(tmpCropFile);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }

        // The list is checked for null before the loop. An exception from one child is swallowed,
        // so the remaining children still receive the result.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the temp paths, the parked request and the title from saved state. The argument
        // title is read afterwards, so it overrides the saved one whenever arguments exist.
        super.onCreate(savedInstanceState);


        if (savedInstanceState != null) {
            // Preserve temporary filename
            tmpPicFile = savedInstanceState.getString("m_tmpPicFile");
            tmpCropFile = savedInstanceState.getString("m_tmpCropFile");

            // Save request info
            waitingRequestId = savedInstanceState.getInt("m_waitReqId");
            waitingRequestData = savedInstanceState.getStringArray("m_waitReqDataAry");

            title = savedInstanceState.getString("title");
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Fragment is shown or removed
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass provides no animation and a transition resource is given, the
        // resource is loaded here. The listener attached to it has empty callbacks.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                });
            }
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.verbose(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the views to the stored account and builds one of three layouts: one for type 1, one
     * for type 4, and setupDefaultLayout for any other type. The root view takes focus, and its
     * key listener returns false, so no key is consumed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's onCreateView
        setHasOptionsMenu(true);

        accountSettings = AccountStore.load(getActivity());

        rootView = inflater.inflate(R.layout.fragment_palsfragment, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        avatarRow = rootView.findViewById(R.id.row_avatar);
        avatarRow.setOnTouchListener(touchListener);
        // Tapping the avatar row sends the logout request with no confirmation. The result arrives
        // in onResult2 under REQ_LOGOUT.
        avatarRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFitnessPalsRequest(RequestProgressDialog.REQ_LOGOUT, null);
            }
        });

        logoutRow = rootView.findViewById(R.id.btn_logout);
        logoutRow.setOnTouchListener(touchListener);
        logoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This confirmation uses ID 2, which onPositive turns into the delete-account
                // request.
                String message = getString(R.string.account_logout_confirm);
                showMessageDialog(2, R.drawable.ic_dialog_confirm, message, true);
            }
        });

        // Button for changing avatar
        photoView = (ImageView)rootView.findViewById(R.id.pals_image);
        photoView.setOnTouchListener(touchListener);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionMenu();
            }
        });

        // Shows the cached sticker for this user, or a default chosen from the stored gender.
        Bitmap sticker = PalStickerCache.loadStickerOrDefault(getActivity(), accountSettings.userId, accountSettings.gender);
        photoView.setImageBitmap(sticker);

        // Name of account
        nameText = (TextView)rootView.findViewById(R.id.pals_name);
        nameText.setOnTouchListener(touchListener);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountStore as = AccountStore.load(getActivity());
                FragmentManager fm = getChildFragmentManager();
                Fragment frag = fm.findFragmentByTag("EDIT_NAME");

                if (frag == null) {
                    // Request ID 0 sends the submitted text to the name branch of onSubmitted. The
                    // current name prefills the field.
                    InputDialogFragment inputDialog = InputDialogFragment.newInstance(0, InputType.TYPE_CLASS_TEXT, getString(R.string.pals_your_name),
                            as.userName, 64, 1, true);
                    inputDialog.show(fm, "EDIT_NAME");
                    inputDialog.setCancelable(true);
                }
            }
        });

        AppAccount.getInstance(getActivity());

        // An empty stored name falls back to the display name from PalStickerCache.
        String name = (TextUtils.isEmpty(accountSettings.userName)) ? PalStickerCache.getPalDisplayName(getActivity()) : accountSettings.userName;
        nameText.setText(name);

        // ID of account
        TextView idText = (TextView)rootView.findViewById(R.id.pals_id);
        idText.setText(String.format("ID: %s", accountSettings.userId));

        // Status message
        if (accountSettings.accountType == 1) {
            // Type 1: the password row opens the password dialog and the status line shows the
            // email. The action button is disabled, and the action layout and policy row are
            // hidden.
            actionButton = (Button) rootView.findViewById(R.id.btn_change_apple);
            statusText = (TextView) rootView.findViewById(R.id.pals_status);

            passwordRow = rootView.findViewById(R.id.pals_row_reset_password);
            passwordRow.setOnTouchListener(touchListener);
            passwordRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditPassword();
                }
            });

            accountText = (TextView) rootView.findViewById(R.id.pals_apple_account);

            // Hide action_layout
            View actionLayout = rootView.findViewById(R.id.action_layout);
            actionLayout.setVisibility(View.GONE);

            statusText.setText(accountSettings.email);
            actionButton.setOnTouchListener(null);
            actionButton.setOnClickListener(null);
            actionButton.setEnabled(false);
            actionButton.setClickable(false);

            View policyRow = rootView.findViewById(R.id.row_policy);
            policyRow.setVisibility(View.GONE);
        }
        else if (accountSettings.accountType == 4) {
            // Type 4: shows the Facebook row, disables the password row and hides its arrow, and
            // labels the account with the tag plus savedEmail. The Google and Facebook bind rows
            // are wired to confirmation dialogs.
            View facebookRow = rootView.findViewById(R.id.pals_row_facebook);
            facebookRow.setVisibility(View.VISIBLE);

            // Tag
            actionButton = (Button) rootView.findViewById(R.id.btn_change_apple);
            statusText = (TextView) rootView.findViewById(R.id.pals_status);

            TextView tag = (TextView) rootView.findViewById(R.id.pals_tag_for_aa_status_message);

            String languageCode = getString(R.string.language_code);
            // Chinese locale codes get a full-width colon after the label, and all other locales
            // get an ASCII colon.
            String format = (languageCode.equalsIgnoreCase("rTW") || languageCode.equalsIgnoreCase("rCN")) ? "%s\uff1a" : "%s:";
            tag.setText(String.format(format, getString(R.string.aa_status_msg)));

            // Reset password, disabled and hide tool
            passwordRow = rootView.findViewById(R.id.pals_row_reset_password);
            passwordRow.setOnTouchListener(touchListener);
            passwordRow.setOnClickListener(null);
            passwordRow.setClickable(false);
            passwordRow.setEnabled(false);
            ImageView arrow = (ImageView)rootView.findViewById(R.id.pals_password_arrow);
            arrow.setVisibility(View.GONE);
            accountText = (TextView) rootView.findViewById(R.id.pals_apple_account);

            String powered = String.format("%s %s", getString(R.string.account_tag), accountSettings.savedEmail);
            accountText.setText(powered);

            // Hide action_layout
            View actionLayout = rootView.findViewById(R.id.action_layout);
            actionLayout.setVisibility(View.GONE);

            statusText.setText(accountSettings.statusMessage);
            actionButton.setOnTouchListener(null);
            actionButton.setOnClickListener(null);
            actionButton.setEnabled(false);
            actionButton.setClickable(false);

            View policyRow = rootView.findViewById(R.id.row_policy);
            policyRow.setVisibility(View.GONE);

            // The Google and Facebook rows ask for confirmation with IDs 3 and 4. onPositive then
            // opens the matching login dialog.
            LinearLayout googleLayout = (LinearLayout) rootView.findViewById(R.id.goggle_bind_layout);
            googleLayout.setOnTouchListener(touchListener);
            googleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bind to Google account
                    String message = String.format(getString(R.string.dialog_account_link_request_api_confirm), "Google");
                    showMessageDialog(3, R.drawable.ic_dialog_confirm, message, true);
                }
            });

            LinearLayout facebookLayout = (LinearLayout) rootView.findViewById(R.id.facebook_bind_layout);
            facebookLayout.setOnTouchListener(touchListener);
            facebookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bind to Facebook account
                    String message = String.format(getString(R.string.dialog_account_link_request_api_confirm), "Facebook");
                    showMessageDialog(4, R.drawable.ic_dialog_confirm, message, true);
                }
            });
        }
        else {
            setupDefaultLayout();
        }

        DeviceInfo.getInfo(getContext());
        footerText = (TextView) rootView.findViewById(R.id.pals_footer);
        footerText.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here, so every selection goes on to the superclass.
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared so that requests raised while paused, such as the upload after cropping, are
        // parked for onResume.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles codes 110 (camera) and 107 (storage). A granted permission launches the matching
        // picker. A denial for which shouldShowRequestPermissionRationale returns false, as after
        // the user chose not to be asked again, shows the settings dialog. Any other denial does
        // nothing.
        if (grantResults.length <= 0) {
            // The permission request was interrupted, do nothing
            return;
        }
        if (requestCode == 110) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // show the dialog to open the settings
                    new PermissionRationaleDialog().show(getChildFragmentManager(), "ASK_PERMISSION");
                    return;
                }
            }
        } else if (requestCode == 107) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // show the dialog to open the settings
                    new PermissionRationaleDialog().show(getChildFragmentManager(), "ASK_PERMISSION");
                    return;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the replay below. Otherwise showFitnessPalsRequest would park the request
        // again instead of showing it.
        resumed = true;

        String newTitle = "";
        if (title != null && title.length() > 0) {
            newTitle  = title;
        } else {
            newTitle = getString(R.string.title_account_settings);
        }

        // Set action bar title
        ((MAAccountSettingActivity)getActivity()).updateActionBar(true, newTitle);

        // Execute any waiting request
        if (waitingRequestId > RequestProgressDialog.REQ_NONE)
        {
            showFitnessPalsRequest(waitingRequestId, waitingRequestData);
            waitingRequestId = RequestProgressDialog.REQ_NONE;
        }

        // Refresh the current access token
        NetAccessToken tokenMgr = NetAccessToken.getCurrent();
        if (tokenMgr != null) {
            tokenMgr.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store temporary filename
        outState.putString("m_tmpPicFile", tmpPicFile);
        outState.putString("m_tmpCropFile", tmpCropFile);

        // Save request info
        outState.putInt("m_waitReqId", waitingRequestId);
        outState.putStringArray("m_waitReqDataAry", waitingRequestData);

        // Save title
        outState.putString("title", title);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * A dialog that asks the user to allow a denied permission in the app settings.
     */
    @SuppressLint("ValidFragment")
    public static class PermissionRationaleDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Context wrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            // Non-cancelable alert whose message names the settings screen through
            // title_pals_settings, so OK is the only way to dismiss it.
            return new AlertDialog.Builder(wrapper).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialog_allow_permission).setMessage(String.format(getString(R.string.error_message_requires_app_permission_change_in_settings), getString(R.string.title_pals_settings))).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // Runtime permissions exist only from API 23, so on older releases OK just
                    // closes the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The "package:" URI opens this app's own details page in system settings.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    }
                }
            }).create();
        }
    }
}
