package com.sollaria.eldblelib;

/**
 * What is the state of the stability control system this second?
 */
public enum EldDriverStabilityStates {
    /**
     * 0x00
     */
    STABILITY_PASSIVE,
    /**
     * 0x01
     */
    STABILITY_ACTIVE,
    /**
     * 0x02
     */
    STABILITY_RESERVED,
    /**
     * 0x03
     */
    STABILITY_NA,
    /**
     * any other or unparsable value
     */
    STABILITY_INVALID;
}
