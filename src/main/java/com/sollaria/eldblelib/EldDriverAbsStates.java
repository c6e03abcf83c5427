package com.sollaria.eldblelib;

/**
 * What is the state of the anti-lock braking system this second?
 */
public enum EldDriverAbsStates {
    /**
     * 0x00
     */
    ABS_PASSIVE,
    /**
     * 0x01
     */
    ABS_ACTIVE,
    /**
     * 0x02
     */
    ABS_RESERVED,
    /**
     * 0x03
     */
    ABS_NA,
    /**
     * any other or unparsable value
     */
    ABS_INVALID;
}
