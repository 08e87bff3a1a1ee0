/*
 * MQTT delivery guarantees, mapped to and from their protocol levels 0, 1 and 2.
 */
package com.pelvador.ilib.mqtt;

public enum QualityOfService {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE;

    public static final QualityOfService DEFAULT = AT_MOST_ONCE;

    public static QualityOfService fromValue(int value) {
        switch (value) {
            case 0:
                return AT_MOST_ONCE;
            case 1:
                return AT_LEAST_ONCE;
            case 2:
                return EXACTLY_ONCE;
            default:
                throw new IllegalArgumentException();
        }
    }

    public int getValue() {
        // Relies on the declaration order matching the levels; reordering the constants breaks
        // round trips through fromValue.
        return this.ordinal();
    }
}
