package com.sollaria.eldblelib;

/**
 * Callback with an empty default method. Subclass it and override only what is needed.
 */
public class EldBleDataCallback {

    /**
     * Called for each broadcast of a subscribed type.
     *
     * @param dataRec    the decoded record; cast it to the class its type names
     * @param recordType the type of the record
     */
    public void OnDataRecord(EldBroadcast dataRec, EldBroadcastTypes recordType) {}
}
