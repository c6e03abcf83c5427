package com.sollaria.eldblelib;

/**
 * Callback with an empty default method. Subclass it and override only what is needed.
 */
public class EldDtcCallback {

    /**
     * Called when diagnostic trouble codes are detected.
     *
     * @param status     status of the detection
     * @param jsonString the detected DTCs as a JSON string
     */
    public void onDtcDetected(String status, String jsonString) {}
}
