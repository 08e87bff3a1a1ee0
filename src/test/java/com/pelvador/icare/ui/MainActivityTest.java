package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pelvador.icare.AppObject;
import com.pelvador.icare.R;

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

    @Test
    public void startShowsAboutWithVersionName() {
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup()) {
            // ExportImportFragment opens the database a second after the start, then the first screen shows.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            MainActivity activity = controller.get();
            assertTrue(activity.getApplication() instanceof AppObject);
            TextView version = activity.findViewById(R.id.txt_app_version);
            assertEquals("1.0", version.getText().toString());
        }
    }
}
