package com.sollaria.eldblelib;

/**
 * The ELD's diagnostic broadcast, sent while diagnostics are enabled (EnableDTCData): the
 * active diagnostic trouble codes, each as its SPN, FMI and occurrence count separated by
 * colons, the codes separated by commas.
 * <pre>Diagnostic: &lt;SPN&gt;:&lt;FMI&gt;:&lt;occurrences&gt;,&lt;SPN&gt;:&lt;FMI&gt;:&lt;occurrences&gt;,...</pre>
 * for example "Diagnostic: 110:0:3,639:14:1"; "Diagnostic: " alone when no code is active.
 * Unless the app subscribes to ELD_RAW_DIAGNOSTIC_RECORD, the library sends each new one to the
 * fleet server. Its fields stay readable in the broadcast text.
 */
public class EldRawDiagnosticRecord extends EldBroadcast {

    /**
     * Empty record
     */
    EldRawDiagnosticRecord() {
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldRawDiagnosticRecord(String broadcastData) {
        // getRecType gives ELD_DIAGNOSTIC_RECORD, from the "Diagnostic:" prefix, never
        // ELD_RAW_DIAGNOSTIC_RECORD. The codes are not parsed and are read from the broadcast
        // text.
        super(broadcastData);
    }
}
