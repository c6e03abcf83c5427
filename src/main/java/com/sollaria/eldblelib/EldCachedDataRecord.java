package com.sollaria.eldblelib;

/**
 * Base of the stored records the ELD sends on request (RequestRecord) as "Record: " broadcasts.
 * Each starts with its kind and its sequence number in the ELD's buffer:
 * <pre>Record: &lt;kind&gt;,&lt;sequence number&gt;,&lt;time, s since 1970 UTC&gt;,...</pre>
 * The fields that follow depend on the kind, as each subclass says, and stay readable in the
 * broadcast text.
 */
public class EldCachedDataRecord extends EldBroadcast {

    /**
     * Empty record
     */
    EldCachedDataRecord() {
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedDataRecord(String broadcastData) {
        // Only the base decoding is done. getRecType is ELD_CACHED_RECORD for "Record: " text. The
        // kind, sequence number and time are read from the broadcast text.
        super(broadcastData);
    }
}
