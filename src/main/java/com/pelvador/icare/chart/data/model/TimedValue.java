package com.pelvador.icare.chart.data.model;

/**
 * A point of a live series: its time in milliseconds, its value and its flags.
 */
public interface TimedValue {
    /**
     * Milliseconds, unlike the chart model's TimedValue, which has x and y.
     */
    double getTime();

    double getValue();

    int getFlags();
}
