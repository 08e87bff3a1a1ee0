package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.pelvador.icare.ui.UiUtils;
import com.pelvador.icare.util.DensityUtil;
import com.pelvador.ilib.AppAccount;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * State shared by the inspect screens: the context, the person inspected, the unit system and the
 * calendar names, set by init when an inspect page is created; and small layout helpers.
 */
public class InspectUtils
{
	static Context appContext;
	/** The same context, under the name the detail panes use. */
	static Context context;
	/**
	 * -1 until init runs.
	 */
	static long currentUserId = -1L;
	/** The same person, under the name the detail panes use. */
	static long userId = -1L;
	static boolean isMetric = true;
	/** Short month names, indexed by Calendar.MONTH. */
	static String[] monthNames;
	/** Short weekday names, indexed by Calendar.DAY_OF_WEEK - 1. */
	static String[] weekdayNames;
	/** Zone bar colours, top zone first. */
	static final int[] CHART_COLORS = { 0xFFEA4C4C, 0xFFF7A035, 0xFFF2D64B };
	/** Heart-rate band colours, highest band first. */
	static final int[] levelColors = { 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5 };

	static void init(Context ctx)
	{
		// Both names always hold the same application context.
		appContext = context = ctx.getApplicationContext();
		currentUserId = userId = UiUtils.getCurrentPalsId(appContext);
		isMetric = AppAccount.getInstance(appContext).isMetric();
		DateFormatSymbols symbols = new DateFormatSymbols();
		// getShortMonths returns 13 entries; the first 12 are kept, one per Calendar.MONTH value.
		monthNames = Arrays.copyOf(symbols.getShortMonths(), 12);
		// getShortWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7) with index 0 unused;
		// the copy shifts it so Sunday is index 0.
		weekdayNames = Arrays.copyOfRange(symbols.getShortWeekdays(), 1, 8);
	}

	static float dpToPx(float dp)
	{
		return DensityUtil.dpToPx(dp, appContext);
	}

	static float pxToDp(float px)
	{
		// At density 2.0, 100 px gives 50 dp.
		return px / appContext.getResources().getDisplayMetrics().density;
	}

	static int screenWidth()
	{
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	static String getString(int resId)
	{
		return appContext.getString(resId);
	}

	/** The unit of long distances: km or mi. */
	static String distanceUnit()
	{
		return getString(isMetric ? 2131559675 : 2131559679);
	}

	/** Mixes the colour with white: ratio 0 keeps it, 1 gives white. */
	static int blendColor(int color, float ratio)
	{
		// Alpha is kept. Example: red 234 at ratio 0.5 gives 234 + 21 * 0.5 = 244.5, truncated to
		// 244.
		return Color.argb(Color.alpha(color),
				(int) (Color.red(color) + (255 - Color.red(color)) * ratio),
				(int) (Color.green(color) + (255 - Color.green(color)) * ratio),
				(int) (Color.blue(color) + (255 - Color.blue(color)) * ratio));
	}

	/** Multipliers from stored units to display units. */
	public static class UnitScale
	{
		double timeRatio;
		double valueRatio;
	}

	public static class AxisLabel
	{
		String value;
		String unit;
	}

	/** A data range: left and right along x, top and bottom along y. */
	public static class ChartPadding
	{
		/**
		 * Read as a range: scaleFor uses only top and bottom, in either order.
		 */
		public final double left;
		public final double top;
		public final double right;
		public final double bottom;

		public ChartPadding(double left, double top, double right, double bottom)
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
