/*
 * Holds one shared, lazily created instance with nine fields, each keeping the most recently
 * stored record of one kind. Each update method replaces its field's reference whole, and the
 * matching getter returns it. The fields are volatile, so a reader on another thread sees the
 * latest stored reference without locking. Each field starts as an empty record, so a getter
 * returns an object rather than null until an update stores something else.
 */
package com.sollaria.eldblelib;

/**
 * The latest record of each kind received from the ELD. ProcessEldData and
 * ProcessEldCachedDataRecord store each record they decode here; before a broadcast of a kind
 * has arrived, its getter gives an empty record of that kind, with every field at its sentinel.
 */
class EldLatestRecords {
    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static EldLatestRecords mInstance = null;

    /**
     * The empty defaults carry the sentinels. EldDataRecord() gives firmware version "" and type
     * ELD_UNKNOWN, and EldBufferRecord() gives sequence numbers -1,-1.
     */
    private volatile EldDataRecord lastDataRecord = new EldDataRecord();
    private volatile EldBufferRecord lastBufferRecord = new EldBufferRecord();
    private volatile EldCachedDataRecord lastCachedDataRec = new EldCachedDataRecord();
    private volatile EldFuelRecord latestFuelDataRec = new EldFuelRecord();
    private volatile EldRawDiagnosticRecord latestRawDiagnosticRecord = new EldRawDiagnosticRecord();
    private volatile EldDriverBehaviorRecord latestDriverBehaviorRec = new EldDriverBehaviorRecord();
    private volatile EldEngineRecord latestEngineParametersRec = new EldEngineRecord();
    private volatile EldTransmissionRecord latestTransmissionParametersRec = new EldTransmissionRecord();
    private volatile EldEmissionsRecord latestEmissionsParametersRec = new EldEmissionsRecord();

    private EldLatestRecords() {
    }

    /**
     * Synchronized so that two first callers on different threads cannot each create an instance.
     */
    static synchronized EldLatestRecords getInstance() {
        if (mInstance == null) {
            mInstance = new EldLatestRecords();
        }
        return mInstance;
    }

    /**
     * Stores the caller's object itself, so readers get that same instance, not a copy.
     */
    void updateDataRecord(EldDataRecord rec) { lastDataRecord = rec; }
    EldDataRecord getLastDataRecord() { return lastDataRecord; }

    void updateBufferRecord(EldBufferRecord rec) { lastBufferRecord = rec; }
    EldBufferRecord getLastBufferRecord() { return lastBufferRecord; }

    void updateCachedDataRecord(EldCachedDataRecord rec) { lastCachedDataRec = rec; }
    EldCachedDataRecord getLastCachedDataRec() { return lastCachedDataRec; }

    void updateFuelDataRecord(EldFuelRecord rec) { latestFuelDataRec = rec; }
    EldFuelRecord getLatestFuelDataRec() { return latestFuelDataRec; }

    /**
     * Diagnostic broadcasts are kept as EldRawDiagnosticRecord, the same class the app receives
     * for ELD_RAW_DIAGNOSTIC_RECORD.
     */
    void updateDiagnosticRecord(EldRawDiagnosticRecord rec) { latestRawDiagnosticRecord = rec; }
    EldRawDiagnosticRecord getLatestRawDiagnosticRecord() { return latestRawDiagnosticRecord; }

    void updateEldDriverBehaviorRecord(EldDriverBehaviorRecord rec) { latestDriverBehaviorRec = rec; }
    EldDriverBehaviorRecord getLatestDriverBehaviorRec() { return latestDriverBehaviorRec; }

    void updateEldEngineParametersRecord(EldEngineRecord rec) { latestEngineParametersRec = rec; }
    EldEngineRecord getLatestEngineParametersRec() { return latestEngineParametersRec; }

    void updateEldTransmissionParametersRecord(EldTransmissionRecord rec) { latestTransmissionParametersRec = rec; }
    EldTransmissionRecord getLatestTransmissionParametersRec() { return latestTransmissionParametersRec; }

    void updateEldEmissionsParametersRecord(EldEmissionsRecord rec) { latestEmissionsParametersRec = rec; }
    EldEmissionsRecord getLatestEmissionsParametersRec() { return latestEmissionsParametersRec; }
}
