/*
 * Callback for progress values that DatabaseEngine computes during export and import.
 */
package com.pelvador.ilib.chart;

public interface ProgressListener {
    public void onProgress(int percent);
}
