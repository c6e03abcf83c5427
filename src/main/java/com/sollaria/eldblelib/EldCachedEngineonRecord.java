package com.sollaria.eldblelib;

/**
 * Stored record of the engine starting, in one of two layouts:
 * <pre>Record: Engineon,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;
 * Record: Engineon2,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;,&lt;VIN&gt;</pre>
 */
public class EldCachedEngineonRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     * @param layout 1 for "Engineon", 2 for "Engineon2"
     */
    EldCachedEngineonRecord(String broadcastData, int layout) {
        // Nothing beyond the base is decoded for either layout. The odometer, engine hours and, in
        // Engineon2, the VIN are read from the broadcast text.
        super(broadcastData);
    }
}
