/*
 * Draws a period from the attr's timeCache. On top it shows the total (currentTime, left out on
 * the weight page), the average (lastTime when 0 or more) and the goal (firstTime when above 0).
 * Below come one bar row per day from startTime to endTime. setData counts the rows and sizes the
 * fragment's spacer so the ScrollView can scroll, and the scroll offset then arrives through
 * setScrollY. Lifting a finger starts the fragment's settle, and onScrollSettled then snaps to a
 * row boundary. Bars scale to the period's largest steps value.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvador.icare.R;
import com.pelvador.utils.DateUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The week or month chart of the step, calorie, distance, weight and sleep pages: the period's
 * total, average and goal on top, then one row per day with its bar and figure (sleep adds its
 * deep and REM part as a second bar). The rows scroll with the fragment's ScrollView.
 */
public class PeriodChartView extends View
{
	InspectPageFragment dataSource;
	/**
	 * The host owning the ScrollView and spacer; setData, onTouchEvent and onDraw skip it while it
	 * is null.
	 */
	PeriodChartFragment fragment;
	private InspectAttr attr;
	private InspectAttr.PeriodCache data;
	/**
	 * Inclusive day count, so a week whose end is six days after its start gives 7 rows.
	 */
	private int rows;
	/**
	 * The ScrollView's offset in pixels, subtracted from every row's top.
	 */
	private int scrollY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint;

	public PeriodChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textPaint = AbstractChartView.createTextPaint(context);
	}

	/** The height of a line of chart text. */
	static int densityUnit(Context context)
	{
		return AbstractChartView.getTextHeight(context);
	}

	/** Pixels per unit of y when the range's top to bottom fills topPx to bottomPx. */
	static double scaleFor(InspectUtils.ChartPadding range, int topPx, int bottomPx)
	{
		// A range from 0 to 6 over 600 pixels gives 100 pixels per unit.
		return (bottomPx - topPx) / Math.abs(range.bottom - range.top);
	}

	private int unit()
	{
		return densityUnit(getContext());
	}

	private double rowHeight()
	{
		// Splits the 190 dp chart, less a 5-unit header, a 3-unit footer and 1 pixel, into six
		// rows. With 570 px and a unit of 40 px this gives (449 - 200) / 6 = 41.5 px.
		return scaleFor(new InspectUtils.ChartPadding(0.0, 0.0, 0.0, 6.0), unit() * 5,
				(int) (InspectUtils.dpToPx(190.0F) - unit() * 3 - 1));
	}

	void setData(InspectAttr attr)
	{
		this.attr = attr;
		data = attr != null ? attr.timeCache : null;
		rows = data != null ? DateUtils.daysBetween(attr.endTime, attr.startTime) + 1 : 0;
		if (fragment != null)
			fragment.setSpacerHeight((int) Math.ceil(unit() * 5 + rows * rowHeight() + unit() * 3));
		invalidate();
	}

	@Override
	public void setScrollY(int value)
	{
		scrollY = value;
		invalidate();
	}

	/** Lines the rows up with the top of the chart once the scroll has stopped. */
	void onScrollSettled()
	{
		double row = rowHeight();
		// Rounds to the nearest whole row: scrollY 100 with 41.5 px rows scrolls to 83.
		fragment.scrollView.smoothScrollTo(0, (int) (Math.round(scrollY / row) * row));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only ACTION_UP starts the settle. Returning true claims the gesture so later events keep
		// arriving.
		if (event.getAction() == MotionEvent.ACTION_UP && fragment != null)
			fragment.startScrollSettle();
		return true;
	}

	private String format(long value)
	{
		NumberFormat number = NumberFormat.getIntegerInstance();
		switch (attr.page)
		{
		case PAGE_COLORIE:
			// Calories are divided by 1000 in integer arithmetic, so 12345 shows as 12.
			return number.format(value / 1000) + " " + getContext().getString(2131559351);
		case PAGE_DISTANCE:
			return InspectAttr.formatDistanceLabel(value);
		case PAGE_WEIGHT:
			return InspectAttr.formatWeightLabel(value);
		case PAGE_SLEEP:
			return ChartUtils.formatDuration(value);
		default:
			return number.format(value);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (attr == null || data == null)
			return;
		int unit = unit();
		int width = getWidth();
		// The left margin fits a wide date label and the right margin a wide figure label, each
		// plus 5 dp.
		float left = textPaint.measureText("00/00 MMM") + InspectUtils.dpToPx(5.0F);
		float right = width - textPaint.measureText("00,000 kcal") - InspectUtils.dpToPx(5.0F);
		double rowHeight = rowHeight();

		textPaint.setColor(0xFF000000);
		textPaint.setTextAlign(Paint.Align.LEFT);
		if (attr.page != InspectAttr.PageType.PAGE_WEIGHT)
			canvas.drawText(getContext().getString(R.string.inspect_period_total) + " " + format(data.currentTime), left, unit * 2, textPaint);
		if (data.lastTime >= 0)
			canvas.drawText(getContext().getString(R.string.inspect_value_avg) + " " + format(data.lastTime), left, unit * 3, textPaint);
		if (data.firstTime > 0)
			canvas.drawText(getContext().getString(R.string.inspect_period_goal) + " " + format(data.firstTime), left, unit * 4, textPaint);

		// Starting at 1 keeps the bar division from dividing by zero when every day is empty.
		long max = 1;
		for (int i = 0; i < rows; i++)
		{
			InspectAttr.ChartEntry e = data.entryAt(i);
			if (e != null)
				max = Math.max(max, e.steps);
		}
		// In the two-bar style, the calories bar is drawn over the steps bar in a second colour
		// against the same max.
		boolean twoBars = attr.currentBarStyle() == InspectAttr.ChartStyle.H2Bar;
		SimpleDateFormat dayFormat = new SimpleDateFormat("M/d EEE", Locale.getDefault());
		canvas.save();
		// Clips below the header so rows scrolled upward do not cover the summary text.
		canvas.clipRect(0, unit * 5, width, getHeight());
		for (int i = 0; i < rows; i++)
		{
			InspectAttr.ChartEntry e = data.entryAt(i);
			float top = (float) (unit * 5 + i * rowHeight - scrollY);
			// A bar takes two thirds of its row, which leaves a gap under it.
			float bottom = (float) (top + rowHeight * 2 / 3);
			// Days without an entry draw nothing, not even a date, and rows outside the view are
			// skipped.
			if (e == null || bottom < unit * 5 || top > getHeight())
				continue;
			// Places the baseline so text of textSize sits centred in the bar height.
			float textY = bottom - (bottom - top - textPaint.getTextSize()) / 2;
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(dayFormat.format(DateUtils.toDate(e.startMillis)), left - InspectUtils.dpToPx(5.0F), textY, textPaint);
			// A day with zero steps shows only its date.
			if (e.steps <= 0)
				continue;
			paint.setColor(twoBars ? InspectAttr.barColors[1] : InspectAttr.seriesColors[1]);
			// Length is proportional: 5000 steps with a max of 10000 fill half of right minus
			// left.
			canvas.drawRect(left, top, left + (right - left) * e.steps / max, bottom, paint);
			if (twoBars && e.calories > 0)
			{
				paint.setColor(InspectAttr.barColors[4]);
				canvas.drawRect(left, top, left + (right - left) * e.calories / max, bottom, paint);
			}
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(format(e.steps), left + (right - left) * e.steps / max + InspectUtils.dpToPx(5.0F), textY, textPaint);
		}
		canvas.restore();
		// The placeholder is hidden only after a draw that had data.
		if (fragment != null)
			fragment.setPlaceholderVisible(false);
	}
}
