/*
 * TextView whose width only grows to fit the widest text set since resetWidth, measured with its
 * own paint. While the view is GONE, setText only stores the text, and it is applied when the view
 * leaves GONE.
 */
package com.pelvador.icare.ui.inspect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class MaTextView extends TextView {

    private String textValue;
    private int maxWidth;

    public MaTextView(Context context) {
        super(context);
    }

    public MaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The next setText sizes the view to that text alone.
     */
    void resetWidth() {
        maxWidth = 0;
    }

    /**
     * Only calls whose argument is typed String reach this overload; CharSequence arguments go
     * straight to TextView.
     */
    public final void setText(String text) {
        Paint paint = this.getPaint();
        // Stored even while the view is GONE, so setVisibility can apply it later.
        textValue = text;
        if (this.getVisibility() == GONE)
            return;
        if (text == null)
            text = "";
        // The width only grows, so the text does not jump while it changes
        maxWidth = (int) Math.max(paint.measureText(text), maxWidth);
        if (maxWidth != this.getWidth())
            this.setWidth(maxWidth);
        super.setText(text);
    }

    @Override
    public void setVisibility(int visibility) {
        // Reads the old state before super changes it.
        boolean x = getVisibility() == GONE;
        super.setVisibility(visibility);
        if (x) {
            setText(textValue);
        }
    }
}
