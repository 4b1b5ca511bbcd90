/*
 * Callback taking a message code, a target and a payload object.
 */
package com.ub.gan.di.services;

public interface BluetoothApiListener {
    void sendMessage(int what, int target, Object object);
}
