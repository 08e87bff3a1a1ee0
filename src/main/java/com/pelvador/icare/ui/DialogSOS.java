/*
 * Displays an incoming SOS event as a dialog-style activity. It shows the sender's name and
 * sticker, the event's message, and a map marker at the reported location with an accuracy circle.
 * The event arrives as a JSON string in the intent's "event" extra and is kept in eventInfo, which
 * both showEvent and onMapReady read; onNewIntent swaps it and redraws both. When the "alert"
 * extra is set, a looping alarm plays at full media volume with a double vibration on each loop,
 * and onDestroy restores the earlier volume. The map arrives through getMapAsync once Play
 * Services is available, and only then is the recenter button enabled.
 */
package com.pelvador.icare.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvador.icare.R;
import com.pelvador.icare.ui.map.MapFragment2;
import com.pelvador.icare.ui.map.MapStateListeners;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;
import com.pelvador.ilib.chart.SyncRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DialogSOS extends FragmentActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, OnMapReadyCallback {
    private static final String TAG = "DialogSOS";
    /**
     * Current event, decoded from JSON; its data string carries sos_msg, loc_time, lat, lng and an
     * optional accuracy.
     */
    private SyncRecord eventInfo;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    /**
     * Media stream volume from before onCreate raised it to maximum. It is saved across recreation
     * so that onDestroy restores the original level, not the raised one.
     */
    private int oldVolume;
    /**
     * Whether to play the alarm, read from the "alert" extra or from saved state; later intents do
     * not change it.
     */
    private boolean alert;
    private Button dismissButton;
    private Button recenterButton;
    private GoogleMap googleMap;
    /**
     * Null until onMapReady finds a loc_time; while it is null, moveCameraToMarker falls back to a
     * world view.
     */
    private Marker locationMarker = null;

    /**
     * Negative accuracy gives dark gray; anything else gives a green with alpha 128, about half
     * transparent. onMapReady only draws a circle for an accuracy of zero or more.
     */
    private int getFillColor(double accuracy) {
        if (accuracy < 0)
            return Color.DKGRAY;
        int nFill = Color.argb(128, 100, 225, 137);
        return nFill;
    }

    /**
     * Returns null instead of throwing when the string is not a JSON object, so callers that read
     * keys from the result rely on their own catch blocks.
     */
    private JSONObject parseJson(String strJson) {
        try {
            JSONObject json = new JSONObject(strJson);
            if (json != null)
                return json;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Two 200 ms vibrations, the second posted 500 ms later on a Handler bound to the calling
     * thread's looper, so the pulses start 500 ms apart.
     */
    private void vibrateAlert(Context context) {
        final Vibrator vibrator = (Vibrator) context
                .getSystemService(android.content.Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                vibrator.vibrate(200);
            }
        }, 500);
    }

    /**
     * Replaces eventInfo only when the intent has extras; an empty or missing "event" string
     * leaves a blank SyncRecord. The alert flag is not reread here.
     */
    private void loadEventFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String strInfo = bundle.getString("event");
            bundle.getString("message");
            eventInfo = new SyncRecord();
            if (strInfo != null && strInfo.length() > 0) {
                eventInfo.fromJson(strInfo);
            }
        }
    }

    /**
     * With a marker, centers on it at five levels below the map's maximum zoom (a map reporting 21
     * gives 16) and opens its info window showing the time title. Without one, shows latitude and
     * longitude zero at minimum zoom. Does nothing before the map is ready.
     */
    private void moveCameraToMarker() {
        if (locationMarker != null && googleMap != null) {
            try {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(locationMarker.getPosition(),
                        googleMap.getMaxZoomLevel() - 5);
                googleMap.moveCamera(update);
                locationMarker.showInfoWindow();
            } catch (Exception e) {
            }
        } else if (googleMap != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), googleMap.getMinZoomLevel());
            googleMap.moveCamera(update);
        }
    }

    /**
     * Loads sos_alarm.mp3 from assets and prepares it asynchronously; playback starts in
     * onPrepared and repeats through onCompletion. A failure while opening or setting the source
     * leaves no sound, and the player already created stays in mediaPlayer for releaseMediaPlayer
     * to free.
     */
    private void startAlarm() {
        try {
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd("sos_alarm.mp3");
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            // The player no longer needs the descriptor once setDataSource has returned, so it is
            // closed right away.
            assetFileDescriptor.close();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
        }
    }

    /** Shows the sender of eventInfo, their picture and their message. */
    private void showEvent() {
        TextView tvSenderInfo = (TextView) findViewById(R.id.tvSenderInfo);
        ImageView ivProfile = (ImageView) findViewById(R.id.ivProfile);
        // The data long holds the sender's uid, which is matched against the locally stored friend
        // list; an unknown uid shows the default sticker and a generic label.
        long nUid = eventInfo.getDataLong();
        FriendStore store = FriendStore.load(this);
        String strMessage;
        FriendItem item = store.findByUid(nUid);
        if (item != null) {
            ivProfile.setImageBitmap(PalStickerCache.loadStickerBitmapById(this, item.uid, item.gender));
            strMessage = item.userName;
        } else {
            ivProfile.setImageBitmap(PalStickerCache.loadDefaultBitmap(this, 1));
            strMessage = getString(R.string.emergency_unknown_user);
        }
        tvSenderInfo.setText(strMessage);
        TextView tvOk = (TextView) findViewById(R.id.btnOk);
        tvOk.setText(getString(android.R.string.ok));
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        String strData = eventInfo.getDataString();
        // A parse failure gives a null json, whose getString throws into the catch, as does a
        // missing sos_msg key; in either case tvMessage keeps its current text.
        if (strData != null && strData.length() > 0) {
            JSONObject json = parseJson(strData);
            try {
                String strMsg = json.getString("sos_msg");
                tvMessage.setText(strMsg);
            } catch (Exception e) {
            }
        }
    }

    private void dismiss() {
        finish();
    }

    /**
     * Stops the player only if it is playing, then releases it and nulls the field, so a later
     * call or a stray callback finds nothing to act on.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Enables scroll, tilt and zoom gestures plus the zoom buttons, hides the compass, and caps
     * zoom at the map's own maximum.
     */
    private void setupMap() {
        if (googleMap == null)
            return;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.setMaxZoomPreference(googleMap.getMaxZoomLevel());
    }

    /**
     * Runs on every resume but acts once. It returns when a map is already held or when no
     * fragment is found under R.id.mapFragment; otherwise it asks for the map, which arrives in
     * onMapReady.
     */
    public void initMapFragment() {
        if (googleMap != null)
            return;
        MapFragment2 mapFragment = (MapFragment2) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        if (mapFragment == null)
            return;
        mapFragment.setMapStateListener(new MapStateListeners.MapStateListener() {
            @Override
            public void onMapStateChanged() {
            }

            @Override
            public void onMapStateChanged(boolean isFirstTime) {
            }

            @Override
            public void onMapStateReset() {
            }

            @Override
            public void onMapStateCleared() {
            }
        });
        mapFragment.getMapAsync(this);
    }

    /**
     * Loops the alarm by rewinding and restarting the current player, with two vibrations on each
     * pass; callbacks from a replaced or released player are ignored.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != mp)
            return;
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        vibrateAlert(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The media volume is saved and then forced to the stream maximum for the alarm; onDestroy
        // sets it back.
        oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        Bundle bundleArgs = getIntent().getExtras();
        if (bundleArgs != null) {
            String strInfo = bundleArgs.getString("event");
            eventInfo = new SyncRecord();
            if (strInfo != null && strInfo.length() > 0) {
                eventInfo.fromJson(strInfo);
            }
            alert = bundleArgs.getBoolean("alert");
        }
        // Saved state overrides the intent, so after recreation the stored event, original volume
        // and alert flag win over whatever the intent carries.
        if (savedInstanceState != null) {
            eventInfo = new SyncRecord();
            eventInfo.fromJson(savedInstanceState.getString("m_info"));
            oldVolume = savedInstanceState.getInt("m_nOldVolume");
            alert = savedInstanceState.getBoolean("m_alert");
        }
        // This only happens with neither extras nor saved state, and the activity then closes
        // without setting a layout.
        if (eventInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_sos);
        // On recreation with alert saved as true, startAlarm runs again with a new player.
        if (alert)
            startAlarm();
        showEvent();
        dismissButton = (Button) findViewById(R.id.btnDismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Taps outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        MapFragment2 mapFragment = new MapFragment2();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Adds a map fragment only when none is already in the container, so a fragment restored
        // after recreation is not duplicated.
        if (fragmentManager.findFragmentById(R.id.mapFragment) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.mapFragment, mapFragment);
            transaction.commit();
        }
        recenterButton = (Button) findViewById(R.id.btnRecenter);
        recenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveCameraToMarker();
            }
        });
        // Stays disabled until onMapReady has a map to move.
        recenterButton.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the volume saved in onCreate before releasing the player.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
        releaseMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Frees the failed player. Returning false lets MediaPlayer call onCompletion, which then
        // returns early because the field no longer matches mp.
        if (mediaPlayer == mp) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setupMap();
        final LatLng position;
        // These defaults mark missing data: a loc_time of -1 means no marker, and an accuracy of
        // -1 means no circle.
        long loc_time = -1;
        double lat = 0, lng = 0, accuracy = -1;
        String strData = eventInfo.getDataString();
        if (strData != null && strData.length() > 0) {
            JSONObject jsonObject = parseJson(strData);
            try {
                // Keys are read in order, and the first failure stops the rest. If loc_time parses
                // but a coordinate is missing, that coordinate stays zero and the marker is still
                // placed.
                loc_time = jsonObject.getLong("loc_time");
                lat = jsonObject.getDouble("lat");
                lng = jsonObject.getDouble("lng");
                if (jsonObject.has("accuracy"))
                    accuracy = jsonObject.getDouble("accuracy");
            } catch (Exception e) {
            }
        }
        position = new LatLng(lat, lng);
        if (loc_time != -1) {
            // loc_time is in seconds, so it is scaled to milliseconds for Date (1000 becomes
            // 1,000,000 ms). It is then formatted as month/day and 12-hour time with AM/PM.
            String text = new SimpleDateFormat("MM/dd hh:mm:ss a", Locale.getDefault()).format(new Date(loc_time * 1000));
            locationMarker = this.googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .position(new LatLng(lat, lng)).title(text).zIndex(0.0f));
            if (accuracy != -1 && accuracy >= 0) {
                // The circle's radius is the accuracy in meters around the same point.
                this.googleMap.addCircle(new CircleOptions().center(new LatLng(lat, lng)).radius(accuracy)
                        .strokeWidth(4.0f).strokeColor(Color.GRAY).fillColor(getFillColor(accuracy)).clickable(false));
            }
        }
        moveCameraToMarker();
        // Enabled only now, since moveCameraToMarker does nothing without a map.
        recenterButton.setEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() current for later calls. The new event replaces eventInfo and is
        // shown, its position on the map in place of the last one.
        setIntent(intent);
        loadEventFromIntent(intent);
        showEvent();
        if (googleMap != null) {
            // Removes the previous event's marker and circle; nulling locationMarker lets an event
            // without loc_time fall back to the world view.
            googleMap.clear();
            locationMarker = null;
            onMapReady(googleMap);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was replaced or released before preparation finished.
        if (mediaPlayer == mp) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map is requested only when Play Services is available; otherwise onMapReady never
        // runs and recenter stays disabled.
        if (PlayServicesHelper.isPlayServicesAvailable(this)) {
            initMapFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreate's saved-state branch.
        outState.putString("m_info", eventInfo.toJson());
        outState.putInt("m_nOldVolume", oldVolume);
        outState.putBoolean("m_alert", alert);
    }
}
