package com.sollaria.eldblelib;

/**
 * Stored record of the ELD time being set:
 * <pre>Record: Newtime,&lt;sequence number&gt;,&lt;time&gt;,&lt;previous time&gt;</pre>
 */
public class EldCachedNewTimeRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedNewTimeRecord(String broadcastData) {
        // Nothing beyond the base is decoded. The new and previous times stay in the broadcast
        // text.
        super(broadcastData);
    }
}
