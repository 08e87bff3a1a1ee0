/*
 * Runs a PPG measuring session for the active cared user: it registers deviceCallback with
 * CaredUserManager, drives a numbered state machine from device events, replies and timeouts, and
 * keeps a bounded list of timed PPG samples. Channel data is converted to PpgSample objects.
 * Samples older than the last stored one are dropped, and the rest are appended and pushed to the
 * listener. setState is the only place the state changes; it cancels the previous timeouts and
 * arms the one that belongs to the new state, and every delayed task runs on one Handler. start()
 * must come before setPpgEnabled, which returns false until then, and stop() undoes registration
 * and clears samples, listener, user and every pending task.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.q60.ChannelMeasure;
import com.pelvador.bluetooth.le.profile.q60.Q6xHRMeasure;
import com.pelvador.icare.chart.data.model.TimedValue;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PpgMonitor {

    private static final String TAG = "h";

    public interface PpgMonitorProvider {
        PpgMonitor getMonitor();
    }

    /**
     * Keeps its time as an int offset from the shared baseTimeMillis and packs type into the low
     * byte and quality into the high byte of one short; type 0xc0 with quality 2 gives packed
     * 0x02c0, so getType returns 0xc0 and getQuality returns 2.
     */
    public static class PpgSample implements TimedValue {
        private final int index;
        private final int offsetMillis;
        private short flags;
        private final short packed;

        PpgSample(long time, int value, int type, int quality, int flags) {
            this.index = value;
            // getTime adds the base that is current when it is called, so the time read back
            // matches the given time only while baseTimeMillis is unchanged since construction;
            // start() resets it.
            this.offsetMillis = (int) (time - baseTimeMillis);
            this.flags = (short) flags;
            this.packed = (short) ((quality << 8) | (type & 0xff));
        }

        /**
         * Copies value, flags and packed type and quality from another sample, giving it a new
         * time.
         */
        PpgSample(PpgSample other, long time) {
            this.index = other.index;
            this.offsetMillis = (int) (time - baseTimeMillis);
            this.flags = other.flags;
            this.packed = other.packed;
        }

        @Override
        public double getTime() {
            return baseTimeMillis + offsetMillis;
        }

        @Override
        public double getValue() {
            int type = getType();
            // Zero values of the two empty-PPG types report zeroValue instead of 0; every other
            // value is returned as stored.
            return ((type == PpgMonitor.TYPE_EMPTY_PPG1 || type == PpgMonitor.TYPE_EMPTY_PPG2) && index == 0) ?
                    zeroValue : index;
        }

        @Override
        public int getFlags() {
            return flags;
        }

        public int getType() {
            return packed & 0xff;
        }

        public int getQuality() {
            // The byte cast restores the sign: quality -1 fills the high byte with 0xff, and
            // (byte) 0xff reads back as -1.
            return (byte) ((packed >>> 8) & 0xff);
        }
    }

    /**
     * Adapter with empty defaults; deviceCallback extends it and relays each event to the listener
     * given to setListener.
     */
    public static class PpgListener extends MCare.CareListenerAdapter {

        public void onStateChanged(int state) { }

        public void onSamples(int heartRate, int type, PpgSample[] samples) { }
    }

    private static final int DEV_STATE_OFFLINE = 0; // 硬體裝置離線
    private static final int DEV_STATE_ACTIVE = 1; // 硬體裝置可用於量測

    /**
     * Usual path: STARTED after start or stop of PPG, START_PPG then WAIT_ACK on enable, STARTING
     * or PPG_LOST on the reply, RECEIVING_PPG once channel data arrives, then PPG_LOST or
     * PPG_RESUMED, each ending in its own timeout state, when data stops.
     */
    private static final int STATE_STARTED  = 1;
    private static final int STATE_START_PPG = 2;
    private static final int STATE_WAIT_ACK = 3;
    private static final int STATE_ERROR_START_PPG = 4;
    private static final int STATE_STARTING = 5;
    private static final int STATE_RECEIVING_PPG = 6;
    private static final int STATE_PPG_LOST = 7;
    private static final int STATE_PPG_LOST_TIMEOUT = 8;
    private static final int STATE_PPG_RESUMED = 9;
    private static final int STATE_PPG_RESUME_TIMEOUT = 10;

    /**
     * Types whose zero value PpgSample.getValue reports as zeroValue.
     */
    private static final int TYPE_EMPTY_PPG1 = 0xc2;
    private static final int TYPE_EMPTY_PPG2 = 0xc1;

    /**
     * Cap on stored samples; storeSamples drops the oldest to stay within it.
     */
    static final int MAX_SAMPLES = 3600;

    private static final PpgSample[] EMPTY_SAMPLES = new PpgSample[0];

    /**
     * While in RECEIVING_PPG, 12 s without channel data moves to PPG_LOST; each batch rearms it.
     */
    private static final int TIMEOUT_INTERVAL = 12000;

    /**
     * 送出PPG設定後等待回應逾時
     */
    private static final int ACK_TIMEOUT_INTERVAL = 50000;

    /**
     * 接收PDMT資料逾時
     */
    private static final int IDLE_TIMEOUT_INTERVAL = 20000;

    /**
     * 確認資料失敗後等待重新開始量測逾時
     */
    private static final int ERROR_TIMEOUT_INTERVAL = 60000;

    /**
     * Set in start() to the current time rounded to the nearest second; it is static and shared by
     * every PpgSample.
     */
    private static long baseTimeMillis;

    int state;
    int devState;

    static double zeroValue;
    /**
     * Integer.MIN_VALUE before any reading, -1 after offline, loss or a timeout state, otherwise
     * the last Q6xHRMeasure value.
     */
    private int heartRate = Integer.MIN_VALUE;
    /**
     * Type of the first sample in the last stored batch, passed with onSamples.
     */
    private int lastBits;
    /**
     * Device timestamp of the last stored batch; 0 means there is no baseline, so the next batch
     * is not marked as a gap.
     */
    private long lastTimestamp;
    private long lastDataTime;
    private long lastSampleTime;
    private boolean ppgActive;
    boolean networkAvailable;
    private boolean started;
    boolean autoStopPending;
    boolean autoStopResult;
    /**
     * Created lazily, oldest first, never longer than MAX_SAMPLES after storeSamples.
     */
    private List<PpgSample> samples;

    /**
     * -1 means no active user, and every event check then fails, so all events are ignored.
     */
    private long currentUserId = -1L;
    private PpgListener listener;
    private Context appContext;
    private Map<String, Object> extras;
    /**
     * Bound to the looper of the thread that builds the monitor; all timeouts, auto-stop and the
     * setListener replay run there.
     */
    private Handler handler = new Handler();
    private final Object autoStopToken = new Object();
    private final Object ackToken = new Object();
    private final Object idleToken = new Object();
    private final Object interruptToken = new Object();

    /**
     * Events are ignored unless this is CONNECTED; onError, registerListener and
     * refreshConnectionState update it.
     */
    MqttConnection.ConnectionState connectionState = MqttConnection.ConnectionState.DISCONNECTED;
    int monitorStatus = -1;

    public PpgMonitor(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * With null, this cancels the receive, ack, idle and interrupt timeouts, but not a pending
     * auto-stop; with a token, it cancels only that token's tasks.
     */
    private void cancelPending(Object token) {
        if (token == null) {
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacksAndMessages(ackToken);
            handler.removeCallbacksAndMessages(idleToken);
            handler.removeCallbacksAndMessages(interruptToken);
        } else {
            handler.removeCallbacksAndMessages(token);
        }
    }

    private void storeSamples(PpgSample[] samples) {
        if (samples.length == 0) {
            return;
        }
        if (this.samples == null) {
            this.samples = new ArrayList<>();
        }
        // Trims so the list holds at most MAX_SAMPLES after adding; 3590 stored plus 20 new
        // removes the 10 oldest.
        for (int toRemoveCnt = this.samples.size() + samples.length - MAX_SAMPLES; toRemoveCnt > 0; --toRemoveCnt) {
            this.samples.remove(0);
        }
        lastBits = samples[0].getType();
        Collections.addAll(this.samples, samples);
        // Listeners are called after the append, so getSamples already holds the new batch.
        deviceCallback.onSamples(heartRate, lastBits, samples);
    }

    /**
     * 檢查收到的ppg資料，過濾掉時間較舊的樣本。
     * @param source 接收到的ppg樣本資料。
     * @return 新的ppg樣本資料，將較舊的樣本剔除；若沒有剔除，回傳原source。
     */
    private PpgSample[] filterNewSamples(PpgSample[] source) {
        if (source.length == 0) {
            return source;
        }
        PpgSample sample;
        PpgSample last;
        // With nothing stored, the first new sample is its own baseline and is always kept.
        if (samples == null || samples.size() == 0) {
            // 沒有已儲存的樣本時，以第一筆做為比較基準。
            last = source[0];
        } else {
            last = samples.get(samples.size() - 1);
        }
        int removeCnt = 0;
        for (int i = 0; i < source.length; i++) {
            sample = source[i];
            // Entries are nulled in place: with a stored last time of 1000 and new times 900,
            // 1100, 1050, the 900 is dropped, 1100 becomes the baseline, the 1050 is dropped, and
            // the result is [1100].
            if (sample.getTime() < last.getTime()) {
                ++removeCnt;
                source[i] = null;
            } else {
                last = sample;
            }
        }
        if (removeCnt != 0) {
            PpgSample[] filtered = new PpgSample[source.length - removeCnt];
            // If every sample was older, an empty array is returned and the caller stores nothing.
            if (filtered.length == 0) {
                return filtered;
            }
            int idx = 0;
            for (PpgSample sample2 : source) {
                if (sample2 != null) {
                    filtered[idx++] = sample2;
                }
            }
            return filtered;
        }
        return source;
    }

    private void setState(int state) {
        // Setting the current state again is a no-op: timers are not reset and no callback is
        // made.
        if (state != this.state) {
            Logger.verbose(TAG, "setState, smState=%d, old=%d", state, this.state);
            this.state = state;

            // Leaving a state clears its timers, so only the new state's timeout can fire.
            cancelPending(null);

            switch (state) {
                case STATE_RECEIVING_PPG:
                    scheduleTimeout();
                    break;
                case STATE_WAIT_ACK:
                    AppUtils.postDelayedWithToken(handler, new Runnable() {
                        @Override
                        public void run() {
                            // Each timeout rechecks the state before acting, so it does nothing if
                            // the state moved on.
                            if (PpgMonitor.this.state == STATE_WAIT_ACK) {
                                Logger.debug(TAG, "Waiting PPG-ACK timeout");
                                setState(STATE_ERROR_START_PPG);
                            }
                        }
                    }, ackToken, ACK_TIMEOUT_INTERVAL, true);
                    break;
                case STATE_PPG_LOST:
                    AppUtils.postDelayedWithToken(handler, new Runnable() {
                        @Override
                        public void run() {
                            if (PpgMonitor.this.state == STATE_PPG_LOST) {
                                Logger.debug(TAG, "Waiting PPG-DATA-IDLE timeout");
                                setState(STATE_PPG_LOST_TIMEOUT);
                            }
                        }
                    }, idleToken, IDLE_TIMEOUT_INTERVAL, true);
                    break;
                case STATE_PPG_LOST_TIMEOUT:
                    heartRate = -1;
                    break;
                case STATE_PPG_RESUMED:
                    AppUtils.postDelayedWithToken(handler, new Runnable() {
                        @Override
                        public void run() {
                            if (PpgMonitor.this.state == STATE_PPG_RESUMED) {
                                Logger.debug(TAG, "Waiting/Interrupt PPG-DATA timeout");
                                setState(STATE_PPG_RESUME_TIMEOUT);
                                heartRate = -1;
                            }
                        }
                    }, interruptToken, ERROR_TIMEOUT_INTERVAL, true);
                    break;
                case 60000:
                    heartRate = -1;
                    break;
            }

            // The listener is told after timers and heartRate are set, so it reads the updated
            // values.
            deviceCallback.onStateChanged(state);
        }
    }

    /**
     * 清除已儲存的ppg樣本，並重設最後一筆的時間與類型。
     */
    private void resetSamples() {
        // The list is emptied but kept; dropping lastTimestamp means the next batch is not
        // gap-marked.
        if (samples != null) {
            samples.clear();
        }
        lastTimestamp = 0;
        lastBits = 0;
    }

    /**
     * The active user is read once here; events are matched against this id until stop() resets
     * it.
     */
    private void registerListener() {
        CaredUserManager userManager = CaredUserManager.getInstance();

        MCare.User user = userManager.getActiveUser();
        if (user != null) {
            currentUserId = user.uid;
        } else {
            currentUserId = -1L;
        }
        started = true;
        connectionState = userManager.getConnectionState();
        userManager.setCallback(deviceCallback, true);
    }

    private void unregisterListener() {
        CaredUserManager userManager = CaredUserManager.getInstance();

        // PPG is turned off first, so the request goes out before the callback is removed.
        if (ppgActive) {
            setPpgEnabled(false);
        }
        userManager.removeCallback(deviceCallback);
        setServiceRunning(false);
        started = false;
    }

    private void scheduleTimeout() {
        // Removing the pending task before posting keeps at most one receive timeout queued.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, TIMEOUT_INTERVAL);
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_RECEIVING_PPG) {
                Logger.debug(TAG, "Waiting PPG-DATA timeout");
                setState(STATE_PPG_LOST);
            }
        }
    };

    private final PpgListener deviceCallback = new PpgListener() {

        // Only monBits 0xc0 with channels are graded, by the spread of channel values: 100 or more
        // gives 2, 30 to 99 gives 1, below 30 gives 0; otherwise -1. The result becomes each
        // sample's quality.
        private int classifyZone(int monBits, ChannelMeasure.Channel[] channels) {
            int zone = -1;
            if (monBits == 0xc0 && channels != null) {
                int span = spanOf(channels);
                if (span >= 100) {
                    zone = 2;
                } else if (span >= 30) {
                    zone = 1;
                } else {
                    zone = 0;
                }
            }
            return zone;
        }

        private int spanOf(ChannelMeasure.Channel[] channels) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;

            for (ChannelMeasure.Channel channel : channels) {
                int value = (int) channel.getValue();
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
            // Spread of the values cast to int; values 40, 75 and 60 give 75 - 40 = 35.
            return max - min;
        }

        private boolean containsChannelMeasure(Object[] objs) {
            for (Object o : objs) {
                if (o instanceof ChannelMeasure) {
                    return true;
                }
            }
            return false;
        }

        private PpgSample[] toSamples(ChannelMeasure measure) {
            ChannelMeasure.Channel[] channels = measure.getChannel(0);
            int chCnt = channels != null ? channels.length : 0;
            // No channels and zero flags yield one placeholder sample with quality -1 and flags
            // 0x8000, which onDeviceData passes on without storing.
            if (chCnt == 0 && measure.getFlags() == 0) {
                return new PpgSample[] { new PpgSample(measure.getTimestamp(), 0, 0, -1, 0x8000) };
            }
            int zone = classifyZone(measure.getFlags(), channels);
            PpgSample[] samples = new PpgSample[chCnt];

            for (int i = 0; i < chCnt; i++) {
                ChannelMeasure.Channel ch = channels[i];
                samples[i] = new PpgSample(ch.getTime(), (int) ch.getValue(), measure.getFlags(),
                        zone, 0);
            }
            return samples;
        }

        @Override
        public void onStateChanged(int state) {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }

        @Override
        public void onSamples(int heartRate, int type, PpgSample[] samples) {
            if (listener != null) {
                listener.onSamples(heartRate, type, samples);
            }
        }

        @Override
        public void onDeviceEvent(MCare.User user, BleDevice device, int deviceState) {
            // Events count only for the user captured in registerListener, and never when no user
            // was captured.
            boolean isCurrentUser = (user != null && user.uid == currentUserId
                    && currentUserId != -1L);

            Logger.verbose(TAG, "onDeviceStateChange, devState=%d, mqState=%s, smState=%d, curUser=%b (%d)",
                    deviceState, connectionState, state, isCurrentUser, currentUserId);

            // Offline is handled before the user check, so any user going offline refreshes
            // networkAvailable and clears heartRate.
            if (deviceState == DEV_STATE_OFFLINE) {
                networkAvailable = AppUtils.isNetworkConnected(appContext);
                heartRate = -1;
            }

            if (!isCurrentUser) {
                return;
            }

            if (connectionState != MqttConnection.ConnectionState.CONNECTED) {
                return;
            }
            // devState only follows events for the current user while connected.
            devState = deviceState;

            int newState = -1;
            if (deviceState != DEV_STATE_ACTIVE) {
                heartRate = -1;
                // Only a running measurement is interrupted: offline goes to PPG_LOST (20 s idle
                // timeout), any other inactive state goes to PPG_RESUMED (60 s timeout).
                if (state == STATE_RECEIVING_PPG) {
                    newState = deviceState == DEV_STATE_OFFLINE ? STATE_PPG_LOST : STATE_PPG_RESUMED;
                }
            }

            if (newState != -1) {
                setState(newState);
            }

            if (listener != null) {
                listener.onDeviceEvent(user, device, deviceState);
            }
        }

        @Override
        public void onDeviceData(MCare.User user, BleDevice device, Object[] objs) {
            boolean isCurrentUser = (user != null && user.uid == currentUserId
                    && currentUserId != -1L);

            Logger.verbose(TAG, "onDeviceDataUpdated, mqState=%s, smState=%d, curUser=%b (%d), objects=%s",
                    connectionState, state, isCurrentUser, currentUserId, Arrays.deepToString(objs));

            if (!isCurrentUser) {
                return;
            }

            if (connectionState != MqttConnection.ConnectionState.CONNECTED) {
                return;
            }

            // Channel data marks the device active and either extends the receive timeout or
            // enters RECEIVING_PPG from any other state.
            if (containsChannelMeasure(objs)) {
                if (devState != DEV_STATE_ACTIVE) {
                    devState = DEV_STATE_ACTIVE;
                    Logger.debug(TAG, "Change sensor state to PDMT!");
                }
                if (state == STATE_RECEIVING_PPG) {
                    scheduleTimeout();
                } else {
                    cancelPending(null);
                    setState(STATE_RECEIVING_PPG);
                }
            }

            for (Object obj : objs) {
                if (obj instanceof Q6xHRMeasure) {
                    Q6xHRMeasure hr = (Q6xHRMeasure) obj;
                    heartRate = hr.getHeartRate();
                    lastDataTime = SystemClock.elapsedRealtime();
                    // A heart rate of -1 clears the timestamp baseline, so the first batch after
                    // the loss is not marked as a gap.
                    if (heartRate == -1) {
                        lastTimestamp = 0;
                    }
                } else if (obj instanceof ChannelMeasure) {
                    ChannelMeasure measure = (ChannelMeasure) obj;
                    lastSampleTime = SystemClock.elapsedRealtime();
                    PpgSample[] newSamples = toSamples(measure);

                    // The placeholder from toSamples goes straight to the listener, bypassing
                    // filtering, storage and gap marking.
                    if (newSamples.length == 1 && (newSamples[0].getFlags() & 0xffff) == 0x8000) {
                        if (listener != null) {
                            listener.onSamples(heartRate, newSamples[0].getType(), newSamples);
                        }
                    } else {
                        PpgSample[] filters = filterNewSamples(newSamples);
                        int sampleCount = filters.length;
                        if (sampleCount > 0) {
                            long curTimestamp = measure.getTimestamp();
                            // With lastTimestamp 10000 and a new batch at 12500, the 2500 ms gap
                            // is at least 2000, so the first sample's flags gain bits 0 and 1.
                            if (lastTimestamp != 0 && curTimestamp - lastTimestamp >= 2000) {
                                // 與上一筆資料間隔過久，標記於第一筆樣本
                                filters[0].flags |= 3;
                            }

                            storeSamples(filters);
                            // The baseline moves only when something was stored.
                            lastTimestamp = curTimestamp;
                        }
                    }
                }
            }

            if (listener != null) {
                listener.onDeviceData(user, device, objs);
            }
        }

        @Override
        public void onUserEvent(MCare.User user, MCare.Envelope rpData) {
            boolean isCurrentUser = (user != null && user.uid == currentUserId
                    && currentUserId != -1L);

            Logger.verbose(TAG, "onReceivedReply, curUser=%b (%d), monBits=0x%x, monStatus=%d, smState=%d",
                    isCurrentUser, currentUserId, rpData.monBits, rpData.status, state);

            if (!isCurrentUser) {
                return;
            }
            // The reply status is kept from every reply for the current user, whatever its
            // monBits.
            monitorStatus = rpData.status;

            // monBits 2 acts only in WAIT_ACK: a nonzero status goes to STARTING and zero goes to
            // PPG_LOST, which arms the idle timeout; monBits 0 returns to STARTED from any state.
            if (rpData.monBits == 2) {
                if (state == STATE_WAIT_ACK) {
                    handler.removeCallbacksAndMessages(ackToken);
                    if (rpData.status != 0) {
                        setState(STATE_STARTING);
                    } else {
                        setState(STATE_PPG_LOST);
                    }
                }
            } else if (rpData.monBits == 0) {
                setState(STATE_STARTED);
            }

            if (listener != null) {
                listener.onUserEvent(user, rpData);
            }
        }

        @Override
        public void onError(MqttConnection.ConnectionState mqState, Throwable err) {
            // The stored state gates later events and is replayed by setListener.
            connectionState = mqState;
            networkAvailable = AppUtils.isNetworkConnected(appContext);

            if (listener != null) {
                listener.onError(mqState, err);
            }
        }
    };

    /**
     * 將樣本切割為前後兩組，後一組為最近的 period 筆。
     * @param period 最近一組的樣本筆數
     * @return 為一個Pair物件，較舊的樣本放在first，最近 period 筆放在second；樣本不足時second為空
     */
    public Pair<List<PpgSample>, List<PpgSample>> splitRecent(int period) {
        List<PpgSample> entries = getSamples();

        int size = entries.size();

        // With fewer than period samples, everything goes in first; with 100 stored and period 30,
        // first holds 0..69 and second 70..99, both as subList views of the stored list.
        if (size < period) {
            return new Pair<>(entries, Collections.<PpgSample>emptyList());
        }

        int displayIdx = size - period;
        return new Pair<>(entries.subList(0, displayIdx),
                entries.subList(displayIdx, size));
    }

    public <T> T getExtra(String key) {
        if (extras != null) {
            try {
                @SuppressWarnings("unchecked")
                T value = (T) extras.get(key);
                return value;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public boolean isReady() {
        return started && networkAvailable &&
                connectionState == MqttConnection.ConnectionState.CONNECTED &&
                state == STATE_RECEIVING_PPG;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public List<PpgSample> getSamples() {
        if (samples == null) {
            samples = new ArrayList<>();
        }
        return samples;
    }

    public void start() {
        if (started) {
            return;
        }
        // Rounds to the nearest whole second: 1234567890499 becomes 1234567890000 and
        // 1234567890500 becomes 1234567891000.
        baseTimeMillis = (System.currentTimeMillis() + 500) / 1000 * 1000;
        zeroValue = 0;
        networkAvailable = AppUtils.isNetworkConnected(appContext);
        autoStopPending = false;
        autoStopResult = false;
        registerListener();
        setState(STATE_STARTED);
    }

    void setServiceRunning(boolean running) {
        CaredUserManager.getInstance().setSyncEnabled(running);
    }

    public void stop() {
        // setPpgEnabled sets ppgActive to false, so unregisterListener does not send the off
        // request a second time.
        if (ppgActive) {
            setPpgEnabled(false);
        }
        unregisterListener();
        resetSamples();
        listener = null;
        currentUserId = -1L;
        devState = -1;
        lastDataTime = 0;
        lastSampleTime = 0;
        if (extras != null) {
            extras.clear();
        }
        // The null token removes every queued task, auto-stop included.
        handler.removeCallbacksAndMessages(null);
    }

    public void setListener(PpgListener listener) {
        this.listener = listener;
        if (listener != null) {
            // The current connection state and machine state are replayed on the handler, so a new
            // listener gets them after setListener returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deviceCallback.onError(connectionState, null);
                    deviceCallback.onStateChanged(state);
                }
            });
        }
    }

    boolean isServiceReady() {
        return CaredUserManager.getInstance().isConnected();
    }

    public void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new ArrayMap<>();
        }
        extras.put(key, value);
    }

    public boolean setPpgEnabled(boolean enabled) {
        if (!started) {
            return false;
        }
        // ppgActive and monitorStatus change, and any pending auto-stop is cancelled, before the
        // request is sent; if the send fails, only the state is left as it was.
        ppgActive = enabled;
        monitorStatus = -1;
        stopAutoStop();
        if (CaredUserManager.getInstance().sendMonTouchRequest(enabled)) {
            if (enabled) {
                autoStopResult = false;
                // START_PPG and then WAIT_ACK are set in turn, so the listener sees both, and
                // WAIT_ACK arms the 50 s ack timeout.
                setState(STATE_START_PPG);
                setState(STATE_WAIT_ACK);
            } else {
                setState(STATE_STARTED);
            }
            return true;
        }
        return false;
    }

    void stopAutoStop() {
        autoStopPending = false;
        handler.removeCallbacksAndMessages(autoStopToken);
    }

    /**
     * After delay ms, PPG is turned off unless stopAutoStop, stop or a call to setPpgEnabled
     * cleared the task; the outcome is kept in autoStopResult.
     */
    void scheduleAutoStop(int delay) {
        autoStopPending = true;
        AppUtils.postDelayedWithToken(handler, new Runnable() {
            @Override
            public void run() {
                // Does nothing if PPG was already turned off or the auto-stop was withdrawn.
                if (ppgActive && autoStopPending) {
                    Logger.debug(TAG, "Auto stop PPG");
                    autoStopResult = setPpgEnabled(false);
                }
            }
        }, autoStopToken, delay, true);
    }

    MqttConnection.ConnectionState refreshConnectionState() {
        connectionState = CaredUserManager.getInstance().getConnectionState();
        return connectionState;
    }
}
