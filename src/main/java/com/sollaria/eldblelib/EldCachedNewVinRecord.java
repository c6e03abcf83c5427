package com.sollaria.eldblelib;

/**
 * Stored record of a new VIN being set:
 * <pre>Record: Newvin,&lt;sequence number&gt;,&lt;time&gt;,&lt;VIN&gt;</pre>
 */
public class EldCachedNewVinRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedNewVinRecord(String broadcastData) {
        // Nothing beyond the base is decoded. The VIN stays in the broadcast text.
        super(broadcastData);
    }
}
