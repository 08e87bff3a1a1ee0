/*
 * Static helpers for the UI. They store and read a last-refresh time in the default shared
 * preferences, convert text to and from UTF-8 Base64, and build date strings whose layout depends
 * on the app_locale_code resource. They also pick and clear notifications, decode, rotate, scale,
 * round and save bitmaps, test whether two second-based timestamps fall on the same day, and tear
 * down loaders. The methods keep no state beyond the log tag. loadOrientedBitmap chains
 * decodeSampledBitmapFromFile, calculateInSampleSize and exifOrientationToDegrees into one path
 * from an image file to a bitmap of the requested size.
 */
package com.pelvador.icare.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UiUtils
{
	private static String logTag = "j";
	
	/**
	 * Stores the time under a fixed key in the default preferences; apply commits to memory at
	 * once and writes to disk in the background.
	 */
	static public void saveLastUserRefreshTime(Context context, long currentTime){
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong("MA_KEY_LAST_USER_REFRESH_TIME", currentTime);
		editor.apply();
	}
	
	/**
	 * Returns 0 when nothing has been saved yet, so a never-refreshed state reads as the epoch.
	 */
	static public long getLastUserRefreshTime(Context context){
		SharedPreferences shared =  PreferenceManager.getDefaultSharedPreferences(context);
		return shared.getLong("MA_KEY_LAST_USER_REFRESH_TIME", 0);
	}
	
	static public void noOp(Context context, String refId)
	{

	}

	/**
	 * With Base64.DEFAULT the output is wrapped into lines and ends with a newline. A null input
	 * fails in getBytes with a NullPointerException.
	 */
	public static String encodeBase64(String input)
	{
        byte [] data = null;
        try {
            data = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
	}
	
	/**
	 * Reverses encodeBase64. If the input is not valid Base64 the decode throws, and the input is
	 * returned unchanged, so plain text passes through as it is.
	 */
	public static String decodeBase64(String input)
	{
		try {
	        byte [] data = Base64.decode(input, Base64.DEFAULT);
	        String base64 = null;
			try {
				base64 = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return base64;
		}
		catch (Exception ee) {
			return input;
		}
	}

	/**
	 * For the rtw and rcn locale codes the result is year, abbreviated month, day number, the
	 * calendar caption string and then the weekday name. All other codes use SimpleDateFormat with
	 * weekday, month, day, year.
	 */
	public static String formatDateWithWeekday(Context context, Date date) {
        String locale = context.getString(R.string.app_locale_code);
        String formatted_date = null;

        if(locale.equalsIgnoreCase("rtw") || locale.equalsIgnoreCase("rcn")) {
            SimpleDateFormat formatter = new SimpleDateFormat("E"); //day of week
            String dateInfo = formatter.format(date);
            // getYear counts years since 1900, hence the added 1900; %tb takes the month
            // abbreviation from the date argument in the default locale.
            formatted_date = String.format("%d, %tb%d%s, %s", date.getYear() + 1900, date, date.getDate(), context.getString(R.string.category_calendar_caption), dateInfo);

        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("E, MMM d, y");
            formatted_date = formatter.format(date);
        }

        return formatted_date;
    }

	/**
	 * Uses the same locale split as formatDateWithWeekday but drops the weekday. For rtw and rcn
	 * the caption string follows the day number directly; other codes separate year, month and day
	 * with spaces.
	 */
	public static String formatDateShort(Context context, Date date){
		String locale = context.getString(R.string.app_locale_code);
		String formatted_date;

		if (locale.equalsIgnoreCase("rtw") || locale.equalsIgnoreCase("rcn")) {
			formatted_date = String.format("%d %tb%d%s", date.getYear() + 1900, date, date.getDate(), context.getString(R.string.category_calendar_caption));
		} else {
			formatted_date = String.format("%d %tb %d", date.getYear() +1900, date, date.getDate());
		}

		return formatted_date;
	}

	/**
	 * Gives the month abbreviation and day only, with the same locale split as the other
	 * formatters.
	 */
	public static String formatMonthDay(Context context, Date date) {
        String locale = context.getString(R.string.app_locale_code);
        String formatted_date;

        if (locale.equalsIgnoreCase("rtw") || locale.equalsIgnoreCase("rcn")) {
            formatted_date = String.format("%tb%d%s", date, date.getDate(), context.getString(R.string.category_calendar_caption));
        } else {
            formatted_date = String.format("%tb %d", date, date.getDate());
        }

        return formatted_date;
    }

	public static int getCurrentCount(Context context) {
		return AppAccount.getInstance(context).getCurrentCount();
	}

	public static long getCurrentPalsId(Context context) {
        return FriendStore.getFocusedUid(context);
	}

	public static int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_notification_white : R.drawable.ic_notification;
	}

	/**
	 * From Android O the whole pals channel is deleted, which also removes the notifications
	 * posted to it. Earlier releases have no channels, so the notification with the fixed id is
	 * cancelled instead.
	 */
	public static void clearPalsNotification(Context context) {
        final int id = 198;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.deleteNotificationChannel("CHANNEL_ID_PALS");
		}
		else {
			manager.cancel(id);
		}
	}

	/**
	 * Only the three rotating EXIF orientations map to degrees; normal, flipped, transposed or
	 * unknown values all give 0.
	 */
	public static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Only the exact quarter values get their own slot: 0→0, 25→1, 50→2, 75→3. Every other value
     * gives 4, including 100 and values such as 30 or -5.
     */
    public static int percentToIndex(int percent) {
        return percent == 0 ? 0 :
                percent == 25 ? 1 :
                        percent == 50 ? 2 :
                                percent == 75 ? 3 : 4;
    }

    /**
     * side is the corner radius in pixels. A rounded rectangle is painted first as a mask, then
     * SRC_IN keeps input pixels only where the mask is opaque, which leaves the corners
     * transparent. Last, a 5-pixel, half-transparent border is stroked along the same outline. The
     * result is a new bitmap; the input is only read.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, float side) {
        int width = input.getWidth();
        int height = input.getHeight();
        Bitmap canvasBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBmp);

        final int color = 0xff202020;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new ARGB_8888 canvas to full transparency so that everything outside the mask
        // stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, side, side, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);

        paint.setColor(0x7f202020);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        canvas.drawRoundRect(rectF, side, side, paint);
        return canvasBmp;
    }

    /**
     * side is the new width and side1 the new height; filter false means nearest-neighbour
     * sampling.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int side, int side1) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, side, side1, false);
        return scaledBitmap;
    }

    /**
     * Decodes in two passes. The bounds-only pass fills outWidth and outHeight without allocating
     * pixels, and the real decode then uses the computed sample size. Returns null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int side, int side1) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, side, side1);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * Divides height by side and width by side1 and keeps the smaller ratio. For example, height
     * 1000 and width 2000 with both sides 300 give min(3, 6) = 3. The decoder treats 0 and 1 alike
     * as no subsampling and rounds other values down to a power of two. A zero side throws
     * ArithmeticException.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int side, int side1) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        return Math.min(height / side, width / side1);
    }


    /**
     * Reads EXIF first, then decodes a subsampled bitmap, rotates it by the EXIF angle and finally
     * scales it with filtering to exactly side by side1, whatever the rotation. If EXIF cannot be
     * read the rotation is skipped; if decoding fails the result is null.
     */
    public static Bitmap loadOrientedBitmap(String targetPath, int side, int side1) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(targetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = UiUtils.decodeSampledBitmapFromFile(targetPath, side, side1);
        if (bitmap == null) {
            return null;
        }

        if(exif!=null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = UiUtils.exifOrientationToDegrees(orientation);

            Matrix rotateMatrix = new Matrix();
            if(orientation!=0)
                rotateMatrix.preRotate(rotationAngle);

            // The matrix turns this into a rotated copy, and the true flag filters the transformed
            // pixels.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
            Bitmap scaledBmp = Bitmap.createScaledBitmap(rotatedBitmap, side, side1, true);
            return scaledBmp;
        } else {
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, side, side1, true);
            return scaledBmp;
        }
    }

    /**
     * The arguments are Unix seconds, converted here to milliseconds. Day, month and year are
     * compared in the default time zone, so two times a minute apart on either side of local
     * midnight count as different days.
     */
    public static boolean isSameDay(long time1, long time2) {
        Date d1 = new Date(time1*1000);
        Date d2 = new Date(time2*1000);
        if(d1.getDate() == d2.getDate() && d1.getMonth()==d2.getMonth() && d1.getYear() == d2.getYear()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any existing file is deleted first, then the bitmap is written at JPEG quality 100. Any
     * exception is logged and reported as false; true means the compress, flush and close calls
     * finished without throwing.
     */
    public static boolean saveBitmapAsJpeg(String filePath, Bitmap bitmap) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return true;

        } catch (Exception e) {
            Logger.error(logTag, "Exception -> saveBmpToJpgFile");
        }
        return false;
    }

    /**
     * Looks the loader up first so that destroyLoader is only called for an id that exists.
     */
    public static void destroyLoader(FragmentActivity activity, int id) {
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        Loader loader = (Loader) loaderManager.getLoader(id);
        if (loader != null) {
            loaderManager.destroyLoader(id);
        }
    }
}
