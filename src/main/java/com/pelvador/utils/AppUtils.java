/*
 * Static helpers for an Android app, sharing no state except a cached device identifier. The
 * numeric helpers round values, estimate remaining days from weighted inputs and turn percentages
 * into level indices, which getLevelThresholds builds on. The other helpers pick unused file
 * names, build a device identifier, encrypt and decrypt strings with AES, read XML child text,
 * look up public methods, post runnables to a Handler, and query connectivity and the package
 * version. encrypt and decrypt must use the same key, IV and mode to round-trip. Most helpers
 * swallow failures and return null, false or a partial result instead of throwing.
 */
package com.pelvador.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.pelvador.ilib.network.DeviceInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AppUtils {
  private static final String TAG = "g";

  public static String PLACEHOLDER = "!!!???##LACKS???!!!:";

  /**
   * Filled once by getDeviceId and then reused for the rest of the process.
   */
  private static String cachedDeviceId;

  /**
   * The class is abstract with a protected constructor, so it cannot be created directly but can
   * still be subclassed.
   */
  protected AppUtils() { }

  public static double roundToTwoDecimals(double v) {
    // Math.round works on the scaled value, so 3.14159 becomes 314 and then 3.14.
    return Math.round(v * 100D) / 100D;
  }

  public static double roundToOneDecimal(double v) {
    return Math.round(v * 10D) / 10D;
  }

  public static double estimateRemainingDays(boolean isMr262_Type, float batterySeconds,
      float muSeconds_muX3, long totalPlayedMilli) {
    // The two branches differ only in their intercept and weights, and totalPlayedMilli is
    // subtracted, so a large play time can drive the sum negative, which the next line clamps to
    // zero.
    double totalSeconds = (isMr262_Type ?
      66 + batterySeconds * 13.7 + muSeconds_muX3 * 5.0 - 6.8 * totalPlayedMilli :
      655 + batterySeconds * 9.6 + muSeconds_muX3 * 1.7 - 4.7 * totalPlayedMilli);
    if (totalSeconds < 0) { totalSeconds = 0; }
    // With the flag false and all other inputs zero, the total is 655, giving 1000 * 655 / 86400 ≈
    // 7.58.
    return 1000 * totalSeconds / (60D * 60 * 24);
  }

  /**
   * Returns the smallest level from 1 to 254 whose share, level * 100 / maxLevels, reaches
   * percent, or 255 if none does. For percent 50 and maxLevels 10, level 5 gives exactly 50 and is
   * returned, and a percent of zero or less always yields 1.
   */
  public static int indexForPercent(int percent, int maxLevels) {
    int level = 1;
    for (level = 1; level < 255; level++) {
      double sections = level * 100d / maxLevels;
      if (sections >= percent) return level;
    }
    return level;
  }

  public static long getTimezoneOffsetSeconds() {
    return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
  }

  /**
   * Adding 0.5 before the cast makes non-negative input round half up: 13500 gives 2 and 4499
   * gives 0.
   */
  public static long toRoundedUnits(long milli) {
    return (long) (milli / 9000D + 0.5);
  }

  // Returns a file in dir that does not exist yet, appending "-N" to the base name if needed
  public static File createUniqueFile(String dir, String filename) {
    File file = null;
    String newName = filename;
    // The lookahead splits only at the last dot, so "a.tar.gz" gives base "a.tar" and extension
    // "gz", while a name without a dot stays whole and takes the "%s-%d" template.
    String[] base = newName.split("\\.(?=[^\\.]+$)");
    String tmpl = base.length > 1 ? "%s-%d.%s" : "%s-%d";

    // The first pass checks the original name and later passes check "-1", "-2" and so on, e.g.
    // "a.txt", then "a-1.txt". If every checked name exists, the file returned is the last one
    // checked, which exists.
    for (int i = 1; i < 3000; i++) {
      file = new File(dir, newName);
      if (file.exists() == false) { break; }
      newName = base.length > 1 ? String.format(Locale.getDefault(), tmpl, base[0], i, base[1]) :
        String.format(Locale.getDefault(), tmpl, base[0], i);
    }
    return file;
  }

  public static String getDeviceId(Context context) {
    if (cachedDeviceId == null) {
      synchronized (AppUtils.class) {
        // The check is repeated inside the lock so that only the first thread to take the lock
        // builds the identifier.
        if (cachedDeviceId == null) {
          String s;
          // Build.getSerial is tried only on Android O and later with READ_PHONE_STATE granted,
          // and a SecurityException or an older release falls back to Build.SERIAL.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
              Permission.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            try {
              s = Build.getSerial();
            } catch (SecurityException e) {
              s = Build.SERIAL;
            }
          } else {
            s = Build.SERIAL;
          }
          String androidId = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
          // A null serial becomes empty and ANDROID_ID is appended when present, so the identifier
          // can consist of ANDROID_ID alone. Colons are stripped before DeviceInfo.encode.
          if (s == null) s = "";
          if (androidId != null) s += androidId;
          cachedDeviceId = s.replace(":", "");
          cachedDeviceId = DeviceInfo.encode(cachedDeviceId);
        }
      }
    }
    return cachedDeviceId;
  }

  /**
   * Encrypts the default-charset bytes of s with AES in CBC mode with PKCS5 padding and returns
   * Base64 text. Any exception, including one caused by a null s, gives null.
   */
  public static String encrypt(String s) {
    try {
      String IV = "0ieu#%nmnaeifjaj", KEY = "YOUR_AES_KEY_16B";
      IvParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));
      SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

      byte[] encrypted = cipher.doFinal(s.getBytes());
      return Base64.encodeToString(encrypted, Base64.DEFAULT);
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * Reverses encrypt with the same key, IV, mode and padding, and returns null when the input is
   * not valid Base64 or does not decrypt under that key.
   */
  public static String decrypt(String s) {
    try {
      String IV = "0ieu#%nmnaeifjaj", KEY = "YOUR_AES_KEY_16B";
      IvParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));
      SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

      byte[] original = cipher.doFinal(Base64.decode(s, Base64.DEFAULT));
      return new String(original);
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * getElementsByTagName searches all descendants, not only direct children, and the first match
   * in document order is used. Null comes back when nothing matches or the match has no child
   * node, and only the first child node's value is read.
   */
  public static String getChildText(Element e, String name) {
    NodeList nodes = e.getElementsByTagName(name);
    if (nodes != null) {
      if (nodes.getLength() == 0) return null;
      Element element = (Element) nodes.item(0);
      if (element.getFirstChild() == null) return null;
      return element.getFirstChild().getNodeValue();
    }
    return null;
  }

  /**
   * getMethod finds only public methods, including inherited ones, and any lookup failure gives
   * null.
   */
  public static Method findMethod(Class<?> aClass, String name, Class<?>... args) {
    try {
      return aClass.getMethod(name, args);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Builds level indices for 50, 60, 70, 80, 90 and 100 percent, with the middle four moved one
   * level down. For maxLevel 10 the list is 5, 5, 6, 7, 8, 10.
   */
  public static ArrayList<Integer> getLevelThresholds(int maxLevel) {
    int p1 = indexForPercent(50, maxLevel);
    int p2 = indexForPercent(60, maxLevel) - 1;
    int p3 = indexForPercent(70, maxLevel) - 1;
    int p4 = indexForPercent(80, maxLevel) - 1;
    int p5 = indexForPercent(90, maxLevel) - 1;
    int p6 = indexForPercent(100, maxLevel);
    ArrayList<Integer> al = new ArrayList<Integer>();
    al.add(p1);
    al.add(p2);
    al.add(p3);
    al.add(p4);
    al.add(p5);
    al.add(p6);
    return al;
  }

  /**
   * Null is allowed and IOException is ignored, but runtime exceptions from close still propagate.
   */
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ioe) {
      // ignore
    }
  }

  /**
   * Both arguments are in seconds, and days are compared on the calendar of the default time zone,
   * so two times a minute apart across local midnight count as different days.
   */
  public static boolean isDifferentDay(long startTime, long endTime) {
    Date date1 = new Date(startTime * 1000), date2 = new Date(endTime * 1000);
    return date1.getDate() != date2.getDate() || date1.getMonth() != date2.getMonth() ||
          date1.getYear() != date2.getYear();
  }

  /**
   * Compares the class name of each returned task's top activity with the full name of cls.
   */
  public static boolean isTopActivity(Context context, Class cls) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
    String actCaller = cls.getName();
    for (ActivityManager.RunningTaskInfo info : taskInfo) {
      if (info.topActivity.getClassName().equals(actCaller)) {
        return true;
      }
    }
    return false;
  }

  public static boolean postDelayed(Handler handler, Runnable r, int delay,
      boolean removeExisting) {
    // Passes a null token, so removeExisting removes earlier posts of the same runnable.
    return postDelayedWithToken(handler, r, null, delay, removeExisting);
  }

  // optionally remove existing callbacks before posting
  public static boolean postDelayedWithToken(Handler handler, Runnable r, Object token,
      int delay, boolean removeExisting) {
    // Returns false without posting when handler is null, and otherwise returns the result of
    // postAtTime. When a token is given, removal drops everything posted with that token, not just
    // r.
    if (handler == null) { return false; }
    if (removeExisting) {
      if (token != null) {
        handler.removeCallbacksAndMessages(token);
      } else {
        handler.removeCallbacks(r);
      }
    }
    // A negative delay posts at the current uptime, so r runs as soon as the handler reaches it.
    if (delay < 0) { delay = 0; }
    // Tagging the post with the token lets a later call with the same token remove this runnable
    // as well.
    return handler.postAtTime(r, token, SystemClock.uptimeMillis() + delay);
  }

  public static boolean isNetworkConnected(Context context) {
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
          Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      // Having no active network gives false, as does any exception, such as a missing service.
      return ni != null && ni.isConnected();
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Index 0 holds the package name and index 1 its version name, which stays null when the package
   * lookup fails.
   */
  public static String[] getPackageAndVersion(Context context) {
    String[] res = new String[2];
    res[0] = context.getPackageName();
    PackageManager manager = context.getPackageManager();
    try {
      PackageInfo info = manager.getPackageInfo(res[0], 0);
      res[1] = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // ignore
    }
    return res;
  }
}
