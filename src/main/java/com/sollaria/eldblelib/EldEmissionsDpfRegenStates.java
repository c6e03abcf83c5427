package com.sollaria.eldblelib;

/**
 * What is the state of the Diesel Particulate Filter regeneration this second?
 */
public enum EldEmissionsDpfRegenStates {
    /**
     * 0x00
     */
    DPFREGEN_ACTIVE,
    /**
     * 0x01
     */
    DPFREGEN_PASSIVE,
    /**
     * 0x02
     */
    DPFREGEN_NOT_ACTIVE,
    /**
     * 0x03
     */
    DPFREGEN_NA,
    /**
     * any other or unparsable value
     */
    DPFREGEN_INVALID;
}
