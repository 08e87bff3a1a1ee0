/*
 * Checks the database export and import that MainActivity performs at start-up. The first test
 * waits one second after start-up, then expects exactly one file in ma_export and a share intent
 * whose provider URI names that file. It then renames the file to ma_import.db and starts again,
 * after which the exported rows are expected back and the import file is expected to be renamed
 * with an .imported suffix. The second test expects that closing the activity within its first
 * second exports nothing.
 */
package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pelvador.icare.AppObject;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.chart.TestDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExportImportFragmentTest {
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent()).setup().get();
        // Idles the main looper for one second, so that work scheduled a second after start-up has
        // run before the test looks at the result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return a;
    }

    @Test
    public void exportThenImportGivesTheSameRows() {
        DatabaseManager db = TestDatabase.fresh();
        db.insertBlob(7, 100, 8, new byte[] {1}, false);
        File logDir = AppObject.getLogDir(false);
        File exportDir = new File(logDir, "ma_export");
        exportDir.mkdirs();

        Intent share = shadowOf(start()).getNextStartedActivity();
        File[] exported = exportDir.listFiles();
        assertEquals(1, exported.length);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelvador.icare.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(exported[0].getName()));

        // Adds a second copy of the row after the export. The import is then expected to leave
        // just the one exported row.
        db.insertBlob(7, 100, 8, new byte[] {1}, false);
        assertTrue(exported[0].renameTo(new File(logDir, "ma_import.db")));
        // File.delete fails on a non-empty directory, so this also checks that the rename has
        // moved the only file out of the export folder.
        assertTrue(exportDir.delete());
        start();
        assertEquals(1, db.queryBlobs(7, 0, 1000, 8).size());
        assertTrue(new File(logDir, "ma_import.db.imported").exists());
    }

    @Test
    public void leavingWithinTheFirstSecondExportsNothing() {
        TestDatabase.fresh();
        File exportDir = new File(AppObject.getLogDir(false), "ma_export");
        exportDir.mkdirs();
        // Destroys the activity before any looper time has passed, so nothing scheduled for one
        // second after start-up gets to run.
        Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent()).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, exportDir.listFiles().length);
    }
}
