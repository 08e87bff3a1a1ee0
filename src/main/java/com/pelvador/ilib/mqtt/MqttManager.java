/*
 * Creates MQTT connections that share one client id and one listener. The id is built once in the
 * constructor, and createClient builds a connection from a config and can start connecting at
 * once. Connections read the listener field on each event, so a listener set later reaches
 * existing connections, and a null listener silences them.
 */
package com.pelvador.ilib.mqtt;

import android.content.Context;

import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.util.Locale;
import java.util.Random;

public class MqttManager {
    private static final String TAG = "a";

    protected Context context;

    private String clientId;

    MqttListener listener;

    public MqttManager(Context context, String clientIdPrefix) {
        // The application context outlives any single screen, so connections may hold on to it.
        this.context = context.getApplicationContext();
        this.clientId = buildClientId(this.context, clientIdPrefix, 0, false);
    }

    /**
     * Encodes the device id plus the package name, with a random number appended when asked, and
     * places the result between the trimmed prefix and the index. The constructor passes index 0
     * without randomizing, so the id stays the same for a given device and package.
     */
    private static String buildClientId(Context context, String prefix, int index, boolean randomize) {
        String deviceId = AppUtils.getDeviceId(context);
        String source = deviceId + "/" + context.getPackageName();
        if (randomize) {
            source = source + (35 + (new Random()).nextInt());
        }

        String trimmedPrefix = prefix != null ? prefix.trim() : "";
        String encoded = DeviceInfo.encode(source);
        return String.format(Locale.US, "%s%s%d", new Object[]{trimmedPrefix, encoded, index});
    }

    public MqttConnection createClient(MqttConfig config, boolean connectNow) {
        MqttConnection connection = new MqttConnection(this, config);
        if (connectNow) {
            connection.connect();
        }
        return connection;
    }

    /**
     * ############################
     * Part - Listener
     * ############################
     */
    public void setListener(MqttListener listener) {
        this.listener = listener;
    }

    /**
     * Each method only logs at verbose level; subclass it and override the events you need.
     */
    public static class MqttListener {
        public void onMessageReceived(MqttConnection connection, MqttMessage message) {
            Logger.verbose(TAG,
                    "[MQTT] onReceivedMessage, msg=" + message.describeWithPayload());
        }

        public void onPublishMessage(MqttConnection connection, MqttMessage message, Throwable error) {
            Logger.verbose(TAG, "[MQTT] onPublishMessage, err=" + error);
        }

        public void onConnectionStateChange(MqttConnection connection, Throwable error) {
            Logger.verbose(TAG,
                    "[MQTT] onConnectionStateChange, state=" + connection.getState());
        }

        public void onSubscribe(MqttConnection connection, MqttTopic[] topics, Throwable error) {
            Logger.verbose(TAG, "[MQTT] onSubscript, err=" + error);
        }
    }

    /**
     * Skips a null connection; otherwise updates the state and notifies the listener.
     */
    protected void notifyStateChange(MqttConnection connection, MqttConnection.ConnectionState state,
                                     Throwable error) {
        if (connection != null) {
            connection.setState(state, error);
        }
    }

    public String getClientId() {
        return this.clientId;
    }
}
