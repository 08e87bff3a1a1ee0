package com.pelvador.icare.ui.notifications;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts the health alert rules of the cared users (HealthSyncNotificationFragment) under an
 * action bar.
 */
public class StatusAlertActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After a recreate, the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, HealthSyncNotificationFragment.newInstance()).commit();
    }

    /**
     * @param subPage true shows Up, which closes the screen
     * @param title the action bar's title
     */
    public void showStatusAlert(boolean subPage, String title) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(subPage);
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than opening a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
