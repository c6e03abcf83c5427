package com.sollaria.eldblelib;

/**
 * Callback with an empty default method. Subclass it and override only what is needed.
 */
public class EldBleConnectionStateChangeCallback {

    /**
     * Called when the connection to the ELD changes.
     *
     * @param newState BluetoothProfile.STATE_CONNECTED or BluetoothProfile.STATE_DISCONNECTED
     */
    public void onConnectionStateChange(int newState) {}
}
