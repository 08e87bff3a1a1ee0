/*
 * Hosts a PalsFragment in the pals_fragment container under a blue action bar set by
 * updateActionBar. The fragment gets a title taken from the launching intent or from restored
 * state. Activity results and permission results are forwarded to every attached fragment, each
 * call in its own try so that one throwing fragment does not stop the others. The hardware back
 * key finishes at once with RESULT_OK. The home button first offers the click to the fragments,
 * then pops the back stack, and finishes only when nothing was popped.
 */
package com.pelvador.icare.ui.pals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.pelvador.log.Logger;

import java.util.List;

public class MAAccountSettingActivity extends AppCompatActivity {
    private static final String TAG = MAAccountSettingActivity.class.getSimpleName();
    /**
     * Becomes null if the intent has extras but no "title" entry.
     */
    private String title = "";
    private View headerView;

    /**
     * Returns RESULT_OK with an empty extras bundle.
     */
    private void finishWithResult() {
        Bundle conData = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * hasMenu true hides the title, home icon and custom view and shows the close indicator; false
     * shows them with the back arrow. A non-empty headerText installs a horizontally centered text
     * view as the custom view. An empty headerText leaves the custom view as it was.
     */
    public void updateActionBar(boolean hasMenu, String headerText) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(!hasMenu);
        actionBar.setDisplayShowTitleEnabled(!hasMenu);
        actionBar.setDisplayShowHomeEnabled(!hasMenu);
        final int res = (hasMenu) ? R.drawable.ic_ab_close : R.drawable.ic_ab_back ;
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
            TextView textView = (TextView)headerView;
            textView.setText(headerText);
            // The view is set once so that getLayoutParams returns the ActionBar params, then set
            // again with the changed gravity.
            actionBar.setCustomView(headerView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
            ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams)headerView.getLayoutParams();
            // Clears only the horizontal gravity bits and keeps any vertical ones, then adds
            // CENTER_HORIZONTAL.
            layoutParams.gravity = ((layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_HORIZONTAL);
            actionBar.setCustomView(headerView, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0163BC")));
    }

    /**
     * Returns true only when there was an entry to pop; invalidateOptionsMenu makes the menu
     * rebuild for the screen that is now on top.
     */
    public boolean popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragmentList = fm.getFragments();
        // getFragments may return null, so the list is checked before the loop.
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
            if (bundle != null) {
                title = bundle.getString("title");
            }
        }

        if (savedInstanceState != null) {
            // Restored state is applied after the intent, so a saved title wins over the extra.
            title = savedInstanceState.getString("title");
        }

        // Starts in close-button mode with no header text.
        updateActionBar(true, "");

        FragmentManager fm = getSupportFragmentManager();
        // Adds the fragment only when the container is empty, so recreation reuses the restored
        // fragment instead of adding a second one.
        if (fm.findFragmentById(R.id.pals_fragment) == null) {
            PalsFragment fragment;
            fragment = PalsFragment.newInstance(title);
            fm.beginTransaction().add(R.id.pals_fragment, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes even when the back stack has entries; only the home button pops them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // Fragments are asked only while the back stack is non-empty; the first one that
            // returns true consumes the click.
            if (fm.getBackStackEntryCount() > 0) {
                List<Fragment> fragmentList = fm.getFragments();
                if (fragmentList != null) {
                    for (int idx = 0; idx<fragmentList.size(); idx++) {
                        Fragment f = fragmentList.get(idx);
                        try {
                            boolean ret = f.onOptionsItemSelected(item);
                            if (ret) {
                                return ret;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Runs when no fragment handled the click or the back stack was empty.
            if (! popBackStack()) {
                finishWithResult();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array is not forwarded to the fragments.
        if (grantResults.length <= 0) {
            return;
        } else {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragmentList = fm.getFragments();
            if (fragmentList != null) {
                for (Fragment f : fragmentList) {
                    try {
                        f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads back.
        outState.putString("title", title);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop");
        super.onStop();
    }
}
