/*
 * Draws a dial of the digits 0 to 9 on a ring inside a centre disc, with one digit marked by a
 * pointer circle and drawn in white. onSizeChanged caches the centre and radius, computes the ten
 * digit positions, then picks the highlighted digit from the two-entry values array; onDraw only
 * reads those cached positions and indexes. The secondary flag decides whether the first or the
 * second value is the highlighted one. pickIconForSize is a separate static lookup from a size to
 * a drawable resource id and uses no view state.
 */
package com.pelvador.icare.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DigitDialView
        extends View
{
    public static final String TAG = "b";
    public static final float[] START_POINTS = {9f, 160.9f};
    public static final float[] END_POINTS = {20f, 354.9f};
    private float centerX;
    private float centerY;
    private Paint centerPaint;
    private Paint digitPaint;
    private Paint pointerPaint;
    private Rect textBounds;
    /**
     * Chooses which entry of values drives the highlighted digit: the second when true, the first
     * otherwise.
     */
    private boolean secondary;
    private float radius;
    private float targetX;
    private float targetY;
    private float lastX;
    private float lastY;
    /**
     * Screen positions of digits 0 to 9, indexed by digit and filled by getTxtArrayPoint.
     */
    private float[] digitX;
    private float[] digitY;
    /**
     * Highlight index derived from each of the two values, read by onDraw.
     */
    private int[] pointIndexes;
    private int[] values;
    private int textColor;
    /**
     * Multiplies the 40-pixel base radius of the pointer circle.
     */
    private float pointerScale;

    public DigitDialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect();
        // Ten slots for the ten digits on the ring, two for the pair of values.
        digitX = new float[10];
        digitY = new float[10];
        pointIndexes = new int[2];
        values = new int[2];
    }

    /**
     * The digit ring is sized so that the centre disc, 1.2 times its radius, fills the smaller
     * side.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2F;
        centerY = h / 2F;
        radius = Math.min(w, h) / 2.4F;
        // Positions must be laid out first, because getDrawPointIndex reads digitX and digitY to
        // find the target point.
        getTxtArrayPoint();
        getDrawPointIndex();
    }

    /**
     * Maps a size to a drawable resource by bands whose lower bound is inclusive, so 16 falls in
     * the band from 16 up to 17.5 and returns 2131165311; anything below 14 gets the first id, and
     * 42 or more, or NaN (every comparison fails), falls through to the last.
     */
    public static int pickIconForSize(float size)
    {
        if (size < 14F)
        {
            return 2131165309;
        }
        else if (size >= 14F && size < 16F)
        {
            return 2131165310;
        }
        else if (size >= 16F && size < 17.5F)
        {
            return 2131165311;
        }
        else if (size >= 17.5F && size < 19F)
        {
            return 2131165312;
        }
        else if (size >= 19F && size < 21F)
        {
            return 2131165294;
        }
        else if (size >= 21F && size < 23F)
        {
            return 2131165295;
        }
        else if (size >= 23F && size < 25F)
        {
            return 2131165296;
        }
        else if (size >= 25F && size < 26F)
        {
            return 2131165304;
        }
        else if (size >= 26F && size < 27F)
        {
            return 2131165305;
        }
        else if (size >= 27F && size < 28F)
        {
            return 2131165306;
        }
        else if (size >= 28F && size < 29F)
        {
            return 2131165307;
        }
        else if (size >= 29F && size < 30F)
        {
            return 2131165308;
        }
        else if (size >= 30F && size < 32F)
        {
            return 2131165297;
        }
        else if (size >= 32F && size < 34F)
        {
            return 2131165298;
        }
        else if (size >= 34F && size < 36F)
        {
            return 2131165299;
        }
        else if (size >= 36F && size < 38F)
        {
            return 2131165300;
        }
        else if (size >= 38F && size < 40F)
        {
            return 2131165301;
        }
        else if (size >= 40F && size < 42F)
        {
            return 2131165302;
        }
        else
        {
            return 2131165303;
        }
    }

    private void drawDigits(Canvas canvas, int selectedIndex)
    {
        String unselectedText = String.valueOf(0);
        // Only "0" is measured because the ten digits share one height; its exactCenterY is
        // negative since text sits above the baseline, so subtracting it shifts each baseline down
        // and centres every digit vertically on its ring point.
        this.digitPaint.getTextBounds(unselectedText, 0, unselectedText.length(), this.textBounds);
        for (int i = 0; i < 10; i++)
        {
            float y = this.digitY[i] - this.textBounds.exactCenterY();
            String txt = String.valueOf(i);
            Paint paint = this.digitPaint;
            // The highlighted digit is drawn opaque white and the rest in textColor, all on the
            // one shared paint whose colour is reset per digit.
            int color = 0xFFFFFFFF;
            if (i != selectedIndex)
            {
                color = textColor;
            }
            paint.setColor(color);
            canvas.drawText(txt, this.digitX[i], y, this.digitPaint);
        }
    }

    private void getDrawPointIndex()
    {
        // The first value is reduced modulo 10 while the second is used as is, so values[1] must
        // already be 0 to 9 or the digit arrays are indexed out of range.
        int pointIndex1 = this.values[0] % 10;
        int pointIndex2 = this.values[1];
        this.pointIndexes[0] = pointIndex1;
        this.pointIndexes[1] = pointIndex2;
        if (this.secondary) {
            this.targetX = this.digitX[pointIndex2];
            this.targetY = this.digitY[pointIndex2];
        }
        else
        {
            this.targetX = this.digitX[pointIndex1];
            this.targetY = this.digitY[pointIndex1];
        }
        // The last position starts equal to the target.
        this.lastX = this.targetX;
        this.lastY = this.targetY;
    }

    private void getTxtArrayPoint()
    {
        for (int i = 0; i < 10; i++)
        {
            // Angles step 36 degrees per digit from -90, so with y growing downwards digit 0 sits
            // straight above the centre and the rest go clockwise; for a 480 by 480 view, radius
            // 200 and centre 240, digit 0 lands at (240, 40) and digit 3, at 18 degrees, at about
            // (430.2, 301.8).
            this.digitX[i] = ((float)(this.centerX + this.radius * Math.cos(Math.toRadians(i * 36.0F - 90.0F))));
            this.digitY[i] = ((float)(this.centerY + this.radius * Math.sin(Math.toRadians(i * 36.0F - 90.0F))));
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Reads the cached pointIndexes, so a change to values shows only after getDrawPointIndex
        // runs again.
        int selectedIndex = pointIndexes[0];
        if (secondary)
        {
            selectedIndex = pointIndexes[1];
        }
        // The centre disc is 1.2 times the digit radius, so it sits behind the digit ring and is
        // drawn first. The pointer circle follows, before the digits so they sit on top of it.
        canvas.drawCircle(centerX, centerY, 1.2F * radius, centerPaint);
        canvas.drawCircle(digitX[selectedIndex], digitY[selectedIndex], pointerScale * 40F, pointerPaint);
        drawDigits(canvas, selectedIndex);
    }
}
