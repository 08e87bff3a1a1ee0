/*
 * Keeps one MQTT connection to the broker and one subscription per watched band, and turns each
 * message on a band's topics into a listener call run on the given handler. updateDevices changes
 * the watched list and, while connected, the subscriptions; when the connection reaches CONNECTED
 * every listed band is subscribed, so a list set while offline takes effect then. connect and
 * disconnect record whether a connection is wanted, which setNetworkAvailable uses to connect
 * again once the network returns.
 */
package com.pelvador.icare.service;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.q60.ChannelMeasure;
import com.pelvador.bluetooth.le.profile.q60.Q6xHRMeasure;
import com.pelvador.icare.R;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.mqtt.MqttConfig;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.mqtt.MqttManager;
import com.pelvador.ilib.mqtt.MqttMessage;
import com.pelvador.ilib.mqtt.MqttTopic;
import com.pelvador.ilib.mqtt.QualityOfService;
import com.pelvador.log.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The live stream of the cared users' bands, relayed by an MQTT broker. A band with address A
 * reports on "mcare/A/data" (a heart-rate frame), "mcare/A/ppg" (a pulse-wave frame) and
 * "mcare/A/state" (JSON {"signal", "battery", "rssi"}). The broker is the setting "mqtt_broker"
 * (host:port) of the default preferences, else the string resource of that name.
 */
class SyncController {
	private static final String LOG_TAG = "SyncController";
	private static final String TOPIC_PREFIX = "mcare/";

	interface Listener {
		void onDeviceStateChange(BleDevice device, int signal);
		void onDeviceDataUpdated(BleDevice device, Object[] objs);
		void onMqConnectionState(MqttConnection.ConnectionState state, Throwable error);
	}

	private final Context context;
	private final Handler handler;
	private final Listener listener;
	private final MqttManager manager;
	/**
	 * Also read from the MQTT callbacks through devicesCopy, so every access holds its lock.
	 */
	private final List<BleDevice> devices = new ArrayList<>();
	private MqttConnection connection;
	/**
	 * Set by connect and cleared by disconnect; autoReconnect keeps the last flag given so
	 * setNetworkAvailable connects the same way.
	 */
	private boolean wanted;
	private boolean autoReconnect;

	SyncController(Context context, Handler handler, Listener listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		manager = new MqttManager(context, "icare");
		manager.setListener(new MqttManager.MqttListener() {
			@Override
			public void onConnectionStateChange(MqttConnection connection, final Throwable error) {
				final MqttConnection.ConnectionState state = connection.getState();
				if (state == MqttConnection.ConnectionState.CONNECTED) {
					// Subscribes every listed band each time the connection comes up, including
					// after a reconnect.
					subscribe(topicsOf(devicesCopy()));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						SyncController.this.listener.onMqConnectionState(state, error);
					}
				});
			}

			@Override
			public void onMessageReceived(MqttConnection connection, MqttMessage message) {
				onMessage(message.getTopic(), message.getPayload());
			}
		});
	}

	void setNetworkAvailable(boolean available) {
		if (available && wanted && getConnectionState() == MqttConnection.ConnectionState.DISCONNECTED) {
			connect(autoReconnect);
		}
	}

	/** @param changed the list was reloaded, so every band is subscribed again for its last state */
	void updateDevices(Collection<BleDevice> newDevices, boolean changed) {
		List<BleDevice> removed;
		List<BleDevice> added = new ArrayList<>();
		synchronized (devices) {
			// removed starts as the old list; each new device it already holds is taken out, as
			// equals matches, and only the rest are unsubscribed. Old {A, B} and new {B, C} give
			// removed {A} and added {C}; with changed true, added is {B, C} and removed stays {A,
			// B}, so B is unsubscribed and subscribed again.
			removed = new ArrayList<>(devices);
			for (BleDevice device : newDevices) {
				if (changed || !removed.remove(device)) added.add(device);
			}
			devices.clear();
			devices.addAll(newDevices);
		}
		// Offline nothing is sent; the CONNECTED callback subscribes the whole list later.
		if (isConnected()) {
			if (!removed.isEmpty()) connection.unsubscribe(topicsOf(removed));
			if (!added.isEmpty()) subscribe(topicsOf(added));
		}
	}

	void connect(boolean autoReconnect) {
		wanted = true;
		this.autoReconnect = autoReconnect;
		// The broker setting is read only when the client is first made; later calls reuse that
		// client with its first autoReconnect setting.
		if (connection == null) {
			String[] broker = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("mqtt_broker", context.getString(R.string.mqtt_broker)).split(":");
			// "host:8883" gives port 8883 and a bare "host" gives 1883; a port that is not a
			// number makes parseInt throw out of connect.
			MqttConfig config = new MqttConfig.MqttConfigBuilder()
					.setServerHost(broker[0])
					.setServerPort(broker.length > 1 ? Integer.parseInt(broker[1]) : 1883)
					.setAutoReconnect(autoReconnect)
					.build();
			connection = manager.createClient(config, false);
		}
		connection.connect();
	}

	void disconnect() {
		wanted = false;
		if (connection != null) {
			connection.disconnect(0);
		}
	}

	MqttConnection.ConnectionState getConnectionState() {
		return connection != null ? connection.getState() : MqttConnection.ConnectionState.DISCONNECTED;
	}

	boolean isConnected() {
		return getConnectionState() == MqttConnection.ConnectionState.CONNECTED;
	}

	private List<BleDevice> devicesCopy() {
		synchronized (devices) {
			return new ArrayList<>(devices);
		}
	}

	private void subscribe(MqttTopic[] topics) {
		if (topics.length > 0) connection.subscribe(topics);
	}

	private static MqttTopic[] topicsOf(List<BleDevice> list) {
		MqttTopic[] topics = new MqttTopic[list.size()];
		for (int i = 0; i < topics.length; i++) {
			// The + wildcard matches one topic level, so one subscription covers a band's data,
			// ppg and state topics.
			topics[i] = new MqttTopic(TOPIC_PREFIX + list.get(i).getAddress() + "/+", QualityOfService.AT_MOST_ONCE);
		}
		return topics;
	}

	private void onMessage(String topic, byte[] payload) {
		String[] parts = topic.split("/");
		// Only topics of the form mcare/address/kind are handled.
		if (parts.length != 3) return;
		BleDevice device = null;
		// Addresses match ignoring case, and if several bands match, the last one wins.
		for (BleDevice d : devicesCopy()) {
			if (d.getAddress().equalsIgnoreCase(parts[1])) device = d;
		}
		if (device == null) return;
		MCare.User owner = (MCare.User) device.getExtra("K_OWNER");
		// Copies the owner's uid onto the device so listeners can read it as K_USERID.
		if (owner != null) device.putExtra("K_USERID", owner.uid);

		final BleDevice reported = device;
		long now = System.currentTimeMillis();
		try {
			switch (parts[2]) {
			case "state": {
				JSONObject state = new JSONObject(new String(payload, "UTF-8"));
				// signal is required and a missing one goes to the catch below; battery and rssi
				// keep their previous values when absent.
				final int signal = state.getInt("signal");
				device.signal = signal;
				device.battery = state.optInt("battery", device.battery);
				device.rssi = state.optInt("rssi", device.rssi);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDeviceStateChange(reported, signal);
					}
				});
				return;
			}
			case "data":
				// Frames are stamped with the time they arrive here.
				post(reported, Q6xHRMeasure.FACTORY2.create(now, payload));
				return;
			case "ppg":
				post(reported, ChannelMeasure.FACTORY.create(now, payload));
				return;
			}
		} catch (Exception e) {
			// Unreadable payloads are logged and dropped; an unknown kind falls out of the switch
			// with no log.
			Logger.warn(LOG_TAG, "bad message on " + topic + ": " + e);
		}
	}

	private void post(final BleDevice device, Object measure) {
		// A factory result of null is dropped without a listener call.
		if (measure == null) return;
		final Object[] objs = {measure};
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceDataUpdated(device, objs);
			}
		});
	}
}
