/*
 * Hosts a LoginFragment in the pals_fragment container and turns the login outcome into an
 * activity result. handleDialogResult either shows one ProgressDialogFragment under a fixed tag
 * when it gets RESULT_OK, or finishes with the code it was given. When that dialog reports back
 * through onProgressResult, the activity finishes with -1, which is RESULT_OK. CaredUserManager is
 * opened in onCreate and closed with closeOnce in onDestroy, so the two calls pair over the
 * activity's lifetime. The back key finishes with -999, and the home button is consumed with no
 * action.
 */
package com.pelvador.icare.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.ProgressDialogFragment;
import com.pelvador.log.Logger;

import java.util.List;

public class MALoginActivity extends AppCompatActivity implements ProgressDialogFragment.ProgressDialogListener {
    private static final String TAG = MALoginActivity.class.getSimpleName();
    private View headerView;

    /**
     * 0 is turned into -999, so this method never returns RESULT_CANCELED (0). For example, the
     * back key's 0 reaches the caller as -999.
     */
    private void finishWithCode(int code) {
        int resultCode = (code == 0) ? -999 : code;
        Bundle conData = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onProgressResult(int resultCode) {
        // The dialog's own code is ignored; the result is always -1.
        finishWithCode(-1);
    }

    /**
     * Unlike the settings screen, this always installs a centered custom view: the header layout
     * carrying the text, or the no-header layout when the text is empty. onCreate passes false and
     * an empty string, which gives the back arrow and the no-header view.
     */
    public void updateActionBar(boolean hasMenu, String headerText) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(!hasMenu);
        actionBar.setDisplayShowTitleEnabled(!hasMenu);
        actionBar.setDisplayShowHomeEnabled(!hasMenu);
        final int res = (hasMenu) ? R.drawable.ic_ab_close : R.drawable.ic_ab_back;
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            if (!hasMenu)
                actionBar.setHomeAsUpIndicator(res);
            else
                actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_close);
        } else {
            if (!hasMenu)
                actionBar.setHomeAsUpIndicator(res);
            else
                actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_close);
        }
        actionBar.setHomeButtonEnabled(true);

        if (headerText != null && headerText.length() > 0) {
            headerView = getLayoutInflater().inflate(R.layout.view_acc_action_bar_header, null);
            TextView textView = (TextView) headerView;
            textView.setText(headerText);
        } else {
            headerView = getLayoutInflater().inflate(R.layout.view_acc_action_bar_no_header, null);
        }
        // The view is set first so that getLayoutParams returns ActionBar params, then set again
        // with the centered gravity.
        actionBar.setCustomView(headerView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) headerView.getLayoutParams();
        layoutParams.gravity = ((layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_HORIZONTAL);
        actionBar.setCustomView(headerView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0163BC")));
    }

    /**
     * Any result other than RESULT_OK finishes the activity through finishWithCode, so 0 arrives
     * as -999.
     */
    public void handleDialogResult(int result) {
        if (result == Activity.RESULT_OK) {
            FragmentManager fm = getSupportFragmentManager();
            ProgressDialogFragment fragment;
            String tag = "REFRESH_MCARED_USER";
            // The tag lookup keeps a second call from stacking another progress dialog.
            if (fm.findFragmentByTag(tag) == null) {
                fragment = ProgressDialogFragment.newInstance();
                fragment.show(fm, tag);
            }
        } else {
            finishWithCode(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null) {
            for (Fragment f : fragmentList) {
                try {
                    f.onActivityResult(requestCode, resultCode, intent);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate savedInstanceState = " + savedInstanceState);
        setContentView(R.layout.fragment_pals_manager);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
        }

        updateActionBar(false, "");

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.pals_fragment) == null) {
            LoginFragment fragment;
            // Added only when the container is empty, so recreation keeps the restored fragment.
            fragment = LoginFragment.newInstance(true);
            fm.beginTransaction().add(R.id.pals_fragment, fragment).commit();
        }
        // Paired with closeOnce in onDestroy.
        CaredUserManager.getInstance().open(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy, matching the open in onCreate.
        CaredUserManager.getInstance().closeOnce();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Passes 0, which finishWithCode turns into -999.
            finishWithCode(0);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // Consumes home without popping or finishing, so the back key is the only exit shown
            // here.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Left to super, which delivers the result to the fragment that made the request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop");
        super.onStop();
    }
}
