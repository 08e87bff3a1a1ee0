/*
 * Runs one app-wide pass on a new thread that loads a target user's server records into the
 * database and checks them, and reports state changes to a listener. getInstance must first be
 * called with a non-null context; that call stores the application context and sets ST_NONE.
 * startProcessing starts a pass only from ST_NONE, and the worker moves from ST_BUSY back to
 * ST_NONE. stopProcessing marks a busy pass ST_STOPING and drops the listener. Every change goes
 * through the synchronized setState.
 */
package com.pelvador.icare.service;

import android.content.Context;
import android.content.Intent;

import com.pelvador.icare.ui.StatusReceiver;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.query.RecordSync;
import com.pelvador.log.Logger;

public class DownloadController {
    private static final String TAG = "b";

    public static final int ST_NONE    = 1;
    public static final int ST_BUSY    = 2;
    public static final int ST_STOPING = 3;

    /**
     * MCareDownload passes this as the end state for a cancelled download job; setState is never
     * given this value here.
     */
    public static final int ST_STOP = 0x10;

    public interface StateListener {
        void onStateChanged(int state, int extra);
    }

    private Context appContext;
    private long targetUid;
    private long pairedTime;
    private StateListener listener;
    /**
     * Stays 0 until initialize sets ST_NONE, so startProcessing does nothing before the first
     * getInstance call with a context.
     */
    private int state;
    
    private DownloadController() {
    }

    private static class Holder {
        /**
         * Created by the class loader the first time Holder is accessed.
         */
        private static final DownloadController INSTANCE = new DownloadController();
    }

    public static DownloadController getInstance(Context context) {
        synchronized (DownloadController.class) {
            DownloadController r = Holder.INSTANCE;
            // Later calls may pass null, and a context passed after initialization is ignored.
            if (context != null && r.appContext == null) {
                // First time call must with context
                r.initialize(context);
            }
            return r;
        }
    }

    private synchronized void setState(int state) {
        // A repeated value is ignored, so each change is reported once. The listener runs on the
        // thread that changes the state, which is the worker thread for ST_BUSY and ST_NONE.
        if (this.state != state) {
            Logger.verbose(TAG, "setState, new=%d (old=%d)", state, this.state);
            this.state = state;
            if (listener != null) {
                listener.onStateChanged(state, 0);
            }
        }
    }

    private void initialize(Context context) {
        appContext = context.getApplicationContext();
        setState(ST_NONE);
    }

    public void stopProcessing() {
        int state = getState();
        Logger.verbose(TAG, "stopProcessing, state=%d", state);
        if (state != ST_BUSY) return;

        // The worker thread keeps running, so the state stays ST_STOPING, and no new sync starts,
        // until the worker sets ST_NONE when it ends.
        setState(ST_STOPING);
        // The listener was notified of ST_STOPING just above, but it will not hear the final
        // ST_NONE.
        listener = null;
    }

    public void startProcessing(long targetUid, long pairedTime, StateListener listener) {
        // The thread is built before the state check, but it only starts once the check passes and
        // the fields are set.
        final Thread t = new Thread() {
            @Override
            public void run() {

                long time = System.currentTimeMillis();
                java.util.Date date = new java.util.Date(time);

                setState(ST_BUSY);
                DatabaseManager store = DatabaseManager.getInstance();
                AppAccount appAccount = AppAccount.getInstance(appContext);
                AccountStore userStore = appContext != null ? AccountStore.getInstance(appContext) : null;
                // The start time is divided by 1000 to give whole seconds, and both calls cover
                // the range from 0 to that time.
                RecordSync.processServerData(DownloadController.this.targetUid, Long.valueOf(userStore.userId), store, appAccount, DownloadController.this.pairedTime, 0, time / 1000);
                RecordSync.checkAll(DownloadController.this.targetUid, store, 0, time / 1000);
                // Tells the open screens that the new data is in the database (status 1).
                appContext.sendBroadcast(new Intent(StatusReceiver.ACTION_RECEIVER).putExtra("status", 1));
                time = System.currentTimeMillis();

                // The listener is notified of ST_NONE before it is cleared on the next line.
                setState(ST_NONE);
                DownloadController.this.listener = null;
            }
        };

        // While a pass is ST_BUSY or ST_STOPING, or before initialization, the call returns
        // without storing the arguments or the listener.
        if (getState() != ST_NONE) return;

        // The worker thread reads these fields, and they are set before t.start(), which makes
        // them visible to it.
        this.targetUid = targetUid;
        this.listener = listener;
        this.pairedTime = pairedTime;
        t.start();
    }

    public synchronized int getState() {
        return state;
    }
}
