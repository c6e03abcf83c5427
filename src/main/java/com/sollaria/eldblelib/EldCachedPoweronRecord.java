package com.sollaria.eldblelib;

/**
 * Stored record of the ELD powering on:
 * <pre>Record: Poweron,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;</pre>
 */
public class EldCachedPoweronRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedPoweronRecord(String broadcastData) {
        // Nothing beyond the base is decoded. The odometer and engine hours stay in the broadcast
        // text.
        super(broadcastData);
    }
}
