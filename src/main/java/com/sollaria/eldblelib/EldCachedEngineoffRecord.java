package com.sollaria.eldblelib;

/**
 * Stored record of the engine stopping, in one of two layouts:
 * <pre>Record: Engineoff,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;
 * Record: Engineoff2,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;,&lt;VIN&gt;</pre>
 */
public class EldCachedEngineoffRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     * @param layout 1 for "Engineoff", 2 for "Engineoff2"
     */
    EldCachedEngineoffRecord(String broadcastData, int layout) {
        // Nothing beyond the base is decoded for either layout. The odometer, engine hours and, in
        // Engineoff2, the VIN are read from the broadcast text.
        super(broadcastData);
    }
}
