package com.sollaria.eldblelib;

/**
 * What is the state of the cruise control system?
 */
public enum EldDriverCruiseStates {
    /**
     * 0x00
     */
    CRUISE_OFF,
    /**
     * 0x01
     */
    CRUISE_HOLD,
    /**
     * 0x02
     */
    CRUISE_ACCELERATE,
    /**
     * 0x03
     */
    CRUISE_DECELERATE,
    /**
     * 0x04
     */
    CRUISE_RESUME,
    /**
     * 0x05
     */
    CRUISE_SET,
    /**
     * 0x06
     */
    CRUISE_ACCELERATOR_OVERRIDE,
    /**
     * 0x07
     */
    CRUISE_NA,
    /**
     * any other or unparsable value
     */
    CRUISE_INVALID;
}
