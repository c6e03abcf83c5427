package com.sollaria.eldblelib;

import java.util.ArrayList;

/**
 * Callback with empty default methods. Subclass it and override only what is needed.
 */
public class EldBleScanCallback {

    /**
     * Called when ScanForEld ends.
     *
     * @param device the ELD found, or null when none was found
     */
    public void onScanResult(EldScanObject device) {}

    /**
     * Called when ScanForElds ends.
     *
     * @param deviceList the ELDs found, strongest signal first, or null when none was found
     */
    public void onScanResult(ArrayList<EldScanObject> deviceList) {}
}
