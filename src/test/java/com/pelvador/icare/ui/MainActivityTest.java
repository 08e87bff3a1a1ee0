/*
 * Starts MainActivity from a launcher intent and checks which fragment fills content_frame: first
 * the dashboard chosen by the account's style, then, after a drawer tap, the screen that carries
 * the app version. The style is read when showDefaultFragment runs, so storing a new style and
 * calling that method swaps the dashboard without a restart.
 */
package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.icare.AppObject;
import com.pelvador.icare.R;
import com.pelvador.icare.ui.dashboard.DashboardFragment2;
import com.pelvador.icare.ui.dashboard.DashboardFragment4;
import com.pelvador.ilib.AppAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startShowsTheDashboardOfTheStyleAndTheDrawerTheAboutScreen() {
        // try-with-resources closes the controller, taking the activity through its teardown even
        // when an assertion fails.
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup()) {
            // ExportImportFragment opens the database a second after the start, then the first screen shows.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            MainActivity activity = controller.get();
            assertTrue(activity.getApplication() instanceof AppObject);
            // With no style set, the first screen is DashboardFragment4.
            assertTrue(content(activity) instanceof DashboardFragment4);
            AppAccount.getInstance(activity).setStyle(2);
            // Reads the style just stored, so style 2 gives DashboardFragment2.
            activity.showDefaultFragment();
            ShadowLooper.idleMainLooper();
            assertTrue(content(activity) instanceof DashboardFragment2);

            ListView drawer = activity.findViewById(R.id.left_drawer);
            // The view argument is null; position and id 4 select the drawer entry whose screen
            // holds txt_app_version.
            drawer.performItemClick(null, 4, 4);
            ShadowLooper.idleMainLooper();
            TextView version = activity.findViewById(R.id.txt_app_version);
            assertEquals("1.0", version.getText().toString());
        }
    }
}
