package com.sollaria.eldblelib;

/**
 * The ELD's buffer broadcast: the sequence numbers of the first and last record it stores.
 * <pre>Buffer: &lt;first sequence number&gt;,&lt;last sequence number&gt;</pre>
 * for example "Buffer: 120,245". Sequence numbers wrap, so the first can be greater than the
 * last ("Buffer: 65500,20"); "Buffer: -1,-1" when it stores none.
 */
public class EldBufferRecord extends EldBroadcast {

    /**
     * When not valid, it will be set to -1
     */
    private int startSeqNo;

    /**
     * When not valid, it will be set to -1
     */
    private int endSeqNo;

    /**
     * Empty constructor, every field at its sentinel
     */
    EldBufferRecord() {
        // -1 is also what the ELD sends for an empty buffer ("Buffer: -1,-1"), so a getter cannot
        // tell "none stored" from "not parsed".
        this.startSeqNo = -1;
        this.endSeqNo = -1;
    }

    /**
     * @param broadcastData unprocessed broadcast data as received from the ELD
     */
    EldBufferRecord(String broadcastData) {
        super(broadcastData);
        this.startSeqNo = -1;
        this.endSeqNo = -1;
        if (getRecType() == EldBroadcastTypes.ELD_BUFFER_RECORD) {
            // The -1 limit keeps trailing empty fields, so "Buffer: 120," gives ["120", ""] and
            // the parse fails. "Buffer: 120,245" gives 120 and 245.
            String[] dataList = broadcastData.replace("Buffer: ", "").trim().split(",", -1);

            // "Buffer: 120" has no second field. The index error is caught here, and both values
            // go back to -1 even though the first one parsed.
            try {
                startSeqNo = Integer.parseInt(dataList[0].trim());
                endSeqNo = Integer.parseInt(dataList[1].trim());
            } catch (Exception e) {
                // Failed to parse, set non-valid entries
                startSeqNo = -1;
                endSeqNo = -1;
            }
        }
    }

    /**
     * When not valid, it will be set to -1
     * @return the sequence number of the first record stored
     */
    public int getStartSeqNo() {
        return startSeqNo;
    }

    /**
     * When not valid, it will be set to -1
     * @return the sequence number of the last record stored
     */
    public int getEndSeqNo() {
        return endSeqNo;
    }
}
