package com.sollaria.eldblelib;

/**
 * Base of every record decoded from an ELD broadcast. It keeps the broadcast text as received,
 * so that fields a record class does not decode stay readable, and the record type that the
 * text's prefix names.
 */
public class EldBroadcast {
    /**
     * Parallel to PREFIX_TYPES: PREFIXES[i] maps to PREFIX_TYPES[i], so both arrays must keep the
     * same length and order. Matching is case-sensitive and at the start only. "Diagnostic:" has
     * no trailing space, so "Diagnostic: " with no codes still matches.
     */
    private static final String[] PREFIXES = {"Data: ", "Buffer: ", "Record: ", "Fuel: ",
            "Diagnostic:", "Driver:", "Engine:", "Transmission:", "Emissions:"};
    private static final EldBroadcastTypes[] PREFIX_TYPES = {EldBroadcastTypes.ELD_DATA_RECORD,
            EldBroadcastTypes.ELD_BUFFER_RECORD, EldBroadcastTypes.ELD_CACHED_RECORD,
            EldBroadcastTypes.ELD_FUEL_RECORD, EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD,
            EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD, EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD,
            EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD, EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD};

    /**
     * When not valid, it will be set to ELD_UNKNOWN
     */
    private EldBroadcastTypes recType;

    /**
     * When not valid, it will be set to ""
     */
    private String broadcastString;

    /**
     * Empty record: type ELD_UNKNOWN, no text
     */
    EldBroadcast() {
        this.recType = EldBroadcastTypes.ELD_UNKNOWN;
        this.broadcastString = "";
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldBroadcast(String broadcastData) {
        // this() sets ELD_UNKNOWN first, so text matching no prefix stays unknown while its text
        // is still kept. Null input throws NullPointerException at startsWith.
        this();
        this.broadcastString = broadcastData;
        for (int i = 0; i < PREFIXES.length; i++) {
            if (broadcastData.startsWith(PREFIXES[i])) {
                this.recType = PREFIX_TYPES[i];
                break;
            }
        }
    }

    /**
     * When not valid, it will be set to ELD_UNKNOWN
     * @return the type of broadcast this record was decoded from
     */
    public EldBroadcastTypes getRecType() {
        return recType;
    }

    /**
     * When not valid, it will be set to ""
     * @return the broadcast text as received from the ELD
     */
    public String getBroadcastString() {
        return broadcastString;
    }
}
