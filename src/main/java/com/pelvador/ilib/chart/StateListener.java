/*
 * Callback for the numeric state codes sent by DatabaseEngine and DatabaseHelper.
 */
package com.pelvador.ilib.chart;

public interface StateListener {
    public void onStateChanged(int code);
}
