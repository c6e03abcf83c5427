package com.sollaria.eldblelib;

/**
 * The kinds of stored record the ELD sends as "Record: " broadcasts on request.
 */
public enum EldCachedDataRecordTypes {
    /**
     * "Record: Poweron", EldCachedPoweronRecord
     */
    ELD_CACHED_POWERON_RECORD,
    /**
     * "Record: Engineon" or "Record: Engineon2", EldCachedEngineonRecord
     */
    ELD_CACHED_ENGINEON_RECORD,
    /**
     * "Record: Engineoff" or "Record: Engineoff2", EldCachedEngineoffRecord
     */
    ELD_CACHED_ENGINEOFF_RECORD,
    /**
     * "Record: Periodic", EldCachedPeriodicRecord
     */
    ELD_CACHED_PERIODIC_RECORD,
    /**
     * "Record: Motionstart", EldCachedMotionStartRecord
     */
    ELD_CACHED_MOTIONSTART_RECORD,
    /**
     * "Record: Motionstop", EldCachedMotionStopRecord
     */
    ELD_CACHED_MOTIONSTOP_RECORD,
    /**
     * "Record: Newvin", EldCachedNewVinRecord
     */
    ELD_CACHED_NEWVIN_RECORD,
    /**
     * "Record: Newtime", EldCachedNewTimeRecord
     */
    ELD_CACHED_NEWTIME_RECORD,
    /**
     * any other stored record
     */
    ELD_CACHED_UNKNOWN
}
