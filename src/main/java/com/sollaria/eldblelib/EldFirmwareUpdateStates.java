package com.sollaria.eldblelib;

/**
 * The steps of a firmware update, in the order the updater takes them.
 */
enum EldFirmwareUpdateStates {
    /**
     * Waiting for the firmware file to download from the fleet server
     */
    CHECK_DOWNLOAD,
    /**
     * Opening a local firmware file
     */
    CHECK_LOCALFILE,
    /**
     * Sending STARTFLASH and waiting for "Flash: Ready"
     */
    INIT_UPDATE,
    /**
     * Sending the file, one block a packet
     */
    SEND_FILE_BYTES,
    /**
     * Sending ENDFLASH and waiting for the result
     */
    FINALIZE_UPDATE,
    /**
     * Closing the file and returning to normal operation
     */
    EXIT_UPDATE
}
