package com.sollaria.eldblelib;

/**
 * Stored record of the vehicle stopping:
 * <pre>Record: Motionstop,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;</pre>
 */
public class EldCachedMotionStopRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedMotionStopRecord(String broadcastData) {
        // Nothing beyond the base is decoded. The odometer and engine hours stay in the broadcast
        // text.
        super(broadcastData);
    }
}
