package com.sollaria.eldblelib;

/**
 * What is the state of the seat belt this second?
 */
public enum EldDriverSeatBeltStates {
    /**
     * 0x00
     */
    BELT_UNLOCKED,
    /**
     * 0x01
     */
    BELT_LOCKED,
    /**
     * 0x02
     */
    BELT_UNKNOWN,
    /**
     * 0x03
     */
    BELT_NA,
    /**
     * any other or unparsable value
     */
    BELT_INVALID;
}
