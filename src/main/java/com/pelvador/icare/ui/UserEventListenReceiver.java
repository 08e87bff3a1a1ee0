/*
 * Turns event broadcasts into alerts. onReceive parses the sender extras and a SyncRecord from
 * JSON. handleEvent looks up the record type in eventRules to decide on vibration and a
 * notification, and type 1000 also opens DialogSOS. For the handled action, the record is
 * re-broadcast as JSON to this app's own package whether or not it parsed. The rule list is built
 * on the first receive and lives as long as this receiver instance.
 */
package com.pelvador.icare.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import org.json.JSONObject;

import com.pelvador.icare.R;
import com.pelvador.ilib.AccountStore.BroadcastExtras;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.icare.ui.pals.PalStickerCache;

public class UserEventListenReceiver extends BroadcastReceiver {
	
	private static final String TAG = "UserEventListenReceiver";
	/**
	 * Preference key under which the time of the last notified record is stored.
	 */
	public static String lastUpdateEventIdKey = "MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID";
	/**
	 * Null until the first onReceive builds it, so findEvent must not run before that.
	 */
	private ArrayList<EventRule> eventRules = null; 
	
	/**
	 * Per-type behaviour: whether to vibrate and whether to post a notification.
	 */
	private class EventRule
	{		
		int eventId;
		boolean vibrates;		
		boolean showNotification;
		
		public EventRule(int _eventId, boolean _vibrates, boolean _showNotification)
		{
			eventId = _eventId;
			vibrates = _vibrates;
			showNotification = _showNotification;
		}
	}
	
	/**
	 * Linear scan that returns the first rule with this type, or null. For the duplicated type 105
	 * the earlier (false, false) entry wins, so that type neither vibrates nor notifies.
	 */
	private EventRule findEvent(long eventId)
	{
		for(int i=0; i<eventRules.size(); i++)
		{
			EventRule rule = eventRules.get(i);
			if (rule.eventId == eventId)
				return rule;			
		}
		return null;
	}
	
	private String buildEventText(Context context, SyncRecord info) 
	{
		AppAccount.getInstance(context);
		JSONObject obj = null;
		
		// obj stays null for missing or empty data; any later getString on it throws and is
		// caught, which yields empty text.
		if (info.getDataString()!=null) {
			if (info.getDataString().length()>0) {
				obj = parseJson(info.getDataString());
			}
		}
		
		long eventType = info.getType();
		try {
			// Type 1000 uses the sos_msg field as its text.
			if(eventType == 1000)
				return obj.getString("sos_msg");
			else if (eventType >= 110 && eventType <=114) {
				
				String[] names = context.getResources().getStringArray(R.array.category_subtypes_names);
				String[] units = context.getResources().getStringArray(R.array.category_subtypes_units);
				
				long uid = info.getDataLong();
				FriendStore store = FriendStore.load(context);
				
				if (store.findByUid(uid)!=null) {
					
					long result = obj.getLong("result");
					long value = obj.getLong("value");
					
					if (result>=1){
						
						// Types 112 and 114 hold minutes: a value of 135 gives 2 hours and 15
						// minutes.
						if (eventType==114 || eventType==112) {
							
							int intVal = (int)(obj.getLong("value"));
							
							int hours = intVal/60;
							int mins = intVal - (hours*60);								
							
							return String.format("%s: %d %s %d %s", names[(int)(eventType-110)], hours, context.getString(R.string.unit_results_hour) ,mins, context.getString(R.string.unit_results_min));
							
						} else {
						
							// Other types print name, value and unit; type 111, for example, uses
							// names[1] and units[1].
							return String.format("%s: %d %s", names[(int)(eventType-110)], obj.getLong("value"), units[(int)(eventType-110)]);
						
						}						
					}					
				}
			}						
		} catch (Exception e) {
			
		}
			
	    // Any other type, a failed lookup or an exception gives an empty string, which becomes the
	    // notification text.
	    return "";
	}
	
	/**
	 * Returns null on malformed JSON instead of throwing.
	 */
	private JSONObject parseJson(String input)
	{
		try {			
			JSONObject object = new JSONObject(input);
			if (object!=null)
				return object;
		} catch (Exception e) {			
		}
		return null;
	}
	
	private void initEventRules()
	{
		eventRules = new ArrayList<EventRule>();
		
		 eventRules.add(new EventRule(101, true, true));
		 eventRules.add(new EventRule(201, true, true));				
		 eventRules.add(new EventRule(202, true, true));				
		 eventRules.add(new EventRule(102, true, true));
		 eventRules.add(new EventRule(204, false, false));		 
		 eventRules.add(new EventRule(103, true, true));
		 eventRules.add(new EventRule(203, true, true));
		 eventRules.add(new EventRule(104, true, true));
		 eventRules.add(new EventRule(205, false, false));
		 eventRules.add(new EventRule(105, false, false));		 
		 eventRules.add(new EventRule(206, true, true));		 
		 eventRules.add(new EventRule(301, true, true));		 
		 eventRules.add(new EventRule(302, true, false));		 
		 eventRules.add(new EventRule(105, true, false));		 
		 eventRules.add(new EventRule(106, true, true));		 
		 eventRules.add(new EventRule(302, true, false));
		 eventRules.add(new EventRule(107, true, true));
		 eventRules.add(new EventRule(108, true, true));
		 eventRules.add(new EventRule(109, true, true));
		 eventRules.add(new EventRule(110, false, false));
		 eventRules.add(new EventRule(111, false, false));
		 eventRules.add(new EventRule(112, false, false));
		 eventRules.add(new EventRule(113, false, false));
		 eventRules.add(new EventRule(114, false, false));
		 eventRules.add(new EventRule(1000, true, true));
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if (eventRules==null)
			initEventRules();
		
		if(intent.getAction().equals("com.pelvador.icare.from.ilife")){
			
			BroadcastExtras extra = BroadcastExtras.parse(context, intent.getStringExtra("KEY_USER_FP_MESSAGE"));
			String data = intent.getStringExtra("MA_USER_EVENT_DATA");
						
			SyncRecord record = new SyncRecord();
			// handleEvent runs only when the JSON parses, but broadcastEvent runs either way, so
			// even a record that failed to parse is re-sent.
			if (record.fromJson(data)) {				
				handleEvent(context, record, extra);
			}
			broadcastEvent(context, record);
		}		
	}
	
	private void vibrateAlert(Context context)
  {
    // Gives two 200 ms pulses, the second starting 500 ms after the first, which leaves a 300 ms
    // pause. The Handler uses the looper of the thread running onReceive.
    final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.vibrate(200);    
    new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {            	
            	vibrator.vibrate(200);
            }
        }, 500);        
  }
	
	private void handleEvent(Context context, SyncRecord info, BroadcastExtras extra)
	{	
		// Types without a rule are ignored entirely, including the SOS launch below.
		EventRule rule = findEvent(info.getType());		
		if (rule==null)
			return;
		
		if(rule.vibrates)
			vibrateAlert(context);	
		
		if(rule.showNotification){
			showNotification(context, info, extra);
			// commit writes synchronously; the stored value is the record time, not its type.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(lastUpdateEventIdKey, info.getTime()).commit();
		}
		
		// SOS also opens DialogSOS with the record JSON. NEW_TASK is required because a receiver
		// context is not an activity.
		if(info.getType() == 1000){
			
			Intent sosIntent = new Intent(context, DialogSOS.class);
			sosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
	        Bundle b = new Bundle();  
	        b.putString("event", info.toJson());     
	        b.putBoolean("alert", true);       
	        sosIntent.putExtras(b); 
	        context.startActivity(sosIntent);
		}
		
		
	}
	
	private void broadcastEvent(Context context, SyncRecord info)
	{	
		// The re-broadcast is restricted to this package and carries the record as JSON under the
		// same extra key it arrived in.
		final String RXINTENT = "com.pelvador.icare.UserEventListenReceiver";
		Intent intent = new Intent();
		intent.setAction(RXINTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(context.getPackageName());
		intent.putExtra("MA_USER_EVENT_DATA", info.toJson());
		context.sendBroadcast(intent);
	}
	
	private void showNotification(Context context, SyncRecord info, BroadcastExtras extra)
	{		
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		String eventText = buildEventText(context, info);				
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb = new Notification.Builder(context);
		PendingIntent pdata = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// fromUid must parse as a long, or Long.parseLong throws NumberFormatException.
		Bitmap bpIm = PalStickerCache.loadStickerBitmapById(context, Long.parseLong(extra.fromUid), extra.gender);
		
		int density = context.getResources().getDisplayMetrics().densityDpi;
		 // Scales the sticker to 96 px for low, medium and high density and to 128 px for xhigh;
		 // other densities keep the original size.
		 switch(density){
				        
		        case DisplayMetrics.DENSITY_LOW:
		        case DisplayMetrics.DENSITY_MEDIUM:
		        case DisplayMetrics.DENSITY_HIGH:
		        	
		        	bpIm = UiUtils.scaleBitmap(bpIm, 96, 96);
		        	 break;
		        	 
		        case DisplayMetrics.DENSITY_XHIGH:
		        	
		        	bpIm = UiUtils.scaleBitmap(bpIm, 128, 128);
		        	 break;      
		 }
		 
		  UiUtils.getRoundedCornerBitmap(bpIm, bpIm.getWidth());
		
		nb.setContentIntent(pdata)
		.setSmallIcon(UiUtils.getNotificationIcon())
		.setLargeIcon(bpIm)
		.setTicker(eventText)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(info.getType() == 1000 ? "SOS" :  context.getString(R.string.title_friend_updates))
		.setContentText(eventText);
		
		if(android.os.Build.VERSION.SDK_INT >= 21){
			nb.setColor(Color.parseColor("#0163BC"));
		}
		
		// The legacy Notification is built first. Its defaults and flags below apply only on the
		// pre-26 path, because API 26+ posts a fresh nb.build().
		Notification n = nb.getNotification();
		
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.defaults |= Notification.DEFAULT_VIBRATE;                
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// On API 26+ the channel is created before posting, with the event text as its
		// description. Creating an existing channel id again updates that channel rather than
		// duplicating it.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			 nb.setChannelId("CHANNEL_ID_PALS");
			 NotificationChannel channel = new NotificationChannel("CHANNEL_ID_PALS", info.getType() == 1000 ? "SOS" :  context.getString(R.string.title_friend_updates), NotificationManager.IMPORTANCE_DEFAULT);
			 channel.setDescription(eventText);
			 channel.enableLights(true);
			 channel.enableVibration(true);
			 (mgr).createNotificationChannel(channel);
			 
			 // The fixed id 198 means each new event replaces the previous notification.
			 mgr.notify(198, nb.build());
		}else{
			mgr.notify(198, n);
		}
	}
}
