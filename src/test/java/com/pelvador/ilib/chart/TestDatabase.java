package com.pelvador.ilib.chart;

import org.robolectric.RuntimeEnvironment;

/**
 * DatabaseManager is static, so it outlives the app of the test before; this gives a test the
 * database of its own app.
 */
public final class TestDatabase {
    public static DatabaseManager fresh() {
        DatabaseManager db = DatabaseManager.getInstance();
        // releases past the count do nothing
        for (int i = 0; i < 100; i++) db.release();
        // Opened only after the releases, so the instance serves this test's application.
        db.open(RuntimeEnvironment.getApplication(), null);
        return db;
    }
}
