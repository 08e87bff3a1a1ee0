/*
 * Holds one location sample and converts it to and from JSON, the raw bytes of that JSON, and a
 * Parcel. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.pelvador.icare.ui;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserLocation implements Parcelable {
	public long	time;
	public int timeZone;
	public double alt;
	public double lng;
	public double lat;
	public String provider;
	public double accuracy;
	public long recordTime;
	
	/**
	 * Unset markers: -1 for times, timeZone and accuracy, zero coordinates and an empty provider.
	 */
	public UserLocation() {
		time = -1;
		timeZone = -1;
		alt = 0;
		lng = 0;
		lat = 0;
		provider = "";
		accuracy = -1.0;
		recordTime = -1;
	}
	
	private UserLocation(Parcel src) {
		time = src.readLong();
		timeZone = src.readInt();
		lat = src.readDouble();
		lng = src.readDouble();
		alt = src.readDouble();
		// This constructor does not run the public one, so a field left unread after a caught
		// failure keeps Java's default of null or zero, not the -1 markers.
		try {
			provider = src.readString();
			accuracy = src.readDouble();
		} catch (Exception ex) {
		}
		
		try {
			recordTime = src.readLong();
		} catch (Exception ex) {
		}
	}	
	
	/**
	 * time, timeZone, lat, lng and alt are required; a missing one returns false, though fields
	 * set before it stay changed. Optional keys absent from the JSON keep their current values.
	 */
	public boolean readFromJson(String data) {
		try {
			JSONObject object;		
			object = new JSONObject(data);
			if(object != null){
				time = object.getLong("time");
				timeZone = object.getInt("timeZone");
				lat = object.getDouble("lat");
				lng = object.getDouble("lng");
				alt = object.getDouble("alt");	
				if(object.has("provider")) provider = object.getString("provider");	
				if(object.has("accuracy")) accuracy = object.getDouble("accuracy");
				if(object.has("recordTime")) recordTime = object.getLong("recordTime");
				
				return true;
			}
			
		} catch (Exception e){
		}
		return false;
	}
	
	public boolean readFromBytes(byte[] data) {
		try {
			// Decodes with the platform default charset, matching toBytes; null or empty input
			// returns false.
			if(data != null && data.length > 0 )return readFromJson(new String(data));
		} catch (Exception e){
		}
		return false;
	}
	
	public byte[] toBytes() {
		String data = toJson();
		// Returns null only when toJson produced an empty string after a failure.
		if(data != null && data.length() > 0){
			return data.getBytes();
		}
		return null;
	}
	
	public String toJson() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("time", time);
			jobj.put("timeZone",timeZone);
			jobj.put("lat", lat);
			jobj.put("lng", lng);
			jobj.put("alt",alt);		
			jobj.put("provider",provider);
			jobj.put("accuracy",accuracy);
			jobj.put("recordTime",recordTime);
				
			return jobj.toString();
		} catch (Exception e)
		{
		}

		// An empty string signals failure, which toBytes turns into null.
		return "";
	}
	
	public int describeContents() {
		return 0;
	}
	
	public String toString() {
		String ret = "";
		ret += "time:" + time
			+ " timeZone:" + timeZone
			+ " lat:" + lat
			+ " lng:" + lng
			+ " alt:" + alt
			+ " provider: "+provider
			+ " accuracy:"+accuracy
			+ " recordTime:"+ recordTime
			;
		
		return ret;
	}
	
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeLong(time);
		dst.writeInt(timeZone);
		dst.writeDouble(lat);
		dst.writeDouble(lng);
		dst.writeDouble(alt);
		dst.writeString(provider);
		dst.writeDouble(accuracy);
		dst.writeLong(recordTime);
	}
	
	public static final Creator<UserLocation> CREATOR = new Creator<UserLocation>() {
		public UserLocation readParcel(Parcel src) {
			return new UserLocation(src);
		}
		
		public UserLocation[] createArray(int size) {
			return new UserLocation[size];
		}
		
		@Override
		public UserLocation createFromParcel(Parcel source) {
			return readParcel(source);
		}
		
		@Override
		public UserLocation[] newArray(int size) {
			return createArray(size);
		}
	};
}
