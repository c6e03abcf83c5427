package com.sollaria.eldblelib;

/**
 * What is the SCR system's inducement status this second?
 */
public enum EldEmissionsScrInducementFaultStates {
    /**
     * 0x00
     */
    SCRINDUCEMENT_INACTIVE,
    /**
     * 0x01
     */
    SCRINDUCEMENT_LEVEL1,
    /**
     * 0x02
     */
    SCRINDUCEMENT_LEVEL2,
    /**
     * 0x03
     */
    SCRINDUCEMENT_LEVEL3,
    /**
     * 0x04
     */
    SCRINDUCEMENT_LEVEL4,
    /**
     * 0x05
     */
    SCRINDUCEMENT_LEVEL5,
    /**
     * 0x06
     */
    SCRINDUCEMENT_TEMPORARY_OVERRIDE,
    /**
     * 0x07
     */
    SCRINDUCEMENT_NA,
    /**
     * any other or unparsable value
     */
    SCRINDUCEMENT_INVALID;
}
