/*
 * Draws a horizontal bar as a background rectangle that fills the whole view, with a progress
 * rectangle painted over it from the left edge whose width is progressRate times the view width.
 * The two colors come from styled attributes, with fixed defaults as fallback: the background uses
 * the start color and the progress the end color. onSizeChanged creates the background rectangle
 * that onDraw builds on, so it must run before the first draw. setProgressRate only stores a
 * clamped value and does not invalidate, so the caller has to trigger the redraw.
 */
package com.pelvador.icare.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvador.icare.R;

/** Shows a horizontal bar. */
public class DashboardBarView extends View {
	@SuppressWarnings("unused")
	private static final String TAG = "DashboardBarView";
	private static final int DEFAULT_START_COLOR = 0xff3abec0;
	private static final int DEFAULT_END_COLOR = 0xff2cb0b0;
	private float progressRate = 0.0f; // 0 to 1.
	private int startColor = DEFAULT_START_COLOR;
	private int endColor = DEFAULT_END_COLOR;
	private final Paint backgroundPaint;
	private RectF backgroundRect;
	private final Paint progressPaint;
	private RectF progressRect;
	
	public float getProgressRate() {
		return progressRate;
	}
	
	public DashboardBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Obtain attr
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DashboardBarView);
		try {
			// Indices 0 and 1 are positions within R.styleable.DashboardBarView; any exception
			// while reading resets both colors to their defaults.
			startColor = typedArray.getColor(0, DEFAULT_START_COLOR);
			endColor = typedArray.getColor(1, DEFAULT_END_COLOR);
		}
		catch (Exception e) {
			// Use default value
			startColor = DEFAULT_START_COLOR;
			endColor = DEFAULT_END_COLOR;
		}
		// The TypedArray is recycled after reading because it is a shared object that must be
		// returned once its values are copied out.
		typedArray.recycle();
		// Background rect.
		this.backgroundPaint = new Paint();
		this.backgroundPaint.setAntiAlias(true);
		this.backgroundPaint.setStyle(Paint.Style.FILL);
		this.backgroundPaint.setColor(startColor);
		this.progressPaint = new Paint();
		this.progressPaint.setAntiAlias(true);
		this.progressPaint.setStyle(Paint.Style.FILL);
		this.progressPaint.setColor(endColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(this.backgroundRect, this.backgroundPaint);
		// overwrite progress rect
		this.progressRect = new RectF(this.backgroundRect);
		this.progressRect.right = this.backgroundRect.width()
				* progressRate;
		canvas.drawRect(this.progressRect, this.progressPaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.backgroundRect = new RectF(0, 0, w, h);
	}
	
	/**
	 * Out-of-range input is clamped, e.g. 1.3 becomes 1 and -0.2 becomes 0, so the progress never
	 * goes past either end of the bar.
	 */
	public void setProgressRate(float pgrate) {
		if (pgrate < 0.0f) {
			pgrate = 0.0f;
		}
		if (pgrate > 1.0f) {
			pgrate = 1.0f;
		}
		progressRate = pgrate;
	}
}
