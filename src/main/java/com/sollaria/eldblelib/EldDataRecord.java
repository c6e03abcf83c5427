package com.sollaria.eldblelib;

/**
 * The ELD's periodic data broadcast:
 * <pre>Data: &lt;firmware version&gt;,&lt;VIN&gt;,&lt;odometer km&gt;,&lt;engine hours&gt;,&lt;time, s since 1970 UTC&gt;,&lt;recording interval ms&gt;</pre>
 * for example "Data: 412,1FUJGLDR5CLBP8834,120345,5321,1767225600,60000". The firmware version
 * is digits, with a "B" on some builds ("395B"). Only the firmware version is decoded; the other
 * fields stay readable in the broadcast text.
 */
public class EldDataRecord extends EldBroadcast {

    /**
     * When not valid, it will be set to ""
     */
    private String firmwareVersion;

    /**
     * Empty constructor, every field at its sentinel
     */
    EldDataRecord() {
        this.firmwareVersion = "";
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldDataRecord(String broadcastData) {
        super(broadcastData);
        this.firmwareVersion = "";
        // Any other broadcast keeps "". "Data: 412,1FUJGLDR5CLBP8834,..." gives "412", "395B" is
        // kept with its B, and "Data: " alone gives "".
        if (getRecType() == EldBroadcastTypes.ELD_DATA_RECORD) {
            // The first field is the firmware version
            this.firmwareVersion = broadcastData.replace("Data: ", "").trim().split(",", -1)[0].trim();
        }
    }

    /**
     * When not valid, it will be set to ""
     * @return the ELD's firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
