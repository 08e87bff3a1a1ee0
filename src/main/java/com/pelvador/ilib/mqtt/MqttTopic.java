/*
 * Pairs a topic name with a requested QoS, replacing a null name with empty text and a null QoS
 * with the default.
 */
package com.pelvador.ilib.mqtt;

import java.util.Locale;

public class MqttTopic {
    private String name;
    private QualityOfService qos;

    public MqttTopic(String name, QualityOfService qos) {
        this.name = name == null ? "" : name;
        this.qos = qos == null ? QualityOfService.DEFAULT : qos;
    }

    public String getName() {
        return this.name;
    }

    public QualityOfService getQos() {
        return this.qos;
    }

    @Override
    public boolean equals(Object other) {
        // Compares names only, so two topics that differ just in QoS are equal. subscribe relies
        // on this to drop duplicates and to match granted names.
        return this == other || other instanceof MqttTopic && this.name.equals(((MqttTopic) other).name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{topic=%s, QoS=%s}", new Object[]{this.name, this.qos});
    }
}
