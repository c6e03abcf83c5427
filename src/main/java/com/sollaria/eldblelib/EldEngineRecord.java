package com.sollaria.eldblelib;

/**
 * The ELD's engine parameters broadcast, sent while ELD_ENGINE_PARAMETERS are enabled:
 * <pre>Engine: &lt;RPM&gt;,&lt;coolant temperature C&gt;,&lt;oil pressure kPa&gt;,&lt;engine load %&gt;</pre>
 * for example "Engine: 1450.5,88.0,310.0,42.0". Its fields stay readable in the broadcast text.
 */
public class EldEngineRecord extends EldBroadcast {

    /**
     * Empty record
     */
    EldEngineRecord() {
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldEngineRecord(String broadcastData) {
        // Nothing beyond the base is decoded. getRecType is ELD_ENGINE_PARAMETERS_RECORD only for
        // text starting "Engine:", and the values are read from the text.
        super(broadcastData);
    }
}
