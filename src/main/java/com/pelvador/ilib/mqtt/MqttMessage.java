/*
 * Wraps a Paho message together with its topic. It exposes read-only views of the id, QoS, flags
 * and payload, and renders them as text for logging. MqttConnection builds received messages from
 * the Paho callback.
 */
package com.pelvador.ilib.mqtt;

import com.pelvador.utils.ItemLoader;

public class MqttMessage implements Cloneable {
    private String topic = "test";

    private org.eclipse.paho.client.mqttv3.MqttMessage pahoMessage = new org.eclipse.paho.client.mqttv3.MqttMessage();

    private int messageType;

    /**
     * Copies the topic and type but shares the same Paho message object, so a clone sees later
     * changes made to that object.
     */
    public MqttMessage(MqttMessage msg) {
        this.messageType = msg.messageType;
        this.topic = msg.topic;
        this.pahoMessage = msg.pahoMessage;
    }

    MqttMessage(String topic, org.eclipse.paho.client.mqttv3.MqttMessage pahoMessage) {
        this.setTopic(topic);
        this.pahoMessage = pahoMessage;
    }

    /**
     * Builds the brace-delimited log text. The payload length is always shown, and the payload
     * bytes only when withPayload is true. Reading the QoS throws if the Paho message holds a
     * level outside 0 to 2.
     */
    private String describe(boolean withPayload) {
        StringBuilder sb = new StringBuilder();
        sb.append("{id=");
        sb.append(this.getId());
        sb.append(", type=");
        sb.append(this.messageType);
        sb.append(", topic=");
        sb.append(this.getTopic());
        sb.append(", qos=");
        sb.append(this.getQos());
        sb.append(", dup=");
        sb.append(this.isDuplicate());
        sb.append(", retain=");
        sb.append(this.isRetained());
        byte[] payload = this.getPayload();
        sb.append(", len=");
        sb.append(payload.length);
        if (withPayload) {
            sb.append(", data=[");
            sb.append(ItemLoader.bytesToString(payload, " "));
            sb.append(']');
        }

        sb.append('}');
        return sb.toString();
    }

    public int getId() {
        return this.pahoMessage.getId();
    }

    /**
     * Null becomes an empty topic, and surrounding whitespace is removed, so " a/b " becomes a/b.
     */
    public void setTopic(String topic) {
        if (topic == null) {
            topic = "";
        }

        this.topic = topic.trim();
    }

    public String getTopic() {
        return this.topic;
    }

    public boolean isDuplicate() {
        return this.pahoMessage.isDuplicate();
    }

    @Override
    public Object clone() {
        return new MqttMessage(this);
    }

    public boolean isRetained() {
        return this.pahoMessage.isRetained();
    }

    public QualityOfService getQos() {
        return QualityOfService.fromValue(this.pahoMessage.getQos());
    }

    public byte[] getPayload() {
        return this.pahoMessage.getPayload();
    }

    public String describeWithPayload() {
        return this.describe(true);
    }

    @Override
    public String toString() {
        return this.describe(false);
    }
}
