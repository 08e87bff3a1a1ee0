/*
 * Inflates bubble_info into this layout and keeps its six labels in a fixed order: indices 0 to 2
 * are the right-side top, time and min labels, and 3 to 5 are the left-side top, value and range
 * labels. Callers address labels by that index, and setBubble fills them in order from a
 * BubbleContent.
 */
package com.pelvador.icare.ui.inspect;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.icare.R;

public class MaBubble extends LinearLayout {

    private static final String TAG = MaBubble.class.getCanonicalName();
    private TextView[] labels;

    public MaBubble(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bubble_info, this);
        labels = new TextView[6];
        labels[0] = findViewById(R.id.bubble_right_lbl_top);
        labels[1] = findViewById(R.id.bubble_right_lbl_time);
        labels[2] = findViewById(R.id.bubble_right_min);
        labels[3] = findViewById(R.id.bubble_left_lbl_top);
        labels[4] = findViewById(R.id.bubble_left_lbl_value);
        labels[5] = findViewById(R.id.bubble_left_lbl_range);
        // Only the first two labels are made visible here; the others keep the layout's
        // visibility.
        setItemVisible(0, true);
        setItemVisible(1, true);
    }

    public void setTextColor2(int index, int color) {
        labels[index].setTextColor(color);
    }

    public void setText2(int index, String text) {
        labels[index].setText(text);
    }

    public void setItemVisible(int index, boolean visible) {
        labels[index].setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A null hides the whole bubble. Content that is not null only sets text and does not change
     * visibility.
     */
    public void setBubble(BubbleContent content) {
        if (content == null) {
            setVisible(false);
            return;
        }
        // lines has six entries by default, one for each label, so a longer array would go past
        // the labels.
        for (int i = 0, e = content.lines.length; i < e; i++) {
            setText2(i, content.lines[i]);
        }
    }

    public static class BubbleContent {
        String[] lines = new String[6];
    }
}
