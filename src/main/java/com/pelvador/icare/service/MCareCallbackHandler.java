/*
 * Passes MCare care events on to registered listeners through the CallbackRegistry base class.
 * Each listener callback packs its arguments into a code from 100 to 105, two ints and an object,
 * and hands them to broadcast. dispatchMessage unpacks that same layout and calls the matching
 * method on the listener it is given. The codes and the Tuple field order must stay paired between
 * the two halves, or the casts in dispatchMessage receive the wrong types.
 */
package com.pelvador.icare.service;

import android.os.Message;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.MCare.User;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.utils.CallbackRegistry;

import java.util.List;

class MCareCallbackHandler extends CallbackRegistry<MCare.CareListener> implements MCare.CareListener {

    @Override
    public void onUserStatus(User user, int mask, int value) {
        // User status is the only event sent without a Tuple: the user goes in obj, mask in arg1
        // and value in arg2, and case 103 reads them back in that order.
        broadcast(103, mask, value, user);
    }

    @Override
    public void onDeviceEvent(User user, BleDevice device, int event) {
        // The event code travels in arg1, and case 101 reads it back from there.
        broadcast(101, event, 0, new Tuple(user, device));
    }

    @Override
    public void onDeviceData(User user, BleDevice device, Object[] data) {
        // The data array becomes the Tuple's third field, which case 102 reads.
        broadcast(102, 0, 0, new Tuple(user, device, data));
    }

    @Override
    public void onUserEvent(User user, MCare.Envelope data) {
        broadcast(105, 0, 0, new Tuple(user, data));
    }

    @Override
    public void onError(MqttConnection.ConnectionState state, Throwable tr) {
        broadcast(104, 0, 0, new Tuple(state, tr));
    }

    @Override
    public void onUsersLoaded(List<User> users, ApiError error) {
        broadcast(100, 0, 0, new Tuple(users, error));
    }

    /**
     * Returns true once a known code has been delivered, and false for any other what value.
     */
    @Override
    protected boolean dispatchMessage(MCare.CareListener r, Message msg) {
        switch (msg.what) {
            case 100: {
                Tuple data = (Tuple) msg.obj;
                // These casts must match what onUsersLoaded packed: the user list first, then the
                // error.
                r.onUsersLoaded((List<User>) data.first, (ApiError) data.second);
                break;
            }

            case 101: {
                Tuple data = (Tuple) msg.obj;
                r.onDeviceEvent((User) data.first, (BleDevice) data.second, msg.arg1);
                break;
            }

            case 102: {
                Tuple data = (Tuple) msg.obj;
                r.onDeviceData((User) data.first, (BleDevice) data.second, (Object[]) data.third);
                break;
            }

            case 103: {
                User data = (User) msg.obj;
                r.onUserStatus(data, msg.arg1, msg.arg2);
                break;
            }

            case 104: {
                Tuple data = (Tuple) msg.obj;
                r.onError((MqttConnection.ConnectionState) data.first, (Throwable) data.second);
                break;
            }

            case 105: {
                Tuple data = (Tuple) msg.obj;
                r.onUserEvent((User) data.first, (MCare.Envelope) data.second);
                break;
            }

            default:
                return false;
        }
        return true;
    }
}
