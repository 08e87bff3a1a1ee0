package com.pelvador.icare.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen density helpers for the UI.
 */
public class DensityUtil {
    /** @return dp density-independent pixels in the screen's pixels */
    public static float dpToPx(float dp, Context context) {
        // Scales by the display density. For example, 16 dp at a density of 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Takes the pressed look off a view and its children: a tile or list row that another touch
     * has left pressed.
     */
    public static void resetPressedState(View view) {
        view.setPressed(false);
    }
}
