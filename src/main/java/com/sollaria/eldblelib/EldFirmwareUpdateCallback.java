package com.sollaria.eldblelib;

/**
 * Callback with an empty default method. Subclass it and override only what is needed.
 */
public class EldFirmwareUpdateCallback {

    /**
     * Called at each step of a firmware update.
     *
     * @param status the step, as "Status: ..."
     */
    public void onUpdateNotification(String status) {}
}
