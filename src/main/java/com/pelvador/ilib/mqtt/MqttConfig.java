/*
 * Holds MQTT connection settings in a string-keyed map filled by the nested builder, and turns
 * them into Paho connect options. Each getter reads its key and falls back to a fixed default when
 * the key is absent. A config built with no setters therefore still gives plain TCP on port 1883,
 * a clean session, a 30 second timeout and a 60 second keep-alive. MqttConnection reads the host,
 * ports and TLS flag to form the server URI, and calls toConnectOptions when connecting.
 */
package com.pelvador.ilib.mqtt;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttConfig {
    /**
     * The config shares the map of the builder that created it rather than copying it, so setters
     * called on that builder after build() also change this config.
     */
    private Map<String, Object> options;

    private MqttConfig(MqttConfig.MqttConfigBuilder builder) {
        this.options = builder.options;
    }

    /**
     * The cast is unchecked: the stored value must already have the default's type, or the getter
     * that unboxes it fails with ClassCastException. A null stored value counts as absent.
     */
    private <T> T getOption(String key, T defaultValue) {
        Object value = this.options.get(key);
        if (value != null) {
            return (T) value;
        }
        return defaultValue;
    }

    public String getServerHost() {
        return this.getOption("serverHost", "");
    }

    public int getServerPort() {
        return this.getOption("serverPort", 1883).intValue();
    }

    public int getTlsPort() {
        return this.getOption("tlsPort", 8883).intValue();
    }

    public boolean isCleanSession() {
        return this.getOption("cleanSession", true).booleanValue();
    }

    public String getUserName() {
        return this.getOption("userName", "");
    }

    public String getUserPwd() {
        return this.getOption("userPwd", "");
    }

    public boolean isTlsEnabled() {
        return this.getOption("tlsEnabled", false).booleanValue();
    }

    public SSLSocketFactory getTlsFactory() {
        return this.getOption("tlsFactory", null);
    }

    public int getTimeout() {
        return this.getOption("timeout", 30).intValue();
    }

    public int getKeepAlive() {
        return this.getOption("keepAlive", 60).intValue();
    }

    public boolean isAutoReconnect() {
        return this.getOption("autoReconnect", false).booleanValue();
    }

    public MqttMessage getLwtMessage() {
        return this.getOption("lwtMessage", null);
    }

    /**
     * Maps each setting onto a fresh MqttConnectOptions on every call. The user name and password
     * are applied only when non-empty, and the will message only when one is stored. The socket
     * factory is applied only when TLS is enabled and a factory is present.
     */
    MqttConnectOptions toConnectOptions() {
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setCleanSession(this.isCleanSession());
        connectOptions.setConnectionTimeout(this.getTimeout());
        connectOptions.setKeepAliveInterval(this.getKeepAlive());
        connectOptions.setAutomaticReconnect(this.isAutoReconnect());
        String userName = this.getUserName();
        String userPwd = this.getUserPwd();
        if (!TextUtils.isEmpty(userName)) {
            connectOptions.setUserName(userName);
        }

        if (!TextUtils.isEmpty(userPwd)) {
            // Paho takes the password as a char array.
            connectOptions.setPassword(userPwd.toCharArray());
        }

        MqttMessage lwtMessage = this.getLwtMessage();
        if (lwtMessage != null) {
            // The will's QoS is passed as its numeric level, so AT_LEAST_ONCE gives 1.
            connectOptions.setWill(lwtMessage.getTopic(), lwtMessage.getPayload(),
                    lwtMessage.getQos().getValue(), lwtMessage.isRetained());
        }

        if (this.isTlsEnabled()) {
            SSLSocketFactory factory = this.getTlsFactory();
            if (factory != null) {
                connectOptions.setSocketFactory(factory);
            }
        }

        return connectOptions;
    }

    public static class MqttConfigBuilder {
        private Map<String, Object> options;

        public MqttConfigBuilder() {
            this.options = new HashMap();
        }

        public MqttConfigBuilder setServerHost(String host) {
            this.options.put("serverHost", host);
            return this;
        }

        public MqttConfigBuilder setServerPort(int port) {
            this.options.put("serverPort", port);
            return this;
        }

        /**
         * A null factory is ignored, so once a factory is set this builder cannot clear it.
         */
        public MqttConfigBuilder setTlsFactory(SSLSocketFactory factory) {
            if (factory != null) {
                this.options.put("tlsFactory", factory);
            }

            return this;
        }

        public MqttConfigBuilder setCleanSession(boolean cleanSession) {
            this.options.put("cleanSession", Boolean.valueOf(cleanSession));
            return this;
        }

        public MqttConfig build() {
            return new MqttConfig(this);
        }

        public MqttConfigBuilder setUserName(String userName) {
            this.options.put("userName", userName);
            return this;
        }

        public MqttConfigBuilder setTlsEnabled(boolean enabled) {
            this.options.put("tlsEnabled", Boolean.valueOf(enabled));
            return this;
        }

        public MqttConfigBuilder setUserPwd(String userPwd) {
            this.options.put("userPwd", userPwd);
            return this;
        }

        public MqttConfigBuilder setAutoReconnect(boolean autoReconnect) {
            this.options.put("autoReconnect", Boolean.valueOf(autoReconnect));
            return this;
        }
    }
}
