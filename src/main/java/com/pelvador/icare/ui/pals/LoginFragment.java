/*
 * Hosts the login screen: four login routes, the name and e-mail inputs, and a forgot-password
 * request, all run through child dialogs. Every route first stores its number in loginType and
 * checks the terms-of-use preference. If the terms are not yet accepted it shows the terms dialog,
 * and onResult(int, boolean) later reruns the same route. Typed values come back through
 * onSubmitted, keyed by inputType. Server replies arrive in onResult2, which rebuilds the stored
 * AccountStore record and hands control to the host activity. accountInfo is the in-memory copy
 * shared by all callbacks, and it is saved with AccountStore.save after each change.
 */
package com.pelvador.icare.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.calendar.WebPageDialog;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.icare.ui.InputDialogFragment;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

public class LoginFragment extends Fragment implements WebPageDialog.WebPageListener, 
                                                       InputDialogFragment.InputListener, 
                                                       FacebookShareDialog.ResultCallback,
                                                       RequestProgressDialog.ResultCallback,
                                                       SnsLoginDialogFragment.ResultCallback {

    /**
     * Tag passed to Logger in onDestroy.
     */
    private static final String TAG = "g";

    /**
     * Set to the host activity in onCreate. The SNS result callbacks pass it to AccountStore.save
     * and PalStickerCache.saveStickerFile.
     */
    private Context context = null;
    
    /**
     * Builds the fragment with the "activity" argument, which onCreate reads into asActivity. A
     * saved instance state then overrides it with its own copy.
     */
    public static LoginFragment newInstance(boolean asActivity) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        // The key "activity" must match the one read in onCreate, or asActivity falls back to
        // false.
        args.putBoolean("activity", asActivity);
        fragment.setArguments(args);
        
        return fragment;
    }

    private View rootView;
    private ImageButton facebookButton;
    private ImageButton googleButton;
    private Button palsButton;
    private Button submitButton;
    private TextView nameView;
    private TextView emailView;
    private TextView hiddenView;
    /**
     * The account record loaded in onCreate. onResult2 replaces it with a fresh load from
     * AccountStore before applying server data.
     */
    private AccountStore accountInfo;
    /**
     * Records which input dialog is open so onSubmitted knows where to put the text: 0 is the
     * e-mail field, 1 is the name field, and 2 is the forgot-password e-mail. It survives rotation
     * through onSaveInstanceState.
     */
    private int inputType;
    /**
     * Records the last login route (0 and 1 the two social dialogs, 2 e-mail submit, 3 quick
     * login) so the terms callback can repeat it. It is also kept in saved state.
     */
    private int loginType;
    /**
     * When true, a successful login reports RESULT_OK to a hosting MALoginActivity.
     */
    private boolean asActivity;

    /**
     * Opens the name input, prefilled with the current name text. The result arrives in
     * onSubmitted with inputType 1.
     */
    private void showNameDialog() {
        FragmentManager fm = getChildFragmentManager();
        // All input and login dialogs share "SINGLE_TAG", so while one is showing, a second
        // request of any kind is ignored. In that case inputType is left unchanged too.
        if (fm.findFragmentByTag("SINGLE_TAG") == null) {
            InputDialogFragment dialog = InputDialogFragment.newInstance(1, 
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    getString(R.string.m_name), nameView.getText().toString(), 
                    16, 6, true);
            dialog.show(fm, "SINGLE_TAG");
            // Not cancelable, so the dialog closes only through its own submit or cancel
            // callbacks.
            dialog.setCancelable(false);
            
            inputType = 1;
        }
    }
    
    /**
     * mode is stored as inputType: 0 fills the e-mail field, and 2 also starts the forgot-password
     * request once submitted.
     */
    private void showEmailDialog(int mode) {
        String postfixString;
        String appLanguage = getString(R.string.app_language);
        // The label punctuation depends on app_language. For "rTW" or "rCN" (case-insensitive) the
        // full-width colon "：" is used; otherwise ":" is used. onCreateView builds the e-mail
        // label the same way.
        if (appLanguage.equalsIgnoreCase("rTW") || 
               appLanguage.equalsIgnoreCase("rCN")) {
            postfixString = "%s：";
            postfixString = String.format(postfixString, getString(R.string.m_email));
        } else {
            postfixString = "%s:";
            postfixString = String.format(postfixString, getString(R.string.m_email));
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("SINGLE_TAG") == null) {
            InputDialogFragment dialog = InputDialogFragment.newInstance(mode, InputType.TYPE_CLASS_TEXT, 
                    postfixString, emailView.getText().toString(), 
                    64, 3, true);
            dialog.show(fm, "SINGLE_TAG");
            dialog.setCancelable(false);
            
            inputType = mode;
        }
    }

    /**
     * Reads the acceptance flag from the default shared preferences. It is false when the key is
     * absent, so a fresh install always sees the terms first.
     */
    private boolean isTermsAccepted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getBoolean("MA_AGREE_TERM_OF_USED", false);
    }
    
    private void showTermsDialog() {
        String languageKey = getString(R.string.app_language);
        String handlePath = String.format("file:///android_asset/term_of_used/" +
            "term_of_used_iLife_%s.html", languageKey);
        
        FragmentManager fm = getChildFragmentManager();
        // Uses its own tag, separate from "SINGLE_TAG", so the terms page can appear independently
        // of the input dialogs.
        if (fm.findFragmentByTag("DIALOG_TERM_OF_USED") == null) {
            WebPageDialog dialog = WebPageDialog.newInstance(0, getString(R.string.pals_terms), handlePath,
                    "MA_AGREE_TERM_OF_USED");
            dialog.setCancelable(true);
            dialog.show(fm, "DIALOG_TERM_OF_USED");
        }
    }

    /**
     * Route 0. loginType is set before the terms check so a later acceptance reruns this method.
     */
    private void showPalsSelection() {
        loginType = 0;

        if (!isTermsAccepted()) {
            showTermsDialog();
        } else {
            // Called before any login request on every route once the terms are accepted; its
            // return value is discarded.
            PalStickerCache.getPalsDirectory(getContext());

            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("SINGLE_TAG") == null) {
                // The result comes back in onResult3.
                FacebookShareDialog dialog = FacebookShareDialog.newInstance(
                        FacebookShareDialog.REQ_ABOUT_ME, "");
                dialog.show(fm, "SINGLE_TAG");
            }
        }
    }
    
    /**
     * Route 1. It mirrors showPalsSelection but uses SnsLoginDialogFragment, whose result comes
     * back in onResult(int, int, Object).
     */
    private void showGoogleSelection() {
        loginType = 1;

        if (!isTermsAccepted()) {
            showTermsDialog();
        } else {
            PalStickerCache.getPalsDirectory(getContext());

            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("SINGLE_TAG") == null) {
                SnsLoginDialogFragment dialog = SnsLoginDialogFragment.newInstance(
                        SnsLoginDialogFragment.REQ_ABOUT_ME);
                dialog.show(fm, "SINGLE_TAG");
            }
        }
    }
    
    /**
     * Route 2, the e-mail login, with guards in a fixed order. A missing e-mail opens the e-mail
     * dialog and a missing name opens the name dialog, both returning before loginType is set.
     * Only then are the terms checked and the request sent.
     */
    private void attemptSubmit() {
        if (accountInfo.email == null || accountInfo.email.isEmpty()) {
            showEmailDialog(0);
            return;
        }
        
        if (nameView.getText().toString().isEmpty()) {
            showNameDialog();
            return;
        }

        loginType = 2;

        if (!isTermsAccepted()) {
            showTermsDialog();
        } else {
            PalStickerCache.getPalsDirectory(getContext());

            // The name is stored Base64-encoded and saved before the request. On success onResult2
            // can then decode it into savedName, and onCreateView uses it to refill the name
            // field.
            accountInfo.encodedName = UiUtils.encodeBase64(nameView.getText().toString());
            AccountStore.save(getActivity(), accountInfo);

            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("SINGLE_TAG") == null) {
                // REQ_LOGIN results arrive in onResult2.
                RequestProgressDialog dialog = RequestProgressDialog.newInstance(
                        RequestProgressDialog.REQ_LOGIN);
                dialog.show(fm, "SINGLE_TAG");
            }
        }
    }

    /**
     * Route 3, quick login. It needs no e-mail or name input and goes straight to a
     * REQ_QUICK_LOGIN request once the terms are accepted.
     */
    private void showFriendDialog() {
        loginType = 3;

        if (!isTermsAccepted()) {
            showTermsDialog();
        } else {
            PalStickerCache.getPalsDirectory(getContext());
            
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("SINGLE_TAG") == null) {
                RequestProgressDialog dialog = RequestProgressDialog.newInstance(
                    RequestProgressDialog.REQ_QUICK_LOGIN);
                dialog.show(fm, "SINGLE_TAG");
            }
        }
    }
    
    /**
     * Submit is enabled only when both the e-mail and name fields hold text. It runs after each
     * submitted or cancelled input and when the view is built.
     */
    private void updateSubmitState() {
        boolean enable = !TextUtils.isEmpty(emailView.getText()) && !TextUtils.isEmpty(nameView.getText());
        submitButton.setEnabled(enable);
    }
    
    /**
     * One click listener shared by every button and text view; the view id decides the action. The
     * e-mail and name fields act as buttons that open input dialogs rather than being typed into
     * directly.
     */
    private Button.OnClickListener buttonListener = new View.OnClickListener() {
                        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.facebook_login:
                showPalsSelection();
                break;
            
            case R.id.google_login:
                showGoogleSelection();
                break;
                
            case R.id.pals_login:
                showFriendDialog();
                break;
                
            case R.id.submit:
                attemptSubmit();
                break;
                
            case R.id.email:
                showEmailDialog(0);
                break;
                
            case R.id.name:
                showNameDialog();
                break;

            case R.id.hidden:
                showEmailDialog(2);
                break;
            }
        }
    };

    // On touch down, reset every input view except the touched one.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
                        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The ids must match the views wired up in onCreateView. Any id missing from the
            // layout would give findViewById a null.
            int id[] = { 
                    R.id.facebook_login,
                    R.id.google_login,
                    R.id.submit,
                    R.id.pals_login,
                    R.id.email,
                    R.id.name,
                    R.id.hidden };
        
            int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
            if (actionCode == MotionEvent.ACTION_DOWN) {
                int idx;
                for (idx = 0; idx < id.length; idx ++) {
                    View view = rootView.findViewById(id[idx]);
                    if (view != v) {
                        DensityUtil.resetPressedState(view);
                    }
                }
            }
            
            // Returning false leaves the touch unconsumed, so the click listener still fires.
            return false;
        }
    };
    
    /**
     * Result of the FacebookShareDialog (route 0). On success it stores the profile as account
     * type 2 and saves the avatar sticker. It then sends a one-step login with ["fb", user id,
     * gender], whose reply reaches onResult2.
     */
    @Override
    public void onResult3(int requestCode, int resultCode, Object data) {
        if (requestCode == FacebookShareDialog.REQ_ABOUT_ME) {
            if (resultCode == FacebookShareDialog.RESULT_OK) {
                SnsRequest.PersonResponse person = (SnsRequest.PersonResponse) data;

                accountInfo.userName = person.person.name;
                accountInfo.accountType = 2;
                accountInfo.snsId = person.person.userId;
                accountInfo.status = PalStickerCache.toStatusCode(getActivity(), person.person.gender);
                // Saved before the network request, because the REQ_ONE_STEP_LOGIN branch of
                // onResult2 reloads the record from AccountStore and keeps accountType, snsId and
                // status from this save.
                AccountStore.save(context, accountInfo);

                AccountStore.AccountInfo info = new AccountStore.AccountInfo(
                        person.person.userId, 2, person.person.image);

                PalStickerCache.saveStickerFile(context, info);

                String[] params = new String[] {
                    "fb",
                    person.person.userId,
                    String.valueOf(person.person.gender),
                };

                FragmentManager fm = getChildFragmentManager();
                // A separate tag, so this request can start even if a "SINGLE_TAG" dialog is still
                // attached.
                if (fm.findFragmentByTag("FP_REQUEST_ID_3RD_LOGIN") == null) {
                    RequestProgressDialog reqDialog = RequestProgressDialog.newInstance(
                            RequestProgressDialog.REQ_ONE_STEP_LOGIN, params);
                    reqDialog.show(fm, "FP_REQUEST_ID_3RD_LOGIN");
                }
            } else {
                // Any non-OK result clears the terms acceptance, so the next login attempt shows
                // the terms dialog again.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                prefs.edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
            }
        }
    }

    /**
     * Uses inputType, set when the dialog opened, rather than requestCode to decide the target.
     * With inputType 2 the e-mail is also sent as a forgot-password request.
     */
    @Override
    public void onSubmitted(int requestCode, String content) {
        if (inputType == 0) {
            emailView.setText(content);
            accountInfo.email = content;
        } else if (inputType == 2) {
            emailView.setText(content);
            accountInfo.email = content;
            
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("FP_REQUEST_ID_MA_FORGOT_PWD") == null) {
                // Sends the field text, which was just set to content, so the request uses the
                // newly entered address.
                RequestProgressDialog dialog = RequestProgressDialog.newInstance(RequestProgressDialog.REQ_FORGOT_PASSWORD, emailView.getText().toString());
                dialog.show(fm, "FP_REQUEST_ID_MA_FORGOT_PWD");
            }
        } else if (inputType == 1) {
            nameView.setText(content);
        }
        
        // Runs for every input type. A name entry alone changes no accountInfo field here; the
        // name is only encoded into the record in attemptSubmit.
        AccountStore.save(getActivity(), accountInfo);
        updateSubmitState();
    }

    /**
     * Callback carrying bEnforceToLogin. False does nothing; true repeats the route stored in
     * loginType. With acceptance now recorded, that route skips the terms dialog, so the user does
     * not have to tap again.
     */
    @Override
    public void onResult(int requestCode, boolean bEnforceToLogin) {
        if (bEnforceToLogin == false) {
            return;
        }

        switch (loginType) {
        case 0:
            showPalsSelection();
            break;

        case 1:
            showGoogleSelection();
            break;

        case 2:
            // Login by the email account.
            attemptSubmit();
            break;

        case 3:
            // Quick login.
            showFriendDialog();
            break;
        }
    }
    
    public boolean isValidEmail(String email) {
        if (email != null && email.length() > 0) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Matcher emailMatcher = emailPattern.matcher(email.toString());
            if (!emailMatcher.matches() || email.indexOf("@") < 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    /**
     * A cancelled input dialog only refreshes the submit button; inputType and the field texts
     * stay as they were.
     */
    @Override
    public void onCancelled(int requestCode) {
        updateSubmitState();
    }

    /**
     * Central handler for all RequestProgressDialog replies, dispatched on requestCode. After the
     * branch runs, any OK result except forgot-password moves a MainActivity host to its default
     * screen.
     */
    @Override
    public void onResult2(int requestCode, int err, Object object) {
        if (requestCode == RequestProgressDialog.REQ_LOGIN) {
            if (err == RequestProgressDialog.RESULT_OK) {
                // Clears the app account and resets the cached access token before the record is
                // rebuilt.
                AppAccount.clear(getActivity());

                FriendItem person = (FriendItem) object;

                NetAccessToken.reset();

                // Reloads from storage, so fields saved in attemptSubmit (e-mail, encodedName) are
                // the base that the server reply is layered on.
                accountInfo = AccountStore.load(getActivity());
                accountInfo.userId = String.valueOf(person.uid);
                accountInfo.userName = TextUtils.isEmpty(person.userName) ?
                    PalStickerCache.getPalDisplayName(getActivity()) : person.userName;
                if (person.accType == 2 ||
                    person.accType == 3) {
                    accountInfo.accountType = person.accType;
                    accountInfo.email = "";
                } else {
                    //Check whether the accountInfo e-mail
                    //is a valid form or not.
                    boolean isValid = isValidEmail(accountInfo.email);
                    accountInfo.accountType = isValid ? 1 : 4;
                }
                // For type 4 the typed e-mail and the decoded name are copied into savedEmail and
                // savedName.
                if (accountInfo.accountType == 4) {
                    accountInfo.savedEmail = accountInfo.email;
                    accountInfo.savedName = UiUtils.decodeBase64(accountInfo.encodedName);
                }

                accountInfo.avatarUrl = person.userPicUrl;
                accountInfo.status = 1;
                accountInfo.gender = person.gender;

                AccountStore.save(getActivity(), accountInfo);

                if (asActivity) {
                    FragmentActivity act = getActivity();
                    if (act != null && act instanceof MALoginActivity) {
                        ((MALoginActivity) act).handleDialogResult(Activity.RESULT_OK);
                    }
                }

                // Below Lollipop, MainActivity is started when it is not already the top activity.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        && getContext() != null) {
                    boolean ret = AppUtils.isTopActivity(getContext(), MainActivity.class);
                    if (!ret) {
                        //Jump to MainActivity
                        Intent home = new Intent(getContext(), MainActivity.class);
                        home.setAction(Intent.ACTION_MAIN);
                        startActivity(home);
                    }
                }
            } else if (err == 13) {
                nameView.setText("");
                accountInfo.encodedName = "";
                AccountStore.save(getActivity(), accountInfo);
            }
        } else if (requestCode == RequestProgressDialog.REQ_ONE_STEP_LOGIN) {
            // Reply to the social one-step login started in onResult3 or onResult(int, int,
            // Object). On failure nothing changes.
            if (err != RequestProgressDialog.RESULT_OK) {
                return;
            }

            FriendItem person = (FriendItem) object;

            NetAccessToken.reset();

            // Unlike REQ_LOGIN, this keeps accountType, snsId and status from the earlier save and
            // does not call AppAccount.clear.
            accountInfo = AccountStore.load(getActivity());
            accountInfo.userName = TextUtils.isEmpty(person.userName) ?
                    PalStickerCache.getPalDisplayName(getActivity()) : person.userName;
            accountInfo.userId = String.valueOf(person.uid);
            accountInfo.avatarUrl = person.userPicUrl;

            accountInfo.gender = person.gender;

            AccountStore.save(getActivity(), accountInfo);

            if (asActivity) {
                FragmentActivity act = getActivity();
                if (act != null && act instanceof MALoginActivity) {
                    ((MALoginActivity) act).handleDialogResult(Activity.RESULT_OK);
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && getContext() != null) {
                boolean ret = AppUtils.isTopActivity(getContext(), MainActivity.class);
                if (!ret) {
                    //Jump to MainActivity
                    Intent home = new Intent(getContext(), MainActivity.class);
                    home.setAction(Intent.ACTION_MAIN);
                    startActivity(home);
                }
            }
        } else if (requestCode == RequestProgressDialog.REQ_FORGOT_PASSWORD) {
            // Only OK and RESULT_FORGOT_PASSWORD_FAILED produce a message. Any other err leaves
            // postfix empty and no dialog is shown.
            String postfix = "";
            if (err == RequestProgressDialog.RESULT_OK) {
                postfix = getString(R.string.send_forgot_password_mail_successfully);
            } else if (err == RequestProgressDialog.RESULT_FORGOT_PASSWORD_FAILED) {
                postfix = getString(R.string.send_forgot_password_mail_failed);
            }
            if (!postfix.isEmpty()) {
                FragmentManager fm = getChildFragmentManager();
                MessageDialog dialog = (MessageDialog)
                        fm.findFragmentByTag("DIALOG_MSG");
                // If a "DIALOG_MSG" dialog is already attached, no new one is shown, so repeated
                // replies never stack messages.
                if (dialog == null) {
                    dialog = MessageDialog.newInstance(
                            0,
                            R.drawable.ic_info_24dp,
                            getString(R.string.info),
                            postfix,
                            getString(android.R.string.ok),
                            null
                    );
                    dialog.show(fm, "DIALOG_MSG");
                }
            }
        } else if (requestCode == RequestProgressDialog.REQ_QUICK_LOGIN) {
            // The quick-login reply sets the account type and third-party id straight from the
            // server. It stores quickAccount and quickPwd in savedEmail and savedName and blanks
            // the e-mail.
            if (err == RequestProgressDialog.RESULT_OK) {
                AppAccount.clear(getActivity());

                FriendItem person = (FriendItem) object;

                NetAccessToken.reset();

                accountInfo = AccountStore.load(getActivity());
                accountInfo.userId = String.valueOf(person.uid);
                accountInfo.userName = TextUtils.isEmpty(person.userName) ?
                    PalStickerCache.getPalDisplayName(getActivity()) : person.userName;
                accountInfo.accountType = person.accType;
                accountInfo.snsId = person.thirdPartyId;
                accountInfo.avatarUrl = person.userPicUrl;
                accountInfo.status = 1;
                accountInfo.gender = person.gender;

                accountInfo.savedEmail = person.quickAccount;
                accountInfo.savedName = person.quickPwd;
                accountInfo.email = "";

                AccountStore.save(getActivity(), accountInfo);

                if (asActivity) {
                    FragmentActivity act = getActivity();
                    if (act != null && act instanceof MALoginActivity) {
                        ((MALoginActivity) act).handleDialogResult(Activity.RESULT_OK);
                    }

                    // Here the pre-Lollipop MainActivity jump runs only when asActivity is true,
                    // whereas the REQ_LOGIN and one-step branches run it regardless.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                            && getContext() != null) {
                        boolean ret = AppUtils.isTopActivity(getContext(), MainActivity.class);
                        if (!ret) {
                            //Jump to MainActivity
                            Intent home = new Intent(getContext(), MainActivity.class);
                            home.setAction(Intent.ACTION_MAIN);
                            startActivity(home);
                        }
                    }
                }
            } else if (err == 13) {
                nameView.setText("");
                accountInfo.encodedName = "";
                AccountStore.save(getActivity(), accountInfo);
            }
        }

        // In MainActivity a login goes on to its default screen, the dashboard.
        if (err == RequestProgressDialog.RESULT_OK && requestCode != RequestProgressDialog.REQ_FORGOT_PASSWORD
                && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showDefaultFragment();
        }
    }

    /**
     * Result of the SnsLoginDialogFragment (route 1). It matches onResult3 except that it uses
     * account type 3 and sends "google" as the first one-step parameter.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Object object) {
        if (requestCode == SnsLoginDialogFragment.REQ_ABOUT_ME) {
            if (resultCode == SnsLoginDialogFragment.RESULT_OK) {
                SnsRequest.PersonResponse person = (SnsRequest.PersonResponse) object;

                accountInfo.userName = person.person.name;
                accountInfo.accountType = 3;
                accountInfo.snsId = person.person.userId;
                accountInfo.status = PalStickerCache.toStatusCode(getActivity(), person.person.gender);
                AccountStore.save(context, accountInfo);

                AccountStore.AccountInfo info = new AccountStore.AccountInfo(
                        person.person.userId, 3, person.person.image);

                PalStickerCache.saveStickerFile(context, info);

                String[] params = new String[] {
                    "google",
                    person.person.userId,
                    String.valueOf(person.person.gender),
                };

                FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag("FP_REQUEST_ID_3RD_LOGIN") == null) {
                    RequestProgressDialog reqDialog = RequestProgressDialog.newInstance(
                            RequestProgressDialog.REQ_ONE_STEP_LOGIN, params);
                    reqDialog.show(fm, "FP_REQUEST_ID_3RD_LOGIN");
                }
            } else {
                // A failed or cancelled result clears the terms acceptance, as in onResult3.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                prefs.edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
            }
        }
    }

    /**
     * Passes activity results on to every child fragment, so login dialogs hosted here receive
     * results from activities they started. Each call is wrapped so an exception from one child
     * does not stop the rest.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment frag : getChildFragmentManager().getFragments()) {
                try {
                    frag.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Loaded before any view exists, because onCreateView reads accountType, email and
        // encodedName from it.
        accountInfo = AccountStore.load(getActivity());
        // getArguments() is expected to be non-null, which holds when the fragment is built
        // through newInstance.
        asActivity = getArguments().getBoolean("activity");
        if (savedInstanceState != null) {
            inputType = savedInstanceState.getInt("m_curInputType");
            loginType = savedInstanceState.getInt("m_loginType");
            asActivity = savedInstanceState.getBoolean("m_asActivity");
        }
        
        // Opened here and released in onDestroy, so each open is paired with one release per
        // fragment lifetime.
        DatabaseManager.getInstance().open(getContext(), null);

        context = getActivity();
    }

    /**
     * When the base class supplies no animation but a resource id is given, it loads that
     * resource. The attached listener has empty bodies, so the returned animation behaves as
     * loaded.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the options-menu callbacks for this fragment.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_pals_login, container, false);

        // Making the root focusable and requesting focus keeps focus on the layout itself when the
        // screen opens.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        FragmentManager fm = getChildFragmentManager();

        facebookButton = (ImageButton) rootView.findViewById(R.id.facebook_login);
        facebookButton.setOnTouchListener(touchListener);
        facebookButton.setOnClickListener(buttonListener);
        
        googleButton = (ImageButton) rootView.findViewById(R.id.google_login);
        googleButton.setOnTouchListener(touchListener);
        googleButton.setOnClickListener(buttonListener);
        
        palsButton = (Button) rootView.findViewById(R.id.pals_login);
        palsButton.setOnTouchListener(touchListener);
        palsButton.setOnClickListener(buttonListener);
        
        submitButton = (Button) rootView.findViewById(R.id.submit);
        // Starts disabled and is then set by updateSubmitState at the end, once both text fields
        // are filled in.
        submitButton.setEnabled(false);
        submitButton.setOnTouchListener(touchListener);
        submitButton.setOnClickListener(buttonListener);

        TextView emailLabel = (TextView) rootView.findViewById(R.id.email_label);
        String postfixString;
        String appLanguage = getString(R.string.app_language);
        if (appLanguage.equalsIgnoreCase("rTW") || 
                appLanguage.equalsIgnoreCase("rCN")) {
            postfixString = "%s：";
            postfixString = String.format(postfixString, getString(R.string.m_email));
        } else {
            postfixString = "%s:";
            postfixString = String.format(postfixString, getString(R.string.m_email));
        }
        emailLabel.setText(postfixString);
        emailView = (TextView) rootView.findViewById(R.id.email);
        emailView.setOnTouchListener(touchListener);
        emailView.setOnClickListener(buttonListener);
        // Fields are prefilled only for account type 1, the e-mail login with a valid address.
        // Other stored types start with empty fields.
        if (accountInfo.accountType == 1) {
            emailView.setText(accountInfo.email);
        }
        
        nameView = (TextView) rootView.findViewById(R.id.name);
        nameView.setOnTouchListener(touchListener);
        nameView.setOnClickListener(buttonListener);
        if (accountInfo.accountType == 1) {
            nameView.setText(UiUtils.decodeBase64(accountInfo.encodedName));
        }
        
        hiddenView = (TextView) rootView.findViewById(R.id.hidden);
        // The "forgot password" link: it asks for the e-mail to send the reset mail to.
        hiddenView.setOnTouchListener(touchListener);
        // Click opens the e-mail dialog in mode 2.
        hiddenView.setOnClickListener(buttonListener);

        updateSubmitState();
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs before the release of the database manager opened in onCreate.
        Logger.verbose(TAG, "onDestroy");
        super.onDestroy();

        //Close the DatabaseManager instance.
        DatabaseManager.getInstance().release();
    }
    
    /**
     * No item is handled here; each selection goes to the base class and its return value is
     * returned unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        default:
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        }
        
        return result;
    }

    /**
     * Tracks whether the fragment is between onResume and onPause.
     */
    private boolean resumed;
    
    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }
        
    @Override
    public void onResume() {
        // Updates the action bar according to the host: a MainActivity receives asActivity, and an
        // MALoginActivity receives false.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) getActivity()).setActionBarState(asActivity, "");
        } else if (activity instanceof MALoginActivity) {
            ((MALoginActivity) getActivity()).updateActionBar(false, "");
        }
        
        resumed = true;
        super.onResume();
    }

    /**
     * Saves inputType, loginType and asActivity so that a recreated fragment routes pending dialog
     * results and retries the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt("m_curInputType", inputType);
        outState.putInt("m_loginType", loginType);
        outState.putBoolean("m_asActivity", asActivity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
