/*
 * Robolectric test of the settings screen. choose taps a settings row, waits until its dialog is
 * shown, and clicks one list item. The test picks index 1 in both the units and the style dialogs,
 * then checks both the values stored in AppAccount and the row labels.
 */
package com.pelvador.icare.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.ilib.AppAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /** Taps the row, then the dialog's item at index. */
    private static void choose(MainActivity activity, int row, String tag, int index) {
        activity.findViewById(row).performClick();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The dialog fragment only exists after the pending transactions run, and only has a
        // dialog after the looper has shown it.
        settings.getChildFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ((DialogFragment) settings.getChildFragmentManager()
                .findFragmentByTag(tag)).getDialog()).getListView();
        // The item view comes from the list's own adapter. The position and the id are both passed
        // as index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // Runs the work the click posted, so that callers read the updated account and labels.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenUnitsAndStyleAreKeptAndShown() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Lets the activity finish its startup work on the main looper before the settings
            // fragment is shown.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            MainActivity activity = controller.get();
            activity.showFragment(SettingsFragment.newInstance());
            ShadowLooper.idleMainLooper();
            choose(activity, R.id.row_units, "DIALOG_UNITS", 1);
            choose(activity, R.id.row_style, "DIALOG_STYLE", 1);
            AppAccount account = AppAccount.getInstance(RuntimeEnvironment.getApplication());
            assertFalse(account.isMetric());
            // Index 1 in the style dialog reads back as style 2.
            assertEquals(2, account.getStyle());
            assertEquals("Imperial (mi, lb)", ((TextView) activity.findViewById(R.id.txt_units)).getText().toString());
            assertEquals("Style 2", ((TextView) activity.findViewById(R.id.txt_style)).getText().toString());
        }
    }
}
