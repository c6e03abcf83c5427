package com.sollaria.eldblelib;

/**
 * Stored record made at each recording interval:
 * <pre>Record: Periodic,&lt;sequence number&gt;,&lt;time&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;,&lt;speed km/h&gt;,&lt;RPM&gt;</pre>
 */
public class EldCachedPeriodicRecord extends EldCachedDataRecord {

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldCachedPeriodicRecord(String broadcastData) {
        // Nothing beyond the base is decoded. The speed, RPM and other fields stay in the
        // broadcast text.
        super(broadcastData);
    }
}
