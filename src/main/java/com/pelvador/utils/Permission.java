/*
 * Holds a group of permission names and reports through a local broadcast which of them the app
 * already holds. request checks each name with ContextCompat and sends the granted subset as a
 * Parcelable extra, wrapped in a new Permission. Parcelling writes and reads the names as one
 * string array, so a receiver can read the granted names back with getNames.
 */
package com.pelvador.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Permissions asked for together. The answer comes back as the local broadcast
 * "MCareAgent.ACTION_ON_GRANT_PERMS", whose extra "EXTRA_PERMISSIONS" holds the granted ones.
 */
public class Permission implements Parcelable {
  private final String[] names;

  private Permission(String[] names) {
    this.names = names;
  }

  public static boolean hasPermission(Context context, String name) {
    return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * @param activity the screen that asks, or null
   * @return null when no permission is named
   */
  public static Permission create(Activity activity, Context context, String... names) {
    // A null or empty name list gives null, so callers must check the result before calling
    // request.
    return names == null || names.length == 0 ? null : new Permission(names);
  }

  public String[] getNames() {
    return names;
  }

  public void request(Context context) {
    List<String> granted = new ArrayList<>();
    for (String name : names) {
      if (hasPermission(context, name)) granted.add(name);
    }
    Intent intent = new Intent("MCareAgent.ACTION_ON_GRANT_PERMS");
    // A name the app does not hold is left out; when none is held, the extra carries an empty
    // array.
    intent.putExtra("EXTRA_PERMISSIONS", new Permission(granted.toArray(new String[0])));
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeStringArray(names);
  }

  public static final Creator<Permission> CREATOR = new Creator<Permission>() {
    public Permission createFromParcel(Parcel in) {
      return new Permission(in.createStringArray());
    }

    public Permission[] newArray(int size) {
      return new Permission[size];
    }
  };
}
