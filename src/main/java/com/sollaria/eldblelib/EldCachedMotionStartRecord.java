package com.sollaria.eldblelib;

/**
 * Stored record of the vehicle starting to move:
 * <pre>Record: Motionstart,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;</pre>
 */
public class EldCachedMotionStartRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedMotionStartRecord(String broadcastData) {
        // Nothing beyond the base is decoded. The odometer and engine hours are read from the
        // broadcast text.
        super(broadcastData);
    }
}
