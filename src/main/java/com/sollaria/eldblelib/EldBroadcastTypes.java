package com.sollaria.eldblelib;

/**
 * The kinds of broadcast the ELD sends. ProcessEldData tells them apart by the prefix of the
 * broadcast text, and OnDataRecord reports each record with one of these.
 */
public enum EldBroadcastTypes {
    /**
     * "Data: " broadcast, an EldDataRecord
     */
    ELD_DATA_RECORD,
    /**
     * "Buffer: " broadcast, an EldBufferRecord
     */
    ELD_BUFFER_RECORD,
    /**
     * "Record: " broadcast, a stored record sent on request, an EldCachedDataRecord
     */
    ELD_CACHED_RECORD,
    /**
     * "Fuel: " broadcast, an EldFuelRecord
     */
    ELD_FUEL_RECORD,
    /**
     * "Diagnostic:" broadcast as it is recognised; sent to the fleet server unless
     * ELD_RAW_DIAGNOSTIC_RECORD is subscribed
     */
    ELD_DIAGNOSTIC_RECORD,
    /**
     * "Diagnostic:" broadcast handed to the app, an EldRawDiagnosticRecord
     */
    ELD_RAW_DIAGNOSTIC_RECORD,
    /**
     * "Driver:" broadcast, an EldDriverBehaviorRecord
     */
    ELD_DRIVER_BEHAVIOR_RECORD,
    /**
     * "Engine:" broadcast, an EldEngineRecord
     */
    ELD_ENGINE_PARAMETERS_RECORD,
    /**
     * "Transmission:" broadcast, an EldTransmissionRecord
     */
    ELD_TRANSMISSION_PARAMETERS_RECORD,
    /**
     * "Emissions:" broadcast, an EldEmissionsRecord
     */
    ELD_EMISSIONS_PARAMETERS_RECORD,
    /**
     * any other text, or an empty record
     */
    ELD_UNKNOWN
}
