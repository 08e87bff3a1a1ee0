/*
 * One Robolectric test measures and lays out DigitDialView at 240 by 240, draws it on a bitmap
 * canvas, and reads the recorded circles from ShadowCanvas. The first circle is the disc and the
 * second the pointer over the selected digit, 0 at the top.
 */
package com.pelvador.icare.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DigitDialViewTest {
    @Test
    public void theDialDrawsItsDiscThenThePointerOnTheSelectedDigit() {
        DigitDialView dial = new DigitDialView(RuntimeEnvironment.getApplication(), null);
        // EXACTLY fixes both sides at 240, which puts the centre at (120, 120).
        int size = View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY);
        dial.measure(size, size);
        dial.layout(0, 0, 240, 240);
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        dial.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // 120 is half of 240, so the disc fills the view.
        assertEquals(120, drawn.getDrawnCircle(0).radius, 0.01);
        // digit 0, at the top of the ring
        assertEquals(120, drawn.getDrawnCircle(1).centerX, 0.01);
        // 20 is 100 above the centre at 120, on the same vertical line as x = 120.
        assertEquals(20, drawn.getDrawnCircle(1).centerY, 0.01);
    }
}
