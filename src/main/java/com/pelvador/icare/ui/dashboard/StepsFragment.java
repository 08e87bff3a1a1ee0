package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;

/**
 * The first dashboard's value tile: a value against a target as a bar, a percentage text and the
 * value without the BMR share, as BarValueFragment shows them.
 */
public class StepsFragment extends BarValueFragment {
    public static StepsFragment newInstance() {
        StepsFragment f = new StepsFragment();
        // An empty Bundle, so getArguments() on this tile returns a bundle rather than null.
        f.setArguments(new Bundle());
        return f;
    }
}
