/*
 * Static helpers for the inspect charts: duration text, a dashed vertical line drawn into a view's
 * background, and horizontal placement of tooltip views. Each placement helper clamps the
 * tooltip's left edge to its view's width. positionTooltip and positionTooltipInScroll pick a side
 * of the mark and hand off to those helpers.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.pelvador.icare.R;

import java.util.Locale;

public class ChartUtils
{
	public static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Builds text from the largest non-zero unit down, and once a unit is printed every smaller
	 * one is printed too: 3725 gives 1h 2′ 5″, 3600 gives 1h 0′ 0″, 65 gives 1′ 5″, and 0 gives 0″
	 * because the empty-string check forces the seconds part.
	 */
	public static String formatDuration(long seconds)
	{
		long hr = (seconds / 3600);
		long min = (seconds % 3600 / 60);
		long sec = (seconds % 60);
		String dur = "";
		boolean hasValue = false;

		if (hr != 0)
		{
			dur += hr + "h";
			hasValue = true;
		}
		if (hasValue || min != 0)
		{
			if (!dur.isEmpty())
				dur += " ";
			dur += min + "\u2032";
			hasValue = true;
		}
		if (hasValue || sec != 0 || dur.isEmpty())
		{
			if (!dur.isEmpty())
				dur += " ";
			dur += sec + "\u2033";
		}
		return dur;
	}

	/**
	 * Splits minutes into hours and minutes: 125 gives 2 hours and 5 minutes; under 60 only the
	 * minutes part is printed.
	 */
	public static String formatMinutes(Context ctx, long minutes)
	{
		// mins holds whole hours and secs the leftover minutes.
		long mins = minutes / 60;
		long secs = minutes % 60;


		if (mins == 0)
		{
			return String.format(Locale.US, "%d %s",
				secs, ctx.getString(R.string.minute));
		}
		else
		{
			return String.format(Locale.US, "%d %s %d %s",
				mins, ctx.getString(R.string.unit_hour), secs, ctx.getString(R.string.minute));
		}
	}

	public static void drawDashedLine(Context context, View v)
	{
		drawDashedLine(context, v, 0, v.getHeight());
	}

	public static void drawDashedLine(Context context, View dashLine, int from, int to)
	{
		int height = dashLine.getHeight();

		// A view not yet laid out has height 0, and Bitmap.createBitmap rejects a zero height, so
		// nothing is drawn then.
		if (height == 0)
		{
			return;
		}
		// The bitmap is one pixel wide and as tall as the view; the dashes run along its left
		// column between the from and to rows.
		Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

		canvas.drawLine(0, from, 0, to, paint);

		dashLine.setBackground(new BitmapDrawable(context.getResources(), bitmap));
	}

	public static void positionTooltip(View chart, float x, int margin, View tooltip)
	{
		positionTooltipInScroll(chart, chart, x, margin, tooltip);
	}

	public static void positionTooltipCentered(View view, float x, View tooltip)
	{
		int w = tooltip.getWidth();
		int left = (int) (x - w / 2);
		left = Math.max(0, left);
		left = Math.min(left, view.getWidth() - w);
		tooltip.setX(left);
	}

	public static void positionTooltipInScroll(View scroll, View chart, float x, int margin, View tooltip)
	{
		int width = tooltip.getWidth();
		int screenWidth = scroll.getWidth();
		// Compares the mark's position on screen, not in content: with a 1080 wide scroll, a 300
		// wide tooltip and margin 100, a mark under 680 after subtracting scrollX gets the tooltip
		// on its right.
		if (x - scroll.getScrollX() < screenWidth - width - margin)
		{
			// position to right of mark
			ChartUtils.positionTooltipRight(chart, x + margin / 2, tooltip);
		}
		else
		{
			// position to left of mark
			ChartUtils.positionTooltipLeft(chart, x - margin / 2, tooltip);
		}

	}

	public static void positionTooltipLeft(View view, float rightX, View tooltip)
	{
		int w = tooltip.getWidth();
		int left = (int) (rightX - w);
		// Max comes before min, so when the tooltip is wider than the view the min wins and left
		// can go negative.
		left = Math.max(0, left);
		left = Math.min(left, view.getWidth() - w);
		tooltip.setX(left);
	}

	public static void positionTooltipRight(View view, float leftX, View tooltip)
	{
		int w = tooltip.getWidth();
		int left = (int) leftX;
		left = Math.max(0, left);
		left = Math.min(left, view.getWidth() - w);
		tooltip.setX(left);
	}
}
