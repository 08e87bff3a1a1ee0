/*
 * Background job that downloads raw records for one user from the server in pages and stores them
 * in the local database, resuming from a per-user time anchor that is kept as JSON in the default
 * SharedPreferences. onStartJob builds a DownloadJob from the job extras, passes it to startWork
 * and reports the start to CaredUserManager. On the background thread, runJob repeats doDownload
 * until there are no more pages, the job is cancelled or a request fails. It saves a new anchor
 * only after a full success, and finishJob reports the end, with ST_STOP for a cancelled job.
 */
package com.pelvador.icare.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import com.firebase.jobdispatcher.JobParameters;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.log.Logger;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCareDownload extends BaseJobService<MCareDownload.DownloadJob> {
    private static final String TAG = MCareDownload.class.getSimpleName();

    /**
     * Set at the start of runJob and cleared when the run ends.
     */
    private DatabaseManager store;
    private SyncState state;

    private static final String KEY_TARGET_UID  = "target_uid";
    private static final String KEY_PAIRED_TIME = "paired_time";

    static class DownloadJob extends JobTask {
        final long targetUid;
        final long pairedTime;

        /**
         * Anchors for every user, loaded when the job is built; saveAnchor writes the whole map
         * back.
         */
        LongSparseArray<Long> anchors;

        private DownloadJob(BaseJobService service, JobParameters job) {
            super(service, job);
            Bundle bundle = job.getExtras();
            // Set to -1 when the extras carry no target.
            targetUid = bundle.getLong(KEY_TARGET_UID, -1);
            long pairedTime = bundle.getLong(KEY_PAIRED_TIME, 0);
            // The paired time is in seconds, and two days (172,800 s) are subtracted from it; for
            // example, 1,000,000 becomes 827,200. Without a paired time, the start is the current
            // time in seconds.
            this.pairedTime = pairedTime != 0 ? pairedTime - 2 * 24 * 60 * 60 : System.currentTimeMillis() / 1000;
            this.anchors = loadAnchors(this.service.get());
        }

        long lastAnchor() {
            // A user with no stored anchor starts from the adjusted paired time.
            return anchors.get(targetUid, pairedTime);
        }

        void saveAnchor(long anchor) {
            anchors.put(targetUid, anchor);
            saveAnchors(service.get(), anchors);
        }
    }

    /**
     * Forgets the stored anchors of the given users, so their next download starts again from the
     * paired time. A uid with no stored anchor is skipped.
     */
    static void removeAnchors(Context context, long[] uids) {
        Logger.verbose(TAG, "removeAnchors, uids=" + Arrays.toString(uids));

        LongSparseArray<Long> r = loadAnchors(context);
        for (long uid : uids) r.remove(uid);
        saveAnchors(context, r);
    }

    /**
     * Requests one page and records the outcome in syncState through the listener. runJob reads
     * hasMore, failed and response after each call.
     */
    private void doDownload(final SyncState syncState) {
        final long lastTime = System.currentTimeMillis();

        // Download from server
        syncState.response = null;

        // Passes the run's start anchor together with the page cursor nextAnchor, which is 0 for
        // the first page.
        ApiRequest r = ApiRequest2.downloadRawData(syncState.targetUid, syncState.startAnchor, -1, syncState.nextAnchor, 20, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {

                // A missing response, or one carrying an error, skips parsing and marks the run
                // failed.
                boolean resultOk = response != null && response.getError() == null;
                syncState.response = response;

                if (resultOk) {
                    try {
                        JSONObject json = response.getJson();
                        JSONArray array = json.getJSONArray("data");
                        JSONObject record;
                        long uid, time;
                        int type;
                        byte[] data;

                        // Iterate data
                        for (int i = 0; i < array.length(); i++) {
                            record = array.getJSONObject(i);
                            // A record without target_uid is stored under the job's user, and one
                            // without time_anchor is stored at time 0.
                            uid = record.optLong("target_uid", syncState.targetUid);
                            time = record.optLong("time_anchor", 0);
                            type = record.getInt("type");
                            data = DeviceInfo.decodeBytes(record.getString("file"), 2);

                            // Save to database
                            store.insertBlob(uid, time, type, data, true);
                        }

                        // Update dl_info if this is first segment
                        if (syncState.nextAnchor == 0) {
                            // Only the first page sets serverTime; when svr_time is absent, it
                            // falls back to the local time at which this request began.
                            syncState.serverTime = json.optLong("svr_time", lastTime);
                        }
                        syncState.nextAnchor = json.getLong("next_anchor");
                        // A next_anchor of 0 marks the last page. A missing next_anchor throws,
                        // which is caught below and counted as a failure.
                        syncState.hasMore = syncState.nextAnchor != 0;
                        return;
                    } catch (Exception e) {
                        Logger.error2(TAG, "doDownload OK, but something wrong!", e);
                    }
                }

                // Failed or no anymore
                syncState.hasMore = false;
                syncState.failed = true;
            }
        });

        // Process
        if (r != null) {
            r.execute();
        } else {
            // Without a request object, the page counts as failed, which ends the loop in runJob.
            syncState.hasMore = false;
            syncState.failed = true;
        }
    }

    private static LongSparseArray<Long> loadAnchors(Context context) {
        LongSparseArray<Long> r = new LongSparseArray<>();
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The value is a JSON array of objects with uid and anchor fields, as written by
            // saveAnchors.
            JSONArray anchors = new JSONArray(pref.getString(".DlInfo", ""));
            for (int i = 0; i < anchors.length(); i++) {
                JSONObject anchor = anchors.getJSONObject(i);
                // If a uid appears twice, the last entry wins.
                r.put(anchor.getLong("uid"), anchor.getLong("anchor"));
            }
        } catch (Exception e) {
            // Missing or invalid stored data leaves the map empty
        }
        return r;
    }

    private static void saveAnchors(Context context, LongSparseArray<Long> anchors) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            JSONArray json = new JSONArray();
            JSONObject box;
            for (int i = 0; i < anchors.size(); i++) {
                box = new JSONObject();
                box.put("uid", anchors.keyAt(i));
                box.put("anchor", anchors.valueAt(i));
                json.put(box);
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            pref.edit().putString(".DlInfo", json.toString()).apply();
        } catch (Exception e) {
            // Storing the anchors is best effort
        }
    }

    @Override
    protected int runJob(DownloadJob job) {
        final long targetUid = job.targetUid;
        final long anchor    = job.lastAnchor();
        boolean cancelled    = job.isCancelled();

        store = DatabaseManager.getInstance();
        state = new SyncState(targetUid, anchor);
        // A job cancelled before the run starts skips the loop; response then stays null, so the
        // result is JOB_FAILED.
        state.hasMore = !cancelled;
        Logger.verbose(TAG, "[JOB] Download/onRunBackground, targetUid=%d, lastAnchor=%d, cancelled=%b", targetUid, anchor, cancelled);
        while (!cancelled && state.hasMore) {
            doDownload(state);
            cancelled = job.isCancelled();
        }

        int r = JOB_SUCCESSED;
        // An unfinished, failed or erroneous run does not save the anchor, so the next run
        // downloads again from the old anchor.
        if (state.hasMore || state.failed || state.response == null || state.response.hasError()) {
            r = JOB_FAILED;
        } else {
            // The new anchor is the server time taken from the first page, not the last
            // next_anchor.
            job.saveAnchor(state.serverTime);
        }
        store = null;
        return r;
    }

    @Override
    public void finishJob(JobTask task, boolean reschedule) {
        // The base call runs first, so the job has already left pendingJobs and jobFinished has
        // been called before CaredUserManager hears of the end.
        super.finishJob(task, reschedule);
        DownloadJob job = (DownloadJob) task;
        // ST_STOP for a cancelled job and 0 otherwise, whatever result code the run returned.
        int state = job.isCancelled() ? DownloadController.ST_STOP : 0;
        CaredUserManager.getInstance().onDownloadEnd(job.targetUid, state);
        if (store != null) {
            store = null;
        }
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // Building the job reads its extras and loads the stored anchors on the calling thread.
        DownloadJob t = new DownloadJob(this, job);
        boolean r = startWork(job, t);
        // Begin is reported even when the job did not start, with JOB_FAILED as its error.
        CaredUserManager.getInstance().onDownloadBegin(t.targetUid, r ? JOB_SUCCESSED : JOB_FAILED);
        return r;
    }

    /**
     * Progress of one run, written by the doDownload listener and read by runJob. nextAnchor is
     * the page cursor, failed is set by any failure, and serverTime becomes the saved anchor.
     */
    static class SyncState {
        final long targetUid;
        final long startAnchor;
        ApiResponse response;
        long nextAnchor;
        long serverTime;
        boolean hasMore;
        boolean failed;

        SyncState(long targetUid, long anchor) {
            this.targetUid = targetUid;
            this.startAnchor = anchor;
        }
    }
}
