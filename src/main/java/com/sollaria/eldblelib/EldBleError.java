package com.sollaria.eldblelib;

/**
 * The result of an EldManager call.
 */
public enum EldBleError {
    /**
     * The call was carried out, or its command was written to the ELD
     */
    SUCCESS,
    /**
     * The command could not be written to the ELD
     */
    BLE_WRITE_ERROR,
    /**
     * Bluetooth is turned off
     */
    BLUETOOTH_NOT_ENABLED,
    /**
     * A scan or connection is already in progress, or an ELD is connected
     */
    ELD_CONNECTED,
    /**
     * No ELD is connected
     */
    ELD_NOT_CONNECTED,
    /**
     * A text argument is too long
     */
    INVALID_LENGTH,
    /**
     * An argument is out of its range, or no such device
     */
    INVALID_VALUE,
    /**
     * The requested records are not in the ELD's buffer
     */
    RECORD_OUT_OF_RANGE,
    /**
     * Any other failure
     */
    OTHER_ERROR
}
