package com.sollaria.eldblelib;

/**
 * The ELD's fuel broadcast, sent while fuel data is enabled (EnableFuelData):
 * <pre>Fuel: &lt;fuel level %&gt;,&lt;fuel rate l/h&gt;,&lt;total fuel used l&gt;</pre>
 * for example "Fuel: 62.5,21.3,18320.5". Its fields stay readable in the broadcast text.
 */
public class EldFuelRecord extends EldBroadcast {

    /**
     * Empty record
     */
    EldFuelRecord() {
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldFuelRecord(String broadcastData) {
        // Nothing is decoded here. getRecType is ELD_FUEL_RECORD only for text starting "Fuel: ",
        // and the values are read from the text.
        super(broadcastData);
    }
}
