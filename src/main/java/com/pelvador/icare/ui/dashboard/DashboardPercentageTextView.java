/*
 * TextView that keeps an integer percentage and shows it followed by a percent sign; the draw and
 * size overrides only pass through to TextView.
 */
package com.pelvador.icare.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView with % message. */
public class DashboardPercentageTextView extends TextView {
	@SuppressWarnings("unused")
	private static final String TAG = "DashboardPercentageTextView";
	
	public int getPercentage() {
		return percentage;
	}
	
	private int percentage;
	
	public DashboardPercentageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Example: 75 shows "75%"; getPercentage returns the stored int and does not parse the text.
	 */
	public void setPercentage(int percentage) {
		this.percentage = percentage;
		this.setText(String.format("%d%%", this.percentage));
	}
}
