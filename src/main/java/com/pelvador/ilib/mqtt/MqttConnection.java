/*
 * Wraps one Paho Android client for a single broker, tracks its connection state and reports every
 * outcome through the owning manager's listener. The constructor builds the client from a config.
 * connect, disconnect, subscribe and unsubscribe start asynchronous Paho actions whose results
 * arrive in small IMqttActionListener objects. The client callback reports lost connections,
 * reconnects, deliveries and incoming messages. Every state change goes through setState, which
 * notifies the listener, and validation failures are not thrown but sent to the same failure
 * handlers as Paho errors.
 */
package com.pelvador.ilib.mqtt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttConnection {
    private static final String TAG = "c";

    private MqttManager manager;

    private MqttAndroidClient pahoClient;

    private MqttConfig config;

    /**
     * Starts as DISCONNECTED and is changed only through setState, which the Paho callbacks and
     * action listeners call.
     */
    private MqttConnection.ConnectionState state;

    /**
     * True while an auto-reconnecting session is active; while it is set, connect() does nothing.
     */
    private boolean reconnecting;

    /**
     * Turns Paho client events into state changes and listener calls. connectComplete also fires
     * after Paho's own automatic reconnects, which moves the state back to CONNECTED.
     */
    private final MqttCallbackExtended mqttCallback;

    /**
     * Receives Paho trace output and discards it.
     */
    private static final MqttTraceHandler NO_OP_CALLBACK = new MqttTraceHandler() {
        @Override
        public void traceDebug(String source, String message) {
        }

        @Override
        public void traceException(String source, String message, Exception e) {
        }

        @Override
        public void traceError(String source, String message) {
        }
    };

    MqttConnection(@NonNull MqttManager manager, @NonNull MqttConfig config) {
        this.state = MqttConnection.ConnectionState.DISCONNECTED;
        this.mqttCallback = new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable cause) {
                MqttConnection.this.setState(MqttConnection.ConnectionState.DISCONNECTED, cause);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                MqttConnection.this.setState(MqttConnection.ConnectionState.CONNECTED, null);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                if (MqttConnection.this.manager.listener != null) {
                    // Hands back whatever object was attached to the delivery token as user
                    // context, cast to MqttMessage.
                    MqttMessage message = (MqttMessage) token.getUserContext();
                    MqttConnection.this.manager.listener.onPublishMessage(MqttConnection.this, message, null);
                }

            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage pahoMessage) {
                if (MqttConnection.this.manager.listener != null) {
                    // Wraps the received Paho message together with its topic; the wrapper trims
                    // the topic.
                    MqttMessage message = new MqttMessage(topic, pahoMessage);
                    MqttConnection.this.manager.listener.onMessageReceived(MqttConnection.this, message);
                }

            }
        };
        String serverUri;
        if (config.isTlsEnabled()) {
            serverUri = String.format(Locale.US, "ssl://%s:%d",
                    new Object[]{config.getServerHost(), Integer.valueOf(config.getTlsPort())});
        } else {
            serverUri = String.format(Locale.US, "tcp://%s:%d",
                    new Object[]{config.getServerHost(), Integer.valueOf(config.getServerPort())});
        }

        this.manager = manager;
        this.config = config;
        // Every connection of one manager uses the manager's client id. Messages in flight are
        // kept only in memory, and incoming messages are acknowledged automatically.
        this.pahoClient = new MqttAndroidClient(manager.context, serverUri,
                manager.getClientId(), new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence(),
                MqttAndroidClient.Ack.AUTO_ACK);
        this.pahoClient.setTraceCallback(NO_OP_CALLBACK);
        this.pahoClient.setTraceEnabled(true);
        this.pahoClient.setCallback(this.mqttCallback);
    }

    public MqttConnection.ConnectionState getState() {
        return this.state;
    }

    /**
     * Asks Paho to disconnect, waiting up to quiesceTimeout milliseconds for outstanding work.
     * Both outcomes end in DISCONNECTED, clear the reconnecting flag and release the Android
     * client's registered resources.
     */
    public void disconnect(long quiesceTimeout) {
        class DisconnectListener implements IMqttActionListener {
            DisconnectListener() {
            }

            @Override
            public void onSuccess(IMqttToken token) {
                MqttConnection.this.setState(MqttConnection.ConnectionState.DISCONNECTED, null);
                MqttConnection.this.reconnecting = false;
                MqttConnection.this.pahoClient.unregisterResources();
            }

            @Override
            public void onFailure(IMqttToken token, Throwable error) {
                MqttConnection.this.setState(MqttConnection.ConnectionState.DISCONNECTED, error);
                MqttConnection.this.reconnecting = false;
                MqttConnection.this.pahoClient.unregisterResources();
            }
        }

        final DisconnectListener listener = new DisconnectListener();
        // Saved before any change so the catch block knows whether a failure should be reported.
        MqttConnection.ConnectionState previousState = this.state;

        try {
            // A connection that is already disconnected skips DISCONNECTING and reports nothing if
            // Paho throws. The success path then sets DISCONNECTED again, which raises no event
            // because no error is given.
            if (previousState != MqttConnection.ConnectionState.DISCONNECTED) {
                this.setState(MqttConnection.ConnectionState.DISCONNECTING, null);
            }

            this.pahoClient.disconnect(quiesceTimeout, null, listener);
        } catch (Exception e) {
            if (previousState != MqttConnection.ConnectionState.DISCONNECTED) {
                listener.onFailure((IMqttToken) null, e);
            }
        }
    }

    /**
     * Stores the state, then notifies the listener when the state really changed or an error comes
     * with it. For example, DISCONNECTED to DISCONNECTED with a null error is silent, while the
     * same move with an error is reported. The listener receives only the connection and the
     * error, and reads the new state through getState.
     */
    void setState(@NonNull MqttConnection.ConnectionState newState, @Nullable Throwable error) {
        MqttConnection.ConnectionState oldState = this.state;
        this.state = newState;
        if (oldState != newState || error != null) {
            if (this.manager.listener != null) {
                this.manager.listener.onConnectionStateChange(this, error);
            }
        }
    }

    /**
     * Checks run in order: null or empty topics fail with IllegalArgumentException, then a state
     * other than CONNECTED fails with IllegalStateException. Both, and any exception from Paho, go
     * to the failure handler, so callers learn the result only through onSubscribe.
     */
    public void subscribe(final MqttTopic[] topics) {
        class SubscribeListener implements IMqttActionListener {
            SubscribeListener() {
            }

            @Override
            public void onSuccess(IMqttToken token) {
                if (MqttConnection.this.manager.listener != null) {
                    // Maps each name Paho reports on the token back to the caller's topic object
                    // by name. Reported names that are not in the request are skipped.
                    List<MqttTopic> requested = Arrays.asList(topics);
                    ArrayList<MqttTopic> subscribedTopics = new ArrayList<>();
                    String[] granted = token.getTopics();
                    for (int i = 0; granted != null && i < granted.length; i++) {
                        int index = requested.indexOf(new MqttTopic(granted[i], null));
                        if (index >= 0) subscribedTopics.add(requested.get(index));
                    }
                    MqttConnection.this.manager.listener.onSubscribe(MqttConnection.this,
                            subscribedTopics.toArray(new MqttTopic[0]), null);
                }

            }

            @Override
            public void onFailure(IMqttToken token, Throwable error) {
                if (MqttConnection.this.manager.listener != null) {
                    // On failure the whole requested array is reported, duplicates included.
                    MqttConnection.this.manager.listener.onSubscribe(MqttConnection.this, topics, error);
                }

            }
        }

        SubscribeListener listener = new SubscribeListener();
        RuntimeException error;
        if (topics != null && topics.length != 0) {
            if (this.state == MqttConnection.ConnectionState.CONNECTED) {
                // Drop duplicate topics (MqttTopic equality is by name only)
                ArrayList<MqttTopic> uniqueTopics = new ArrayList<>();
                // The first occurrence is kept, so its QoS wins. For example, a at QoS 1, a at QoS
                // 2 and b at the default give the names [a, b] with the levels [1, 0].
                for (MqttTopic topic : topics) {
                    if (!uniqueTopics.contains(topic)) {
                        uniqueTopics.add(topic);
                    }
                }

                String[] topicNames = new String[uniqueTopics.size()];
                int[] qosValues = new int[uniqueTopics.size()];
                int index = 0;

                for (MqttTopic topic : uniqueTopics) {
                    topicNames[index] = topic.getName();
                    qosValues[index] = topic.getQos().getValue();
                    index++;
                }

                try {
                    this.pahoClient.subscribe(topicNames, qosValues, null, listener);
                    return;
                } catch (Exception e) {
                    listener.onFailure((IMqttToken) null, e);
                    return;
                }
            }

            error = new IllegalStateException("Not connected");
        } else {
            error = new IllegalArgumentException("Empty");
        }

        // Reached only when validation failed.
        listener.onFailure((IMqttToken) null, error);
    }

    /**
     * Uses the same checks and reporting as subscribe, but sends every given name without removing
     * duplicates. Success and failure are both reported through onSubscribe with the original
     * array, and the error argument tells them apart.
     */
    public void unsubscribe(final MqttTopic[] topics) {
        class UnsubscribeListener implements IMqttActionListener {
            UnsubscribeListener() {
            }

            @Override
            public void onSuccess(IMqttToken token) {
                if (MqttConnection.this.manager.listener != null) {
                    MqttConnection.this.manager.listener.onSubscribe(MqttConnection.this, topics, null);
                }

            }

            @Override
            public void onFailure(IMqttToken token, Throwable error) {
                if (MqttConnection.this.manager.listener != null) {
                    MqttConnection.this.manager.listener.onSubscribe(MqttConnection.this, topics, error);
                }

            }
        }

        UnsubscribeListener listener = new UnsubscribeListener();
        RuntimeException error;
        if (topics != null && topics.length != 0) {
            if (this.state == MqttConnection.ConnectionState.CONNECTED) {
                String[] topicNames = new String[topics.length];

                for (int i = 0; i < topics.length; ++i) {
                    topicNames[i] = topics[i].getName();
                }

                try {
                    this.pahoClient.unsubscribe(topicNames, null, listener);
                    return;
                } catch (Exception e) {
                    listener.onFailure((IMqttToken) null, e);
                    return;
                }
            }

            error = new IllegalStateException("Not connected");
        } else {
            error = new IllegalArgumentException("Empty");
        }

        listener.onFailure((IMqttToken) null, error);
    }

    public boolean isReconnecting() {
        return this.reconnecting;
    }

    /**
     * Does nothing unless the connection is DISCONNECTED and not in an auto-reconnect session. The
     * options are built first, then the state moves to CONNECTING, then Paho connects. An
     * exception at any step goes to onFailure, which returns the connection to DISCONNECTED with
     * that error.
     */
    public void connect() {
        if (this.state == MqttConnection.ConnectionState.DISCONNECTED && !this.reconnecting) {
            IMqttActionListener listener = new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    MqttConnection.this.setState(MqttConnection.ConnectionState.CONNECTED, null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable error) {
                    // 32100: the client is already connected
                    if (error instanceof MqttException && ((MqttException) error).getReasonCode() == 32100) {
                        MqttConnection.this.setState(MqttConnection.ConnectionState.CONNECTED, null);
                    } else {
                        MqttConnection.this.reconnecting = false;
                        MqttConnection.this.setState(MqttConnection.ConnectionState.DISCONNECTED, error);
                    }

                }
            };

            try {
                MqttConnectOptions connectOptions = this.config.toConnectOptions();
                // Set before connecting so that a second connect() during an auto-reconnect cycle
                // is refused; a disconnect or a failed connect attempt clears it.
                this.reconnecting = this.config.isAutoReconnect();
                this.setState(MqttConnection.ConnectionState.CONNECTING, null);
                this.pahoClient.connect(connectOptions, null, listener);
            } catch (Exception e) {
                listener.onFailure((IMqttToken) null, e);
            }

        }
    }

    /**
     * Lifecycle states, usually run in the order DISCONNECTED, CONNECTING, CONNECTED,
     * DISCONNECTING and back to DISCONNECTED. A lost connection jumps straight to DISCONNECTED.
     */
    public static enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }
}
