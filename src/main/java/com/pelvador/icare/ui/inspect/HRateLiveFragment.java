/*
 * Shows the live heart rate and pulse wave of a PpgMonitor taken from the enclosing inspect page.
 * onResume fetches the monitor, cancels any pending stop, installs the listener and turns the
 * service and pulse wave on. onPause removes the listener and schedules the stop. The listener's
 * callbacks redraw the rate text, the state text and the wave, and showState reads the connected
 * and state fields that those callbacks set.
 */
package com.pelvador.icare.ui.inspect;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.icare.R;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.mqtt.MqttConnection;

import java.util.Collections;
import java.util.List;

/**
 * The Live tab of the heart-rate page: the heart rate and pulse wave of the active cared person's
 * band as it streams them, through the inspect page's PpgMonitor. Showing the tab asks the band to
 * stream its pulse wave; leaving it stops the stream a while later unless the tab comes back.
 */
public class HRateLiveFragment extends InspectBaseFragment
{
	/** The samples the wave shows. */
	private static final int WAVE_SAMPLES = 200;
	/**
	 * The delay handed to scheduleAutoStop on pause; if the tab resumes first, stopAutoStop in
	 * onResume cancels the stop.
	 */
	private static final int AUTO_STOP_DELAY = 30000;

	/**
	 * Set in onResume, so the listener and the show methods rely on onResume having run.
	 */
	private PpgMonitor monitor;
	private TextView rateText;
	private TextView stateText;
	private PpgWaveView waveView;
	/**
	 * Starts false, so the state text reads offline until onError reports CONNECTED.
	 */
	private boolean connected;
	/**
	 * Index into R.array.ppg_states; showState clamps it into the array.
	 */
	private int state;

	private final PpgMonitor.PpgListener listener = new PpgMonitor.PpgListener()
	{
		@Override
		public void onStateChanged(int newState)
		{
			state = newState;
			showState();
		}

		@Override
		public void onSamples(int heartRate, int type, PpgMonitor.PpgSample[] samples)
		{
			// Takes the most recent WAVE_SAMPLES samples and shows the pair's second list, falling
			// back to the first list when the second is empty.
			Pair<List<PpgMonitor.PpgSample>, List<PpgMonitor.PpgSample>> split = monitor.splitRecent(WAVE_SAMPLES);
			waveView.setSamples(split.second.isEmpty() ? split.first : split.second);
			showRate();
		}

		@Override
		public void onDeviceData(MCare.User user, BleDevice device, Object[] extra)
		{
			showRate();
		}

		@Override
		public void onDeviceEvent(MCare.User user, BleDevice device, int status)
		{
			showRate();
		}

		@Override
		public void onError(MqttConnection.ConnectionState connectionState, Throwable cause)
		{
			// Any connection state other than CONNECTED shows as offline.
			connected = connectionState == MqttConnection.ConnectionState.CONNECTED;
			showState();
		}
	};

	private void showRate()
	{
		int rate = monitor.getHeartRate();
		rateText.setText(rate > 0 ? String.valueOf(rate) : "--");
	}

	private void showState()
	{
		String[] states = getResources().getStringArray(R.array.ppg_states);
		// With five state names, a state of 7 shows states[4] and a state of -1 shows states[0].
		stateText.setText(connected ? states[Math.max(0, Math.min(state, states.length - 1))] : getString(R.string.ppg_offline));
		// Clears the wave while the monitor is not ready.
		if (!monitor.isReady())
			waveView.setSamples(Collections.<PpgMonitor.PpgSample>emptyList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_hrate_live, container, false);
		rateText = view.findViewById(R.id.live_rate);
		stateText = view.findViewById(R.id.live_state);
		waveView = view.findViewById(R.id.live_wave);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The cast requires the inspect page to implement PpgMonitorProvider.
		monitor = ((PpgMonitor.PpgMonitorProvider) getInspectFragment()).getMonitor();
		// Cancels a stop scheduled by an earlier onPause, so a quick return keeps the stream
		// running.
		monitor.stopAutoStop();
		monitor.setListener(listener);
		monitor.setServiceRunning(true);
		monitor.setPpgEnabled(true);
		showRate();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is dropped first, so no callback touches this tab's views while it is
		// paused.
		monitor.setListener(null);
		monitor.scheduleAutoStop(AUTO_STOP_DELAY);
	}
}
