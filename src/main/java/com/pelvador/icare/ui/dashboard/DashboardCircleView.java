/*
 * Draws a circular gauge: a shaded ring built from stacked gradient strokes, a filled disc in
 * CENTER_COLOR, and a progress arc in ARC_COLOR that starts at the top and sweeps clockwise by
 * angle degrees. Every layout rectangle is computed once in the constructor from a fixed 140 value
 * passed through DensityUtil.dpToPx, not from the measured size of the view. The upper half of the
 * disc shows the first one set of a full icon, a top text or a top icon. When no full icon is set,
 * a white divider line is drawn and the lower half shows the label, else the bottom icon, else the
 * percentage text. The setters only store values and do not invalidate, so the caller must redraw.
 */
package com.pelvador.icare.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelvador.icare.R;
import com.pelvador.icare.util.DensityUtil;

/** Shows a circular progress frame. */
public class DashboardCircleView extends View {
	@SuppressWarnings("unused")
	private static final String TAG = "DashboardCircleView";
	private Drawable topIcon;
	private Drawable fullIcon;
	private Drawable bottomIcon;
	private static final int CENTER_COLOR = 0xFF69CD37;
	private static final int ARC_COLOR = 0xff5bc7f8;
	/**
	 * Sweep of the progress arc in degrees, measured clockwise from the top; 360 closes the circle
	 * and 90 covers a quarter.
	 */
	private float angle;
	private final Paint arcPaint;
	private final RectF arcBounds;
	private final RectF circleBounds;
	private final RectF topIconBounds;
	private final RectF fullIconBounds;
	private final RectF bottomIconBounds;
	private final RectF bottomTextBounds;
	private final RectF labelBounds;
	private final RectF topTextBounds;
	private int ringWidth;
	private int[] gradientColors;
	private String topText = null;
	private String label = null;
	private String percentageText = "0%";
	
	public float getAngle() {
		return angle;
	}
	
	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	/**
	 * For example, 42 becomes "42%"; the text is drawn only when there is no full icon, no label
	 * and no bottom icon.
	 */
	public void setPercentage(int p) {
		percentageText = String.format("%d%%", p);
	}
	
	/**
	 * A failing resource lookup is swallowed and leaves the previous bottom icon in place; the
	 * label takes precedence, so this icon shows only while the label is null.
	 */
	public void setButtomIcon(int resourceId) {
		try {
			bottomIcon = getContext().getResources().getDrawable(
					resourceId);
		}
		catch (Exception e) {
		}
	}
	
	public DashboardCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Obtain attr
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.DashboardCircleView);
		// Each attribute is read in its own try block so that one failing read leaves only that
		// field null and the remaining reads still run; the indices are positions in
		// R.styleable.DashboardCircleView.
		try {
			topIcon = typedArray.getDrawable(3);
		}
		catch (Exception e) {
		}
		try {
			fullIcon = typedArray.getDrawable(2);
		}
		catch (Exception e) {
		}
		try {
			bottomIcon = typedArray
					.getDrawable(0);
		}
		catch (Exception e) {
		}
		try {
			// When the attribute is absent, getText returns null and toString throws, which the
			// catch turns into a null label.
			label = typedArray.getText(1).toString();
		}
		catch (Exception e) {
		}
		// UI config
		final float TOTAL_WIDTH = 140.f;
		// FRAME_WIDTH is the stroke width of the progress arc; ringWidth is the width of the
		// widest shaded ring stroke drawn in onDraw.
		final float FRAME_WIDTH = (int) DensityUtil.dpToPx(10, context);
		ringWidth = (int) DensityUtil.dpToPx(12, context);
		// Arc paint
		this.arcPaint = new Paint();
		this.arcPaint.setAntiAlias(true);
		this.arcPaint.setStyle(Paint.Style.STROKE);
		this.arcPaint.setStrokeWidth(FRAME_WIDTH);
		
		// The length of this array sets how many ring strokes onDraw stacks, one shade per stroke.
		gradientColors = new int[14];
		gradientColors[0] = Color.parseColor("#C0C0C0");
		gradientColors[1] = Color.parseColor("#D0D0D0");
		gradientColors[2] = Color.parseColor("#DDDDDD");
		gradientColors[3] = Color.parseColor("#E0E0E0");
		gradientColors[4] = Color.parseColor("#EAEAEA");
		gradientColors[5] = Color.parseColor("#ECECEC");
		gradientColors[6] = Color.parseColor("#ECECEC");
		gradientColors[7] = Color.parseColor("#EFEFEF");
		gradientColors[8] = Color.parseColor("#EFEFEF");
		gradientColors[9] = Color.parseColor("#F3F3F3");
		gradientColors[10] = Color.parseColor("#F0F0F0");
		gradientColors[11] = Color.parseColor("#F6F6F6");
		gradientColors[12] = Color.parseColor("#F8F8F8");
		gradientColors[13] = Color.parseColor("#F8F8F8");
		
		arcPaint.setColor(ARC_COLOR);
		
		// Arc bounds
		float TOTAL_WIDTH_ = DensityUtil.dpToPx(TOTAL_WIDTH, context);
		// Insetting by the frame width keeps the progress stroke, which is centred on the oval,
		// inside the square.
		this.arcBounds = new RectF(FRAME_WIDTH, FRAME_WIDTH, TOTAL_WIDTH_
				- FRAME_WIDTH, TOTAL_WIDTH_ - FRAME_WIDTH);
		// Circle bounds
		this.circleBounds = new RectF(this.arcBounds);
		final float CIRCLE_GAP = 16;
		// The disc sits inside the arc with the same converted gap on every side.
		this.circleBounds.inset(DensityUtil.dpToPx(CIRCLE_GAP, context), DensityUtil.dpToPx(CIRCLE_GAP,
				context));

		// top icon
		this.topIconBounds = new RectF(this.circleBounds);
		// With disc width W, each side is inset by W/4 plus 8 converted units, leaving a square of
		// W/2 minus 16 units; shifting it up by a quarter of the disc height centres it in the
		// upper half.
		float dx = this.topIconBounds.width() / 4.0f;
		dx += DensityUtil.dpToPx(8, context);
		this.topIconBounds.inset(dx, dx);
		this.topIconBounds.offset(0, -this.circleBounds.height() / 4.0f);
		
		// Bottom Icon
		this.bottomIconBounds = new RectF(this.circleBounds);
		dx = this.bottomIconBounds.width() / 4.0f;
		dx += DensityUtil.dpToPx(8, context);
		this.bottomIconBounds.inset(dx, dx);
		// Same square as the top icon, shifted down by a quarter of the disc height so that it
		// centres in the lower half.
		this.bottomIconBounds.offset(0, this.circleBounds.height() / 4.0f);

		final float CIRCLE_GAP2 = 20;
		fullIconBounds = new RectF(circleBounds);
		fullIconBounds.inset(DensityUtil.dpToPx(CIRCLE_GAP2, context), DensityUtil.dpToPx(CIRCLE_GAP2, context));
		
		// Bottom text
		this.bottomTextBounds = new RectF(this.circleBounds);
		// Lower-half text box; labelBounds is a copy of it, so the label and the percentage text
		// use the same area.
		this.bottomTextBounds.top = this.circleBounds.centerY();
		this.bottomTextBounds.inset(DensityUtil.dpToPx(16, context), DensityUtil.dpToPx(3, context));
		this.bottomTextBounds.bottom -= DensityUtil.dpToPx(5, context);
		this.labelBounds = new RectF(bottomTextBounds);
		// Top text
		this.topTextBounds = new RectF(this.circleBounds);
		// Upper-half text box, the mirror of the lower one, pulled down from the disc edge by 5
		// converted units.
		this.topTextBounds.bottom = this.circleBounds.centerY();
		this.topTextBounds.inset(DensityUtil.dpToPx(16, context), DensityUtil.dpToPx(3, context));
		this.topTextBounds.top += DensityUtil.dpToPx(5, context);
		// Initial angle
		angle = 0.f;
		// Recycle
		typedArray.recycle();
	}
	
	private Paint createPaint(int color, int weight){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE); // Hollow
		paint.setStrokeWidth(weight);
		paint.setColor(color);
		return paint;
	}
	
	/**
	 * Scales the font so the measured text width equals maxWidth: it measures at size 70, then
	 * sets maxWidth × 70 / width; e.g. maxWidth 100 and a measured width of 140 give size 50.
	 */
	private static void fitTextSize(Paint paint, float maxWidth, String text) {
		final float BASE_TEXT_SIZE = 70.f;
		paint.setTextSize(BASE_TEXT_SIZE); // arbitrary initial size
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		paint.setTextSize(maxWidth * BASE_TEXT_SIZE / r.width());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Each pass strokes the full circle one pixel thinner than the pass before (ringWidth,
		// ringWidth − 1, …) with a radial gradient from white to the i-th shade, so the later,
		// lighter strokes cover the middle of the band and shade it toward its edges.
		for (int i = 0; i < gradientColors.length; i++) {
			Paint paint = createPaint(Color.parseColor("#FFFFFF"), (ringWidth - i));
			paint.setShader(new RadialGradient(
					arcBounds.centerX(),
					arcBounds.centerY(),
					360,
					Color.WHITE,
					gradientColors[i],
					Shader.TileMode.CLAMP));
			canvas.drawArc(this.arcBounds, 270, 360, false, paint);
		}
		Paint paint = createPaint(Color.parseColor("#FFFFFF"), (12 - gradientColors.length));
		canvas.drawArc(this.arcBounds, 270, 360, false, paint);
		
		// The stroke weight has no effect, because the style is switched to FILL right after.
		final Paint centerPaint = createPaint(CENTER_COLOR, 12);
		centerPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(this.circleBounds.centerX(),
				this.circleBounds.centerY(), this.circleBounds.width() / 2.0f,
				centerPaint);
		// Top
		if (fullIcon != null) {
			fullIcon.setBounds((int) fullIconBounds.left,
					(int) fullIconBounds.top, (int) fullIconBounds.right,
					(int) fullIconBounds.bottom);
			fullIcon.draw(canvas);
		}else{
			if (topText != null) {
				Paint tempPaint = createPaint(Color.WHITE, 10);
				tempPaint.setStyle(Paint.Style.FILL);
				// The font is sized against "999%" rather than the actual text, so any text up to
				// that width gets the same font size; the centring below uses the real text
				// bounds.
				fitTextSize(tempPaint, topTextBounds.width(), "999%");
				Rect r = new Rect();
				tempPaint.getTextBounds(topText, 0, topText.length(), r);
				// drawText places text by its baseline, so subtracting the exact centre of the
				// text bounds centres the glyphs in the box.
				canvas.drawText(topText, topTextBounds.centerX()
						- r.exactCenterX(), topTextBounds.centerY()
						- r.exactCenterY(), tempPaint);
			}
			else {
				if (topIcon != null) {
					topIcon.setBounds((int) topIconBounds.left,
							(int) topIconBounds.top, (int) topIconBounds.right,
							(int) topIconBounds.bottom);
					topIcon.draw(canvas);
				}
			}
		}

		// With a full icon shown, the divider line and the whole lower half are skipped.
		if(fullIcon == null){
			final Paint linePaint = createPaint(Color.WHITE, 3);
			float gap = DensityUtil.dpToPx(10, this.getContext());
			canvas.drawLine(this.circleBounds.left + gap,
					this.circleBounds.centerY(), this.circleBounds.right - gap,
					this.circleBounds.centerY(), linePaint);
			//Bottom
			Rect r = null;
			if ( label != null ) {
				final Paint  tempPaint = createPaint(Color.WHITE, 10);
				tempPaint.setStyle(Paint.Style.FILL);
				fitTextSize(tempPaint, labelBounds.width(), label);
				r = new Rect();
	            tempPaint.getTextBounds(label, 0, label.length(), r);
	            canvas.drawText(label, bottomTextBounds.centerX() - r.exactCenterX(),
	                    bottomTextBounds.centerY() - r.exactCenterY(), tempPaint);
			} else {
				if ( bottomIcon != null ) {
					bottomIcon.setBounds((int)bottomIconBounds.left, (int)bottomIconBounds.top, (int)bottomIconBounds.right, (int)bottomIconBounds.bottom);
					bottomIcon.draw(canvas);
				} else {
					Paint  tempPaint = createPaint(Color.WHITE, 10);
					tempPaint.setStyle(Paint.Style.FILL);
					float w = bottomTextBounds.width();
					// Sizing against "999%" keeps one font size for every value from "0%" up to
					// "999%".
					fitTextSize(tempPaint, bottomTextBounds.width(), "999%");
					r = new Rect();
	                tempPaint.getTextBounds(percentageText, 0, percentageText.length(), r);
	                canvas.drawText(percentageText, bottomTextBounds.centerX() - r.exactCenterX(),
	                        bottomTextBounds.centerY() - r.exactCenterY(), tempPaint);
				}
			}
		}
		
		// Progress arc
		canvas.drawArc(this.arcBounds, 270, this.angle, false, this.arcPaint);
	}
	
	/**
	 * Takes effect only while fullIcon is null, and takes precedence over topIcon.
	 */
	public void setTopText(String text){
		this.topText = text;
	}
}
