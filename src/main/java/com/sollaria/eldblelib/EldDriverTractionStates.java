package com.sollaria.eldblelib;

/**
 * What is the state of the traction control system this second?
 */
public enum EldDriverTractionStates {
    /**
     * 0x00
     */
    TRACTION_OFF,
    /**
     * 0x01
     */
    TRACTION_ON,
    /**
     * 0x02
     */
    TRACTION_ERROR,
    /**
     * 0x03
     */
    TRACTION_NA,
    /**
     * any other or unparsable value
     */
    TRACTION_INVALID;
}
