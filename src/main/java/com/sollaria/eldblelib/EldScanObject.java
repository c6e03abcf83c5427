package com.sollaria.eldblelib;

import android.bluetooth.BluetoothDevice;

/**
 * An ELD found by a scan. Ordered by signal strength, weakest first.
 */
public class EldScanObject implements Comparable<EldScanObject> {
    private final String deviceId;
    private final int rssi;
    private final BluetoothDevice device;

    /**
     * @param deviceId the device address without colons
     * @param rssi     the received signal strength in dBm
     * @param device   the device to connect to
     */
    EldScanObject(String deviceId, int rssi, BluetoothDevice device) {
        this.deviceId = deviceId;
        this.rssi = rssi;
        this.device = device;
    }

    /**
     * @return the device address without colons
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the device, as ConnectToEld takes it
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Orders by rssi only, so -70 dBm sorts before -50 dBm, and devices with equal rssi compare as
     * 0. Use the reverse order for strongest first.
     */
    @Override
    public int compareTo(EldScanObject other) {
        return Integer.compare(rssi, other.rssi);
    }
}
